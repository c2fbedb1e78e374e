/*
 * Runs a two-party audio call plugin. Call steps travel as Out messages, which are a state byte
 * plus tab-separated user and address text; they are sent through Main.pex and dispatched by
 * handle. After acceptance and confirmation, gotOk picks a mode, startServer opens a
 * PhoneDatagramServer with a data and a control UDP socket, and sendHandShake probes the peer's
 * likely addresses until both sockets hear from it. The player starts once this side's meok and
 * the peer's CONNECTED message (peerok) are both set, whichever comes second. The static pd and
 * mediaon hold the one active call, shared by the menu action, the Accept and Reject buttons, the
 * network handler and the server threads.
 */
package pexit.phone;

import java.applet.Applet;
import java.applet.AudioClip;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JTextField;

import pexit.Action;
import pexit.Actionable;
import pexit.Address;
import pexit.AnyAction;
import pexit.ChatTab;
import pexit.ChatViewer;
import pexit.Configurable;
import pexit.Configurator;
import pexit.ConfiguratorComponent;
import pexit.Connection;
import pexit.DB;
import pexit.DatagramConnection;
import pexit.DefaultDB;
import pexit.DefaultPlugin;
import pexit.DefaultProtocol;
import pexit.GUID;
import pexit.ImageIcon;
import pexit.Main;
import pexit.MessageHandler;
import pexit.OvalButton;
import pexit.QueryField;
import pexit.SimpleParameters;
import pexit.StringMod;
import pexit.Tabable;
import pexit.XFileFilter;
import pexit.pex.AnyOut;
import pexit.pex.Header;
import pexit.util.MessageBox;
import pexit.util.Str;

public class Phone extends DefaultPlugin implements Actionable, MessageHandler, Configurable, SimpleParameters
{
    /**
     * Both bounds hold the same value, so the range that getMinState and getMaxState report
     * contains a single number.
     */
    private static final int MIN_STATE = 145;
    private static final int MAX_STATE = 145;
    /**
     * Call states travel as the first byte of each Out message, and handle switches on them; every
     * send in this class pairs them with a Header whose type byte is -111.
     */
    private static final int REQUEST_STATE = 1;
    private static final int ACCEPT_STATE = 2;
    private static final int REJECT_STATE = 3;
    private static final int CONFIRM_STATE = 4;
    private static final int CONNECTED_STATE = 5;
    private static final int DISCONNECTED_STATE = 6;
    private static final int FAILED_STATE = 7;
    private static final int CANCEL_STATE = 8;

    /**
     * Used as the field-3 value that initConfig and startConfiguration query the ring records by,
     * and as the owner name when RingConf.apply stores a ring file.
     */
    protected static final String TITLE = "Phone";
    /**
     * handle gives this class to the connection as wantClass, so the body that follows a Header is
     * read as an Out.
     */
    protected static final Class clOut = Out.class;

    private StringButtonMod bOk;
    private StringButtonMod bCancel;

    protected MediaManager mediaManager;


    /**
     * The datagram server of the current call. It is static, so every Phone instance sees the same
     * one. It stays null until the first startServer, and close only stops it without clearing it.
     */
    protected static PhoneDatagramServer pd;
    /**
     * Set by startPlayer's thread and cleared by stopPlayer, by a local hang-up and by a remote
     * DISCONNECTED; together with pd.on it means a call is active.
     */
    static boolean mediaon = false;

      /**
       * Mapped addresses of the local data and control media ports, filled by startMyMedia; they
       * stay null until then, or when the media devices fail to start.
       */
      Address myip = null, mycip = null;

    /**
     * Non-null exactly while a ring is playing; isRinging tests it, and startRinging refuses to
     * start a second ring.
     */
    private Thread ringer;
    /**
     * True when the ring belongs to our own outgoing invitation, false for an incoming one;
     * hanging up sends CANCEL in the first case and REJECT in the second.
     */
    boolean calling;

    AudioClip clip;
    /**
     * Peer record of the ringing invitation. Field 3 is the text shown in messages, and field 4 is
     * the string that feeds the GUID and the peer's address.
     */
    Object[] currentPeer;

    /**
     * Labels for the two ring records that initConfig creates, in the same order as rings.
     */
    private static final String descs[] = {
	"When receiving a call",
	"When calling"
    };

    /**
     * Paths of the two ring sounds. startRinging plays index 1 for an incoming invitation and
     * index 0 for an outgoing one. A null entry makes new File throw inside startRinging, so no
     * ring starts for that case.
     */
    private static String rings[] = {
	Main.home + File.separator + "media" + File.separator + "ring1.wav",
	Main.home + File.separator + "media" + File.separator + "ring2.wav"
    };


    private Configurator configurator;


    /**
     * The action's default name. actionPerformed compares the current Name with it to tell an
     * invitation from a hang-up, because checkEnabled renames the action to Disconnect Audio
     * during a call.
     */
    private static final String START = "Start an Audio Conversation";

