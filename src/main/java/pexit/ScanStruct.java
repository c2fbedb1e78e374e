/*
 * Decodes objects from a Bytes buffer and encodes them to a stream, packing their public fields as
 * raw binary through reflection. getStruct creates an instance, fills each public non-static
 * non-transient field in the order getFields returns them, and recurses into Strings, arrays and
 * nested objects; the read helpers move b.at forward and b.available down together. A shortfall
 * throws SyncException carrying the number of bytes still missing. sendStruct walks the same
 * fields and writes the matching layout, and the StringBuffer variants wrap that output in chars.
 * Optional public init(int), reconstruct() and Constructable.sending() hooks let a class steer or
 * finish the process.
 */
package pexit;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import pexit.util.Util;

public class ScanStruct
{
    /**
     * Only the top five bits are flags, so the low bits stay free for a terminator byte and a
     * length (see the init return value in getStruct). A string mode matches in the switch only
     * when its bit is the only one set among the four STRINGFLAGS bits.
     */
    public final static int STRINGFIXED        = 0x10000000;
    public final static int STRINGALL          = 0x20000000;
    public final static int LEAVEEOS           = 0x40000000;
    public final static int LEAVECR            = 0x80000000;
    public final static int SETFLAGS           = 0x04000000;
    public final static int BIGENDIAN          = 0x08000000;
    public final static int STRINGFLAGS        = 0xf0000000;
    public final static int FLAGS              = 0xf8000000;

    public final static Class clString = (new String()).getClass();
    /**
     * Looked up by name at class load; a failed lookup is swallowed and leaves the field null.
     */
    public static Class clBytes;
    public static Class clConstructable;
    static {
        try { clBytes = Class.forName("pexit.Bytes"); } catch (ClassNotFoundException e) {}
        try { clConstructable = Class.forName("pexit.Constructable"); } catch (ClassNotFoundException e) {}
    }

