/*
 * Static helpers that fill AWT Choice and List components and Swing JComboBoxes from vectors or
 * arrays, read their items back into vectors, and convert, slice, compare and reverse Vectors and
 * object arrays. The array-editing methods leave their input unchanged and build a new array of
 * the element class through reflection. Overloads without a class argument take the input array's
 * component type and delegate to the class-taking versions, which return null if the array cannot
 * be created. The two filename generators share a static lock and counter, so callers in this JVM
 * run their existence checks one at a time.
 */
package pexit.util;

import java.awt.Choice;
import java.awt.List;
import java.io.File;
import java.lang.reflect.Array;
import java.text.SimpleDateFormat;
import java.util.BitSet;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.JComboBox;

public class Util {
    /**
     * Guards both filename generators; datedFilename also relies on it to keep counter consistent.
     */
    private static Object lock = new Object();
    /**
     * Next sequence number datedFilename tries; it persists between calls, so each search starts
     * just past the number last handed out.
     */
    private static int counter = 1;

    /**
     * Appends to the existing items without clearing them; each vector element is cast to String,
     * and a null vector leaves only the optional blank entry.
     */
    public static void buildChoice(Choice choice, Vector data, boolean emptyFirst) {
        if (emptyFirst)
            choice.add("");

        if (data == null)
            return;

        for (Enumeration e = data.elements(); e.hasMoreElements(); )
            choice.add(((String) e.nextElement()).trim());
    }

    /**
     * start is inclusive and end exclusive; every element in that range must be non-null because
     * its toString is trimmed.
     */
    public static void buildChoice(Choice choice, Object[] data, int start, int end,
                                   boolean emptyFirst) {
        int    i;

        if (emptyFirst)
            choice.add("");

        if (data == null)
            return;

        for (i = start; i < end; i++)
            choice.add(data[i].toString().trim());
    }

    /**
     * Unlike the range overload, this reads data.length first, so data must not be null here.
     */
    public static void buildChoice(Choice choice, Object[] data, boolean emptyFirst) {
        buildChoice(choice, data, 0, data.length, emptyFirst);
    }

    /**
     * Same contract as the AWT Choice version: String elements, trimmed, appended after an
     * optional blank item.
     */
    public static void buildChoice(JComboBox choice, Vector data, boolean emptyFirst) {
        if (emptyFirst)
            choice.addItem("");

        if (data == null)
            return;

        for (Enumeration e = data.elements(); e.hasMoreElements(); )
            choice.addItem(((String) e.nextElement()).trim());
    }

    public static void buildChoice(JComboBox choice, Object[] data, int start, int end,
                                   boolean emptyFirst) {
        int    i;

        if (emptyFirst)
            choice.addItem("");

        if (data == null)
            return;

        for (i = start; i < end; i++)
            choice.addItem(data[i].toString().trim());
    }

    public static void buildChoice(JComboBox choice, Object[] data, boolean emptyFirst) {
        buildChoice(choice, data, 0, data.length, emptyFirst);
    }

    /**
     * Same contract as buildChoice, but for an AWT List.
     */
    public static void buildList(List list, Vector data, boolean emptyFirst) {
        if (emptyFirst)
            list.add("");

        if (data == null)
            return;

        for (Enumeration e = data.elements(); e.hasMoreElements(); )
            list.add(((String) e.nextElement()).trim());
    }

    public static void buildList(List list, Object[] data, int start, int end, boolean emptyFirst) {
        int    i;

        if (emptyFirst)
            list.add("");

        if (data == null)
            return;

        for (i = start; i < end; i++)
            list.add(data[i].toString().trim());
    }

    public static void buildList(List list, Object[] data, boolean emptyFirst) {
        buildList(list, data, 0, data.length, emptyFirst);
    }

    /**
     * Returns null, not an empty vector, for both a null Choice and a Choice with no items, so
     * callers test for null.
     */
    public static Vector choiceToVector(Choice choice) {
        Vector     s;
        int        i;

        if (choice == null)
            return null;

        s = new Vector();

        for (i = 0; i < choice.getItemCount(); i++)
            s.addElement(choice.getItem(i));

        return (s.size() == 0)? null : s;
    }

