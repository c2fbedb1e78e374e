package pexit.plugins;

import pexit.MessageTable;

/**
 * MessageTable implementation that never loads from disk.  Used for Chat messages.
 */
public class ChatArchiveTable extends MessageTable
{
  public ChatArchiveTable()
  {
  }

  /**
   * Creates the table.
   * @param _name the name of the table.
   * @param _path path to the file.
   */
  public ChatArchiveTable(String _name, String _path)
  {
    super(_name, _path);

    // Only a table created without a file path is registered with the chat archive; a table with a
    // path is not.
    if (_path == null)
    {
      // no path given, register the table with the chat archive
      ChatArchive.addTableListener(_name, true);
    }
  }

  /**
   * Just returns false without doing anything.
   * @return false.
   */
  public boolean load()
  {
    // Always reports that nothing was loaded; this table never reads its file.
    return false;
  }
}