    /**
     * The caller owns b; every field read consumes from it, so the field order here must match the
     * order sendStruct wrote.
     */
    public static Object getStruct(Bytes b, Class c, int len,
        byte endOfString, int flags, GetBytes gb)
      throws SyncException, ClassNotFoundException,
        InstantiationException, IllegalAccessException, SecurityException {

        // Ensures init is asked at most once per object, at the first null array field or the
        // first String field in fixed-length mode.
        boolean doesInit = false;
        boolean bigEndian = (flags&BIGENDIAN)!=0;
        
        // A Constructable on the wire starts with one unsigned length byte and then that many name
        // bytes. The decoded class must be a subtype of the declared type c, checked both on a
        // non-initializing Class.forName and on the class Loader returns.
        if (clConstructable.isAssignableFrom(c)) {
            int classNameLen = readByte(b)&255;
            String className = readString(b, classNameLen, gb);
            Class named = null;
            try{named = Class.forName(className, false, ScanStruct.class.getClassLoader());}catch(Exception e){}
            if (named != null && !c.isAssignableFrom(named))
                throw new ClassNotFoundException(className);
            Class loaded = Loader.classForName(className);
            if (!c.isAssignableFrom(loaded))
                throw new ClassNotFoundException(className);
            c = loaded;
        }

        // STRINGFIXED reads exactly len bytes, STRINGALL takes everything still available, and any
        // other mode reads up to and past the endOfString byte.
        if (c.equals(clString)) {
            String s;
            switch (flags&STRINGFLAGS) {
                case STRINGFIXED: s = readString(b, len, gb); break;
                case STRINGALL:
                    s = new String(b.buf, b.at, b.available);
                    b.available = 0; break;
                default: s= readStringUntil(b, endOfString, flags);
            }
            return s;
        }
        // Needs an accessible no-argument constructor.
        Object o = c.newInstance();

        int pi;
        Field fields[] = getFields(c);
        for (int i = 0; i < fields.length; i++) {
            // Masking with PUBLIC|STATIC|TRANSIENT and requiring exactly PUBLIC keeps only public
            // fields that are neither static nor transient.
            if ((fields[i].getModifiers()&(Modifier.PUBLIC|Modifier.STATIC|Modifier.TRANSIENT)) != Modifier.PUBLIC) continue;
            Class fType = fields[i].getType();
            if (fType.isArray() && !fType.equals(clString)) {
                // An array already allocated by the constructor fixes its own length, so init is
                // consulted only when the field is still null.
                if (!doesInit && (fields[i].get(o)==null)) {
                    // let the structure decide length and string flags for its data
                    try {
                        // The init result is read as: low 16 bits as a signed length (negative
                        // keeps len), bits 16–23 as the terminator, SETFLAGS to adopt the top
                        // string-mode bits; -1 means no usable init. Example 0x040A0020 gives
                        // flags 0 (terminator mode), endOfString 0x0A and len 32. The new values
                        // apply to this field and every later one.
                        if ((pi=callIntMethod(c, o, "init", len))!=-1) {
                            if ((pi&SETFLAGS)!=0) {
                                flags = pi&STRINGFLAGS;
                                endOfString = (byte) (pi>>16);
                            }
                            if (((short) pi)>=0)
                                len = (short) pi;
                        }
                    } catch (Exception e) {}
                    doesInit = true;
                }
                fields[i].set(o, readArray(b, fType, fields[i].get(o), len, endOfString, flags, gb, bigEndian));
            } else if (!fType.isPrimitive()) {
                // For non-array object fields init is asked only when the field is a String and
                // the current mode is fixed-length.
                if (!doesInit && (fType.equals(clString) && ((flags&STRINGFLAGS)==STRINGFIXED))) {
                    try {
                        if ((pi=callIntMethod(c, o, "init", len))!=-1) {
                            if ((pi&SETFLAGS)!=0) {
                                flags = pi&STRINGFLAGS;
                                endOfString = (byte) (pi>>16);
                            }
                            if (((short) pi)>=0)
                                len = (short) pi;
                        }
                    } catch (Exception e) {}
                    doesInit = true;
                }
                // Strings and nested objects recurse with the current len, terminator and flags.
                fields[i].set(o, getStruct(b, fType, len, endOfString, flags, gb));
            } else if (fType.equals(Long.TYPE)) {
                fields[i].setLong(o, readLong(b, bigEndian));
            } else if (fType.equals(Integer.TYPE)) {
                fields[i].setInt(o, readInt(b, bigEndian));
            } else if (fType.equals(Short.TYPE)) {
                fields[i].setShort(o, readShort(b, bigEndian));
            } else if (fType.equals(Byte.TYPE)) {
                fields[i].setByte(o, readByte(b));
            } else if (fType.equals(Boolean.TYPE)) {
                fields[i].setBoolean(o, readBoolean(b));
            }
        }
        // getMethod throws rather than returning null when reconstruct is absent, and any failure
        // is ignored; the hook runs only after every field is filled.
        try {
            Method m = c.getMethod("reconstruct");
            if (m!=null)
                m.invoke(o);
            else //else just a dummy to force above exception to be handled
                throw new Exception();
        } catch (Exception e) {}
        return o;
    }

    /**
     * Gathers declared fields of c and then of each superclass, combining them with Util.insert at
     * position 0; getStruct and sendStruct both use this, so they see the same order.
     */
    public static Field[] getFields(Class c) {
        Field f[] = null, fTemp[] = null;
        for (;c!=null;c=c.getSuperclass()) {
            try {
                fTemp = c.getDeclaredFields();
            } catch (SecurityException se) {
            }
            if (f==null)
                f = fTemp;
            else
                f = (Field[]) Util.insert(f, fTemp, 0);
        }
        return f;
    }

