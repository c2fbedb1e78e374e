package pexit.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;

/**
 * File helpers: reading a whole text file, copying a file, and replacing a file by its
 * ".new" version while keeping the replaced ones as numbered backups.
 */
public class FileUtil
{
  String file;
  String backupSuffix;
  int nBackups;

/*
* @param file	the file to replace
* @param backupSuffix	the suffix of the backups, as ".old"
* @param nBackups	how many backups to keep
*/
  public FileUtil (String file, String backupSuffix, int nBackups)
  {
    this.file= file;
    this.backupSuffix= backupSuffix;
    this.nBackups= nBackups;
  }

/*
* The name of backup number n: the first is file + suffix, the later ones add their number.
*/
  String backup (int n)
  {
    // With file "a" and suffix ".old", backup 1 is "a.old" and backup 3 is "a.old3".
    return n == 1 ? file + backupSuffix : file + backupSuffix + n;
  }

/*
* Moves the backups one place up, dropping the last, turns the file into the first backup
* and the file + ".new" into the file.
*
* @return	true if the new file took the place of the file.
*/
  public boolean swapNewFile ()
  {
    File newFile= new File (file + ".new");
    if ( !newFile.exists() ) return false;
    File current= new File (file);
    if ( current.exists() )
    {
      if ( nBackups > 0 )
      {
        // The oldest backup is deleted first, so the rename into its name below has no file in the
        // way.
        new File (backup (nBackups)).delete();
        // This counts down from nBackups - 1 to 1, highest first, so no backup is renamed over one
        // not yet moved: with 3 backups, 2 goes to 3, then 1 goes to 2.
        for ( int i= nBackups; --i >= 1; )
          new File (backup (i)).renameTo (new File (backup (i + 1)));
        // Failed renames of older backups are ignored; only a failed move of the current file
        // stops the swap, before anything is replaced.
        if ( !current.renameTo (new File (backup (1))) ) return false;
      }
      else if ( !current.delete() ) return false;
    }
    // current still names the file's path after its own file was renamed away, so the new file
    // takes that name.
    if ( newFile.renameTo (current) ) return true;
    // put the old file back
    if ( nBackups > 0 ) new File (backup (1)).renameTo (current);
    return false;
  }

/*
* Read a whole text file.
*
* @return	the text, or null if the file can't be read.
*/
  public static String read (String path)
  {
    try
    {
      // FileReader decodes with the platform's default charset.
      Reader r= new FileReader (path);
      try
      { return _read (r).toString();
      }
      finally
      { r.close();
      }
    }
    catch (IOException e)
    { return null;
    }
  }

/*
* Read everything a reader gives up to its end.
*/
  public static StringBuffer _read (Reader r) throws IOException
  {
    StringBuffer buf= new StringBuffer();
    char[] chars= new char[4096];
    // read gives -1 only at the end, so a read of 0 chars just loops.
    for ( int n; (n= r.read (chars)) >= 0; )
      buf.append (chars, 0, n);
    return buf;
  }

/*
* Copy a file, replacing the target.
*/
  public static void copy (String from, String to) throws IOException
  {
    InputStream is= new FileInputStream (from);
    try
    {
      OutputStream os= new FileOutputStream (to);
      try
      {
        byte[] buf= new byte[8192];
        // The loop ends when read returns -1 at the end of the input.
        for ( int n; (n= is.read (buf)) > 0; )
          os.write (buf, 0, n);
      }
      finally
      { os.close();
      }
    }
    finally
    { is.close();
    }
  }
}