    /**
     * Holds a single action whose name and enabled state checkEnabled updates whenever the chat
     * tab is refreshed.
     */
    Action actions[] = {

	new AnyAction(START, "%ZonesWindow/popup/peer,Tools,%ZonesWindow/popup/member", 2, true, -1) {

	    // Takes the user from the zone popup or from the open chat viewer, then either invites
	    // that user or hangs up, depending on the action's current name.
	    public void actionPerformed(ActionEvent ev) {
		String user = null;
		if (Main.ui.isZonePopup(ev)) {
		    user = ChatTab.getName(ev, false);
		} else {
		    ChatViewer viewer = Main.ui.getChatViewer();
		    if(viewer == null) return;
		    user = viewer.getUser();
		}
		if(user == null) return;
		Object peer[] = Main.db.getPeer(user);
		String action = (String) getValue("Name");
		String sendOut = getSendOut(false);

		// Field 4 of the chatrooms zone record is the zone value that every Main.pex.send in this
		// class passes.
		String zone = (String) Main.db.getZone("/Chat/Chatrooms")[4];
		// Before inviting, any ringing invitation and any running call are ended. Each is ended
		// only if the user confirms, and a confirm result other than 0 aborts the whole
		// invitation.
		if(action.equals(START)) { //in which case we send an invitation
		    if (isRinging()) {
			if(okClose(currentPeer) != 0) return;
			// A ring for our own invitation is cancelled; a ring for the other side's invitation
			// is rejected.
			Out out = new Out((byte) (calling ? CANCEL_STATE : REJECT_STATE), sendOut);
			Header header = new Header(new GUID((String) currentPeer[4]),
						   (byte) -111, (byte) 0, out.length());
			AnyOut anyOut = new AnyOut(header, out);
			Main.pex.send(currentPeer, (String) Main.db.getZone("/Chat/Chatrooms")[4], anyOut,
				      15, null, 0);
			stopRinging();
			Main.ui.showChat(1, null, Main.getMyUser(), null, DefaultDB.toUser(currentPeer), "text/plain",
				  "Disconnecting audio from " + currentPeer[3], null, 2, 0, true, -1, true, true, true);
		    }

		    // pd.on stays true from startServer until close or failed runs, so this also catches a
		    // call still in its handshake.
		    if (mediaon || (pd != null && pd.on)) {
			if(okClose(pd.peer) != 0) return;
			Out out = new Out((byte) DISCONNECTED_STATE, sendOut);
			Header header = new Header(new GUID((String) pd.peer[4]),
						   (byte) -111, (byte) 0, out.length());
			AnyOut anyOut = new AnyOut(header, out);
			Main.pex.send(pd.peer, (String) Main.db.getZone("/Chat/Chatrooms")[4], anyOut,
				      15, null, 0);
			Main.ui.showChat(1, null, Main.getMyUser(), null, DefaultDB.toUser(pd.peer), "text/plain",
				     "Disconnecting audio from " + pd.peer[3], null, 2, 0, true, -1, true, true, true);
			close();
			stopPlayer();
		    }

		    // The invitation carries only the user and the external IP (getSendOut(false)); the
		    // media addresses follow later with ACCEPT and CONFIRM. The outgoing ring then plays
		    // until a reply stops it.
		    Out out = new Out((byte) REQUEST_STATE, getSendOut(false));
		    Header header = new Header(new GUID((String) peer[4]), (byte) -111, (byte) 0, out.length());
		    AnyOut anyOut = new AnyOut(header, out);
		    Main.pex.send(peer, zone, anyOut, 15, null, 0);
		    Main.ui.showChat(1, null, Main.getMyUser(), null, DefaultDB.toUser(peer), "text/plain",
			"Inviting " + peer[3] + " to an audio conversation...", null, 2, 0, true, -1, true, true, true);
		    startRinging(peer, false);

		} else {//in which case we hang up
		    // If the peer has already reported its sockets through (peerok), the call is
		    // disconnected. Otherwise the invitation is still pending and gets CANCEL when it is
		    // ours or REJECT when it is theirs.
		    mediaon = false;
		    if (pd != null && pd.peerok) {
			Out out = new Out((byte) DISCONNECTED_STATE, sendOut);
			Header header = new Header(new GUID((String) peer[4]),
						   (byte) -111, (byte) 0, out.length());
			AnyOut anyOut = new AnyOut(header, out);
			Main.pex.send(peer, zone, anyOut, 15,
				      null, 0);
			Main.ui.showChat(1, null, Main.getMyUser(), null, DefaultDB.toUser(peer), "text/plain",
				     "Disconnecting audio from " + peer[3], null, 2, 0, true, -1, true, true, true);
		    }
		    else {
			Out out;
			out = new Out((byte) (calling ? CANCEL_STATE : REJECT_STATE), sendOut);
			Header header = new Header(new GUID((String) peer[4]),
						   (byte) -111, (byte) 0, out.length());
			AnyOut anyOut = new AnyOut(header, out);
			Main.pex.send(peer, zone, anyOut, 15,
				      null, 0);

			if (calling) {
			    Main.ui.showChat(1, null, Main.getMyUser(), null, DefaultDB.toUser(peer), "text/plain",
				       "Calling with " + " " + peer[3] + " cancelled", null, 2, 0, true, -1, true, true, true);
			}
		    }
		    // The ring, the server and the player are all stopped whichever message was sent.
		    stopRinging();
		    try {
			close();
			stopPlayer();
		    } catch (Exception e) {
			e.printStackTrace();
		    }
		}
		// Updates the chat tab's menus so the action's name and enabled state follow the new call
		// state.
		freshTab(peer);
	    }

	    // Enables the action only for a chat with another user whose peer record has flag 14
	    // clear; a Frame counts only for protocol 1.
	    public void checkEnabled(Tabable tabable, int proto, int status) {
		boolean v;
		boolean ok = false;
		String user = null;
		Object peer[] = null;

		if (tabable instanceof Frame) {
		    if (proto != 1) {
			setEnabled(false);
			return;
		    }

		    // The first argument is true for tab 0, which decides how ChatTab resolves the name.
		    user = ChatTab.getName(tabable.getTabNo() == 0, true);

		    if (user == null) {
			setEnabled(false);
			return;
		    } else {
			ok = true;
		    }
		    peer = Main.db.getPeer(user, false, false, false);

		} else {
		    if (tabable instanceof ChatTab) {
			user = Main.ui.getChatViewer().getUser();
			if (user == null) {
			    setEnabled(false);
			    return;
			} else {
			    ok = true;
			}
			peer = Main.db.getPeer(user, false, false, false);
		    }
		}

		// All four conditions are needed: a user was found, it is not our own user, its peer
		// record exists, and flag 14 of that record is 0.
		v = ok && !DefaultProtocol.isMyUser(user) && peer != null && DB.getFlag(peer, 14) == 0;

		setEnabled(v);

		// Shows Disconnect Audio when this chat's peer is the peer of the running call or of the
		// ringing invitation. Because && binds tighter than ||, the first half reads as (a call is
		// running) && (this is the same peer).
		if ((mediaon || (pd != null && pd.on)) && pd.peer.equals(peer) ||
		    (isRinging() && currentPeer.equals(peer))) {
		    putValue("Name", "Disconnect Audio");
		    putValue("ShortDescription", "Disconnect Audio");
		} else {
		    putValue("Name", START);
		    putValue("ShortDescription", "Audio conversation");
		}
	    };
	}
    };


    public Phone() {}

    private boolean handled;
    /**
     * Guards openMediaStreams in startPlayer and the teardown in stopPlayer, so each runs once per
     * call.
     */
    boolean havePlayer;

    /**
     * The load result is the MediaManager's isAbled flag, so unusable media devices give false
     * here.
     */
    public boolean load() {
	super.load();
	Init.init();
	mediaManager = new MediaManager();
        return mediaManager.isAbled;
    }

    /**
     * Builds aAccept and aReject, which each StringButtonMod in an invitation prompt reads.
     */
    public void loaded() {
	super.loaded();
	initActions();
    }

    /**
     * Plays the file once for RingConf's play button; a missing or unreadable file is silently
     * ignored.
     */
    protected void ring(String ringer) {
	try {
	    Applet.newAudioClip(new File(ringer).toURL()).play();
	} catch (Exception e) {
	}
    }

    /**
     * Allows only one ring at a time: a second call returns without changing currentPeer. The
     * thread plays the clip 40 times, 3 seconds apart, so an unanswered ring lasts about 120
     * seconds.
     */
    protected synchronized void startRinging(final Object peer[], boolean incoming) {
	if (ringer != null) return;
	try {
	    currentPeer = peer;
	    calling = !incoming;
	    clip = Applet.newAudioClip(new File(rings[incoming ? 1 : 0]).toURL());
	} catch (Exception e) {
	    return;
	}

	ringer = new Thread() {
	    public void run() {
		for(int loops = 0; loops < 40; loops++) {
		    clip.play();
		    try {
			Thread.sleep(3000);
		    } catch (Exception e) {}
		}
	    }
	};
	ringer.start();
    }

    /**
     * Stops the current playback and the repeat thread, then clears ringer so that isRinging turns
     * false and a new ring may start.
     */
    protected synchronized void stopRinging() {
	if (ringer == null) return;
	clip.stop();
	ringer.stop();
	ringer = null;
    }

    protected boolean isRinging() {
	return ringer != null;
    }

    /**
     * Creates the two ring records only once: it returns if any record in table 0 already has
     * TITLE in field 3. Each record stores its index as a byte in field 4, its label in field 6
     * and a RingConf panel in field 8.
     */
    private void initConfig() {
	QueryField qs[] = {new QueryField(3, 0, TITLE) };
	if(Main.db.query(0, qs, -1, 0).size() > 0) {
	    return;
	}

	for(int loops = 0; loops < descs.length; loops++) {
	    Object result[] = Main.db.newRecord(Integer.MIN_VALUE);
	    result[3] = TITLE;
	    result[6] = descs[loops];
	    result[4] = new Byte((byte) loops);
	    result[8] = new RingConf(this, loops);
	    Main.db.addRecord(0, result);
	}
    }

    /**
     * Makes sure the records exist, then queries again so the Configurator receives any records
     * just added.
     */
    public void startConfiguration(Container c) {
	QueryField qs[] = {new QueryField(3, 0, TITLE) };

	if(Main.db.query(0, qs, -1, 0).size() <= 0) {
	    initConfig();
	}

	Vector results = Main.db.query(0, qs, -1, 0);
	configurator = new Configurator(c, results, this);
    }

