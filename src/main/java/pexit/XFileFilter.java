package pexit;

import java.io.File;
import java.util.Vector;

/**
 * A file chooser filter accepting directories and the files with one of the added extensions,
 * in any case.
 */
public class XFileFilter extends javax.swing.filechooser.FileFilter {

  protected Vector extensions = new Vector();
  protected String description;

  public XFileFilter() {
  }

  /**
   * @param extension an extension without the dot, as "wav"
   */
  public void addExtension(String extension) {
    // Extensions are stored lowercased, so matching ignores case.
    extensions.addElement(extension.toLowerCase());
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public String getDescription() {
    return description;
  }

  public boolean accept(File f) {
    // Directories are always accepted so the chooser can still open them.
    if (f.isDirectory()) return true;
    String name = f.getName();
    int dot = name.lastIndexOf('.');
    // Only the text after the last dot counts: "a.tar.gz" is checked as "gz", and a name without a
    // dot is rejected.
    return dot >= 0 && extensions.contains(name.substring(dot + 1).toLowerCase());
  }
}
