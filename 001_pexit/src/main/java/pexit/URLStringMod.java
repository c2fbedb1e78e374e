package pexit;

/**
 * A link to a URL over the chat text it is sent with (the URL button's link text), shown as that
 * text, or as the URL when there is no text. It goes to the other side with the message (Length):
 * the URL and the text in one string, urlLength telling them apart.
 */
public class URLStringMod extends StringMod implements Length {
    public final static int LENGTH = 4;

    public short urlLength;
    public short stringLength;
    public String link;

    public URLStringMod() {
    }

    public URLStringMod(String url, String text) {
        super(0, text.length());
        urlLength = (short)url.length();
        link = url + text;
    }

    public int length() {
        stringLength = (short)link.length();
        return super.length() + LENGTH + stringLength;
    }

    public int init(int index) {
        return stringLength;
    }

    public void sending() {
    }

    public Object getValue() {
        String url = link.substring(0, urlLength);
        return new Hyperlink(link.length() > urlLength ? link.substring(urlLength) : url, url);
    }

    public void setValue(Object value) {
    }
}