    /**
     * configurator is set only by startConfiguration, so this runs after it.
     */
    public boolean endConfiguration() {
	return configurator.applySimple();
    }

    /**
     * The name is the ring index, and only its low byte counts, so a Byte key of 1 selects
     * rings[1]. A null or empty value stores null, which stops that ring from playing. The return
     * value is null in every case.
     */
    public String setParameter(Object name, Object value) {
	int which = ((Number) name).intValue() &0xff;
	if (value == null) { //removed
	    rings[which] = null;
	} else {
	    rings[which] = value.toString();
	    if (rings[which].length() == 0) rings[which] = null;
	}
	return null;
    }

    /**
     * Uses the same low-byte index as setParameter.
     */
    public Object getParameter(Object name) {
	int which = ((Number) name).intValue() &0xff;
	return rings[which];
    }


    public Action[] getActions() {
	return actions;
    }

    /**
     * Strips the port from the local external IP, from the two mapped media addresses and from the
     * three remote addresses. It returns true when any local host equals any remote host. Example:
     * a local external host H with a remote data address H:5004 matches. A remote value that fails
     * to parse becomes an empty string.
     */
    private boolean isSameNetwork(Object peer[], String remote, String remoteData, String remoteControl) {
	String mip = getAddrOrPort(Main.getMyExternalIP(), false);
	String mdip = myip != null ? getAddrOrPort(myip.getAddress(), false) : null;
	String mcip = mycip != null ? getAddrOrPort(mycip.getAddress(), false) : null;
	String rip, rdip, rcip ;
	try {
	    rip = getAddrOrPort(remote, false);
	} catch (Exception e) {
	    rip = "";
	}
	try {
	    rdip = getAddrOrPort(remoteData, false);
	} catch (Exception e) {
	    rdip = "";
	}
	try {
	    rcip = getAddrOrPort(remoteControl, false);
	} catch (Exception e) {
	    rcip = "";
	}

	boolean ok = false;

	if ((mip != null && mip.equals(rip)) || //in same network as computer ips only
	    (mdip != null && mdip.equals(rip)) ||
	    (mcip != null && mcip.equals(rip)) ||
	    (mip != null && mip.equals(rdip)) || //in same network as computer ips only
	    (mdip != null && mdip.equals(rdip)) ||
	    (mcip != null && mcip.equals(rdip)) ||
	    (mip != null && mip.equals(rcip)) || //in same network as computer ips only
	    (mdip != null && mdip.equals(rcip)) ||
	    (mcip != null && mcip.equals(rcip)))
	    ok = true;

	return ok;
    }

    /**
     * Starts the media side first if a mapped address is missing. The result is user TAB external
     * IP, followed, when all is true, by TAB data address TAB control address; handle reads the
     * tokens in that order. If the media failed to start, the two media fields are empty.
     */
    String getSendOut(boolean all) {
        if (myip == null || mycip == null) startMyMedia();

	String user = Main.getMyUser();
	String ip = Main.getMyExternalIP();
	String dip = myip != null ? myip.toString() : "";
	String cip = mycip != null ? mycip.toString() : "";

	// media addresses are only appended when requested
	String media = all ? "\t" + dip + "\t" + cip : "";

	return user + "\t" + ip + media;
    }

    /**
     * Splits at the first colon: with port false it returns the part before the colon, with port
     * true the part after it. Without a colon the whole string is the address and the port is
     * "-1". Example: "host:5004" gives "host" or "5004".
     */
    public static String getAddrOrPort(String address, boolean port) {
	int index = address.indexOf(":");
	String p = null;
	if (index < 0) return port ? "-1" : address;
	if (port) {
	    p = address.substring(index + 1);
	} else {
	    p = address.substring(0, index);
	}
	return p;
    }

    /**
     * True when either mapped port differs from the local audio port it was requested for; false
     * while either mapping is missing.
     */
    private boolean isRandom() {
        if (myip == null || mycip == null) return false;
	return myip.getPort() != mediaManager.getAudioPort() ||
	       mycip.getPort() != mediaManager.getAudioCPort();
    }

    /**
     * Picks two ports in the range 1024 to 64999 (1024 plus 0 to 63975) and asks the media manager
     * for their mappings, replacing myip and mycip.
     */
    private void getRandomPort() {
	int port = 1024 + (int) (63976 * Math.random());
	myip = mediaManager.getMappingFor(port);
        mediaManager.setCouurentAddress(myip);
	int cport = 1024 + (int) (63976 * Math.random());
	mycip = mediaManager.getMappingFor(cport);
        mediaManager.setCouurentCAddress(mycip);
    }

    /**
     * On a device error it shows a message and leaves myip and mycip as they were, which are null
     * on first use; gotOk then reports the connection as failed.
     */
    private void startMyMedia() {
	if (!mediaManager.isStarted()) {
	    try {
		mediaManager.start();
	    } catch (Exception e) {
		MessageBox.confirm(Main.getBestFrame(), "Media devices problem", "Please check your audio devices");
		return;
	    }
	}
	myip = mediaManager.getMappingFor(mediaManager.getAudioPort());
        mediaManager.setCouurentAddress(myip);
	mycip = mediaManager.getMappingFor(mediaManager.getAudioCPort());
        mediaManager.setCouurentCAddress(mycip);

        if(isRandom()) { // if is random
           getRandomPort();
        }
    }

    /**
     * Chooses how the handshake reaches the peer. Mode 0 means both sides share a public host.
     * Otherwise mode 1 applies when our mapped ports equal our local audio ports. When the peer
     * sent media addresses, the mode becomes 2 or 3 if the peer's ports equal our audio ports (2
     * when ours matched too), and 4 if they don't. The mode stays -1 only when ours didn't match
     * and the peer sent no media addresses.
     */
    private void gotOk(Object peer[], String remote, String remoteControlIp, String remoteDataIp) {
	if (mediaManager == null) {
            MessageBox.confirm(Main.getBestFrame(), "Soft phone disabled", "Please check your audio devices");
	    return;
	}
	int mode = -1;
	if (isSameNetwork(peer, remote, remoteDataIp, remoteControlIp)) { //ok
	    mode = 0;
	} else {
	    if (myip == null || mycip == null) {
		Main.ui.showChat(1, null, Main.getMyUser(), null, DefaultDB.toUser(peer), "text/plain",
			     "Audio connection failed, Please check your audio devices", null, 2, 0, true, -1, true, true, true);
		return;
	    }
	    boolean ok1 = Integer.parseInt(getAddrOrPort(myip.getAddress(), true)) == mediaManager.getAudioPort() &&
			  Integer.parseInt(getAddrOrPort(mycip.getAddress(), true)) == mediaManager.getAudioCPort();

	    if (ok1) mode = 1;
	    // Example: our ports didn't match (mode 1 not set), and the peer's control and data ports
	    // equal the local audio ports, so mode becomes 3.
	    if (remoteControlIp.length() > 0 && remoteDataIp.length() > 0) {
		Str st = new Str(remoteControlIp, ":");
		st.getToken();
		String cifp = st.getToken();
		st = new Str(remoteDataIp, ":");
		st.getToken();
		String difp = st.getToken();
		boolean ok2 = Integer.parseInt(difp) == mediaManager.getAudioPort() &&
			      Integer.parseInt(cifp) == mediaManager.getAudioCPort();
		if (ok2) {
		    mode = ok1 ? 2 : 3;
		} else { //no
		    mode = 4;
		}
	    }
	}
	if (mode == -1) {
	    Main.ui.showChat(1, null, Main.getMyUser(), null, DefaultDB.toUser(peer), "text/plain",
		    "Audio connection failed, Please try later", null, 2, 0, true, -1, true, true, true);
	} else {
	    startServer(mode, peer, remote, remoteControlIp, remoteDataIp);
	}

    }