    public static Vector listToVector(List list) {
        Vector     s;
        int        i;

        if (list == null)
            return null;

        s = new Vector();

        for (i = 0; i < list.getItemCount(); i++)
            s.addElement(list.getItem(i));

        return (s.size() == 0)? null : s;
    }

    /**
     * Items keep their original objects rather than being converted to strings; empty or null
     * gives null.
     */
    public static Vector comboBoxToVector(JComboBox choice) {
        Vector     s;
        int        i;

        if (choice == null)
            return null;

        s = new Vector();

        for (i = 0; i < choice.getItemCount(); i++)
            s.addElement(choice.getItemAt(i));

        return (s.size() == 0)? null : s;
    }

    /**
     * Exact, case-sensitive match on item text; str must not be null because equals is called on
     * it.
     */
    public static int indexOf(List list, String str) {
        int  i;
        int  n;

        n = list.getItemCount();

        for (i = 0; i < n; i++)
            if (str.equals(list.getItem(i)))
                return i;

        return -1;
    }

    /**
     * A null ob finds the first null slot; otherwise slots holding null are skipped and equals
     * decides.
     */
    public static int indexOf(Object[] array, Object ob) {
        int i;

        if (ob == null) {
            for (i = 0; i < array.length; i++)
                if (array[i] == null)
                    return i;
        }
        else {
            for (i = 0; i < array.length; i++)
                if (array[i] != null && ob.equals(array[i]))
                    return i;
        }

        return -1;
    }

    /**
     * start inclusive, end exclusive; the new vector holds the same element references.
     */
    public static Vector subVector(Vector s, int start, int end) {
        int       i;
        Vector    sub;

        sub = new Vector(end - start);

        for (i = start; i < end; i++)
            sub.addElement(s.elementAt(i));

        return sub;
    }

    /**
     * Negative entries in selections are skipped, so -1 markers can be passed through; the result
     * follows the order of selections.
     */
    public static Vector select(Vector s, int[] selections) {
        int       i;
        Vector    sub;

        sub = new Vector(selections.length);

        for (i = 0; i < selections.length; i++)
            if (selections[i] >= 0)
                sub.addElement(s.elementAt(selections[i]));

        return sub;
    }

    public static Vector select(Object[] s, int[] selections) {
        int       i;
        Vector    sub;

        sub = new Vector(selections.length);

        for (i = 0; i < selections.length; i++)
            if (selections[i] >= 0)
                sub.addElement(s[selections[i]]);

        return sub;
    }

    /**
     * Appends all of v2 to the end of v1 in order; v2 is not changed.
     */
    public static void addElements(Vector v1, Vector v2) {
        addElements(v1, v2, 0, v2.size());
    }

    public static void addElements(Vector v1, Vector v2, int start, int end) {
        for (; start < end; start++)
            v1.addElement(v2.elementAt(start));
    }

    public static void addElements(Vector v, Object[] a) {
        addElements(v, a, 0, a.length);
    }

    public static void addElements(Vector v, Object[] a, int start, int end) {
        for (; start < end; start++)
            v.addElement(a[start]);
    }

    /**
     * The result's element type is the runtime class of the first element, so the vector must be
     * non-empty, and a later element of another class, such as a String after an Integer, makes
     * copyInto throw.
     */
    public static Object[] vectorToArray(Vector s) {
        return vectorToArray(s, s.elementAt(0).getClass());
    }

    public static Object[] vectorToArray(Vector s, Class cls) {
        Object[]   oo;

        if (s == null)
            return null;

        try {
            // If reflection cannot build the array, an empty array is returned instead of null.
            oo = (Object[]) Array.newInstance(cls, s.size());
        }
        catch (Exception ignored) {
            return new Object[0];
        }

        s.copyInto(oo);

        return oo;
    }

    public static Vector arrayToVector(Object[] a) {
        return arrayToVector(a, 0, a.length);
    }

