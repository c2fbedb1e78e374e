/*
 * Image parser that defers thumbnail work: parse creates a Thumbnail from the record and registers
 * a wait time with the database, call drives Thumbnail.current, and loaded reprocesses every
 * stored image record's thumbnail.
 */
package pexit.plugins;

import java.io.Serializable;
import java.util.Vector;

import pexit.ConstructableImage;
import pexit.DefaultPlugin;
import pexit.Idleable;
import pexit.Imageable;
import pexit.Main;
import pexit.Parser;
import pexit.QueryField;
import pexit.Thumbnail;

public class ParseImage extends DefaultPlugin implements Parser, Idleable, Serializable {

  public String getSuffixes() {
    return ".gif,.jpg,.jpeg";
  }

  public int parse(Object[] fields, int oper) {
    new Thumbnail(fields);
    Main.db.setWaitSecs(this, Thumbnail.secs);
    return(1);
  }

  public void loaded() {
    Thumbnail.sloaded();
    QueryField fields[] = new QueryField[1];
    fields[0] = new QueryField(0, 28, Main.db.getZone("/Search/File/Image")[1]);
    Vector v = Main.db.query(1, fields);
    // A failing record is swallowed so the remaining results are still processed.
    for (int i = 0, n = v.size(); i < n; i++) try {
      Object[] tfields = (Object[]) v.elementAt(i);
      Imageable thumb = (Imageable) tfields[Thumbnail.THUMBNAIL];
      if (thumb instanceof ConstructableImage) ((ConstructableImage)thumb).image = thumb.getImage();
      else if (thumb instanceof Thumbnail) ((Thumbnail)thumb).doit();
    } catch (Exception e) {}
  }

  public void call(String opt, Object data) {
    // Runs until doit returns true or shutdown clears Thumbnail.current.
    while (Thumbnail.current != null)
      if (Thumbnail.current.doit()) break;
  }

  public int getWaitSecs() {
    // Reports 0 when no thumbnail is pending.
    return Thumbnail.current == null ? 0 : Thumbnail.secs;
  }

  public void shutdown() {
    Thumbnail.current = null;
  }

}