    /**
     * Any failure (no such public int method, an exception inside it, a null result) comes back as
     * -1, so a method that really returns -1 is treated as absent.
     */
    private static int callIntMethod(Class c, Object o, String method, int len) {
        try {
            Method m = c.getMethod(method, new Class[] {Integer.TYPE});
            if (m!=null)
                return ((Integer)m.invoke(o, new Object[] {new Integer(len)})).intValue();
            else //else just a dummy to force above exception to be handled
                throw new Exception();
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Decodes with the platform default charset; the shortfall reported is how many bytes are
     * missing.
     */
    private static String readString(Bytes b, int len, GetBytes gb) throws SyncException {
        String s;
        if ((b.available -= len) < 0)
            throw new SyncException(-b.available);
        s = new String(b.buf, b.at, len);
        b.at += len;
        return s;
    }

    /**
     * A null field gives arrayLen -1 through the caught exception, meaning the length is unknown.
     */
    private static Object readArray(Bytes b, Class fType, Object field,
      int len, byte endOfString, int flags, GetBytes gb, boolean bigEndian)
      throws SyncException, ClassNotFoundException,
        InstantiationException, IllegalAccessException {
        Object arr;
        Class comp = fType.getComponentType();
        int arrayLen = -1;
        try {
            arrayLen = Array.getLength(field);
        } catch (Exception e) {}
        if (comp.equals(Byte.TYPE)) {
            // With no preallocated byte array, the array takes every byte still available.
            if (arrayLen == -1)
                arrayLen = b.available;
            arr = (field!=null)?(byte[])field:new byte[arrayLen];
            if (b.available < arrayLen) {
                // If the array fits within the buffer less 100 bytes, gb is dropped so getBytes
                // throws with the count still needed instead of fetching more. Example: buffer
                // 4096, array 1000, 300 available copies 300 and throws SyncException(700).
                if (arrayLen <= (b.buf.length-100)) {
                    gb = null;
                }
                int arrAt = 0;
                do {
                    System.arraycopy(b.buf, b.at, arr, arrAt, b.available);
                    arrayLen -= b.available;
                    arrAt += b.available;
                    b.available = 0;
                    if (arrayLen <= 0)
                        return arr;
                } while (((b=getBytes(gb, arrayLen))!=null));
                return arr;
            }
            b.available -= arrayLen;
            System.arraycopy(b.buf, b.at, arr, 0, arrayLen);
            b.at += arrayLen;
            return arr;
        } else {
            // Unknown length grows the array to 2*ai+1 and trims it to ai at the end. Example: 12
            // bytes of ints give sizes 1, then 3, and the loop stops at ai 3 with a final length
            // of 3.
            int ai = 0;
            // without a known length, read elements until the data runs out
            for (;(((arrayLen<0)&&(b.available>0)) || (ai<arrayLen));ai++) {
                if ((arrayLen<0) && ((field==null) || (ai>=Array.getLength(field))))
                    field = resize(field, comp, 2*ai+1);
                if (!comp.isPrimitive())
                    Array.set(field, ai, getStruct(b, comp, len, endOfString, flags, gb));
                else if (comp.equals(Long.TYPE))
                    Array.setLong(field, ai, readLong(b, bigEndian));
                else if (comp.equals(Integer.TYPE))
                    Array.setInt(field, ai, readInt(b, bigEndian));
                else if (comp.equals(Short.TYPE))
                    Array.setShort(field, ai, readShort(b, bigEndian));
                else if (comp.equals(Byte.TYPE))
                    Array.setByte(field, ai, readByte(b));
                else if (comp.equals(Boolean.TYPE))
                    Array.setBoolean(field, ai, readBoolean(b));
            }
            if (arrayLen<0)
                field = resize(field, comp, ai);
            return field;
        }
    }

    /**
     * Copies the overlapping prefix into a new array of the requested size, so it can grow or
     * shrink.
     */
    private static Object resize(Object arr, Class comp, int size) {
        Object a = Array.newInstance(comp, size);
        if (arr != null)
            System.arraycopy(arr, 0, a, 0, Math.min(size, Array.getLength(arr)));
        return a;
    }

    /**
     * Checks all 8 bytes first so a shortfall doesn't consume half the value; the first int is the
     * high word in big-endian order and the low word otherwise, and masking keeps the low word
     * from sign-extending.
     */
    private static long readLong(Bytes b, boolean bigEndian) throws SyncException {
        int high, low;
        if (b.available < 8)
            throw new SyncException(8 - b.available);
        high = readInt(b, bigEndian);
        low = readInt(b, bigEndian);
        return (bigEndian)
            ? (((long)high) << 32) | (((long)low)&0xffffffffL)
            : (((long)low) << 32) | (((long)high)&0xffffffffL);
    }

    /**
     * Bytes 01 02 03 04 give 0x01020304 big-endian and 0x04030201 little-endian.
     */
    private static int readInt(Bytes b, boolean bigEndian) throws SyncException {
        int i;
        if (b.available < 4)
            throw new SyncException(4 - b.available);
        if (bigEndian)
            i = ((b.buf[b.at+0]&255)<<24) | ((b.buf[b.at+1]&255)<<16)
                |   ((b.buf[b.at+2]&255)<<8) |   ((b.buf[b.at+3]&255));
        else
            i = ((b.buf[b.at+3]&255)<<24) | ((b.buf[b.at+2]&255)<<16)
                |   ((b.buf[b.at+1]&255)<<8) |   ((b.buf[b.at+0]&255));
        b.at += 4;
        b.available -= 4;
        return i;
    }

    /**
     * The two bytes are combined as an int and narrowed, so 0xFF 0xFF gives -1.
     */
    private static short readShort(Bytes b, boolean bigEndian) throws SyncException {
        short s;
        if (b.available < 2)
            throw new SyncException(2 - b.available);
        if (bigEndian)
            s = (short) (((b.buf[b.at+0]&255)<<8) | (b.buf[b.at+1]&255));
        else
            s = (short) (((b.buf[b.at+1]&255)<<8) | (b.buf[b.at+0]&255));
        b.at += 2;
        b.available -= 2;
        return s;
    }

    private static byte readByte(Bytes b) throws SyncException {
        if (b.available < 1)
            throw new SyncException(1);
        byte by = b.buf[b.at+0];
        b.available--;
        b.at++;
        return by;
    }

    /**
     * Any nonzero byte reads as true.
     */
    private static boolean readBoolean(Bytes b) throws SyncException {
        if (b.available < 1)
            throw new SyncException(1);
        boolean i = b.buf[b.at+0]!=0;
        b.available--;
        b.at++;
        return i;
    }

    /**
     * Unless LEAVEEOS is set the terminator is dropped, and with a '\n' terminator and LEAVECR
     * clear a preceding '\r' is dropped too. Example: "ab\r\n" yields "ab". Without a terminator
     * in the available bytes nothing is consumed and SyncException(1) is thrown.
     */
    private static String readStringUntil(Bytes b, byte endOfString, int flags) throws SyncException {
        int i = b.at, end = b.at + b.available;
        while (i < end) {
            if (b.buf[i]==endOfString) {
                i++;
                String neu = new String(b.buf, b.at, i-b.at-(((flags&LEAVEEOS)!=0)?0:1)-((i>=2&&((flags&LEAVECR)==0)&&(endOfString=='\n')&&(b.buf[i-2]=='\r'))?1:0));
                b.at = i;
                b.available = end-i;
                return neu;
            }
            i++;
        }
        throw new SyncException(1);
    }

    /**
     * Asks gb for len more bytes; a null gb or a null reply throws SyncException(len).
     */
    private static Bytes getBytes(GetBytes gb, int len) throws SyncException {
        Bytes b = null;
        if ((gb!=null)&&((b=gb.getBytes(len))!=null))
            return b;
        throw new SyncException(len);
    }

    /**
     * Little-endian with no terminator appended after Strings.
     */
    public static final void sendStruct(OutputStream os, Object o)
      throws IOException, IllegalAccessException {
        sendStruct(os, o, 0, -1);
    }

    /**
     * A null object writes nothing. Only the BIGENDIAN bit of flags is used here, so Strings are
     * written whole in the default charset with no length and no padding. When endOfString is not
     * -1 its char's bytes follow each String.
     */
    public static void sendStruct(OutputStream os, Object o, int flags, int endOfString)
      throws IOException, IllegalAccessException {
        if (o==null)
            return;
        Class c;
        boolean bigEndian = (flags&BIGENDIAN)!=0;

        if (o instanceof String) {
            sendBytes(os, o.toString().getBytes());
            if (endOfString != -1)
                sendBytes(os, (new Character((char) endOfString)).toString().getBytes());
            os.flush();
            return;
        } else if (o instanceof Bytes) {
            Bytes b = (Bytes) o;
            sendBytes(os, b.buf, b.at, b.available);
            os.flush();
            return;
        }

        c = o.getClass();
        // The length byte is the low 8 bits of the name's char count, which matches getStruct only
        // for names of at most 255 single-byte chars. sending() runs before any field is read.
        if (o instanceof Constructable) {
            String className = c.getName();
            sendByte(os, (byte)(className.length()));
            sendBytes(os, className.getBytes());
            ((Constructable)o).sending();
        }
        Field fields[] = ScanStruct.getFields(c);
        for (int i = 0; i < fields.length; i++) {
            if ((fields[i].getModifiers()&(Modifier.PUBLIC|Modifier.STATIC|Modifier.TRANSIENT)) != Modifier.PUBLIC) continue;
            Class fType = fields[i].getType();

            if (fType.isArray() && !fType.equals(clString)) {
                sendArray(os, fType, fields[i].get(o), flags, endOfString);
            } else if (!fType.isPrimitive()) {
                if (fType.equals(clString)) {
                    sendBytes(os, ((String)fields[i].get(o)).getBytes());
                    if (endOfString != -1)
                        sendBytes(os, (new Character((char) endOfString)).toString().getBytes());
                } else
                    sendStruct(os, fields[i].get(o), flags, endOfString);
            } else if (fType.equals(Long.TYPE)) {
                sendLong(os, fields[i].getLong(o), bigEndian);
            } else if (fType.equals(Integer.TYPE)) {
                sendInt(os, fields[i].getInt(o), bigEndian);
            } else if (fType.equals(Short.TYPE)) {
                sendShort(os, fields[i].getShort(o), bigEndian);
            } else if (fType.equals(Byte.TYPE)) {
                sendByte(os, fields[i].getByte(o));
            } else if (fType.equals(Boolean.TYPE)) {
                sendBoolean(os, fields[i].getBoolean(o));
            }
        }
        // Flushes after each object, including nested ones.
        os.flush();
    }

    /**
     * No array length is written, so the reader must know it from a preallocated field, from init,
     * or by reading to the end of the data.
     */
    private static void sendArray(OutputStream os, Class fType, Object field, int flags, int endOfString)
      throws IOException, IllegalAccessException {
        int arrayLen;
        Class comp = fType.getComponentType();
        boolean bigEndian = (flags&BIGENDIAN)!=0;

        if (field==null)
            return;

        arrayLen = Array.getLength(field);
        if (comp.equals(Byte.TYPE)) {
            // byte arrays go out raw and whole.
            sendBytes(os, (byte[])field);
            return;
        } else {
            int ai = 0;
            for (;ai<arrayLen;ai++) {
                if (!comp.isPrimitive())
                    sendStruct(os, Array.get(field, ai), flags, endOfString);
                else if (comp.equals(Long.TYPE))
                    sendLong(os, Array.getLong(field, ai), bigEndian);
                else if (comp.equals(Integer.TYPE))
                    sendInt(os, Array.getInt(field, ai), bigEndian);
                else if (comp.equals(Short.TYPE))
                    sendShort(os, Array.getShort(field, ai), bigEndian);
                else if (comp.equals(Byte.TYPE))
                    sendByte(os, Array.getByte(field, ai));
                else if (comp.equals(Boolean.TYPE))
                    sendBoolean(os, Array.getBoolean(field, ai));
            }
        }
    }

    /**
     * Example: 0x0102030405060708L is sent 01…08 big-endian and 08…01 otherwise, matching
     * readLong.
     */
    private static void sendLong(OutputStream os, long l, boolean bigEndian) throws IOException {
        if (bigEndian) {
            os.write((byte)(int)(l>>56));
            os.write((byte)(int)(l>>48));
            os.write((byte)(int)(l>>40));
            os.write((byte)(int)(l>>32));
            os.write((byte)(int)(l>>24));
            os.write((byte)(int)(l>>16));
            os.write((byte)(int)(l>>8));
            os.write((byte)(int)(l));
        } else {
            os.write((byte)(int)(l));
            os.write((byte)(int)(l>>8));
            os.write((byte)(int)(l>>16));
            os.write((byte)(int)(l>>24));
            os.write((byte)(int)(l>>32));
            os.write((byte)(int)(l>>40));
            os.write((byte)(int)(l>>48));
            os.write((byte)(int)(l>>56));
        }
    }

    private static void sendInt(OutputStream os, int i, boolean bigEndian) throws IOException {
        if (bigEndian) {
            os.write((byte)(i>>24));
            os.write((byte)(i>>16));
            os.write((byte)(i>>8));
            os.write((byte)(i));
        } else {
            os.write((byte)(i));
            os.write((byte)(i>>8));
            os.write((byte)(i>>16));
            os.write((byte)(i>>24));
        }
    }

    private static void sendShort(OutputStream os, short s, boolean bigEndian) throws IOException {
        if (bigEndian) {
            os.write((byte)(s>>8));
            os.write((byte)(s));
        } else {
            os.write((byte)(s));
            os.write((byte)(s>>8));
        }
    }

    private static void sendByte(OutputStream os, byte b) throws IOException {
        os.write(b);
    }

    private static void sendBytes(OutputStream os, byte[] b) throws IOException {
        os.write(b);
    }

    private static void sendBytes(OutputStream os, byte[] b, int f, int l) throws IOException {
        os.write(b, f, l);
    }

    /**
     * Written as 1 or 0.
     */
    private static void sendBoolean(OutputStream os, boolean bool) throws IOException {
        os.write(bool?1:0);
    }

    /**
     * Serializes to a byte array first so the length is known before the prefix is written.
     */
    public static void sendStruct(StringBuffer os, Object o, int flags, int endOfString)
      throws IOException, IllegalAccessException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        sendStruct(baos, o, flags, endOfString);
        byte b[] = baos.toByteArray();

        // length prefix: 7 bits per char, high bit marks a following length char
        int i = b.length;
        // Example: 300 bytes give chars 0xAC (low 7 bits 0x2C plus continuation) and 0x02; a third
        // char holding bits 14–21 appears only above 0x3FFF.
        os.append((char)((i&0x7f)|((i>0x7f)?0x80:0)));
        if (i>0x7f) {
            os.append((char)(((i>>7)&0x7f)|((i>0x3fff)?0x80:0)));
            if (i>0x3fff)
                os.append((char)((i>>14)&0xff));
        }
        for(i=0;i<b.length;i++)
            os.append((char)b[i]);
    }

    /**
     * Same byte layout without a length prefix, returned in a new buffer.
     */
    public static StringBuffer sendStruct(Object o, int flags, int endOfString)
      throws IOException, IllegalAccessException {
        StringBuffer os = new StringBuffer();
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        sendStruct(baos, o, flags, endOfString);
        byte b[] = baos.toByteArray();
        for(int i=0;i<b.length;i++)
            os.append((char)b[i]);
        return os;
    }
}