    /**
     * Capacity is a.length whatever the range; only this overload tolerates a null array, because
     * the short one reads a.length first.
     */
    public static Vector arrayToVector(Object[] a, int start, int end) {
        Vector     v;

        if (a == null)
            return null;

        v = new Vector(a.length);
        addElements(v, a, start, end);

        return v;
    }

    /**
     * A separator is appended after every element and the last one is cut off: ["a","b"] with ", "
     * becomes "a, b, " then "a, b". An empty array gives "".
     */
    public static String arrayToString(Object[] a, String sep) {
        int i;
        StringBuffer s = new StringBuffer();

        for (i = 0; i < a.length; i++) {
            s.append(a[i].toString());
            s.append(sep);
        }

        if (s.length() > 0)
            s.setLength(s.length() - sep.length());

        return s.toString();
    }

    public static Vector enumerationToVector(Enumeration en) {
        Vector s;

        if (en == null)
            return null;

        s = new Vector();
        while (en.hasMoreElements())
            s.addElement(en.nextElement());

        return s;
    }

    /**
     * Scans every bit up to b.size(), the allocated capacity, counting those set.
     */
    public static int count(BitSet b) {
        int i, n, size;

        n = 0;
        size = b.size();
        for (i = 0; i < size; i++)
            if (b.get(i))
                n++;

        return n;
    }

    /**
     * A null on either side gives false, even when both are null; otherwise elements are compared
     * in order, and two nulls count as equal.
     */
    public static boolean equalsVectors(Vector v1, Vector v2) {
        boolean   result;
        int       i;
        int       n = 0;
        Object    o1, o2;

        result = (v1 != null && v2 != null);
        if (result) {
            n = v1.size();
            result = (n == v2.size());
        }

        if (result) {
            i = 0;
            while (result && i < n) {
                o1 = v1.elementAt(i);
                o2 = v2.elementAt(i);
                result = ((o1 == null && o2 == null)
                          || (o1 != null && o2 != null && o1.equals(o2)));
                i++;
            }
        }

        return result;
    }