    /**
     * Replaces any previous server, then parses the peer's data and control addresses and ports.
     * Mode 0 aims every probe at the host in the peer record. Modes 1 and 4 make the handshake
     * walk through ports, with mode 4 passing over each address twice. Modes 2 and 3 probe the
     * given ports. A parse failure leaves an address null, and init then returns an error, so
     * close runs.
     */
    private void startServer(int mode, Object peer[], String remote, String remoteControlIp, String remoteDataIp) {
	if (pd != null) {
	    close();
	}
	pd = new PhoneDatagramServer();

	int ddest = 0;
	int cdest = 0;
	InetAddress mappingDestinationDataAddr = null;
	InetAddress mappingDestinationControlAddr = null;
	InetAddress pmapp = null;
	boolean random = false;
	int looping = 1;

	try {
	    ddest = Integer.parseInt(getAddrOrPort(remoteDataIp, true));
	    cdest = Integer.parseInt(getAddrOrPort(remoteControlIp, true));
	    mappingDestinationDataAddr = InetAddress.getByName(getAddrOrPort(remoteDataIp, false));
	    mappingDestinationControlAddr = InetAddress.getByName(getAddrOrPort(remoteControlIp, false));
	    pmapp = InetAddress.getByName(getAddrOrPort(remoteControlIp, false));
	} catch (Exception e) {
	}

	switch(mode) {
	case 0:
	    try {
		String str = (String) peer[4];
		mappingDestinationDataAddr = InetAddress.getByName(getAddrOrPort(str, false));
		mappingDestinationControlAddr = InetAddress.getByName(getAddrOrPort(str, false));
		pmapp = InetAddress.getByName(getAddrOrPort(str, false));
	    } catch (Exception e) {
	    }
	    break;
	case 1:
	    random = true;
	    break;
	case 4:
	    random = true;
	    looping = 2;
	    break;
	default:
	}

	String ok = null;

	try {
	    // The server binds the local audio control and data ports on the local host.
	    ok = pd.init(peer, mappingDestinationDataAddr, mappingDestinationControlAddr, mediaManager.getAudioCPort(), mediaManager.getAudioPort(), InetAddress.getLocalHost());
	} catch (Exception e) {
	      ok = e.toString();
	}

	if (ok == null) {
	    sendHandShake(peer, pd.getDataConnection(), pd.getControlConnection(), pmapp, mappingDestinationDataAddr, mappingDestinationControlAddr, cdest, ddest, random, looping);
	} else {
	    close();
	}

    }

    /**
     * Runs on its own thread until both meok and peerok are set or the server stops. Each round
     * goes over the distinct target addresses and sends up to count probe steps per address, 100
     * ms apart. Every 10th step goes to the peer record's host when a direct connection may be
     * possible, and every 5th step goes to the addresses stored from an earlier handshake.
     */
    private void sendHandShake(final Object peer[], final DatagramConnection dco, final DatagramConnection cco, final InetAddress pia, final InetAddress dia, final InetAddress cia, final int cdport, final int ddport, final boolean random, final int looping) {
	new Thread() {
	    public void run() {
		// Probe payloads are our name, a tab and a stream tag; the receiving server's connect
		// checks only the sender's address, not the contents.
		byte ds[] = (((String) Main.myself[3]) + '\t' + "dport").getBytes();
		byte cs[] = (((String) Main.myself[3]) + '\t' + "cport").getBytes();

		int ddestPort = ddport;
		int cdestPort = cdport;

		InetAddress tryIps[] = getTryIps(new InetAddress[] {dia, cia, pia});
		boolean useStunnersIp = tryIps.length > 0;
		// Starting port of the random walk: the data port when there are targets, otherwise the
		// lower of the two ports.
		int port = useStunnersIp ? ddport : (ddport > cdport ? cdport : ddport);
		// Keeps the walk from passing 65535: starting at port 65500, count is 65536 - 65500 - 1 =
		// 35, so ports 65500 to 65534 are probed; otherwise at most 300 steps, about 30 seconds
		// per address.
		int count = (java.lang.Character.MAX_VALUE + 1) - port - 1;
		if (count >= 300) count = 300;

		final int tryCount = 10;

		int pcount = 0;

		InetAddress peerIp = dia;
		int peerPort = ddport;
		int peerCPort = cdport;

		int optionPort = -1;
		int optionCPort = -1;

		InetAddress ips = null;
		InetAddress optionDataIp = null;
		InetAddress optionControlIp = null;

		try {
		     ips = InetAddress.getByName(getAddrOrPort((String) peer[4],false));
		     optionDataIp = InetAddress.getByName(getAddrOrPort(DB.getOption(peer, 20, "daddr"), false));
		     optionControlIp = InetAddress.getByName(getAddrOrPort(DB.getOption(peer, 20, "caddr"), false));
		     optionPort = Integer.parseInt(getAddrOrPort(DB.getOption(peer, 20, "daddr"), true));
		     optionCPort = Integer.parseInt(getAddrOrPort(DB.getOption(peer, 20, "caddr"), true));
		} catch (Exception e) {
		}

		// The stored options count only when both addresses resolved, both ports are positive and
		// each port differs from the one the peer gave this time.
		boolean hasPorts = optionDataIp != null && optionPort > 0 && optionPort != peerPort &&
				   optionControlIp != null && optionCPort > 0 && optionCPort != peerCPort;

		boolean directConnectPossible = Address.mayDirectConnect((String) peer[4]);
		int additionalLoops = useStunnersIp ? 2 : 1;

		// Stored ports are tried only when a direct connection isn't possible or when they point
		// away from the peer record's host and current ports.
		boolean tryPorts = hasPorts && (!directConnectPossible || !optionDataIp.getHostAddress().equals(ips.getHostAddress()) || optionPort != peerPort
				|| !optionControlIp.getHostAddress().equals(ips.getHostAddress()) || optionCPort != peerCPort);

		try {
		      // on until both sides have the other's packets: the peer's ok can come before its own packets
		      while (pd.on && !(pd.peerok && pd.meok)) {
			for (int i = 0; pd.on && i < tryIps.length; i++) {
			  for (int loops = 0; pd.on && loops < looping; loops++) {
			    for (int sendingCount = 0; pd.on && sendingCount < count; sendingCount++)  {
			    if (directConnectPossible && sendingCount % tryCount == 0) {
				dco.socket.send(new DatagramPacket(ds, ds.length, ips, peerPort));
				cco.socket.send(new DatagramPacket(cs, cs.length, ips, peerCPort));
			    }

			    if (tryPorts && (sendingCount % (tryCount / 2) == 0)) { // send to possible ports
				dco.socket.send(new DatagramPacket(ds, ds.length, optionDataIp, optionPort));
				cco.socket.send(new DatagramPacket(cs, cs.length, optionControlIp, optionCPort));
			    }

			    // In random mode the control socket probes once the data socket has heard from the
			    // peer (trynext), otherwise the data socket does; each step moves on to the next
			    // port.
			    if (random) {
				if (pd.trynext) {
				    cco.socket.send(new DatagramPacket(cs, cs.length, tryIps[i], port++));
				} else {
				    dco.socket.send(new DatagramPacket(ds, ds.length, tryIps[i], port++));
				}
			    } else {
				dco.socket.send(new DatagramPacket(ds, ds.length, tryIps[i], ddport));
				cco.socket.send(new DatagramPacket(cs, cs.length, tryIps[i], cdport));
			    }
			    try {
				Thread.sleep(100);
			    } catch (Exception e) {}
			    }
			    // Each repeat over the same address restarts the walk at the first port.
			    port = useStunnersIp ? ddport : (ddport > cdport ? cdport : ddport);
			}
			// After every address has been covered, the next round's first pass starts its walk at
			// the control port.
			port = cdport;
		    }
		    }
		    // Ending without having received the peer's packets, for example because close cleared
		    // pd.on, reports failure, and so does a send error; failed acts only once per server.
		    if (!pd.meok) pd.failed(true);
		} catch (Exception e) {
		    pd.failed(true);
		}
	    }
	}.start();
    }

