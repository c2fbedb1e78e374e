package pexit;

import java.awt.Container;

/** Plugins which implement this interface can be configured by the user
  */
public interface Configurable extends Plugin {
   /** This is called whenever the user wants to change the plugin configuration
    * @param pan the container in which the configuration can happen
    */
   public void startConfiguration(Container pan);

  /** This is called after the configuration is done and we can read the
   * selected options
   * @return true if everything is fine
   */
  public boolean endConfiguration();
}