    /**
     * Same size and every element of v1 found in v2 by equals, in any order; duplicates are not
     * counted, so [a,a] and [a,b] are similar.
     */
    public static boolean similarVectors(Vector v1, Vector v2) {
        boolean   result;
        int       i;
        int       n = 0;

        result = (v1 != null && v2 != null) ;
        if (result) {
            n = v1.size();
            result = (n == v2.size());
        }

        if (result) {
            i = 0;
            while (result && i < n) {
                result = v2.contains(v1.elementAt(i));
                i++;
            }
        }

        return result;
    }

/**
 * Remove an element from an array of objects.
 */
    public static Object[] remove(Object[] array, Object element) {
        Class  cls;

        // Using the runtime component type means a String[] passed as Object[] comes back as a
        // String[].
        cls = array.getClass().getComponentType();

        return remove(array, element, cls);
    }

/**
 * Remove an element from an array of objects. The caller specifies the
 * class of the elements.
 */
    public static Object[] remove(Object[] array, Object element, Class cls) {
        int      i;

        // Only the first match is removed; with no match the same array instance is returned
        // rather than a copy.
        for (i = 0; i < array.length; i++)
            if (element == null ? array[i] == null
                : element.equals(array[i]))
                return remove(array, i, 1, cls);

        return array;
    }

/**
 * Remove of a number of elements from an array of objects.
 */
    public static Object[] remove(Object[] array, int start, int number) {
        Class cls;

        cls = array.getClass().getComponentType();

        return remove(array, start, number, cls);
    }

/**
 * Remove of a number of elements from an array of objects. The caller
 * specifies the class of the elements.
 */
    public static Object[] remove(Object[] array, int start, int number, Class cls) {
        Object[] newArray;

        try {
            // The new length is array.length - number, so start + number must not exceed the old
            // length.
            newArray = (Object[]) Array.newInstance(cls, array.length - number);
        }
        catch (Exception ignored) {
            return null;
        }

        System.arraycopy(array, 0, newArray, 0, start);
        // Copies the elements after the removed block: for length 5, start 1, number 2, the new
        // length is 3, index 0 is kept and old indexes 3 and 4 land at 1 and 2.
        System.arraycopy(array, start + number, newArray, start, newArray.length - start);

        return newArray;
    }

/**
 * Add an element to an array of objects.
 */
    public static Object[] append(Object[] array, Object element) {
        return insert(array, element, array.length);
    }

/**
 * Insert an element in an array of objects.
 * The new element is inserted before the element of index 'before'.
 */
    public static Object[] insert(Object[] array, Object element, int before) {
        Class  cls;

        cls = array.getClass().getComponentType();

        return insert(array, element, before, cls);
    }

/**
 * Insert an element in an array of objects. The caller specifies
 * the class of the elements.
 * The new element is inserted before the element of index 'before'.
 */
    public static Object[] insert(Object[] array, Object element, int before, Class cls) {
        Object[] a;

        try {
            // Wraps the element in a one-element array of cls so the array-insert overload does
            // the copying; an element that cls cannot hold raises ArrayStoreException, which leads
            // to null.
            a = (Object[]) Array.newInstance(cls, 1);
            a[0] = element;
            return insert(array, a, before, cls);
        }
        catch (Exception ignored) {
            return null;
        }
    }

/**
 * Append a list of objects to a list of objects.
 */
    public static Object[] append(Object[] array1, Object[] array2) {
        return insert(array1, array2, array1.length);
    }

/**
 * Add an element to an array of objects. The caller specifies
 * the class of the elements.
 */
    public static Object[] append(Object[] array, Object element, Class cls) {
        return insert(array, element, array.length, cls);
    }

/**
 * Insert a list of objects in a list of objects.
 * The new list is inserted before the element of index 'before'.
 * If position is bigger than the size of the target list then
 * the list is appended.
 */
    public static Object[] insert(Object[] array1, Object[] array2, int before) {
        Class cls;

        cls = array1.getClass().getComponentType();

        return insert(array1, array2, before, cls);
    }

/**
 * Insert a list of objects in a list of objects.
 * The new list is inserted before the element of index 'before'.
 * If position is bigger than the size of the target list then
 * the list is appended. The caller specifies the class of the objects.
 */
    public static Object[] insert(Object[] array1, Object[] array2, int before, Class cls) {
        Object[] newArray;

        // An out-of-range position turns into an append: for length 3, before 7 or -1 becomes 3.
        if (before < 0 || before > array1.length)
            before = array1.length;

        try {
            newArray = (Object[]) Array.newInstance(cls, array1.length + array2.length);
        }
        catch (Exception ignored) {
            return null;
        }

        // Prefix, then array2, then the rest of array1: [a,b,c] with [x] before 1 gives [a,x,b,c].
        System.arraycopy(array1, 0, newArray, 0, before);
        System.arraycopy(array2, 0, newArray, before, array2.length);
        System.arraycopy(array1, before, newArray, before + array2.length, array1.length - before);

        return newArray;
    }

/**
 * Set a new length for an array of objects.
 */
    public static Object[] setLength(Object[] array, int length) {
        return setLength(array, length, array.getClass().getComponentType());
    }

/**
 * Set a new length for an array of objects. The caller specifies the
 * class of the elements.
 */
    public static Object[] setLength(Object[] array, int length, Class cls) {
        Object[] newArray;

        // A negative length acts as 0, and an unchanged length returns the same instance instead
        // of a copy.
        if (length < 0)
            length = 0;

        if (length == array.length)
            return array;

        try {
            newArray = (Object[]) Array.newInstance(cls, length);
        }
        catch (Exception ignored) {
            return null;
        }

        // Copies the shorter of the two lengths; when growing, the extra slots stay null.
        System.arraycopy(array, 0, newArray, 0, (length < array.length)? length : array.length);

        return newArray;
    }

