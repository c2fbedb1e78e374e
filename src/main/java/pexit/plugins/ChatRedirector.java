/*
 * Filters incoming chat messages through stored rules and passes everything else along a chain of
 * stacked chat managers. loaded reads this plugin's records from Main.db and turns slots 7 and 8
 * from bytes into arrays of condition and action operations. received tests each filter's
 * conditions with matches and runs the actions of every match through executeActions, whose
 * results decide whether the message is kept. A kept message goes on to the stacked manager if
 * there is one, or is otherwise returned as is; a discarded one yields null. Configuration is done
 * by a ChatRedirectorConf panel, which edits the same filters and writes them back.
 */
package pexit.plugins;

import java.awt.Container;
import java.io.InputStream;
import java.util.Vector;

import pexit.ChatManager;
import pexit.Configurable;
import pexit.Configurator;
import pexit.DefaultPlugin;
import pexit.Main;
import pexit.MessageBody;
import pexit.Plugin;
import pexit.QueryField;
import pexit.SimpleParameters;
import pexit.util.Util;

/**
 *
 * Routes received chat messages by user-defined filters
 *
 */
public class ChatRedirector
    extends DefaultPlugin
    implements ChatManager, SimpleParameters, Configurable
{
    public static final String COPYRIGHT = "Copyright (C) 2000-2002 Sample Software Ltd. All rights reserved.";
    protected String TITLE = "ChatRedirector";
    /**
     * Next chat manager in the chain. sending, messageID and received delegate to it, and stack
     * decides which plugin sits here.
     */
    private ChatManager stacked;
    protected Configurator configurator;
    /**
     * One Object[] per filter: the name in slot 4, condition operations in slot 7 and action
     * operations in slot 8, once loaded or apply has converted them. While it is null, received
     * keeps every message.
     */
    Vector filters;

    public String getTitle() {
        return TITLE;
    }
    public int getVersion() {
        return 0x02020000;
    }

    public Object[] sending(String chatID, String id,
        String subject, String from, String to, String message,
        Object[] attachments) {
        if(stacked != null)
            return stacked.sending(chatID, id, subject, from, to,
                message, attachments);
        // With nothing stacked, the attachments come back unchanged, and a null array becomes an
        // empty one, so this never returns null.
        return attachments != null ? attachments : new Object[0];
    }

    public long messageID(String chatID, String id,
        String subject, String from, String to, String message,
        Object[] attachments) {
        if(stacked != null)
            return stacked.messageID(chatID, id, subject, from, to,
                message, attachments);
        return -1;
    }

    public void loaded() {
        QueryField[] qs = new QueryField[1];
        // Selects the records whose field 3 matches TITLE, the field that createRecord and
        // startConfiguration fill with it.
        qs[0] = new QueryField(3,24,TITLE);
        filters = Main.db.query(0,qs,
            -1,
            0);
        int t = filters.size();
        for(int i=0; i<t; i++) {
            // Each row is cloned, so the converted arrays go into a new array that then replaces
            // the stored one in the Vector.
            Object[] arr = ((Object[]) filters.elementAt(i)).clone();
            // The second argument is true for the condition list in slot 7 and false for the
            // action list in slot 8.
            arr[7] = ChatRedirectorOperation.toOperations((byte[]) arr[7],true);
            arr[8] = ChatRedirectorOperation.toOperations((byte[]) arr[8],false);
            filters.setElementAt(arr,i);
        }
    }
/**
 * Called when a msg is received. The actions of every matching filter are run.
 *
 * @return the message, or null if message is to be discarded
 */

    public String received(long messageID, Object[] peer, String chatID, String id,
        String subject, String from, String to, String message,
        Object[] attachments, int protocolFlags, boolean fromBroadcast) {
        boolean allow = true;
        if(filters != null) {
            int t = filters.size();
            for(int i=0; i<t; i++) {
                Object[] arr = ((Object[]) filters.elementAt(i)).clone();
                // executeActions is evaluated before && allow, so every matching filter's actions
                // still run after an earlier filter has discarded the message. One discarding
                // filter is enough to drop it, and peer[3] is the peer ID that condition field 4
                // tests.
                if(matches((ChatRedirectorOperation[]) arr[7],(String) peer[3],chatID,
                    id,from,message,attachments))
                    allow = executeActions((ChatRedirectorOperation[]) arr[8],
                        messageID,peer,id,
                        subject,from,to,message,attachments,protocolFlags,
                        fromBroadcast) && allow;
            }
        }
        if(stacked != null && allow)
            return stacked.received(messageID,peer,chatID,id,subject,from,to,message,
                attachments,protocolFlags,fromBroadcast);
        else
            return allow ? message : null;
    }

    /**
     * Conditions are read left to right with no precedence. For example, take A (contains "hi")
     * and then B flagged 0x40: if A holds, B is skipped and the result is true; if A fails, the
     * result is whatever B gives. A condition without 0x40 that follows a failure ends the scan
     * with false at once.
     */
    private boolean matches(ChatRedirectorOperation[] when,
        String peerID, String chatID, String id, String from, String meg, Object[] arr) {
        String toMeg = null;
        boolean match = true;
        int t = when.length;
        for(int i=0; i<t; i++) {
            QueryField qf = when[i];
            if(i>0) {
                // 0x40: OR with the previous condition, otherwise AND
                if((qf.flags & 0x40) == 0x40) {
                    if(match)
                        continue;
                } else if(!match)
                    return match;
            }

            switch(qf.fno) {
                case 0: // message text
                    toMeg = meg;
                    break;
                case 1: // first attached message body
                    for(int j=0; j<arr.length; j++) {
                        if(arr[j] instanceof MessageBody) {
                            toMeg = readBody((MessageBody) arr[j]);
                            break;
                        }
                    }
                    break;
                case 2:
                    toMeg = id;
                    break;
                case 3:
                    toMeg = from;
                    break;
                case 4:
                    toMeg = peerID;
                    break;
            }

            // A null or empty value matches when the chosen text is itself null or empty.
            if(qf.value == null || (qf.value instanceof String) &&
                ((String) qf.value).length() == 0) {
                match = toMeg == null || toMeg.length() == 0;
            } else if(toMeg == null)
                    match = false;
                else {
                    // Only the tested text is lowercased, so a value stored in lowercase matches
                    // the text in any casing.
                    toMeg = toMeg.toLowerCase();
                    String val = (String) qf.value;
                    switch(qf.getOp()) {
                    case 0: // contains
                        match = toMeg.indexOf(val) >= 0; break;
                    case 8: // starts with
                        // indexOf(val) == 0 gives starts-with: "hello there" tested with "hel"
                        // yields index 0, a match.
                        match = toMeg.indexOf(val) == 0; break;
                    case 16: // ends with
                        match = toMeg.endsWith(val); break;
                    case 24: // equals
                        match = val.equals(toMeg); break;
                }
            }
            // 0x20: negate the condition
            if((qf.flags & 0x20) == 0x20)
                match = !match;

        }
        return match;
    }

    /**
     * Reads the whole stream in 512-byte chunks, decodes each with the platform default charset,
     * and closes the stream at the end. A null stream gives "", and an exception stops reading and
     * returns what was gathered so far.
     */
    private String readBody(MessageBody body) {
        InputStream i = body.getInputStream();
        if(i == null)
            return "";
        String result = "";
        try {
            byte[] buf = new byte[512];
            int t;
            while((t = i.read(buf,0,512)) != -1)
                result += new String(buf,0,t);
            i.close();
        } catch(Exception ee) {}
        return result;
    }

    /**
     * Returns true when the message should still be kept: either no action redirected it, or a
     * keep action (4) is present. For example, show-in-window plus keep gives true, while discard
     * alone or reply alone gives false.
     */
    private boolean executeActions(ChatRedirectorOperation[] tos, long messageID,
        Object[] peer, String id,
        String subject, String from, String to, String message,
        Object[] attachment, int protocolFlags, boolean fromBroadcast) {
        boolean showID = false;
        boolean redirected = false;
        int t = tos.length;
        for(int i=0; i<t; i++) {
            ChatRedirectorOperation q = tos[i];
            switch(q.getActionOp()) {
            case 0: // show in the named chat window
                redirected = true;
                // The first argument is 1 when a sender is known and 0 otherwise, and the window
                // name is this action's value.
                Main.ui.showChat(from != null ? 1 : 0,
                        (String) ((QueryField) q).value,
                        id,subject,from,to,message,attachment,protocolFlags,
                        fromBroadcast, messageID);
                break;
            case 1: // forward
                Main.ui.sendChat((String) peer[3],
                        (String) ((QueryField) q).value,to,message,
                        attachment,true,1);
                redirected = true;
                break;
            case 2: { // forward with the original sender attached
                // Adds "To: " plus the original sender (just the prefix when from is null) to the
                // attachments of the forwarded copy.
                Object[] atts = Util.append(attachment,"To: " + (from == null ?
                    "" : from));
                Main.ui.sendChat((String) peer[3],
                    (String) ((QueryField) q).value,to,message,
                    atts,true,1);
                break;
                }
            case 5: // discard
                redirected = true;
                break;
            case 3: // reply
                Main.ui.sendChat((String) peer[3],id,null,(String)
                        ((QueryField) q).value,new Object[0],true,1);
                redirected = true;
                break;
            case 4: // keep the message as well
                showID = true;
                break;
            }
        }
        return showID || !redirected;
    }

    /**
     * Builds a row in the layout that loaded reads: TITLE in slot 3, the filter name in slot 4,
     * conditions in slot 7 and actions in slot 8.
     */
    Object[] createRecord(String where, ChatRedirectorOperation[] conds, ChatRedirectorOperation[] dos) {
        Object[] arr = Main.db.newRecord(Integer.MIN_VALUE);
        arr[3] = TITLE;
        arr[4] = where;
        arr[7] = conds;
        arr[8] = dos;
        return arr;
    }

    public void startConfiguration(Container parent) {
        // Gives the Configurator a single record whose slot 8 is the ChatRedirectorConf panel that
        // does the editing. endConfiguration relies on the configurator set here, so this must run
        // first.
        Vector one = new Vector(1);
        Object[] rec = Main.db.newRecord(Integer.MIN_VALUE);
        rec[3] = TITLE;
        rec[6] = "";
        rec[4] = new Byte((byte) 0);
        rec[8] = new ChatRedirectorConf(this);
        one.addElement(rec);
        configurator = new Configurator(parent,one,this);
    }

    public boolean endConfiguration() {
        return configurator.applySimple();
    }

    public String setParameter(Object key, Object value) {
       return null;
    }

    public Object getParameter(Object key) {
        return null;
    }

    public String[] getChoices(Object key) {
        return null;
    }

    /**
     * Builds the plugin chain. An empty slot takes the new plugin. Otherwise the current plugin is
     * asked to stack it further down; if it refuses, the new plugin takes the current one under
     * itself and becomes the head. The result is always true.
     */
    public boolean stack(Plugin plugin) {
        if(stacked == null)
            stacked = (ChatManager) plugin;
        else if(!((Plugin) stacked).stack(plugin)) {
            plugin.stack(stacked); // moving other plugin
            stacked = (ChatManager) plugin;
        }
        return true;
    }

}
