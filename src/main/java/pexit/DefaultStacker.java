/*
 * Chains plugins: the current head keeps a newcomer if it accepts it, otherwise the newcomer
 * becomes the head above it.
 */
package pexit;

  public abstract class DefaultStacker extends DefaultPlugin {

  public static final String COPYRIGHT =
  "Copyright (C) 2000-2002 Sample Software Inc. All rights reserved.";

  protected Plugin stacked;

  public boolean stack(Plugin plugin) {
    if (stacked==null)
      stacked=plugin;
    else {
      if (!stacked.stack(plugin)) {
        plugin.stack(stacked);
        stacked=plugin;
      }
    }


    // Every plugin is reported as stacked.
    return true;
  }
}
