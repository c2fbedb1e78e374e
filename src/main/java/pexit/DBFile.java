package pexit;

import java.io.InputStream;

/**
 * Database file.
 */
public class DBFile {
  // --- CONSTRUCTORS

  public DBFile() {
  }
  public DBFile(String name) {
    this.name = name;
  }
  public DBFile(Object[] rec) {
    this.rec = rec;
    // Shorter records get placeholder defaults: name "internal" and length 0, meaning unknown.
    if (rec.length>8)
      name = (String)rec[8]; // file name field of the record
    else
      name = "internal";     // no associated file name (yet)
    if (rec.length>9)
      length = Util.longValue(rec[9]); // file length field of the record
    else
      length = 0;
  }
  // --- INSTANCE
  // --- PROPERTIES
  /**
   * Associated record (if any).
   */
  public Object[] rec;
  /**
   * Redirection target, if any.
   */
  public String redirect;
  /**
   * Local file name of file backing the record.
   */
  public String name;
  /**
   * Starting offset in file.
   */
  public long start;
  /**
   * File length of source file (if we could retrieve it). 0 if unknown.
   */
  public long length;
  /**
   * File input stream, if any.
   */
  public InputStream is;
  /**
   * Protocol name.
   */
  public String protocolName;
  /**
   * Server name when using this structure for server-originated files. Use
   * "Pexit" by default.
   */
  public String server = "Pexit";
  /**
   * Copier to use with this file, if any.
   */
  public Copier copier;
  /**
   * The encoding type to use when encoding the file with {@link Copier}.
   */
  public int encoding;
  /**
   * File identification.
   */
  public String znm;
  /**
   * Private flag.
   */
  public boolean priv;
  /**
   * Other file information.
   */
  public Object other;
}
