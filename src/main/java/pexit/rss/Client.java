/*
 * Plugs an RSS reader into the chat system, with each feed shown as a read-only chat peer in one
 * shared zone. loaded() looks up or creates that zone and enrolls every known RSS peer in it.
 * startChat() turns a peer's user string into a Channel, keeps one Channel per feed name in the
 * channels list, and fetches it on a background thread. Each later "IDLE" call to call() fetches
 * every listed channel again. The add-feed action and the wizard step both open ChannelDialog,
 * which creates the peer through newPeer. Most connection, messaging and profile hooks are inert,
 * because feeds are only fetched and never sent to.
 */
package pexit.rss;

import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.Vector;

import pexit.Action;
import pexit.Actionable;
import pexit.AnyAction;
import pexit.Connection;
import pexit.Copier;
import pexit.DB;
import pexit.DefaultDB;
import pexit.DefaultPlugin;
import pexit.DefaultProtocol;
import pexit.Idleable;
import pexit.Main;
import pexit.StartWizard;
import pexit.SubChat;
import pexit.Util;
import pexit.Wizard;
import pexit.Zone;

/** This RSS reader reads a stream of headlines and top news from
 *  an RSS site. */
public class Client extends DefaultPlugin implements SubChat, Actionable, Idleable, Wizard {
    /**
     * Used as the protocol and chat protocol title and as the wizard card name, and Channel passes
     * it as the message type of each headline it hands to the chat manager.
     */
    static String TITLE = "rss";
    private static String ADD = "Add an RSS Data Stream";
    static int PROTOCOLNO;
    /**
     * Record of the shared RSS zone, set by loaded(); element 1 holds the Zone that feed peers are
     * added to.
     */
    static Object[] rssZone;
    static String rssZoneName = "/Chat/Chatrooms/Rss";
    /**
     * Channels opened by startChat, at most one per feed name, refetched in order on each idle
     * call.
     */
    private Vector channels = new Vector();
    /**
     * Reported by getWaitSecs; 1800 seconds is 30 minutes, and setParameter with tag 0 replaces
     * it.
     */
    private int waitSecs = 1800;

    /** Set up the RSS chat zone and add the known feeds to it. */
    public void loaded() {
        // Set first because the zone setup, newPeer and the peer lookup below all depend on this
        // number.
        PROTOCOLNO = DefaultProtocol.getSubprotocolNo(this); // Get the subprotocol number.
        super.loaded();
        // Make sure that the chat zone exists for the RSS reader.
        Object[] rec = Main.db.getZone(rssZoneName);
        // An existing zone is reused, but its field 4 is reassigned to the current user on every
        // load.
        if (rec != null) {
            rssZone = rec;
             // Make sure that the current user owns the zone.
            rssZone[4] = Main.getMyUser();
        }
        else {
            // Set up the RSS chat zone.
            rssZone = Main.db.newChildZone(Main.db.getZone("/Chat/Chatrooms"), true);
            // A new zone is created under /Chat/Chatrooms, named, flagged, and tagged with this
            // protocol number before it is stored.
            rssZone[3] = rssZoneName;
            DB.setFlag(rssZone, 8, 3);
            DB.setFlag(rssZone, 14, 0);
            rssZone[9] = new Byte((byte)PROTOCOLNO);    // Peer protocol
            rssZone[5] = "RSS Protocol Ticker and News Feeds";
            DB.setOption(rssZone, 18, "-s", "");
            DB.setOption(rssZone, 18, "-c", "");
            DB.setOption(rssZone, 18, "-o", "");
            DB.setOption(rssZone, 18, "-d", "");
            Main.db.addRecord(6, rssZone);
        }
        // Add each peer to the RSS zone.
        int i;
        // Existing feed peers are enrolled on each load, so feeds saved earlier appear in the zone
        // again.
        Vector peers = Main.db.getPeers(PROTOCOLNO, 4, 8, false);
        int n = peers.size();
        for (i=0; i<n; i++) {
            Object[] rec2 = (Object[])peers.elementAt(i);
            Main.db.addMember((Zone)rssZone[1], DefaultDB.toUser(rec2), 4, 4, false);
        }
    }