    public static void reverse(Vector v) {
        int    i;
        int    len;
        int    n;
        Object o;

        // Swaps pairs from both ends inward; for size 5, len is 2, so 0 swaps with 4 and 1 with 3,
        // and the middle stays put.
        len = v.size() / 2;
        n = v.size() - 1;

        for (i = 0; i < len; i++) {
            o = v.elementAt(n - i);
            v.setElementAt(v.elementAt(i), n - i);
            v.setElementAt(o, i);
        }
    }

    public static void reverse(Object[] a) {
        int    i;
        int    len;
        int    n;
        Object o;

        len = a.length / 2;
        n = a.length - 1;

        // Same in-place pairwise swap as the Vector version.
        for (i = 0; i < len; i++) {
            o = a[n - i];
            a[n - i] = a[i];
            a[i] = o;
        }
    }

    public static String randomString(int len, char start, char end) {
        int        i;
        StringBuffer buf;
        double     range;

        buf = new StringBuffer();
        // The 0.99 lets truncation reach end: for 'a' to 'z' the range is 25.99, so offsets 0 to
        // 25 cover every letter from 'a' to 'z'.
        range = (end - start + 0.99);

        for (i = 0; i < len; i++)
            buf.append((char) ((int) (Math.random() * range) + start));

        return buf.toString();
    }

/**
 * Return a random filename that does not point to an existing file.
 */
    public static String randomFilename(String mask) {
        int      j;
        String   name;

        // The first '%' marks where generated text goes; without one, it is appended at the end of
        // the mask.
        j = mask.indexOf('%');
        if (j < 0) {
            j = mask.length();
            mask = mask + "%";
        }

        // Tries new four-letter names until none exists on disk; the file itself is not created
        // here.
        synchronized (lock) {
            do {
                // Taking the text after index j drops the '%' itself, so "tmp%.txt" yields names
                // like "tmpabcd.txt".
                name = mask.substring(0, j) + randomString(4, 'a', 'z') + mask.substring(j + 1);
            } while ((new File(name)).exists());

            return name;
        }
    }

/**
 * Return a date-stamped filename that does not point to an existing file.
 */
    public static String datedFilename(String mask) {
        int                j;
        SimpleDateFormat   formatter;
        String             suffix;
        int                low, high;

        j = mask.indexOf('%');
        if (j < 0) {
            j = mask.length();
            mask = mask + "%";
        }

        // Names become the text before '%', a yyMMdd date, the counter text built below, then
        // whatever followed '%'.
        formatter = new SimpleDateFormat("yyMMdd");
        suffix = mask.substring(j + 1);
        mask = mask.substring(0, j) + formatter.format(new Date());
        // low and high bound a search that doubles counter while names exist, then bisects until
        // it finds a free name whose predecessor exists. This assumes the taken numbers run
        // contiguously from 1.
        low = 1;
        high = 10000000;

        synchronized (lock) {
            for ( ; ; ) {
                String name = Integer.toString(counter);
                name = mask + Str.copies('0', 4 - name.length()) + name + suffix;

                // Trace with numbers 1 to 5 taken: 1, 2 and 4 exist, so low becomes 5 and counter
                // 8; 8 and 7 are free, so high becomes 8 and counter 6; 6 is free and 5 exists, so
                // 6 is returned and counter moves to 7.
                if ((new File(name)).exists()) {
                    low = counter + 1;
                    counter *= 2;
                    // Doubling is capped at the current upper bound.
                    if (counter > high)
                        counter = high;
                }
                else if (counter == 1) {
                    counter++;
                    return name;
                }
                else {
                    String prevname = Integer.toString(counter - 1);
                    prevname = mask + Str.copies('0', 4 - prevname.length()) + prevname + suffix;

                    // A free number after a taken one is the boundary; counter advances so the
                    // next call starts after it.
                    if ((new File(prevname)).exists()) {
                        counter++;
                        return name;
                    }
                    else {
                        // Both this number and the one before it are free, so the boundary lies
                        // lower and the upper bound shrinks.
                        high = counter;
                        counter = (low + high) / 2;
                    }
                }
            }
        }
    }
}
