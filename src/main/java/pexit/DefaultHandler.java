/*
 * Launches external programs for downloaded files and for chat bodies that are not plain text,
 * choosing the command from "Player" records that pair a command line (column 4) with a suffix
 * list (column 5). handle(file, download, h) stores the callback and looks for a record matching
 * the suffix. If none matches it tries a "*" record, runs an executable directly after
 * confirmation, or asks the user. The command goes to Main.exec, and a Waiter thread calls
 * finished, and through it the callback, once the process exits. The callback, waiter and process
 * fields hold only the latest launch. initialize fills in default records once, from the Windows
 * registry through REG.EXE or from fixed commands on other systems.
 */
package pexit;

import java.awt.Container;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Vector;

import pexit.util.Exec;
import pexit.util.MessageBox;
import pexit.util.Str;

public class DefaultHandler extends DefaultPlugin implements Handler, HandlerCallback,
    ChatHandler, Configurable, FlexParameters {

/**
 * Both the configuration title and the value that handle matches in column 3; newParameter writes
 * it into every new record so those queries find them.
 */
static final protected String TITLE = "Player";

public final static String COPYRIGHT = "Copyright (C) 2000-2002 Example Software Ltd. All rights reserved.";

/**
 * Replaced by each handle(file, ...) call and read by finished, so the completion of an earlier
 * process is reported to the newest callback.
 */
protected HandlerCallback callback;
protected Waiter waiter;
protected Process process;

public int getVersion() {
  return 33751040;
}

public MessageDataOutput newMessageDataOutput() {
  return null;
}

public MessageDataInput newMessageDataInput(String id, String loginString, long at) {
  return null;
}

public String makeOutputFileName(String file, String suffix) {
  return null;
}

public DBFile[] getChatfileRecords(String id) {
  return null;
}

public Object[] getAttachments(String id, Object[] record) {
  return null;
}

public boolean isBody(Object[] record) {
  return false;
}

//==========================Handler========================

public Copier getCopier(final int zone, final String id, final String file, final int flags,
    long totalSize, long showFrom, final InputStream in, final OutputStream out) {
  return null;
}

/**
 * The zone in slot 0 decides where the path is: slot 3 for playlist-oriented zones, slot 8 for
 * every other zone.
 */
public Object handle(final String id, Object[] chatRecord, boolean download,
    HandlerCallback callback) {
  if (Main.db.isPlaylistOriented(((Zone)chatRecord[0]).intValue()))
    return handle((String)chatRecord[3], download, callback);
  if (Main.db.isPersonalOriented(((Zone)chatRecord[0]).intValue()))
    return handle((String)chatRecord[8], download, callback);
  return handle((String)chatRecord[8], download, callback);
}

/**
 * Size -1 hands the copier to waitForTransfer, which calls back here with size 0 once the copy
 * ends; only a copy whose progress equals its size is then played.
 */
public void handle(Copier copier, long size, boolean download, HandlerCallback h) {
  if (size == -1) waitForTransfer(copier, 0, -1, download, h, this);
  else if (copier.getProgress() == copier.getSize()) handle(copier.getFile(), download, h);
}

public Object handle(String file, boolean download, HandlerCallback h) {
  callback = h;
  // The suffix is lower-cased so the ".exe"-style checks and suffix lists below match regardless
  // of the file name's case.
  if (download) return handle(file, DefaultDB.getSuffix(file).toLowerCase(), h);
  finished(file);
  return null;
}

private Object handle(String file, String suffix, HandlerCallback h) {
  QueryField[] qf = new QueryField[2];
  qf[0] = new QueryField(3, 24, TITLE);
  qf[1] = new QueryField(5, 0, suffix);
  Vector v = Main.db.query(0, qf, -1, 0);
  int size = v.size();
  String suffixList, command = null, param = "";
  Object[] temp = null;
  // with no registered player, executables are run directly after a confirmation
  if (size == 0) {
    if (Main.onOS("win")) {
      if (suffix.equals(".exe") || suffix.equals(".com") || suffix.equals(".bat"))
        command = file;
    } else if (suffix.equals(".bin") || suffix.equals(".sh"))
      command = file;
    if (command == null) {
      // Retries with the "*" list, which initialize gives the default browser record, so unknown
      // types fall back to it.
      qf[1] = new QueryField(5, 0, "*");
      v = Main.db.query(0, qf, -1, 0);
      size = v.size();
      if (size == 0) {
        // Runs only when no wildcard record exists either; the chosen program is saved as a
        // record, and its command is used below through temp.
        temp = askForHandler(file);
        if (temp == null) {
          finished(file);
          return null;
        }
      }
    } else if (MessageBox.confirm(Main.getFrame(), "Warning",
      "Files downloaded from the internet may contain viruses.\n" +
      "Are you sure you want to run this command?") != 0) {
      finished(file);
      return null;
    }
  }
  if (command == null) {
    // Takes the first record whose list holds the suffix as a whole entry, where the character
    // after the match is the end, a comma or a space; e.g. ".mp3" in ".mp3,.wav" lands on ',' and
    // matches.
    for (int i=0; i<size; i++) {
      temp = (Object[])v.elementAt(i);
      suffixList = (String)temp[5];
      int index = suffixList.indexOf(suffix) + suffix.length();
      if (index >= suffixList.length() || suffixList.charAt(index) == ','
          || Character.isSpaceChar(suffixList.charAt(index)))
        break;
    }
    if (temp == null) {
      Main.status(3, "No player for: " + file);
      finished(file);
      return null;
    }
    // The record's command template is run with the file as parameter; for directly run
    // executables the file is the command and param stays empty.
    command = (String)temp[4];
    param = file;
  }
  process = Main.exec(command, param);
  // A Waiter is started only when there is a callback to notify.
  if (h != null) waiter = new Waiter(process, file);
  return process;
}

/**
 * Starts itself from the constructor and sleeps ten seconds before waiting, so completion is
 * reported no sooner than ten seconds after launch, even for a process that exits at once.
 */
class Waiter extends Thread {
  Process process;
  String file;
  public Waiter(Process process, String file) {
    this.process = process;
    this.file = file;
    start();
  }
  public void run() {
    try{Thread.sleep(10000);} catch (Exception e) {}
    try{process.waitFor();} catch (Exception e) {}
    finished(file);
  }
}
/**
 * Used when this object is its own callback, as for chat bodies, so the temporary file is deleted
 * after its player ends.
 */
public void handled(String file, int status) {
  new File(file).delete();
}

public void stop(Object object) {
  // The waiter is stopped first so it cannot report, then this method reports the waiter's file
  // once itself; the argument is ignored.
  if (waiter != null) waiter.stop();
  if (process != null) {
    process.destroy();
    if (waiter != null) finished(waiter.file);
  }
}

private void finished(String file) {
  // Status 1 is sent for every outcome: process ended, stopped, cancelled or no player found.
  if (callback != null) callback.handled(file, 1);
}

/**
 * "*" registers this handler for every suffix.
 */
public String getSuffixes() {return "*";}

//============================ChatHandler=========================

public void sendChat(int network, String from, String to, String subject, String body,
    MessageDataOutput mdo, Object[] record, boolean save, long size){
  // Forwards to the UI without mdo or size, passing a fixed 1 as the last argument.
  Main.ui.sendChat(network, from, to, subject, body, record, save, 1);
}

public Object[][] saveFile(int zone, Object[] record, Object[] chatfile, boolean force) {
  return null;
}

public Object[] loadFile(Object[] chatfile) {
  return null;
}

public void setZone(Object[] zone) {
}

/**
 * Plain text and x-text/html go on to ChatTab.handle; any other type is opened externally and null
 * is returned.
 */
public Vector handle(int guy, String login, ChatViewer viewer, String from, String to, String title,
    String badSuffix0, String message, Object[] attachments, int flags, int errors,
    boolean automatic, long expires, boolean remote, boolean important, boolean chatfile) {
  // x-text/html is shown in the chat tab with an extra flag
  if (badSuffix0 != null && badSuffix0.equals("x-text/html")) flags |= 0x10;
  if (badSuffix0 != null && badSuffix0.length() != 0 && !badSuffix0.equals("text/plain")
      && !badSuffix0.equals("x-text/html")) {
    String suffix = badSuffix0.toLowerCase();
    // html bodies that look like a link are opened directly, the rest via a temporary file
    if (!suffix.equals("text/html") && !suffix.equals(".html") || message.indexOf(':') <= 1
        || !isLink(message)) {
      // A MIME type such as "audio/mpeg" becomes ".mpeg"; remaining slashes or backslashes become
      // '_' so the suffix cannot add directory levels to the temp path.
      int loc = suffix.indexOf('/');
      if (loc >= 0) suffix = "." + suffix.substring(loc+1);
      suffix = suffix.replace('/', '_').replace('\\', '_');
      String file = Main.tempDir + "tmp%" + suffix;
      file = Util.randomFilename(file);
      writeFile(file, message);
      // This object is passed as the callback, so handled deletes the temporary file after the
      // player exits.
      handle(file, true, this);
      return null;
    }
    // The URL itself is passed as the file, so a "*" record such as the default browser receives
    // it.
    handle(message, suffix, this);
    return null;
  }
  return ChatTab.handle(guy, login, viewer, from, to, title, badSuffix0, message, attachments,
    flags, errors, automatic, expires, remote, important, chatfile);
}

private static boolean isLink(String message) {
  try {
    URI uri = new URI(message);
    // Requiring a scheme longer than one character keeps drive paths such as "C:/music" from
    // counting as links.
    return uri.isAbsolute() && uri.getScheme().length() > 1;
  } catch (URISyntaxException e) {
    return false;
  }
}

private void writeFile(String file, String message) {
  PrintStream out = null;
  // A failure to open or write is ignored, and the player is then started on whatever file exists.
  try{out = new PrintStream(new FileOutputStream(file));
    out.print(message);
    out.flush();
  } catch (Exception e) {
  } finally {try{out.close();} catch (Exception e) {}}
}

//=================Configurable=========================

public String getTitle() {
  return TITLE;
}

public String setParameter(Object parameter, Object data) {
  return null;
}

public Object getParameter(Object parameter) {
  // Returns column 5, the suffix list, of the record found for the parameter, or null when there
  // is none.
  Object[] data = Main.db.getRecord(0, 4, parameter);
  if (data == null) return null;
  return data[5];
}

public String[] getChoices(Object parameter) {
  return null;
}

public String setID(Object id) {
  return null;
}

public Object[] newParameter() {
  Object[] record = Main.db.newRecord(Integer.MIN_VALUE);
  record[3] = TITLE;
  // Column 6 names the two editable columns, command and suffix list, separated by '!'.
  record[6] = "System Command!Suffix List";
  return record;
}

public boolean addRow(EditList list) {
  list.pressedRow(9999);
  return true;
}

private Configurator configurator;

public void startConfiguration(Container container) {
  configurator = new Configurator(container, Main.db.getConfiguration(TITLE), this);
}

public boolean endConfiguration() {
  // Must follow startConfiguration, which creates the configurator; the handler is registered as a
  // suffixer only when applyFlex succeeds.
  if (!configurator.applyFlex()) return false;
  Main.db.addSuffixer(16384L, this);
  return true;
}

/**
* Fills in default players for media suffixes and a default browser,
* unless the program has already been installed.
*/
public boolean initialize() {
  // An installed program keeps its records, and false reports that nothing was added.
  if (Main.installedPath != null && Main.installedPath.length() != 0) return false;
  String command;
  int os = -1;
  if (Main.onOS("windows nt") || Main.onOS("windows 2000")) os = 0;
  else if (Main.onOS("win")) {
    os = 1;
  } else if (Main.onOS("linux")) os = 2;
  else if (Main.onOS("mac")) os = 3;
  Object[] record0 = newParameter();
  Str split;
  StringBuffer buffer;
  switch (os) {
  case 0: // windows nt or 2000
  case 1: // other windows
    split = new Str(".aif,.aiff,.avi,.au,.m3u,.mid,.midi,.mov,.mpeg,.mp2,.mp3,.mpg,.qt,.wav", ",");
    buffer = new StringBuffer();
    // Suffixes with a registry command each get their own record; the others collect in buffer,
    // e.g. ".mp3,.wav," loses its trailing comma and becomes one Windows Media Player record.
    while((record0[5] = split.getToken()) != null) {
      command = getRegCmd((String)record0[5]);
      if (command == null) {
        buffer.append(record0[5]);
        buffer.append(',');
        continue;
      }
      // Commands without a '%' placeholder get the quoted file placeholder appended.
      if (command.indexOf('%') < 0) command += " \"%L\"";
      record0[4] = command;
      addRecord(record0);
      // A new array is made, so the next suffix is not written into the one just passed to
      // addRecord.
      record0 = newParameter();
    }
    if (buffer.length() != 0) {
      buffer.setLength(buffer.length() - 1);
      record0[4] = mediaPlayerCommand();
      record0[5] = buffer.toString();
    }
    addSuffixCommand(".zip");
    addSuffixCommand(".txt");
    break;
  default:
    record0[4] = "x11amp %L";
    record0[5] = ".mp3,.wav";
  }
  // Null here when every media suffix got its own record, since the loop ends by storing the null
  // token into column 5.
  if (record0[5] != null) addRecord(record0);
  Object[] record = newParameter();
  switch (os) {
  case 0:
  case 1:
    command = getRegCmd(".html");
    if (command == null) command = browserCommand();
    break;
  case 3: // mac
    command = "netscape \"%L\"";
    break;
  default:
    // Linux and unrecognised systems use the "browse" script in the program home.
    command = (new StringBuffer()).append(Main.getHome()).append("/browse \"%L\"").toString();
  }
  if (command.indexOf('%') < 0) command += " \"%L\"";
  record[4] = command;
  // The "*" list makes this record the wildcard fallback in handle.
  record[5] = "*";
  addRecord(record);
  return true;
}

private void addSuffixCommand(String suffix) {
  String command = getRegCmd(suffix);
  if (command == null) return;
  // A command under %SystemRoot% is cut to the text after its last backslash, e.g.
  // "%SystemRoot%\system32\NOTEPAD.EXE %1" becomes "NOTEPAD.EXE %1", which keeps its own '%'.
  if (Main.onOS("win") && command.startsWith("%SystemRoot%")) {
    int index = command.lastIndexOf('\\');
    if (index >= 0) command = command.substring(index+1);
  }
  Object[] record = newParameter();
  if (command.indexOf('%') < 0) command += " \"%L\"";
  record[5] = suffix;
  record[4] = command;
  addRecord(record);
}

private void addRecord(Object[] record) {
  Main.db.query(0, record, 1, 1);
  Main.db.addRecord(0, record);
}

// looks up the file type registered for the suffix, then that type's open command
public static String getRegCmd(String suffix) {
  String alias = getReg("hkcr\\" + suffix);
  if (alias == null) return null;
  return getReg("hkcr\\" + alias + "\\shell\\open\\command");
}

public static String getReg(String query) {
  String[] cmd = new String[3];
  cmd[0] = Main.home + "REG.EXE";
  cmd[1] = "QUERY";
  cmd[2] = query;
  // Runs REG.EXE from Main.home with QUERY and the key, then reads its output after a wait limited
  // to 10000.
  Process process = Exec.exec(cmd);
  if (process == null) return null;
  Exec.wait(process, 10000);
  String value = Exec.read(process);
  // the value follows the last tab of the output
  if (value == null) return null;
  int index = value.lastIndexOf('\t');
  // Without a tab, output starting "The system was unable" means no value; any other output is
  // returned whole.
  if (index > 0) value = value.substring(index + 1);
  else if (value.startsWith("The system was unable")) value = null;
  return value;
}

private String mediaPlayerCommand() {
  String dir = "C:\\Program Files\\Windows Media Player";
  File file = new File(dir);
  String[] files = file.list();
  String player = null;
  // Scans the listing from the end and takes the first name containing "player" that ends in
  // ".exe"; a missing folder or no match falls back to mplayer2.exe.
  if (files != null) for (int i = files.length - 1; i >= 0; i--) {
    String s = files[i].toLowerCase();
    if (s.indexOf("player") >= 0 && s.endsWith(".exe")) {
      player = files[i];
      break;
    }
  }
  if (player == null) player = "mplayer2.exe";
  return "\"" + dir + "\\" + player + "\" /Play \"%L\"";
}

private String browserCommand() {
  String dir = "C:\\Program Files\\Plus!\\Microsoft Internet";
  String browser = "IEXPLORE.exe";
  File file = new File(dir + "\\" + browser);
  if (!file.exists()) dir = "C:\\Program Files\\Internet Explorer";
  file = new File(dir + "\\" + browser);
  if (!file.exists()) {
    String netscape = "C:\\Program Files\\Netscape\\Communicator\\Program\\Netscape.exe";
    if (new File(netscape).exists()) return "\"" + netscape + "\" \"file://%L\"";
  }
  return "\"" + dir + "\\" + browser + "\" \"%L\"";
}

protected Object[] askForHandler(String file) {
  String suffix = DefaultDB.getSuffix(file);
  String command = MessageBox.askFileName(Main.getFrame(),
    "Choose an Application to Play " + DefaultDB.getFilePart(file) + suffix,
    null, null, Main.home, 0);
  // A cancelled dialog yields null, which makes handle report the file finished without playing
  // it.
  if (command == null) return null;
  command = "\"" + command + "\" \"%L\"";
  Object[] data = newParameter();
  data[4] = command;
  data[5] = suffix;
  // Stored directly, without the query that addRecord runs first; the suffix keeps the case of the
  // file name.
  Main.db.addRecord(0, data);
  return data;
}

// waits on another thread until showUpTo bytes are copied or the copier ends,
// then hands the copier back to the handler
public static void waitForTransfer(final Copier copier, final long size, final long showUpTo,
    final boolean download, final HandlerCallback h, final Handler handler) {
  new Thread() {
    public void run() {
      // Polls every 100 ms; handler.handle then runs on this thread, not the caller's, with size
      // passed through unchanged.
      for(;;) {
        if ((showUpTo != -1 && copier.getProgress() >= showUpTo) || copier.isFinished() || copier.isCancelled())
          break;
        try{Thread.sleep(100);} catch (Exception e) {}
      }
      handler.handle(copier, size, download, h);
    }
  }.start();
}
}
