package pexit;

import java.io.File;
import java.security.MessageDigest;
import java.util.Vector;

import pexit.util.Str;

/**
 * Static helpers. The conversion methods return a default value instead of throwing on bad input.
 */
public class Util {    // this class collects a bunch of utility functions
  /** Converts an object to an int
    * @param obj object to convert
    * @return the resulting int, or 0 if obj is null or can't be parsed
    */public static int intValue (Object obj) {
    // Numbers are converted directly, so a Double of 2.7 gives 2. Text such as "2.7" or
    // overflowing digits gives 0.
    if(obj instanceof Number) return((Number)obj).intValue();
    if (obj == null) return 0;
    try {
      return Integer.parseInt (obj.toString().trim());
    } catch (Throwable t) {
      return 0;
    }
  }
 /** Converts an object to an long
    * @param obj object to convert
    * @return the resulting long, or 0 if obj is null or can't be parsed
    */ public static long longValue (Object obj) {
    if(obj instanceof Number) return((Number)obj).longValue();
    if (obj == null) return 0;
    try {
      return Long.parseLong (obj.toString().trim());
    } catch (Exception t) {
      return 0;
    }
  }
 /** Converts an object to an double
    * @param obj object to convert
    * @return the resulting double, or 0.0 if obj is null or can't be parsed
    */ public static double doubleValue (Object obj) {
    if(obj instanceof Number) return((Number)obj).doubleValue();
    if (obj == null) return 0.0;
    try {
      // Trimmed text is parsed as a double. Text like "1e3" gives 1000.0, and anything unparsable
      // gives 0.0.
      return (new Double(obj.toString().trim())).doubleValue();
    } catch (Exception t) {
      return 0.0;
    }
  }
 /** Converts an object to an boolean
    * @param obj object to convert
    * @return the resulting boolean
    */ public static boolean booleanValue (Object obj) {
    if(obj instanceof Boolean) return((Boolean)obj).booleanValue();
    if (obj == null) return false;
    try {
      String s = obj.toString().trim();
      // "true" in any case, or any non-zero integer, gives true. "yes" or "1.0" gives false.
      return s.equalsIgnoreCase("true") || Integer.parseInt (s) != 0;
    } catch (Exception t) {
      return false;
    }
  }
    /** Extracts an integer from a string
      * @param s string to convert
      * @param offset where to start conversion
      * @return the resulting integer
      */
  public static int extractInt(String s, int offset) 
  {
    // Skips to the first digit at or after offset, then reads digits up to the next non-digit. For
    // example, "ab12c3" from offset 0 gives 12; no digits gives 0.
    int ret = 0, i, len = s.length();
    for (i = offset; i < len; i++)
      if (Character.isDigit(s.charAt(i))) break;
    for (; i < len; i++) {
      char c = s.charAt(i);
      if (!Character.isDigit(c)) break;
      ret *= 10;
      ret += c - '0';
    }
    return ret; 
  }  
    /** computes the MD5 digest of a string
      * @param s string in plaintext
      * @return the digest, or null on failure
      */
  public static byte [] encrypt(String s) 
  {
    try {
      // getBytes uses the platform default charset, so the digest of non-ASCII text depends on the
      // platform.
      MessageDigest m = MessageDigest.getInstance("MD5");
      m.update(s.getBytes());
      return m.digest();
    } catch (Exception e) {
    }
    return null;
  }
    /** Gets the hex representation of a byte array
      * @param b the byte array
      * @return the hex representation
      */
  public static String toHexString(byte b[])
  {
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < b.length; ++i) {
      // Masking with 255 drops the sign, so each byte gives two lowercase digits: -1 gives "ff"
      // and 5 gives "05".
      String x = Integer.toHexString(b[i] & 255);
      sb.append((x.length() == 2) ? x : "0" + x);
    }
    return sb.toString();
  } 
  /** takes a string of hex data and converts it to bytes.
    */
  public static byte [] toBytes(String s) {
    // The byte count is rounded up, so "abc" yields 2 bytes.
    return toBytes(s, (s.length() + 1) / 2);
  }
  /** takes a string of hex data and converts it to bytes.
    */
  public static byte [] toBytes(String s, int rl) {
    byte [] b = new byte [rl];
    int i;
    int ln = s.length();
    // An odd-length string shorter than needed gets one padding character so pairs can be read.
    // That character adds nothing, so "abc" gives 0xab, 0xc0.
    if(( ln % 2 != 0) && (ln < 2*rl) ) {
      s = s + "\0";
      ++ln;
    }
    // Characters past 2*rl are ignored. Shorter input leaves the remaining bytes zero, so a
    // 16-byte key uses at most 32 hex digits.
    ln = ln <= 2*rl ? ln : 2*rl;       // do not go longer than required
    char c[] = s.toCharArray();
    for(i = 0; i < ln; i += 2) {
        // Only the digits 0 to 9 and lowercase a to f carry a value. Any other character gives a
        // zero nibble.
        if(c[i] >= '0' && c[i] <= '9') {
          b[i/2] = (byte) (((((int)c[i]) - '0') << 4) & 0xf0);
        } else if (c[i] >= 'a' && c[i] <= 'f') {
          b[i/2] = (byte) (((10 + (c[i] - 'a')) << 4) & 0xf0);
        }
        if(c[i+1] >= '0' && c[i+1] <= '9') {
          b[i/2] |= (byte) ((c[i+1] - '0') & 0xf);
        } else if (c[i+1] >= 'a' && c[i+1] <= 'f') {
          b[i/2] |= (byte) (((10 + (c[i+1] - 'a')) & 0xf) );
        }
    }
    return b;
  } //*** End of method: public static byte [] toBytes(String s) {
    /** converts a string to an array of integers assuming it separated
      * with commas
      * @param s string to convert
      * @return the resulting array
      */
    public static int[] parseIntList(String s)
    {
      // Null or empty input gives null, not an empty array. Tokens that do not parse become 0.
      if (s == null || s.length() == 0) return null;
      Str str = new Str(s, ",");
      str.skipwhite = true;
      String tokens[] = str.getTokens();
      int ret[] = new int[tokens.length];
      for (int i = 0; i < ret.length; i++) ret[i] = intValue(tokens[i]);
      return ret;
    }
      /** constructs a string from an array of integers assuming it separated
        * with commas
        * @param n int array to convert
        * @return the resulting string
        */
    public static String toIntList(int n[])
    {
      if (n == null) return null;
      StringBuffer sb = new StringBuffer();
      for (int i = 0; i < n.length; i++) {
        sb.append(n[i]);
        sb.append(',');
      }
      // Drops the trailing comma, so {1,2} gives "1,2". An empty array gives "", while null gives
      // null.
      if (sb.length() > 0) sb.setLength(sb.length() - 1);
      return sb.toString();
    }
      /** reverses the contents of a vector
        * @param v the vector to reverse
        */
      public static void reverse(Vector v) 
      {
       // Swaps pairs from both ends toward the middle. The middle element of an odd-sized vector
       // stays where it is.
       int mid = v.size() / 2;
       int len = v.size() - 1;
       for(int i = 0; i < mid; ++i){
         Object o = v.elementAt(len - i);
         v.setElementAt(v.elementAt(i), len - i);
         v.setElementAt(o, i);
       }
      }
        /** reverses the contents of an array
          * @param o the object array to reverse
          */
      public static void reverse(Object o[]) 
      {
       int mid = o.length / 2;
       int n = o.length - 1;
       for(int i = 0; i < mid; ++i){
         Object oo = o[n - i];
         o[n - i] = o[i];
         o[i] = oo;
       }
      }
  public static long makeLongStamp() 
  {
    return (long)(Math.random() * Long.MAX_VALUE) + 
      System.currentTimeMillis();
  }
  public static String makeStamp() 
  {
    return Long.toHexString(makeLongStamp());
  }
  /**
   * MD5 over the text, then the key, then the dialog key if given, returned as 32 lowercase hex
   * digits.
   */
  public static String makeConfirmation(String s,
      String key,
      String dlgKey)
  {
    // A null key, or no MD5 provider, gives the one-character string "\0" instead of a digest.
    if (key == null) return "\0";
    MessageDigest m = null;
    try {
      m = MessageDigest.getInstance("MD5");
    } catch (Exception e) {
      return "\0";
    }
    m.update(s.getBytes());
    m.update(toBytes(key, 16));
    if (dlgKey != null) m.update(toBytes(dlgKey, 16));
    return toHexString(m.digest());
  }
  public static String randomString(int l, char min, char max)
  {
    return pexit.util.Util.randomString(l, min, max);
  }
  public static String randomFilename(String s)
  {
    return pexit.util.Util.randomFilename(s);
  }
  public static String datedFilename(String s)
  {
    return pexit.util.Util.datedFilename(s);
  }
  /** takes a url and tries to fix it up  so it's correct
    * @param url the url to be fixed
    * @return the fixed up url or the original if url wasn't usable
    * a windows drive name (x:...) is put in file:///. if there is no colon
    * present and the string starts with the file separator it's put in
    * file://, else if it starts with a slash it's put in http:, otherwise
    * it's put in http://. if there is a colon and it isn't followed by a
    * dot or a slash then // is inserted after it. If url is null then just
    * return it.
    */   
    public static String fixURL(String s)
  {
    if (s == null) return s;
    s = s.trim();
    if (s.length() == 0) return s;
    int i;
    if ((i = s.indexOf(':')) == 1 && Main.onOS("win") == true) 
      {
      // a windows drive name s:...
      s = "file:///" + s;
    } 
    else 
      if (i < 0) 
      { 
      // On systems whose separator is '/', a leading slash always gives a file URL and the http:
      // branch is not reached.
      if (s.charAt(0) == File.separatorChar)
        s = "file://" + s;
      else if (s.charAt(0) == '/') 
        s = "http:" + s;
      else 
        s = "http://" + s;
    } 
    else 
    {
      String t = s.substring(i + 1);
      if (t.length() != 0 && t.charAt(0) != '.'
          && t.charAt(0) != File.separatorChar 
          && t.charAt(0) != '/')
      s = s.substring(0, i + 1) + "//" + t;
    }  
    return s;
  }  
}
