/*
 * Turns incoming instant and away messages into show-message buttons on a chat tab, and sends
 * outgoing messages through the user interface with this object as the chat handler. handle is the
 * receiving path: it adds a button through ChatTab, then gives it the message text or name and any
 * attachment list taken from data, and may pop the message up. sendChat makes this object the
 * interface's chat handler for one send, then restores the previous handler and options. Stored
 * message files list attachment paths as leading "<<name>>" lines, which getChatfileRecords and
 * the static getAttachments read. The inner DataInput and DataOutput classes hold message text in
 * memory.
 */
package pexit;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.swing.ImageIcon;

import pexit.util.Str;

  public class DefaultInstantMessageHandler
    extends DefaultPlugin
    implements ChatHandler {

    public static final String COPYRIGHT =
      "Copyright (C) 2000-2002 Sample Software Inc. All rights reserved.";

    /**
     * TITLE is returned by getTitle, and FILETYPE is passed to ChatTab.addInstantMessage and
     * Main.ui.sendChat and returned by getSuffixes, so a subclass changes all of these by
     * reassigning the fields.
     */
    protected String TITLE = "DefaultIM";
    protected String FILETYPE  = "text/x-*";

    public Action actShowMessage = null;
    /**
     * Created by the first instance whose loaded runs and then shared by every instance;
     * getShowMessageAction gives each new button this shared action, not actShowMessage.
     */
    public static Action sharedActShowMessage = null;

    // DefaultPlugin
    public boolean load() {
      return super.load();
    }

    // DefaultPlugin
    public void loaded() {
      initShowActions();
    }

    protected void initShowActions() {
      // Later instances return here, so their own actShowMessage stays null and the button image
      // is loaded only once.
      if (sharedActShowMessage != null) return;

      sharedActShowMessage =
        actShowMessage =
          makeShowAction("b4message.gif", "ShowMessage", "Show Message");
    }

    protected static Action makeShowAction(
      String s,
      String title,
      String description) {
      Image imgShowMessage = Main.getImage(s, null, true);

      // The event source must be the ShowMessageButton that carries this action, because the
      // handler casts it without a check.
      Action act =
        new AnyAction(
          title,
          new ImageIcon(imgShowMessage)) {
          public void actionPerformed(ActionEvent e) {
            ShowMessageButton b = (ShowMessageButton) e.getSource();
            b.showMessage(true);
          }
        };
      // Stores a 28 by 20 Dimension, a true flag and the tooltip description on the action, for
      // the components that display it.
      act.putValue("SIze", new Dimension(28, 20));
      act.putValue("OVal", new Boolean(true));
      act.putValue("ShortDescription", description);
      return act;
    }

    // ChatHandler
    public Vector handle(
      int from,
      String zone,
      ChatViewer tab,
      String subject,
      String text,
      String filename,
      String to,
      String from_id,
      Object[] data,
      int offset,
      int length,
      boolean shiftDown,
      long key,
      boolean im,
      boolean away,
      boolean showChatType) {
      Main.log(
        3,
        "handle called: "
          + zone
          + " "
          + subject
          + " "
          + text
          + " "
          + from_id
          + " "
          + to);
      

      Object obj = null;
      ShowMessageButton showMessageButton = null;
        
      getMyUser(tab);

      // Messages that are neither instant nor away are ignored, and no button is created for them.
      if (!im && !away) return null;
      // The button is added to the tab before data is checked, so an instant or away message with
      // null data still leaves a button without a data source.
      showMessageButton =
        getButton(
          tab,
          zone,
          subject,
          Main.ui.parseOptions(from_id),
          false);
      obj = null;

      if (data == null) return null;

      // For away messages, a MessageDataOutput element supplies its text through getFileName, and
      // a DBFile array supplies attachment names as plain strings; elements of any other type are
      // skipped.
      if (away)
        for (int x = 0; x < data.length; x++) {
          if (data[x] instanceof MessageDataOutput) {
            String s = ((MessageDataOutput)data[x]).getFileName();
            showMessageButton.setDataSource(
              new DataInput(zone, from_id, s, key));
        }
        else
          if (data[x] instanceof DBFile[]) {
            DBFile f[] = (DBFile[])data[x];
            String s[] = new String[f.length];
            for (int i=0; i<f.length; i++) s[i] = f[i].name;
            showMessageButton.setAttachments(s);
          }
        }
      else
        for (int x = 0; x < data.length; x++) {
          if (data[x] instanceof String) {
            String s = (String)data[x];
            showMessageButton.setDataSource(
              new DataInput(zone, from_id, s, key));
          }
          else if (data[x] instanceof DBFile[]) {
          // Each attachment already on disk is passed by its path, and each missing one by a
          // DefaultCopier built from the DBFile, which also carries over its other field. For
          // example, with two files where only the first exists, files holds the first path and
          // then a copier.
          int count=((DBFile[])data[x]).length;
          Object[] files=new Object[count];
          for (int y = 0; y < count; y++) {
              DBFile f = ((DBFile[])data[x])[y];
              if (!new File(f.name).exists()) {
                  DefaultCopier hcopy=getCopier(subject,f);
                  hcopy.other=f.other;
                  files[y]=hcopy;}
              else {
                  files[y]=f.name;
              }
          }
            showMessageButton.setAttachments(files);
          }
        }

      // Only plain instant messages pop up on their own, and only when the interface's
      // autoPopupMessage setting allows it for this subject; other messages are shown by the
      // button's action.
      if (im && !away && Main.ui.autoPopupMessage(subject))
        showMessageButton.showMessage(true);

      // Every path returns null, so callers never get a Vector back.
      return null;
    }

    protected ShowMessageButton getButton(
      ChatViewer tab,
      String zone,
      String subject,
      Object[] p,
      boolean isSetAddTouch) {
      // Every button receives the shared show action, FILETYPE and the type from
      // getShowMessageType, which is 0 here.
      return
        ChatTab.addInstantMessage(
          tab,
          zone,
          subject,
          p,
          isSetAddTouch,
          getShowMessageAction(),
          FILETYPE,
          getShowMessageType());
    }

    protected Action getShowMessageAction() {
      return sharedActShowMessage;
    }

    protected int getShowMessageType() {
      return 0;
    }

    protected String getMyUser(ChatViewer tab) {
      return tab.subChat.getMyUser(tab.getSubProtocolNo());
    }

    /**
     * handle passes the message subject as zone. Direction, fid and the last three arguments are
     * fixed at 0 or null, and the name, start, length and rec come from the DBFile.
     */
    protected DefaultCopier getCopier(String zone,DBFile f) {
      return new DefaultCopier(
        0,
        f.name,
        zone,
        0,
        f.start,
        f.length,
        f.rec,
        null,
        null,
        0);
    }

    /**
     * Reads the file in 500-byte chunks, decodes each chunk with the platform charset and appends
     * it. A missing or unreadable file returns whatever was read before the failure, or an empty
     * string if nothing was.
     */
    public static String readFile(String filename) {
      String res = "";
      try {
        BufferedInputStream buff =
          new BufferedInputStream(new FileInputStream(filename));

        byte[] b = new byte[500];
        int count = 0;

        while ( (count = buff.read(b, 0, b.length)) != -1) {
          res += new String(b, 0, count);
        }
        buff.close();

        return res;
      }
      catch (Exception e) {
        return res;
      }
    }

    public Object[][] saveFile(int how, Object[] rec, Object[] data, boolean replace) {
      return null;
    }

    public Object[] loadFile(Object[] file) {
      return null;
    }

    public void sendChat(
      int from,
      String zone,
      String subj,
      String chatid,
      String data,
      MessageDataOutput msg,
      Object[] objs,
      boolean shiftDown,
      long key) {
      // The caller's chat options and handler are saved first and restored after the send, so this
      // handler is current only while _sendChat runs.
      Object[] chatopts=Main.ui.getChatOptions();
      ChatHandler handler=Main.ui.getChatHandler();
      Main.ui.setChatHandler(this);
      _sendChat(from, zone, subj, chatid, data, msg, objs, shiftDown, key);
      Main.ui.setChatOptions(chatopts);
      Main.ui.setChatHandler(handler);
    }

    protected void _sendChat(
      int from,
      String zone,
      String subj,
      String chatid,
      String data,
      MessageDataOutput msg,
      Object[] objs,
      boolean shiftDown,
      long key) {
      if ( (data == null) && (msg == null)) return;
      // A null extra-object array is treated as empty, so msg still goes out as the only element.
      if (objs == null) objs = new Object[0];

      // Slot 0 holds msg, which is null when only data was given, and objs follow in order. For
      // example, objs of length 2 gives an array of 3, with objs[0] at index 1.
      Object[] o = new Object[objs.length + 1];

      o[0] = msg;
      System.arraycopy(objs, 0, o, 1, objs.length);

      Main.ui.sendChat(
        from,
        zone,
        subj,
        FILETYPE,
        data,
        o,
        shiftDown,
        1);
    }

    public void setZone(Object[] zone) {
      if (zone == null) return;

      boolean doOverwrite;

      try {
        // Slot 8 of the zone record holds a Byte level, and 4 or more enables instant messages: a
        // level of 5 enables them and 3 disables them. A short array, or a null or non-Byte slot,
        // lands in the catch and disables them.
        Byte b = (Byte)zone[8];
        int intPerm2=b.intValue();
        doOverwrite=(intPerm2>=4);
      }
      catch (Exception e) {
        doOverwrite=false;
      }

      ChatTab.setIMEnabled(doOverwrite);
    }

    // ChatHandler and Plugin
    public void stop(Object subject) {
    }

    // ChatHandler and Plugin
    public String getTitle() { return TITLE; }

    // ChatHandler
    public String getSuffixes() { return FILETYPE; }

    // ChatHandler and Plugin
    public int getVersion() { return 0x02030000; }

    // ChatHandler
    public Copier getCopier(
      int direction,
      String zone,
      String suffix,
      int fid,
      long start,
      long length,
      InputStream is,
      OutputStream os) {

      return null;
    }

    // ChatHandler
    public DBFile[] getChatfileRecords(String filename) {
      // The file is split at newlines and its leading "<<name>>" lines become attachment paths.
      // The message file itself is put in front, so ChatTab.filesToDBF gets the message first and
      // its attachments after it.
      Str t = new Str(readFile(filename), "\n");
      final Vector attachments = getAttachments(t, filename);
      attachments.insertElementAt(filename,0); //instant message always first element.
      return ChatTab.filesToDBF(attachments);
    }

    // ChatHandler
    public Object[] getAttachments(String subject, Object[] data) {
      return null;
    }

    /**
     * Collects attachment paths from the leading tokens of t and stops at the first token that is
     * not "<<name>>". For a file in directory d, the token "<<a.txt>>" becomes d followed by the
     * separator and "a.txt".
     */
    public static Vector getAttachments(Str t, String filename) {
      String origDirectory=new File(filename).getParent();
      Vector attachments=new Vector();
      int lastTo=0,lastFr=0;
      String nextDir="";

      while ((nextDir=t.getToken())!=null) {
        // An attachment token must be longer than four characters and start with "<<". Its last
        // two characters are dropped without checking what they are.
        if (nextDir.length()>4 && nextDir.charAt(0)=='<' && nextDir.charAt(1)=='<') {
          nextDir=origDirectory+File.separator+nextDir.substring(2,nextDir.length()-2);
          if (nextDir.length()==0) 
            return attachments;
          else
            attachments.addElement(nextDir);
        }
        else { 
          // On the first other token, t's to and fr fields are set back to their values after the
          // previous attachment token, or to 0 if none was read.
          t.to=lastTo;
          t.fr=lastFr;
          return attachments ; 
        }
        // Positions are saved after each accepted token so the code above can restore them.
        lastTo=t.to;
        lastFr=t.fr;
      }
      return attachments;
    }   


    // ChatHandler
    public MessageDataOutput newMessageDataOutput() {
      return new DataOutput(null);
    }

    // ChatHandler
    public String makeOutputFileName(String subject,String ignore_file_name) {
      return null;
    }


    // ChatHandler
    public MessageDataInput newMessageDataInput(
      String zone,
      String data,
      long key) {
      return new DataInput(zone, "", data, key);
    }

    // ChatHandler
    public boolean isBody(Object[] b) {
      return false;
    }

    public static void setEnabled(
      boolean isEnabled,
      ChatHandler handler,
      String[] interested) {
      // The first database record found for the handler's class name gets the handler in slot 10
      // when enabling and null when disabling; any further matches are left as they are.
      Vector v =
        Main.db.query(
          9,
          new QueryField[] {new QueryField(3, 24,
          handler.getClass().getName())});

      if (v.size() != 0) {
        ((Object[]) v.elementAt(0))[10] = isEnabled
          ? handler : null;
      }

      // Each name in interested then has its suffixer record, if one exists, updated the same way;
      // names without a record are skipped, and interested must not be null.
      for (int x = 0, count = interested.length; x < count; x++) {
        Object[] b =
          Main.db.getSuffixerRecord(32768L, interested[x]);
        if (b != null) {
          b[10] =
            isEnabled
            ? handler
            : null;
        }
      }
    }

////////////////////INNER CLASS/////////////////////////////////////////////////

    protected class DataInput
      implements MessageDataInput {
      /**
       * handle passes the zone, the sender id and the message text; newMessageDataInput passes an
       * empty string in place of the sender id.
       */
      String znm, subj, data;
      long id = -1;
      BufferedInputStream is = null;

      public DataInput(String znm, String subj, String data, long id) {
        this.znm = znm;
        this.subj = subj;
        this.data = data;
        this.id = id;
      }
      /**
       * The bytes come from data in the platform charset, and open must run before read, because
       * read uses the stream open creates.
       */
      public void open() throws IOException {
        is = new BufferedInputStream(
          new ByteArrayInputStream(data.getBytes()));
      }

      public void close() {
        try {
          // Opening first lets close run on an input that was never opened; any failure, including
          // null data, is ignored.
          if (is == null) open();
          is.close();
        }
        catch (Exception e) {}
      }

      /**
       * Returns the second constructor argument, which is the sender id when handle builds this
       * object.
       */
      public String getFileName() { return subj; }

      public void initialize(String up, String down) {}

      public long getID() {return id; }

      public int read(byte[] b) throws IOException { return is.read(b); }

    }


    protected class DataOutput
      implements MessageDataOutput {
      String subj;
      String data;
      /**
       * The byte stream is created by open and closed by close and cancel, but write does not use
       * it; the written text is kept in data instead.
       */
      BufferedOutputStream os = null;

      public DataOutput(String subj) {
        this.subj = subj;
      }

      public void setQuoteSource(String creationDate) {}

      public void open() {
        os = new BufferedOutputStream(
          new ByteArrayOutputStream());
      }

      public void close() {
        try {
          if (os != null) {  
            os.flush();
            os.close();
          }
        }
        catch (Exception e) {}
      }

      // returns the last written text
      public String getFileName() { return data; }

      public void initialize(String up, String down) {}

      public long getID() {return -1; }

      public void write(byte[] b, int offset, int len)
        throws IOException {
        // Each write replaces data with just this chunk, so writing "ab" and then "cd" leaves
        // "cd".
        data = new String(b, offset, len);
      }

      public void cancel() {
        // Any error is ignored, including a call to cancel before open.
        try {
          os.close();
        }
        catch (Exception e) {}
      }

      public void setQuoteSource(Object quoteSource) {}
      public int readQuote(byte[] b) {return -1;}
    }
  }