    /** Set up a channel for the given name and URL. */
    static Object[] newPeer(String peerName, String url) {
            // Returns the peer record for this name and URL with its flags set and the option
            // "doing" set to "ready"; Channel and ChannelDialog.save both create feeds through it.
            Object[] rec = Main.db.getPeer(PROTOCOLNO, peerName, url);
            DB.setFlag(rec, 15, 3);
            DB.setFlag(rec, 17, 5);
            DB.setOption(rec, 20, "doing", "ready");
            return rec;
    }

    public Action[] getActions() {
        return actions;
    }
    /**
     * The only action, labelled ADD, opens a ChannelDialog placed near the component that fired
     * the event.
     */
    static Action[] actions = new Action[] {new AnyAction(ADD, "", 3) {
        public void actionPerformed(ActionEvent e) {
            Window w = ChannelDialog.newChannelDialog(e.getSource());
            w.show();
        }
    }
    };
    /**
     * The wizard card, built once by run() and reused on later visits.
     */
    ChannelDialog cd;


    /**
     * Only the "IDLE" event triggers work; each channel is fetched one after another on the
     * calling thread, so a slow feed delays the ones after it.
     */
    public void call(String when, Object oRequest) {
        if (!when.equals("IDLE"))
            return;
         // Update each channel in order.
        int i;
        int n = channels.size();
        for (i=0; i<n; i++) {
            Channel chan = (Channel)channels.elementAt(i);
            chan.update();
        }
    }

    public int getWaitSecs() {
        return waitSecs;
    }

    public void setMemberMaxLevel(String sZoneName, Object[] zoneRec, Object[] memberRec, int channelID, int iLevel) {
    }

    public void setMemberLevel(String sZoneName, Object[] zoneRec, Object[] memberRec, int uses, int iLevel) {
    }

    public String setParameter(Object aTag, Object oData) {
        // Only the low 8 bits of the tag are compared, so tag 0x100 also selects case 0.
        switch (((Number)aTag).intValue()&0xff) {
        case 0:     // Wait time in seconds.
            int v = Util.intValue(oData);
            // Negative values are ignored; for example, "-5" keeps the current wait time, while
            // "0" is stored.
            if (v >= 0) {
                waitSecs = v;
            }
            break;
        }
        return null;
    }

    public Object getParameter(Object aTag) {
        // Looks up a record by the tag and returns its field 5, or null when no record is found.
        Object[] rec = Main.db.getRecord(0, 4, aTag);
        return rec==null ? null : rec[5];
    }

    public String[] getChoices(Object aTag) {
        return null;
    }

    public boolean isButtonEnabled(String ID) {
        return false;
    }

    public boolean isConfigured(int flags) {
        return true;
    }

    public void startConfiguration(Container panel, int flags) {
    }

    public String getProtocols() {
        return TITLE;
    }

    public static int getProtocolNo() {
        return PROTOCOLNO;
    }

    // --------------------------------------------------------------------
    // Peer messaging interface methods.
    // --------------------------------------------------------------------

    /** Forwarding is not supported. Return false here. */
    public boolean forward(String systemPath, Object[] fromRec, String msgID, String from, String to, Object[] connRec, int msgType, int flags) {
        return false;
    }

    /** A null value indicates that there is no local user. */
    public String getMyUser(int protocolNo) {
        // Feeds have no local account, so no user name is reported.
        return null;
    }

    public boolean isDirectChatZone(String sUser) {
        return false;
    }

    // ---------------------------------------------------------------
    // Implement the Client Interface.
    // ---------------------------------------------------------------

    public void connect(Connection conn) throws Exception {
    }

    /**
     * No network connection is held; Parser opens the feed URL itself, so these hooks pass the
     * connection through or do nothing.
     */
    public Connection newConnection(Connection conn) {
        return conn;
    }

    public void close(Connection conn) {
    }

    public boolean failure(Connection conn, Exception x) {
        return false;
    }

    public boolean create(Object[] rec) {
        return false;
    }

    public boolean changePeer(int aPeerFns, Object[] peerRec) {
        return true;
    }

    public boolean addMember(Object[] zoneRec, Object[] memberRec) {
        return true;
    }

    public boolean change(Object[] rec) {
        return false;
    }

    public boolean deleteMember(Object[] groupRec, Object[] memberRec) {
        return true;
    }

