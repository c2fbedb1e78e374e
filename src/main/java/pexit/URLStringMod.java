package pexit;

/**
 * A link to a URL over the chat text it is sent with (the URL button's link text), shown as that
 * text, or as the URL when there is no text. It goes to the other side with the message (Length),
 * the URL only: on each side the parser hands it the text (setValue), as it does an emoticon's.
 */
public class URLStringMod extends StringMod implements Length {
    public final static int LENGTH = 2;

    public short stringLength;
    public String url;
    protected transient String text;

    public URLStringMod() {
    }

    public URLStringMod(String url) {
        this.url = url;
    }

    public int length() {
        // The URL length is cached here, and init returns it.
        stringLength = (short)url.length();
        // LENGTH is the two bytes of the short length, so a 20-character URL adds 22.
        return super.length() + LENGTH + stringLength;
    }

    public int init(int index) {
        return stringLength;
    }

    public void sending() {
    }

    public Object getValue() {
        // Falls back to the URL when the text is null or empty.
        return new Hyperlink(text != null && text.length() > 0 ? text : url, url);
    }

    /** The text the link is sent with, which it covers. */
    public void setValue(Object value) {
        text = (String)value;
        // The covered length becomes that of the text, not of the URL.
        length = text.length();
    }
}
