package pexit;

import java.net.URL;

/**
 * HTTP protocol subclasses of a protocol can provide the following interface.
 */
public interface SubHttp extends SubFile {

  /**
   * Open the named file.
   * @param name file name.
   * @return the file or null if not found.
   */
  DBFile getFile(String name);

  /**
   * Return the url of the named file.
   * @param name of the file
   * @param zone the zone.
   */
  URL getURL(String name, Object[] zone);

  /**
   * Return the URL path of the named file.
   * @param name of the file
   * @param zone the zone.
   */
  String getURLPath(String name, Object[] zone);
}
