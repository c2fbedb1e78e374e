/*
 * Shows only the last two parts of a file path.
 */
package pexit;

public class FormatterFileName extends FormatterString {

    public FormatterFileName(int f) {super(f); }

    /**
     * For example "/a/b/f.txt" gives "b/f.txt". A name with no separator, or with its last one at
     * index 0, is returned whole.
     */
    public String format(Object o) {
        if (o == null)
            return "";
        String s = o.toString();
        int p,q;
        p = s.lastIndexOf('\\');
        if (p < 0)
            p = s.lastIndexOf('/');
        if (p <= 0)
            return s;
        q = p-1;
        p = s.lastIndexOf('\\',q);
        if (p < 0)
            p = s.lastIndexOf('/',q);
        if (p < 0)
            return s;
        return s.substring(p+1);
    }
    public Object parseObject(String s) {
        return s;
    }
}
