/*
 * Reads a QuickTime .mov file's atom headers to fill the video record's length and dimension
 * fields. parse walks the stream by fixed offsets and big-endian sizes, and routes each failure
 * through handleError, whose result depends on oper. The field slots are looked up from the video
 * layout on every call and kept in static fields.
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

public class ParseMOV extends DefaultPlugin implements Parser {
  private static int LENGTH, dimIndex;
  long offset = 0;
  int count = 0;

  public String getSuffixes() {
    return ".mov";
  }

  public int parse(Object[] fields, int oper) {
    InputStream dstream = null;
    byte[] bytes = new byte[4];
    String filename = (String) fields[8];
    long length = 0, atomSize = 0, timescale = 0, duration = 0;
    long width = 0, height = 0;
    String fileHeader;
    Layout mediaTable = Main.db.getLayout("/Search/File/Video");
    LENGTH = DefaultDB.getFieldNo("length", mediaTable);
    dimIndex = DefaultDB.getFieldNo("dim", mediaTable);
    try {
      dstream = new BufferedInputStream(new FileInputStream(filename));
      dstream.read(bytes, 0, 4);
      atomSize = readInt(bytes);
      fileHeader = readString(dstream, 4);
      // Skipping atomSize - 4 after the 8-byte header also passes the following atom's size field,
      // so the next four bytes read are its type.
      if (fileHeader.compareTo("mdat") == 0) {
                                 if (!skipFully(dstream, atomSize - 4))
                                 {
                                   dstream.close();
                                   return(handleError(filename, oper));
                                 }
        fileHeader = readString(dstream, 4);
      }
      if (fileHeader.compareTo("moov") == 0) {
        dstream.read(bytes, 0, 4);
        length = readInt(bytes);
                                  if (!skipFully(dstream, 16))
                                  {
                                    dstream.close();
                                    return(handleError(filename, oper));
                                  }
        dstream.read(bytes, 0, 4);
        // Both values are read minus 4: raw 604 and 1504 give timescale 600 and duration 1500, so
        // length is (long)2.5 * 1000 = 2000, whole seconds times 1000.
        timescale = readInt(bytes) - 4;
        dstream.read(bytes, 0, 4);
        duration = readInt(bytes) - 4;
        // The write is skipped when the layout's slot lies outside this record.
        if (LENGTH < fields.length)
          fields[LENGTH] = new Long((long)((float)duration / timescale) * 1000L);
                                 if (!skipFully(dstream, length - 20))
                                 {
                                   dstream.close();
                                   return(handleError(filename, oper));
                                 }
        // Skip seven atoms, each by its size plus a fixed adjustment
        int[] adjust = { -4, 4, -4, 4, -4, -4, 4 };
        // Each skip is the big-endian size just read plus its adjust entry, e.g. size 100 with -4
        // skips 96.
        for (int i = 0; i < 7; i++) {
          dstream.read(bytes, 0, 4);
          if (!skipFully(dstream, readInt(bytes) + adjust[i]))
          {
            dstream.close();
            return(handleError(filename, oper));
          }
        }
                                 if (!skipFully(dstream, 48))
                                 {
                                   dstream.close();
                                   return(handleError(filename, oper));
                                 }
        // Zeroing the top two bytes makes readInt return the 16-bit value in bytes 2 and 3, e.g.
        // 01 40 gives 320; height reuses the same zeroed bytes.
        height = width = bytes[0] = bytes[1] = 0;
        dstream.read(bytes, 2, 2);
        width = readInt(bytes);
        if (dstream.read(bytes, 2, 2) < 0)
        {
          return(handleError(filename, oper));
        }
        height = readInt(bytes);

        if (dimIndex < fields.length)
          fields[dimIndex] = width + "x" + height;
      } else {
        dstream.close();
        return(handleError(filename, oper));
      }
    } catch (Exception e) {
      return(handleError(filename, oper));
    } finally {
      // dstream may already be closed or still null here; either exception is ignored.
      try {
        dstream.close();
      } catch (Exception e) {}
    }
    return(1);
  }

  /**
   * Combines four bytes big-endian, e.g. 00 00 01 40 gives 320.
   */
  private long readInt(byte[] bytes) {
    return (bytes[0] & 0xff) << 24
             | (bytes[1] & 0xff) << 16
             | (bytes[2] & 0xff) << 8
             | bytes[3] & 0xff;
  }

  private String readString(InputStream in, int length) throws IOException {
    byte[] bytes = new byte[length];
    in.read(bytes);
    return new String(bytes);
  }

  /**
   * oper -3 yields 0 and -2 yields 1 without asking; otherwise the user's choice from
   * ScanDisk.parseError is returned.
   */
  private int handleError(String filename, int oper) {
    switch (oper) {
      case -3: return 0;

      case -2: return 1;

      default: return ScanDisk.parseError("Invalid MOV file", filename + " is not a valid MOV file. What do you wish to do?");
    }
  }

  /**
   * Loops because skip may move fewer bytes than asked; any exception reports failure as false.
   */
  private boolean skipFully(InputStream in, long length) {
    long off = 0;
    try {
      do {
        off += in.skip(length - off);
      } while (off < length);
    } catch (Exception e) {
      return false;
    }
    return true;
  }

}