    /**
     * The shared RSS zone itself cannot be deleted, while any other zone name is accepted.
     */
    public boolean delete(String sZoneName) {
        if (sZoneName.equals(rssZoneName))
            return false;
        return true;
    }

    public boolean join(String sZoneName, int lastMessage) {
        return false;
    }

    public boolean list(Object[] zoneRec, int lastMessage) {
        return false;
    }

    public boolean close(String sZoneName) {
        return false;
    }

    // ---------------------------------------------------------------
    // Implement the AppListener Interface.
    // ---------------------------------------------------------------

    public boolean send(int messageType, Vector toList, Vector ccList, String msgID, String subject,
                        String body, String report, int status, Object[] connRec, int priority, int packetSize, long time) {
        return false;
    }

    public boolean gotMessage(Connection conn, Object message, int priority) {
        return false;
    }

     // -------------------------------------------------------------------
    // Implementation of the Client Connection Interface
    // -------------------------------------------------------------------
    public String getTitle() {
        return TITLE;
    }

    public boolean showLocal() {
        return false;
    }
    // These methods are part of the SubChat interface.

    public String getChatProtocols() {
        return TITLE;
    }

    public String getChatZone(Object[] peerRec) {
        return rssZoneName;
    }

    /**
     * Every feed chat is read-only, since headlines come only from the feed.
     */
    public boolean isReadOnly(String sChatZone, String sPeerName) {
        return true;
    }

    /** Open a channel for the given feed and fetch its news
     *  in the background. */
    public boolean startChat(String sChatZone, String sUser) {
        // A null user opens nothing and reports failure.
        if (sUser==null)
            return false;
        String[] parts = DefaultDB.splitUser(sUser);
        // The second and third parts of the split user string become the feed name and URL. The
        // Channel is built, and newPeer runs, before the lookup, even when an open channel with
        // that name is returned.
        Channel chan = getChannel(new Channel(parts[1], parts[2]));
        // Fetching runs on its own thread, so startChat returns before the download and parse
        // finish.
        Thread t = new Thread () {
            public void run() {
                chan.update();
            }
        };
        t.start();
        return true;
    }

    /** The open channel of the same feed, else the given one, added to the channels. */
    private Channel getChannel(Channel chan) {
        // Channels match by name through Channel.equals, so a second chat on the same feed reuses
        // the first Channel and its parser.
        for (int i=0; i<channels.size(); i++)
            if (chan.equals((Channel)channels.elementAt(i)))
                return (Channel)channels.elementAt(i);
        channels.addElement(chan);
        return chan;
    }

    public void downloadAttachment(Copier attachmentDirectory) {
    }

    public int getChatZoneTypes() {
        return 0;
    }

    public String getLabel() {
        return ADD;
    }

    public void run(StartWizard wiz, boolean direction) {
        // The card is added to the wizard container only on the first visit, under the TITLE name
        // that gotoCard uses.
        if (cd == null) {
            Container wizContainer = (Container)wiz;
            wizContainer.add(TITLE, cd = new ChannelDialog(wiz));
        }
        wiz.gotoCard(TITLE);
    }

    public boolean loadZoneProfile(Object[] zoneRec, int idx) {
        return false;
    }

    public boolean loadPeerProfile(Object[] peerRec, int withdraw) {
        return false;
    }

    public boolean isProfileSupport(boolean isZoneRecord) {
        return false;
    }

    public void loadCustomEmoticon(Object[] peerRec, String customDir) {
    }

    /** The display name is the part of the user name
     *  before the first slash. */
    public String userToDisplay(String sUser) {
        // For example, "news/extra" displays as "news", and a name without a slash is shown
        // unchanged.
        int i = sUser.indexOf('/');
        if (i<0)
            return sUser;
        return sUser.substring(0, i);
    }

    public String displayToUser(String sName) {
        // The first four characters are dropped before the peer lookup; if no peer matches, the
        // name is returned with a trailing slash.
        Object[] rec = Main.db.getPeer(PROTOCOLNO, sName.substring(4), null, false, false, false);
        if (rec != null)
            return DefaultDB.toUser(rec);
        else
            return sName+"/";
    }

    public int peerQueryFields(int mask) {
        return 2;
    }

    public void setDisplayedStatus(int status) {
    }
}