    /**
     * Removes duplicates by textual host address, keeping the first-seen order, then resolves each
     * string again. A string that fails to resolve leaves a null slot. Example: data and control
     * on the same host, with the peer elsewhere, give two entries.
     */
    final InetAddress [] getTryIps(InetAddress ips[]) {
	Vector v = new Vector(3);
	for (int loops = 0; loops < ips.length; loops++) {
	    String add = ips[loops].getHostAddress();
	    if (v.contains(add)) continue;
	    v.addElement(add);
	}
	InetAddress ias[] = new InetAddress[v.size()];
	int size = ias.length;
	for (int loops = 0; loops < size; loops++) {
	    try {
		ias[loops] = InetAddress.getByName((String) v.elementAt(loops));
	    } catch (Exception e) {
	    }
	}
	return ias;
    }

    /**
     * Acts only when a player was opened, and clears the flags before stopping the media manager,
     * so a second call does nothing. pd must be set here because freshTab reads pd.peer.
     */
    final void stopPlayer() {
	if (!havePlayer) return;
	havePlayer = false;
	this.mediaon = false;
	freshTab(pd.peer);
	try {
	    if (mediaManager.isStarted()) mediaManager.stop();
	} catch (Exception e) {
	    return;
	}

    }

    /**
     * On a new thread it stops the server (close) so that the probe loops end, marks media on,
     * starts the media manager if needed, and opens the streams once with data address TAB control
     * address. Any failure is undone through stopPlayer.
     */
    private void startPlayer() {
	new Thread() {
	    public void run() {
		try {
		    close();
		    mediaon = true;
		    freshTab(pd.peer);
		    if (!mediaManager.isStarted()) mediaManager.start();
		    if (!havePlayer) {
			havePlayer = true;
			mediaManager.openMediaStreams(pd.getDataConnection().getAddress() + "\t" + pd.getControlConnection().getAddress());
		    }
		} catch (Exception e) {
		    stopPlayer();
		}
	    }
	}.start();
    }

    public int getMinState() {
	return MIN_STATE;
    }

    public int getMaxState() {
	return MAX_STATE;
    }

    /**
     * Callers treat 0 as consent to disconnect and any other result as keeping the call.
     */
    final int okClose(Object peer[]) {
	return MessageBox.confirm(Main.getBestFrame(), "Disconnect Audio?", "Disconnect from " + peer[3] + "?");
    }

    /**
     * Called twice per incoming message. With the Header it asks the connection to read hdr.length
     * more bytes as an Out and returns true. With the parsed Out it dispatches on the state. Only
     * calls with isOut true are taken.
     */
    public boolean handle(int state, Connection m, Object o, boolean isOut) {
	if (!isOut) return false;
	if (o instanceof Header) {
	    Header hdr = (Header) o;
	    // Keeps the low 28 bits of flags and sets the top four bits to binary 0001, that is, bit
	    // 28.
	    m.flags &= 0xfffffff;
	    m.flags |= 0x10000000;
	    m.wantClass = clOut;
	    m.wantBytes = hdr.length;
	    return true;
	}

	try {
	    if (!(o instanceof Out)) return false;

	    Out out = (Out) o;

	    int status = out.state;

	    String remoteIps = out.info;

	    // info is user TAB external IP, optionally followed by TAB data TAB control, as built by
	    // getSendOut; only ACCEPT and CONFIRM read the media tokens.
	    Str st = new Str(remoteIps, "\t");
	    String from = st.getToken();
	    String remote = st.getToken();
	    String remoteDataIp = null;
	    String remoteControlIp = null;

	    Object peer[] = Main.db.getPeer(from);
	    // Replies built here carry our media addresses too.
	    String sendOut = getSendOut(true);
	    byte messWith = 0;
	    String zone = (String) Main.db.getZone("/Chat/Chatrooms")[4];

	    switch (status) {
		// Shows the invitation with Accept and Reject buttons bound to this peer. The window opens
		// and the ring starts only when the UI auto-pops messages from this sender.
		case REQUEST_STATE: {
		    String prompt = "Enter audio coversation? ";
		    int len = prompt.length();
		    Vector butons = new Vector(2);
		    butons.addElement(new StringButtonMod(this, true, peer));
		    butons.addElement(new StringButtonMod(this, false, peer));
		    boolean pop = Main.ui.autoPopupMessage(from);
		    final ChatViewer viewer = getViewer(peer, pop);
		    if(viewer != null) {
			viewer.append(DefaultDB.toUser(peer), prompt, null, 1, 0);
			viewer.append(null, "", butons, 0, 7);
		    }

		    if(viewer != null && pop) {
			// on the event thread: shown from this network thread, the window locked up with it
			javax.swing.SwingUtilities.invokeLater(new Runnable() { public void run() { ChatTab.show(viewer); } });
			startRinging(peer, true);
		    }

		    break;
		}
		// The peer accepted our invitation. Any other running call is ended first; if the user
		// declines that, the reply becomes DISCONNECTED instead of CONFIRM and no connection
		// starts.
		case ACCEPT_STATE:

		    Main.ui.showChat(1, null, DefaultDB.toUser(peer), null, Main.getMyUser(), "text/plain",
			    "Audio conversation was accepted...", null, 2, 0, true, -1, true, false, true);

		    messWith = CONFIRM_STATE;

		    if (mediaon || (pd != null && pd.on)) {
			if(okClose(pd.peer) != 0) {
			    messWith = DISCONNECTED_STATE;

			} else {
			    Out out1 = new Out((byte) DISCONNECTED_STATE, getSendOut(false));
			    Header header = new Header(new GUID((String) pd.peer[4]),
						       (byte) -111, (byte) 0, out1.length());
			    AnyOut anyOut = new AnyOut(header, out1);
			    Main.pex.send(pd.peer, (String) Main.db.getZone("/Chat/Chatrooms")[4], anyOut,
					  15,
					  null, 0);
			    Main.ui.showChat(1, null, Main.getMyUser(), null, DefaultDB.toUser(pd.peer), "text/plain",
					 "Disconnecting audio from " + pd.peer[3], null, 2, 0, true, -1, true, true, true);
			    close();
			    stopPlayer();
			}
		    }

		    // Tokens 3 and 4 are the peer's data and control media addresses.
		    remoteDataIp = st.getToken();
		    remoteControlIp = st.getToken();

		    Out reply = new Out(messWith, sendOut);
		    Header header = new Header(new GUID((String) peer[4]), (byte) -111, (byte) 0, reply.length());
		    AnyOut anyOut = new AnyOut(header, reply);
		    Main.pex.send(peer, zone, anyOut, 15,
			    null, 0);

		    if (messWith == CONFIRM_STATE) {
			gotOk(peer, remote, remoteControlIp, remoteDataIp);
		    }

		    stopRinging();
		    break;

		// The server and player are stopped only when they belong to this peer, compared by field
		// 3.
		case REJECT_STATE:
		    Main.ui.showChat(1, null, DefaultDB.toUser(peer), null, Main.getMyUser(), "text/plain",
			    "Audio conversation was rejected", null, 2, 0, true, -1, true, false, true);
		    if (pd != null) {
			if (peer[3].equals(pd.peer[3])) {
			    close();
			    stopPlayer();
			}
		    }
		    stopRinging();
		    break;

		// The inviter confirmed our acceptance and sent its media addresses, so this side starts
		// its own server and handshake.
		case CONFIRM_STATE:
		    remoteDataIp = st.getToken();
		    remoteControlIp = st.getToken();
		    gotOk(peer, remote, remoteControlIp, remoteDataIp);
		    stopRinging();
		    break;

		// The peer reports that both of its sockets have received our probes.
		case CONNECTED_STATE:
		    if (pd != null) {
			if (peer[3].equals(pd.peer[3])) {
			    boolean meok;
			    // the datagram thread sets meok and reads peerok the same way: one of the two starts the player
			    synchronized (pd) { meok = pd.meok; pd.peerok = true; }
			    if (meok) {
				close();
				startPlayer();
			    }
			}
		    }
		    break;

		// Ends our side of a call with this peer; a ring for the peer's own invitation stops too,
		// but a ring for ours keeps going.
		case DISCONNECTED_STATE:
		    if (pd != null) {
			if (peer[3].equals(pd.peer[3])) {
			    pd.peerok = false;
			    Main.ui.showChat(1, null, DefaultDB.toUser(peer), null, Main.getMyUser(), "text/plain",
				      "Disconnected audio", null, 2, 0, true, -1, true, false, true);
			      mediaon = false;
			      close();
			      stopPlayer();
			}
		    }

		    if (isRinging() && !calling) {
			stopRinging();
		    }
		    break;

		case CANCEL_STATE:
		    Main.ui.showChat(1, null, DefaultDB.toUser(peer), null, Main.getMyUser(), "text/plain",
			    "Audio invitation was cancelled", null, 2, 0, true, -1, true, false, true);
		    if (pd != null) {
			if (peer[3].equals(pd.peer[3])) {
			    close();
			    stopPlayer();
			}
		    }
		    stopRinging();
		    break;

		// With no server, only close and stopPlayer run. Otherwise failed(false) records the
		// failure and reports it locally without sending FAILED back.
		case FAILED_STATE:
		    if (pd == null) {
			close();
			stopPlayer();
		    } else {
			if (peer[3].equals(pd.peer[3])) {
			    pd.peerok = false;
			    pd.failed(false);
			}
		    }
		    break;
	    }
	    freshTab(peer);
	} catch(Exception e) {
	    e.printStackTrace();
	}
	// Reached after an exception too, so the connection carries on with the next message.
	Main.pex.restart(m);
	return true;
    }

