package pexit;

/**
 * A link in chat text: the text shown and the URL it leads to.
 */
public class Hyperlink {

    protected String text;
    protected String url;

    public Hyperlink(String text, String url) {
        this.text = text;
        this.url = url;
    }

    public String getText() {
        return text;
    }

    public String getURL() {
        return url;
    }

    /**
     * Returns the shown text, so lists and labels display the link as it reads.
     */
    public String toString() {
        return text;
    }
}
