package pexit;

/**
 * A named value added to the style of the chat text that follows it.
 */
public class Attribute {

    /**
     * Both fields are public and may be changed after the attribute is made.
     */
    public String name;
    public Object value;

    public Attribute(String name, Object value) {
        this.name = name;
        this.value = value;
    }
}