    public int getVersion() {
	return 33554432;
    }

    public String[] getChoices(Object forId) {
	return null;
    }

    /**
     * Stops the current server without discarding it. Clearing on ends the receive loops and the
     * handshake thread, trynext is reset, and closing the sockets wakes any blocked receive; it
     * then pauses 200 ms.
     */
    public void close() {
	if (pd == null) return;

	pd.on = false;
	pd.trynext = false;
	try {
	    pd.dco.socket.close();
	} catch (Exception e) {
	}
	try {
	    pd.cco.socket.close();
	} catch (Exception e) {
	}
	try {
	    Thread.sleep(200);
	} catch (Exception e) {
	}
    }

    final void freshTab(final Object peer[]) {
	// on the event thread, after the chat window that an invitation shows there has its tab
	javax.swing.SwingUtilities.invokeLater(new Runnable() {
	    public void run() {
		// Only an existing viewer is refreshed; none is created here.
		ChatViewer viewer = getViewer(peer, false);
		if(viewer != null) {
		    Main.ui.enableMenus(Main.ui.getTab(viewer));
		}
	    }
	});
    }

    /**
     * Hangs up the current call, asking first when auskISs is true, and returns false only when
     * the user declines. This DISCONNECTED message carries the media addresses too.
     */
    final boolean tryDisconnect(boolean auskISs) {
	if (auskISs) if (okClose(pd.peer) != 0) return false;
	String sendOut = getSendOut(true);
	Out out = new Out((byte) DISCONNECTED_STATE, sendOut);
	Header header = new Header(new GUID((String) pd.peer[4]),
				   (byte) -111, (byte) 0, out.length());
	AnyOut anyOut = new AnyOut(header, out);
	Main.pex.send(pd.peer, (String) Main.db.getZone("/Chat/Chatrooms")[4], anyOut,
		      15, null, 0);
	Main.ui.showChat(1, null, Main.getMyUser(), null, DefaultDB.toUser(pd.peer), "text/plain",
		    "Disconnecting audio from " + pd.peer[3], null, 2, 0, true, -1, true, true, true);
	close();
	stopPlayer();
	return true;
    }

    /**
     * aAccept and aReject are shared by every invitation's buttons; each click finds its peer
     * through the ARButton that fired.
     */
    private void initActions() {
	ImageIcon icon1 = new ImageIcon(Main.getPainter().getWindowImage("okay"));
	aAccept = new AnyAction("Accept", icon1) {
	    public void actionPerformed(ActionEvent ev) {
		Object peer[] = getPeer(ev);
		if (peer == null) return;
		// Accepting while a call with another peer runs needs that call hung up first; if the user
		// declines, the click is ignored.
		if ((mediaon || (pd != null && pd.on)) && pd != null && !pd.peer.equals(peer)) if (!tryDisconnect(true)) return;
		ARButton b = (ARButton) ev.getSource();
		b.setEnabled(false);
		((javax.swing.Action) aReject).putValue("ShortDescription", "Disconnect");
		String sendOut = getSendOut(true);
		Out out = new Out((byte) ACCEPT_STATE, sendOut);
		Header header = new Header(new GUID((String) peer[4]), (byte) -111, (byte) 0, out.length());
		AnyOut anyOut = new AnyOut(header, out);
		Main.pex.send(peer, (String) Main.db.getZone("/Chat/Chatrooms")[4], anyOut, 15,
			      null, 0);
		Main.ui.showChat(1, null, Main.getMyUser(), null, Main.getMyUser(), "text/plain",
			    "Accepted audio conversation...", null, 2, 0, true, -1, true, true, true);
		stopRinging();
	    }};

	ImageIcon icon2 = new ImageIcon(Main.getPainter().getWindowImage("cancel"));
	aReject = new AnyAction("Reject", icon2) {
	    public void actionPerformed(ActionEvent ev) {
		Object peer[] = getPeer(ev);
		if (peer == null) return;
		ARButton b = (ARButton) ev.getSource();
		b.setEnabled(false);
		// Without a running call with this peer the click rejects the invitation; with one, it
		// hangs up without asking.
		if (!(mediaon || (pd != null && pd.on)) || pd == null || !pd.peer.equals(peer))	{
		    String sendOut = getSendOut(false);
		    Out out = new Out((byte) REJECT_STATE, sendOut);
		    Header header = new Header(new GUID((String) peer[4]), (byte) -111, (byte) 0, out.length());
		    AnyOut anyOut = new AnyOut(header, out);
		    Main.pex.send(peer, (String) Main.db.getZone("/Chat/Chatrooms")[4], anyOut, 15,
				  null, 0);
		    Main.ui.showChat(1, null, Main.getMyUser(), null, Main.getMyUser(), "text/plain",
			     "Rejected audio conversation", null, 2, 0, true, -1, true, true, true);
		    stopRinging();
		} else {
		    tryDisconnect(false);
		}
	    }};

	((javax.swing.Action) aAccept).putValue("SIze", new Dimension(28,20));
	((javax.swing.Action) aAccept).putValue("OVal", new Boolean(true));
	((javax.swing.Action) aAccept).putValue("ShortDescription", "Accept");

	((javax.swing.Action) aReject).putValue("SIze", new Dimension(28,20));
	((javax.swing.Action) aReject).putValue("OVal", new Boolean(true));
	((javax.swing.Action) aReject).putValue("ShortDescription", "Reject");
    }

