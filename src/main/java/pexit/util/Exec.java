package pexit.util;

import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;

public class Exec
{
/*
* Execute a system command.
*
* @return	Process instance, if started; or null.
*/
  public static Process exec (String args[])
  {
    try
    { return Runtime.getRuntime().exec(args, null);
    }
    catch (Exception e)
    { return null;
    }
  }

/*
* Execute a system command string through "sh -c".
*
* @return	Process instance, if started; or null.
*/
  public static Process shell (String args)
  { return exec (new String[] { "sh", "-c", args });
  }

/*
* Wait, in a polling fashion, for completion of a process.
*
* @param	p		The process; -1000 is returned if null.
* @param	waittime	Milliseconds to wait; -2000 is returned on timeout.
*/
  public static int wait (Process p, int waittime)
  {
    if ( p == null ) return -1000;
    Waiter w= new Waiter (p);
    int waitinc= 50;
    // Polls every 50 ms, or once over the whole time if it is shorter; a wait time of 0 or less
    // does not sleep.
    if ( waitinc > waittime ) waitinc= waittime;
    for ( int waited=0; waited < waittime; waited += waitinc )
    {
      // -10000 is the still-running marker of Waiter; any other value is the finished result.
      if ( w.exitCode != -10000 ) return w.exitCode;
      try { Thread.sleep (waitinc); }
      catch (Exception e) { }
    }
    if ( w.exitCode != -10000 ) return w.exitCode;
    // On timeout only the waiter is stopped; the process keeps running until kill is called.
    w.stop();
    return -2000;
  }

  public static void kill (Process p)
  {
    if ( p != null ) p.destroy();
  }

  public static String read (Process p)
  {
    try
    {
      StringBuffer buf= FileUtil._read (new InputStreamReader (p.getInputStream()));
      // strip trailing line ends
      for ( int i= buf.length(); --i>=0 &&
		( buf.charAt(i) == '\n' || buf.charAt(i) == '\r' ); )
      {
        buf.setLength (i);
      }
      return buf.toString();
    }
    catch (Exception e)
    { return null; }
  }

  public static boolean write (Process p, String data)
  {
    try
    {
      Writer w= new OutputStreamWriter (p.getOutputStream());
      w.write (data);
      // Closing the writer closes the process input, so the process sees end of input; a second
      // write on the same process fails.
      w.close();
      return true;
    }
    catch (Exception e)
    { return false; }
  }
}
