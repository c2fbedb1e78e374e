/*
 * Offers an action that makes the single selected message in a chat tab the greeting of that tab's
 * zone. The greeting is stored as a zone option whose first character marks the kind and whose
 * rest is either text or a file path. Setting a new greeting first deletes any previous media
 * greeting's record and file. A media message is copied into the zone's data directory as a new
 * record, along with the data files its chat file refers to when the zone has no svchat option; a
 * plain-text message stores only its text.
 */
package pexit.plugins;

import java.awt.event.ActionEvent;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.Vector;

import pexit.Action;
import pexit.Actionable;
import pexit.AnyAction;
import pexit.ChatHandler;
import pexit.ChatTab;
import pexit.ChatView;
import pexit.ChatViewer;
import pexit.DB;
import pexit.DBFile;
import pexit.DefaultDB;
import pexit.DefaultPlugin;
import pexit.Main;
import pexit.Tabable;
import pexit.util.FileUtil;
import pexit.util.Str;

public class ChatGreeting extends DefaultPlugin implements Actionable {
  public static final String COPYRIGHT="Copyright (C) 2000-2002 Example Software Ltd. All rights reserved.";
  public static String TITLE = "Chat Greeting";
  public static final char MEDIA_GREETING = 'm';
  public static final char TEXT_GREETING = 't';

  public String getTitle() {
    return TITLE;
  }

  public void call(String a, Object aObj) {
  }
  
  Action[] actions = new Action[] {
    new AnyAction("Set Message as Chat Greeting", null, 2, true, -1) {
      public void actionPerformed(ActionEvent e) {
        call();
      }

      // Enabled only when anum is exactly 1 and a tab is given, and then only if isEnabled accepts
      // that tab's number.
      public void checkEnabled(Tabable tab, int anum, int vnum) {
        boolean enabled = false;
        if (anum >  0) {
          if (anum == 1) {
            if (tab != null) {
              enabled = ChatGreeting.this.isEnabled(tab.getTabNo());
            }
          }
        }
        setEnabled(enabled);
      }
    }
  };

  public Action[] getActions() {
    return actions;
  }

  private void call() {
    // Assumes the last active tab of kind 1 is a ChatTab; the cast fails otherwise.
    ChatTab tab = (ChatTab) Main.ui.getLastActiveTab(1);
    Object[] zone = Main.db.getZone(tab.getZoneName());
    ChatViewer viewer = tab.getChatViewer();
    if (viewer == null) {
      return;
    }
    ChatView view = viewer.getCurrentView();
    // A selection of zero or several messages is refused with a status message.
    if (view.getSelectionCount() != 1) {
      Main.status(2, "Please select exacly one message to set as the greeting.");
      return;
    }
    Object[] msg = view.getRecord(view.getCurrentRow());

    // remove the previous media greeting
    Object[] oldRec = null; char type;
    // The stored value is one type character followed by the text or file path; for example,
    // "thello" is the text greeting "hello".
    String oldMessage = DB.getOption(zone, 18, "chatg");
    if (oldMessage != null) {
      type = oldMessage.charAt(0);
      oldMessage = oldMessage.substring(1);
      switch (type) {
        case MEDIA_GREETING:
          oldRec = Main.db.getRecord(1, 8, oldMessage);
          Main.db.deleteRecord(1, oldRec);
          new File(oldMessage).delete();
          break;

        case TEXT_GREETING:
          break;
      }
    }

    char type2;
    String message;
    // A missing type or "text/plain" counts as text; any other type is handled as media whose file
    // path is in msg[8].
    if (msg[6] != null && !msg[6].equals("text/plain")) {
      // copy the media message into the zone's data dir as the greeting
      type2 = MEDIA_GREETING;
      String zoneDir = DefaultDB.createDataDir(zone);
      String filename = "motd"+DefaultDB.getSuffix((String) msg[8]);
      String decodeFile = zoneDir + filename;
      try {
        FileUtil.copy((String) msg[8], decodeFile);

        String svChat = DB.getOption(zone, 18, "svchat");
        if (svChat == null) {
          copyChatFiles(decodeFile, zoneDir);
        }
      } catch (Exception e) {
        Main.status(1, "I/O error - failed to create greeting");
      }
      message = decodeFile;

      // create record
      msg[8] = decodeFile;
      msg[10] = new Long(System.currentTimeMillis());
      msg[4] = "MOTD";
      Main.db.addRecord(1, msg);
    } else {
      type2 = TEXT_GREETING;
      message = (String) msg[3];
    }

    // store to db
    DB.setOption(zone, 18, "chatg", new StringBuffer().append(type2).append(message).toString());
  }

  public boolean isEnabled(int zoneNo) {
    // Only zone number 1 can qualify, and only when its flag 8 is 7 or more.
    if (zoneNo != 1) {
      return false;
    }
    Object[] zone = Main.ui.getZone(zoneNo);
    return zone != null && DB.getFlag(zone, 8) >= 7;
  }
  
  /**
   * Reads lines from the start of infoFile while each begins with "<<"; if there are none, it
   * returns without copying anything. Otherwise the chat handler for the file's suffix lists the
   * chat file's records. The files of all records after the first are then copied from the data
   * directory into zoneDir under their file part and suffix, and each copy failure is ignored.
   */
  void copyChatFiles(String infoFile, String zoneDir) {
    // collect the leading "<<" lines
    String terminationInfo = "";
    try {
      BufferedInputStream fp = new BufferedInputStream(new FileInputStream(infoFile));
      // Each test consumes two bytes, so a line not starting with "<<" ends the loop.
      while (fp.read() == '<' && fp.read() == '<') {
        terminationInfo = terminationInfo+"<<";
        int rd;
        while ((rd = fp.read()) != -1 && rd != '\n') {
          terminationInfo = terminationInfo+(char) (byte) rd;
        }
        terminationInfo = terminationInfo+"\n";
      }
      if (terminationInfo.equals("")) {
        return;
      }
      fp.close();
    } catch (Exception e) {}
    
    Str termination = new Str(terminationInfo, "\n");
    termination.skipwhite = false;

    // copy the data files belonging to the chat file
    Vector files = new Vector();
    ChatHandler chat = Main.db.getChatHandler(DefaultDB.getSuffix(infoFile));
    if (chat == null) {
      return;
    }
    DBFile[] recs = chat.getChatfileRecords(infoFile);
    if (recs != null && recs.length > 1) {
      for (int i = 1; i < recs.length; i++) {
        files.addElement(recs[i].rec[8]);
      }
      for (int i = 0; i < files.size(); i++) {
        String sourceFile = (String) files.elementAt(i);
        String destFile = DefaultDB.getFilePart(sourceFile)+DefaultDB.getSuffix(sourceFile);
        try {
        FileUtil.copy(new StringBuffer().append(Main.getData()).append(destFile).toString(),
                      new StringBuffer().append(zoneDir).append(destFile).toString());
        } catch (Exception e) {}
      }
    }
  }
  public int getVersion(){ 
    return 33751040;
  }
}