    /**
     * Returns null when the event didn't come from an ARButton, and callers then ignore the click.
     */
    final Object[] getPeer(ActionEvent ev) {
	try {
	    return ((ARButton) ev.getSource()).peer;
	} catch (Exception e) {
	    return null;
	}
    }

    /**
     * With force set, opens a chat window for the peer when none exists and looks the viewer up
     * again; without it, the result may be null.
     */
    private ChatViewer getViewer(Object peer[], boolean force) {
	ChatViewer viewer = Main.ui.getChatViewer(null, DefaultDB.toUser(peer));
	if(viewer == null && force) {
	    Main.ui.newChatWindow(null, peer);
	    viewer = Main.ui.getChatViewer(null, DefaultDB.toUser(peer));
	}
	return viewer;
    }

    /**
     * Tells the peer we are leaving if a call is active, then stops locally.
     */
    public void shutdown() {
	if ((mediaon || (pd != null && pd.on))) {
	    Out out = new Out((byte) DISCONNECTED_STATE, getSendOut(true));
	    Header header = new Header(new GUID((String) pd.peer[4]),
				       (byte) -111, (byte) 0, out.length());
	    AnyOut anyOut = new AnyOut(header, out);
	    Main.pex.send(pd.peer, (String) Main.db.getZone("/Chat/Chatrooms")[4], anyOut,
			  15, null, 0);
	    Main.ui.showChat(1, null, Main.getMyUser(), null, DefaultDB.toUser(pd.peer), "text/plain",
			 "Disconnecting audio from " + pd.peer[3], null, 2, 0, true, -1, true, true, true);
	    close();
	    stopPlayer();
	}
    }

    /**
     * Set by initActions and null until loaded has run.
     */
    private static Action aAccept;
    static Action aReject;

    /**
     * Oval button that keeps the peer record of the invitation it answers, which getPeer reads
     * back.
     */
    static class ARButton extends OvalButton {
	Object peer[];
	private final Phone phone;
	ARButton(Phone phone, Action action, Object peer[]) {
	    super(action);
	    this.phone = phone;
	    this.peer = peer;
	}
    };

    /**
     * Wraps an Accept or Reject button so the chat viewer can hold it as a message part, with
     * getValue handing out the button. A new Reject button resets the shared tooltip to Reject,
     * replacing a Disconnect left from an earlier call.
     */
    private static class StringButtonMod extends StringMod
    {
	public ARButton button;
	private final Phone phone;

	public StringButtonMod(Phone phone, boolean ok, Object peer[]) {
	    this.phone = phone;
	    Action action = ok ? aAccept : aReject;
	    button = new ARButton(phone, action, peer);
	    if(!ok) {
		((javax.swing.Action) aReject).putValue("ShortDescription", "Reject");
	    }
	}

	public void setEnabled(boolean ok) {
	    button.setEnabled(ok);
	}

	public Object getValue() {
	    return button;
	}

	public void setValue(Object value) {
	    button = (ARButton) value;
	}
    }

//config

  static class RingConf extends JPanel implements ConfiguratorComponent
  {
    /**
     * Holds the ring path being edited; apply reads it.
     */
    JTextField tFile;
    private JButton bPlay;
    private JButton bBrowse;
    /**
     * Ring index this panel edits, the same index used by rings and descs.
     */
    private int type;

    final Phone phone;

    /**
     * Builds a row with the path field, a play button and a browse button for ring number index;
     * the field starts with the current path.
     */
    public RingConf(final Phone phone, int index) {
	super(new GridLayout(0, 1));
	this.phone = phone;
	bPlay = new JButton(">");
	bBrowse = new JButton("Browse");

	type = index;
	tFile = new JTextField(rings[index], 15);
	GridBagConstraints c = new GridBagConstraints();
	c.weightx = 1;
	c.weighty = 1;
	c.fill = GridBagConstraints.HORIZONTAL;
	c.anchor = GridBagConstraints.WEST;
	c.insets.right = 4;
	Container b = new JPanel(new GridBagLayout());
	add(b);
	b.add(tFile, c);
	b.add(bPlay, c);
	c.gridwidth = GridBagConstraints.REMAINDER;
	b.add(bBrowse, c);

	// Play uses the typed path, so a sound can be heard before it is applied; an empty field does
	// nothing.
	bPlay.addMouseListener(new MouseAdapter() {
	    public void mousePressed(MouseEvent ev) {
		String file = tFile.getText().trim();
		if (file.length() == 0) return;
		phone.ring(file);
	    }
	});

	bBrowse.addMouseListener(new MouseAdapter() {
	    public void mousePressed(MouseEvent ev) {
		// Opens in the media folder, filtered to common sound extensions; cancelling leaves the
		// field unchanged.
		JFileChooser fc = new JFileChooser(Main.home + File.separator + "media");
		XFileFilter filter = new XFileFilter();
		filter.addExtension("wav");
		filter.addExtension("au");
		filter.addExtension("aif");
		filter.addExtension("aiff");
		filter.addExtension("rmf");
		filter.addExtension("aifc");
		filter.addExtension("mid");
		filter.addExtension("snd");
		filter.setDescription("Sound Files");
		fc.setFileFilter(filter);
		int returnVal = fc.showOpenDialog(RingConf.this);
		if (returnVal != JFileChooser.APPROVE_OPTION) return;
		tFile.setText(fc.getSelectedFile().getAbsolutePath());
	    }
	});
    }

    /**
     * Writes only on change, and an empty field counts as null. The new value goes to rings and to
     * the stored parameter under TITLE, with the index as a Byte key, the same key form
     * setParameter reads.
     */
    public void apply() {
	String old = null;
	String newFile = tFile.getText().trim();
	if (newFile.length() == 0) newFile = null;
	boolean bod = false;
	if (newFile == null) {
	    bod = rings[type] != null;
	} else {
	    bod = !newFile.equals(rings[type]);
	}
	if (bod) {
	    rings[type] = newFile;
	    Main.db.setParameter(Phone.TITLE, new Byte((byte) type), newFile);
	}
      }

    public void changedValue(Object value) {
    }
  }

    /**
     * Listens on the data and control sockets for the peer's probes. On sets the receive loops
     * running; meok means both sockets have heard the peer, and peerok means the peer reported the
     * same. Trynext means data is through and the handshake should move on to control, and failed
     * means a failure was already handled.
     */
    protected class PhoneDatagramServer
    {
	public Object peer[];
        public boolean on, failed, meok, peerok, stop, trynext;
	/**
	 * Reply payloads, built the same way as the handshake's probes.
	 */
	byte ds[] = ((String) Main.myself[3] + '\t' + "dport").getBytes();
	byte cs[] = ((String) Main.myself[3] + '\t' + "cport").getBytes();
	/**
	 * daddr and caddr are the expected sources of data and control probes; addr is the peer
	 * record's host, which either socket accepts.
	 */
	String daddr, caddr, addr;
	InetAddress cia;
	DatagramSocket csocket;
	DatagramSocket dsocket;
	DatagramConnection cco, dco;
	public boolean incre;
	public int counter, times;

	public PhoneDatagramServer() {
	}

	/**
	 * Same as the no-argument form followed by init.
	 */
	public PhoneDatagramServer(Object peer[], InetAddress mappingDestinationDataAddr, InetAddress mappingDestinationControlAddr, int cdport, int ddport, InetAddress lia) {
	    init(peer, mappingDestinationDataAddr, mappingDestinationControlAddr, cdport, ddport, lia);
	}

