package pexit;

/**
 * A link to a URL, shown at the start of the chat text it is sent with.
 */
public class URLStringMod extends AnyStringMod {
    public URLStringMod(String url) {
        super(0, new Hyperlink(url, url));
    }
}
