/*
 * Reads width, height and a duration from an AVI file's headers into the scan record's video
 * fields. parse opens the path in the record, checks the RIFF and AVI markers, then reads
 * little-endian 32-bit words at fixed offsets. A marker mismatch, end of stream at the height
 * word, or any exception goes through invalidFileResult. Field numbers are looked up on every call
 * and kept in static fields.
 */
package pexit.plugins;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import pexit.DefaultDB;
import pexit.DefaultPlugin;
import pexit.Layout;
import pexit.Main;
import pexit.Parser;
import pexit.ScanDisk;

/**
 * <p>Title: AVI Parser</p>
 * <p>Description: Extracts attributes from AVI files during a scan.</p>
 */

public class ParseAVI extends DefaultPlugin implements Parser {

  private static int LENGTH, dimField;

  long headerValue = 0;
  int progress = 0;

  public ParseAVI() {}

  public String getSuffixes() {
    return ".avi";
  }

  public int parse(Object[] rec, int filetypeResult) {
    Layout videoL = Main.db.getLayout( "/Search/File/Video");
    LENGTH = DefaultDB.getFieldNo("length", videoL);
    dimField = DefaultDB.getFieldNo("dim", videoL);

    String path = (String)rec[8];
    InputStream ios = null;
    long size, rate, numFrames;
    byte[] buff = new byte[4];
    long width = 0, height = 0, duration = 0;

    try {
      ios = new BufferedInputStream( new FileInputStream( path));
      if (readString( ios, 4).compareTo( "RIFF") != 0)
        return invalidFileResult( path, filetypeResult);
      ios.read( buff, 0, 4);
      size = readLittleEndian( buff);
      // Percent of the declared RIFF size still available from the stream at this point.
      progress = (int)(((float)ios.available() / (float)size) * 100);
      if (readString( ios, 4).compareTo( "AVI ") != 0)
        return invalidFileResult( path, filetypeResult);
      // From file start, the rate word sits at byte 32, frame count at 48, the headerValue word at
      // 56, width at 64 and height at 68.
      ios.skip( 4 + 4 + 4 + 4 + 4); // 20 Skip
      ios.read( buff, 0, 4);
      rate = readLittleEndian( buff);
      ios.skip( 12);
      ios.read( buff, 0, 4);
      numFrames = readLittleEndian( buff);
      ios.skip( 4);
      ios.read( buff, 0, 4);
      headerValue = readLittleEndian( buff);
      ios.skip( 4);
      ios.read( buff, 0, 4);
      width = readLittleEndian( buff);
      // The one read checked for end of stream; a file ending before the height word is invalid.
      if (ios.read( buff, 0, 4) < 0)
        return invalidFileResult( path, filetypeResult);
      height = readLittleEndian( buff);

      // Rate 40000 with 250 frames stores 40000*250/1000 = 10000.
      duration = rate * numFrames / 1000;
      // A field number past the record's end leaves that slot untouched.
      if (LENGTH < rec.length)
        rec[LENGTH] = new Long( duration);
      if (dimField < rec.length)
        rec[dimField] = new StringBuffer().append( width).append("x").append( height).toString();
      return 1;
    } catch (Exception ex) {
      return invalidFileResult( path, filetypeResult);
    } finally {
      try {
        ios.close();
      } catch (Exception ex) {}
    }
  }

  /**
   * Byte 0 is lowest: bytes 10 00 00 00 hex give 16.
   */
  private long readLittleEndian( byte[] b) {
    return
      ((b[3] & 0xFF) << 24) |
      ((b[2] & 0xFF) << 16) |
      ((b[1] & 0xFF) <<  8) |
       (b[0] & 0xFF);
  }

  /**
   * Decodes with the platform default charset, so the marker compare needs ASCII bytes.
   */
  private String readString( InputStream is, int size) throws IOException {
    byte[] buff = new byte[size];
    is.read( buff);
    return new String( buff);
  }

  /**
   * Codes -3 and -2 return 0 and 1 without asking; any other asks through ScanDisk.parseError and
   * returns its answer.
   */
  private int invalidFileResult( String path, int resCode) {
    switch (resCode) {
      case -3:
        return 0;
      case -2:
        return 1;
      default:
        return ScanDisk.parseError(
          "Invalid AVI file",
          new StringBuffer().append( path).append( " is not a valid AVI file. What do you wish to do?").toString()
        );
    }
  }

} // ParseAVI class