	/**
	 * Opens both sockets on the given local ports with a 180000 ms (three-minute) receive timeout
	 * and a receive buffer sized to the connection's packet. On any failure it returns the
	 * message, reports the failure and sends FAILED to the peer. start runs in either case.
	 */
	public String init(Object peer[], InetAddress mappingDestinationDataAddr, InetAddress mappingDestinationControlAddr, int cdport, int ddport, InetAddress lia) {
	    String err = null;
	    try {
		this.peer = peer;
		this.daddr = mappingDestinationDataAddr.getHostAddress() ;
		this.caddr = mappingDestinationControlAddr.getHostAddress();
		this.addr = getAddrOrPort((String) peer[4], false);
		this.on = true;
		this.meok = this.peerok = this.trynext = false;
		this.dco = new DatagramConnection();
		this.cco = new DatagramConnection();
		dsocket = Main.protocol.newDatagramSocket(ddport, lia);
		dsocket.setSoTimeout(180000);    //3mins
		csocket = Main.protocol.newDatagramSocket(cdport, lia);
		csocket.setSoTimeout(180000);
		dco.socket = dsocket;
		dsocket.setReceiveBufferSize(dco.packet.getLength());
		cco.socket = csocket;
		csocket.setReceiveBufferSize(cco.packet.getLength());
	    } catch(Throwable t) {
		err = "DatagramServer: Could not start. Try a different port number in Preferences.";
		Main.status(2, err);
		meok = false;
		peerok = false;
		stopPlayer();
		close();
		failed(true);
	    }
	    start();
	    return err;
	}

	/**
	 * Runs two receive threads, one per socket. A SocketException, such as close closing the
	 * socket, makes the thread open a new socket and loop again while on is still set. Other
	 * errors, including the receive timeout, end the thread, and a thread that ends while on is
	 * set without any packet received reports failure.
	 */
	public void start() {
	    on = true;

	    new Thread() { //data
		public void run() {
		    boolean v = false;
		    while (on) {
		      try {
			  dsocket.receive(dco.packet);
			  handle(dco);
			  v = true;
		      } catch (SocketException se) {
			try {
			    dsocket.close();
			    dsocket = new DatagramSocket(dsocket.getLocalPort());
			    dco.socket = dsocket;
			    dsocket.setSoTimeout(180000);
			} catch (Exception e) {
			    dsocket.close();
			    break;
			}
		      } catch(Exception e) {
			break;
		      }
		    }
		    if (on && !v) {
			failed(true);
		    }
		}
	    }.start();

	    new Thread() { //control
		public void run() {
		    boolean v = false;
		    while (on) {
		      try {
			  csocket.receive(cco.packet);
			  handle(cco);
			  v = true;
		      } catch (SocketException se) {
			try {
			    csocket.close();
			    csocket = new DatagramSocket(csocket.getLocalPort());
			    csocket.setSoTimeout(180000); //3mins
			    cco.socket = csocket;
			} catch (Exception e) {
			    csocket.close();
			    break;
			}
		      } catch(Exception e) {
			break;
		      }
		    }
		    if (on && !v) {
			failed(true);
		    }
		}
	    }.start();
	}

	/**
	 * Handles one failure per server, and later calls do nothing. With sendFailedState it sends
	 * FAILED and shows the failure as our message; without it (when the peer reported the failure)
	 * it shows it as the peer's. Either way the loops stop and the player is stopped.
	 */
	public void failed(boolean sendFailedState) {
	    if (!failed) {
	      failed = true;
	      Main.log(1, "Phone Internal: failed");
	      if (sendFailedState) {
		    String sendOut = Phone.this.getSendOut(false);
		    Out out = new Out((byte) FAILED_STATE, sendOut);
		    Header header = new Header(new GUID((String) peer[4]), (byte) -111, (byte) 0, out.length());
		    AnyOut anyOut = new AnyOut(header, out);
		    Main.pex.send(peer, (String) Main.db.getZone("/Chat/Chatrooms")[4], anyOut, 15, null, 0);
		    Main.ui.showChat(1, null, Main.getMyUser(), null, DefaultDB.toUser(peer), "text/plain",
			     "Audio conversation with " + peer[3] + " failed", null, 2, 0, true, -1, true, true, true);
	      } else {
		  Main.ui.showChat(1, null, DefaultDB.toUser(peer), null, Main.getMyUser(), "text/plain",
			     "Audio conversation with " + Main.myself[3] + " failed", null, 2, 0, true, -1, true, false, true);
	      }
	      on = false;
	      Phone.this.stopPlayer();
	    }
	}

	public void startTalking() {
	    Main.ui.showChat(1, null, Main.getMyUser(), null, DefaultDB.toUser(peer), "text/plain",
			 "You can now talk to " + peer[3], null, 2, 0, true, -1, true, true, true);
	}

	/**
	 * Any error while processing a probe fails the call and tells the peer.
	 */
	void handle(DatagramConnection s) {
	    try {
		connect(peer, s);
	    } catch(Exception e) {
		failed(true);
	    }
	}

	/**
	 * A probe on the data socket from the expected data host or the peer host marks data ok. It
	 * stores the sender as the peer's daddr option, which the next handshake's tryPorts reads,
	 * echoes a probe to the sender's address and port, and sets trynext. The control socket does
	 * the same with caddr.
	 */
	public void connect(Object[] peer, DatagramConnection s) {
	    String ip = s.packet.getAddress().getHostAddress();
	    if (s.equals(dco) && (daddr.equals(ip) || addr.equals(ip))) {
		s.changedAddress();
		s.other = "ok";
		DB.setOption(peer, 20, "daddr", dco.getAddress()); // add to options for live
		try {
		    s.socket.send(new DatagramPacket(ds, ds.length, s.packet.getAddress(), s.packet.getPort()));
		} catch (Exception e) {}
		trynext = true;
	    }

	    if (s.equals(cco) && (caddr.equals(ip) || addr.equals(ip))) {
		s.changedAddress();
		s.other = "ok";
		DB.setOption(peer, 20, "caddr", cco.getAddress()); // add to options for live
		try {
		    s.socket.send(new DatagramPacket(cs, cs.length, s.packet.getAddress(), s.packet.getPort()));
		} catch (Exception e) {}
	    }

	    if (isDone()) {
		boolean was, both;
		synchronized (this) { was = meok; meok = true; both = peerok; }
		// Runs only the first time both sockets are ok. It hands the sockets to MediaManager,
		// sends CONNECTED with our media addresses, and starts the player if the peer's CONNECTED
		// has already arrived.
		if (!was) { //send ok
		    MediaManager.ctrlSock = cco.socket;
		    MediaManager.dataSock = dco.socket;
		    Out out1 = new Out((byte) CONNECTED_STATE, Phone.this.getSendOut(true));
		    Header header = new Header(new GUID((String) peer[4]), (byte) -111, (byte) 0, out1.length());
		    AnyOut anyOut = new AnyOut(header, out1);
		    Main.pex.send(peer, (String) Main.db.getZone("/Chat/Chatrooms")[4], anyOut, 15, null, 0);
		    Main.ui.showChat(1, null, DefaultDB.toUser(peer), null, Main.getMyUser(), "text/plain",
				 "Audio conversation starting...", null, 2, 0, true, -1, true, false, true);
		    if (both) {
			close();
			startPlayer(); //if both connect properly
		    }
		}
	    }
	}

	/**
	 * True once both sockets have received a probe from an accepted address.
	 */
	private boolean isDone() {
	    return dco.other != null && dco.other.equals("ok") && cco.other != null && cco.other.equals("ok");
	}

	public DatagramConnection getDataConnection() {
	    return dco;
	}

	public DatagramConnection getControlConnection() {
	    return cco;
	}

    }
}
