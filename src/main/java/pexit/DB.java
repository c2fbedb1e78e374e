/*
 * Holds the table, field, zone and flag numbering shared by record code, and converts records
 * between Object arrays and a compact byte encoding. toBytes writes each non-null field as field
 * number, type code, a one-to-three-byte length and text, and toVector and toRecord read that
 * layout back into Byte, Long, Double, Zone, Bits, struct or String values. toSQLWhere and
 * appendWhereClause turn QueryField arrays into a parenthesized where clause that takes column
 * names from a Layout. The option helpers read and edit comma-separated key or key=value strings
 * held in one record field, and setOptions, setNick and the strip methods all work through
 * setOption. Static arrays indexed by table number back the lookup getters, and the two
 * stripped-option lists are class-wide state.
 */
package pexit;

import java.awt.datatransfer.DataFlavor;
import java.io.IOException;
import java.util.BitSet;
import java.util.Vector;

import pexit.util.Str;

// DATABASE

/**
 * Table, field and zone constants for database records, plus helpers
 * to convert records to and from bytes, to build SQL where clauses
 * and to read and write option strings stored in record fields.
 */

public class DB {
    public static final String COPYRIGHT = "Copyright (C) 2000-2002 Example Vendor Inc. All rights reserved.";

    /**
     * the constants for the table numbers
     */
    public static final int TBLCONFIGURATION = 0,
	TBLLIBRARY = 1,
	TBLPEERS = 2,
	TBLMYSELF = 3,
	TBLDOWNLOADS = 4,
	TBLSTATISTICS = 5,
	TBLZONES = 6,
	TBLMEMBERS = 7,
	TBLPLAYLIST = 8,
	TBLPLUGINS = 9,
	TBLEMOTICONS = 10,
	TBLBOARDS = 11,
        TBLSUFFIXERS = 12,
                              
	TBLSENDING = 13,
	TBLHOTLIBRARY = 14,

	TBLRESULTS = 15,
	NBUILTINTABLES = 16,
	NSAVEDTABLES = 11;
    /**
     * Not final, unlike NBUILTINTABLES; the value it holds at class load sets the length of
     * tableZoneNumbers.
     */
    public static int NTABLES = 16;

    // Configuration FIELDS
    public static final int 
	CONFTITLE = 3,
	CONFID = 4,
	CONFVALUE = 5,
	CONFDESCRIPTION = 6,
	CONFMIN = 7,
	CONFMAX = 8,
	CONFUSERVIEW = 9,// constant like USERVIEWINVISIBLE
	CONFPRIVATE = 10;
    /**
     * One past CONFPRIVATE, so a configuration record has slots 0 to 10, counting the three hidden
     * leading fields.
     */
    public static final int NCONF = 11;
    public static final int
	USERVIEWNORMAL = 0,
	USERVIEWINVISIBLE = 1,
	USERVIEWDISABLED = 2;

    // Library FIELDS
    public static final int
	ALLZONE = 0,
	ALLINDEX = 1,
	ALLREFERENCE = 2,

	NHIDDEN = 3,

	FILETITLE = 3,
	FILEDESCRIPTION = 4,
	FILEAUTHOR = 5,
	FILETYPE = 6,
	FILEUSER = 7,
	FILENAME = 8,
	FILESIZE = 9,
	FILEDATE = 10,
	FILECHECKSUM = 11,
	NFILE = 12;
        
    // Message FIELDS
    public static final int
                MESSAGESUBJECT = FILETITLE,
                MESSAGEDESCRIPTION = FILEDESCRIPTION,
                MESSAGETYPE = FILETYPE,
                MESSAGEUSER = FILEUSER,
                MESSAGEDATE = FILEDATE,
                MESSAGEFROM = FILEAUTHOR,
                MESSAGEREADSTATE = 12,
                NMESSAGE = 13;
    /**
     * Read-state values; the message field numbers above reuse library slots, so a message record
     * follows the library layout up to FILEDATE and adds MESSAGEREADSTATE at 12.
     */
    public static final int
	MESSAGEUNREAD = 0,
        MESSAGEMUSTGET = 1,
	MESSAGEREAD = 2,
	MESSAGELIVE = 3;
                    
    // Personal FIELDS
    public static final int
	PERSONALINTERESTS = 3,
	PERSONALDESCRIPTION = 4,
	PERSONALLOCATION = 5,
	PERSONALSEEKING = 6,
	PERSONALUSER = 7,
	PERSONALPICTURE = 8,
	PERSONALGENDER = 9,
	PERSONALAGE = 10,
	PERSONALSTATUS = 11,
	PERSONALRACE = 12,
	PERSONALTHUMBNAIL = 13,
	PERSONALEMAIL = 14,
	PERSONALWEBPAGE = 15,
	PERSONALCOMPANY = 16,
	PERSONALOCCUPATION = 17,
	PERSONALFAVORITES = 18,
	PERSONALBIRTHDATE = 19,
	PHONENUMBERS = 20,
	NPERSONAL = 21;

    // Work FIELDS
    public static final int
	WORKDESCRIPTION = 3,
	WORKEMAIL = 4,
	WORKWEBPAGE = 5,
	WORKADDRESS = 6,
	WORKUSER = 7,
	WORKCOMPANY = 8,
	WORKJOBTITLE = 9,
	WORKPHONE = 10,
	NWORK = 11;

    // Transfer FIELDS
    public static final int
	XFERSTATUS = 3,
	XFERPROGRESS = 4,
	XFERTIMELEFT = 5,
	XFERRATE = 6,
	XFERSPEED = 10,
	XFERCOPIER = 11,
	NXFER = 12;

    // Plugins FIELDS
    public static final int
	PLUGINCLASSNAME = 3,
	PLUGINTYPES = 4,
	PLUGINSUBTYPE = 5,
	PLUGINTITLE = 6,
	PLUGINFLAGS = 7,
	PLUGINWAIT = 8,
	PLUGININACTIVE = 9,
        PLUGIN = 10,
	NPLUGIN = 11;
    // Plugin State flags
    public static final int 
	PLUGINENABLED = 1,
	PLUGINREQUIRED = 2,
	PLUGINNOCONFIG = 4;

    // Plugin type bits
    public static final int
	PTCONFIGURABLE = 0x1,
	PTSIMPLEPARAMETERS = 0x2,
	PTFLEXPARAMETERS = 0x4,
	PTIDLEABLE = 0x8,
	PTVERIFIER = 0x10,
	PTPAINTER = 0x20,
	PTTABABLE = 0x40,
	PTACTIONABLE = 0x80,
	PTSUBCHAT = 0x100,
	PTSUBFILE = 0x200,
	PTSUBOTHER = 0x400,
	PTSUBOWNER = 0x800,
	PTSUBPROTOCOL = 0xF00,
	PTQUERYSTOPPER = 0x1000,
	PTPARSER = 0x2000,
	PTHANDLER = 0x4000,
	PTCHATHANDLER = 0x8000,
	PTBOARDPART = 0x10000,
	PTSUFFIXER = 0x1E000,
	PTMESSAGEHANDLER = 0x20000,
	PTCHATMANAGER = 0x40000,
	PTTABLE = 0x80000,
	PTZONEEXTENDER = 0x100000,
	PTEXTENDEDQUERY = 0x200000,
	PTCHATFILTER = 0x400000,
	PTQUERYFILTER = 0x800000,
	PTQUERYRESULTSFILTER = 0x1000000,
	PTQUERYRESULTSOUTFILTER = 0x2000000,
	PTDOWNLOADFILTER = 0x4000000,
	PTDATAFILTER = 0x8000000,
	PTFILEFILTER = 0x10000000,
	PTCODINGFILTER = 0x20000000,
	PTKEYED = 0x40000000;
    /**
     * Type bits from bit 31 upward need long, since the int list stops at PTKEYED, bit 30. Some
     * int masks combine bits: PTSUBPROTOCOL 0xF00 is the four PTSUB bits, and PTSUFFIXER 0x1E000
     * is PTPARSER, PTHANDLER, PTCHATHANDLER and PTBOARDPART together.
     */
    public static final long
	PTSTATUS = 0x80000000L,
	PTMAINFRAME = 0x100000000L,
	PTCLASSIFIER = 0x200000000L,
	PTWIZARD = 0x400000000L,
	PTSOCKETFACTORY = 0x800000000L,
	PTSECURITYMANAGER = 0x1000000000L,
	PTCHATPARSER = 0x2000000000L,
	PTALERTMANAGER = 0x4000000000L,
	PTACTIVATED = 0x8000000000L,
	PTCHATVIEWFACTORY = 0x10000000000L,
	PTEXTENDED = 0x80000000000L;

    // Statistic FIELDS
    public static final int
	STATTITLE = 3,
	STATID = 4,
	STATVALUE = 5,
	STATDESCRIPTION = 6,
	NSTAT = 7;

    // Board FIELDS
    public static final int
	BOARDPARENTID = 3,
	BOARDPARTTYPE = 4,
	BOARDPART = 5,
	NBOARD = 6;

    // Emoticon FIELDS
    public static final int
	EMOTICONIMAGE = 3,
	EMOTICONPATTERN = 4,
	NEMOTICON = 5;

    // Peer FIELDS
    public static final int
	PEERNAME = 3,
	PEERADDRESS = 4,
	PEERDESCRIPTION = 5,
	PEEREMAIL = 6,
	PEERCHATBITS = 7,

	PEERFILEBITS = 8,
	PEERSHARES = 9,
	PEERBYTES = 10,
	PEERCONNECTTYPE = 11,
	PEERPING = 12,
	PEERRATE = 13,
	PEERPROTOCOL = 14,
	PEERTRUST = 15,	// byte .. constant trust levels
	PEERFIREWALL = 16,
	PEERONLINE = 17,
	PEERCONNECTION = 18,
	PEERDOING = 19,
	PEEROPTIONS = 20,
	NPEER = 21;

    /**
     * Byte values for the PEERTRUST field; NTRUSTS is one past the highest level.
     */
    public static final byte
	TRUSTTEMPORARY = 0,
	TRUSTDENY = 1,
	TRUSTUNKNOWN = 2,
	TRUSTKNOWN = 3,
	TRUSTPREFERRED = 4,
	TRUSTRELAY = 5,
	TRUSTFRIEND = 6,
	TRUSTTRUSTED = 7,
	TRUSTSERVER = 8,
	TRUSTSPECIAL = 9,
	NTRUSTS = 10;

    public static final byte
	FIREWALLFALSE = 0,
	FIREWALLTRUE = 1,
	FIREWALLCONFIRMED = 2;
    public static final byte
	ONLINEUNKNOWN = 0,
	ONLINEFALSE = 1,
	ONLINESPOOFING = 2,
	ONLINETESTING = 3,
	ONLINEREGISTERED = 4,
	ONLINETRUE = 5,
	ONLINEVERIFIED = 6,
	NONLINES = 7;

    // Sending FIELDS
    public static final int
	SENDINGFILENAME = 3,
	SENDINGKEY = 4,
	SENDINGPRIV = 5,
	SENDINGENCRYPTION = 6,
	SENDINGUSER = 7;

    // Zone FIELDS
    public static final int
	ZONENAME = 3,
	ZONEOWNER = 4,
	ZONEDESCRIPTION = 5,
	ZONENUSERS = 6,
	ZONENFILES = 7,
	ZONEMYLEVEL = 8,
	ZONEPROTOCOL = 9,
	ZONELAYOUT = 10,
	ZONERELATIVES = 11,
	ZONEMAXUSERS = 12,
	ZONEMEMBERID = 13,
	ZONEMINTRUST = 14,
	ZONEMAXLEVEL = 15,
	ZONEMINUSER = 16,
	ZONEMINQUERY = 17,
	ZONEOPTIONS = 18,
	NZONE = 19;

    // Member FIELDS
    public static final int
	MEMBERNAME = 3,
	MEMBERZONE = 4,
	MEMBERLEVEL = 5,
	MEMBERMAXLEVEL = 6,
	MEMBEROPTIONS = 7,
	MEMBEROTHER = 8,
	NMEMBER = 9;
    // MEMBERLEVEL constants
    public static final int 
	LEVELNONMEMBER = 0,
	LEVELADVERTISER = 1,
	LEVELLURKER = 2,
	LEVELCHATTER = 3,
	LEVELSUPERCHATTER = 4,
	LEVELMINION = 5,
	LEVELVICEROY = 6,
	LEVELOWNER = 7;
    /**
     * NLEVELS counts LEVELNONMEMBER through LEVELOWNER; LEVELDELETE, at -1, lies outside that
     * range.
     */
    public static final int
	NLEVELS = 8,
        LEVELDELETE = -1;
    public static final int
	OPCHAT = 0, OPPRIVATECHAT = 1, OPEITHERCHAT = 2, OPJOIN = 3;

    // PlayList FIELDS
    public static final int
	PLFILENAME = 3,
	PLTIMEOUT = 4,
	PLKILL = 5,
	NPL = 6;

    public static final int
	NSTATISTICS = 0,
	NDOWNLOADS = 1,
	NUPLOADS = 2,
	NQUERIESIN = 3,
	NQUERIESOUT = 4;

    public static final int
	DIRDOWNLOAD = 0,
	DIRUPLOAD = 1,
	NDIRECTIONS = 2;

    public static final int
	CONORMAL = 2,
	COCONNECT = 3,
	COFLUSHING = 4,
	COCLOSED = 5;

    public static final int
	QUERYDELETE = 1,
	QUERYREVERSE = 2,
	QUERYSHOW = 4;

    /**
     * DBZONE is the same high bit that zoneNumber(int) sets and getTable masks off.
     */
    public static final int 
	DBZONE = 0x80000000,
        USERZONE = 0x40000000,
        LINKEDZONE = 0x20000000,
        STANDARDZONE = 0;

    /**
     * Holds 0 until setStandardZoneMax is called.
     */
    static int standardZoneMax;

    /** the zone field holding the level needed to use its records (see DefaultDB.okToUse) */
    public static final int ZONE_USER_ALL = ZONEMINQUERY;

    // TABLE/ZONE NAMES
    static String[] tableNames = {
	"configuration", "library", "peers", "myself",
	"downloads", "statistics", "zones", "members",
	"playlist", "plugins", "emoticons", "boards", "suffixers", "sending",
	"hotlibrary", "results"
    };

    /**
     * Indexed by table number like tableNames. The library table has no zone, and several tables
     * share one zone: peers, myself, hotlibrary and results all map to /~/Peer, so any lookup by
     * zone finds the lowest of them.
     */
    static String[] tableZones = {
	"/~/Configuration", null, "/~/Peer", "/~/Peer",
	"/~/Transfer", "/~/Statistic", "/~/Zone", "/~/Member",
	"/~/Playlist", "/~/Plugin", "/~/Emoticons", "/~/Board", "/~/Plugin",
	"/~/Sending", "/~/Peer",
	"/~/Peer"
    };

    static int[] tableZoneNumbers = new int[NTABLES];
    /**
     * Per table, the field numbers returned by getTableKeys, indexed like tableNames; for example
     * peers lists 3 and 14, which are PEERNAME and PEERPROTOCOL.
     */
    static int[][] tableKeys = {
	{ 3, 4 }, { 0, 8 }, {3, 14 }, {3, 14}, { 8 },
	{ 3, 4 }, { 3 }, { 4, 3 }, { 3 }, { 3 }, { 4 },
	{ 0, 1 }, { 3 }, { 4, 7 },
	{ 0, 8 }, { 0, 8 }
    };

    /**
     * One int per table, indexed like tableNames and read through getTableData.
     */
    static int[] tableData = {
	5, 8, 3, 3, 8, 5, 3, 3,
	3, 10, 3, 5, 10, 3,
	8, 8
    };

    // ZONES
    public static final String
	TOPZONE = "/",
	CHATIMZONE = "/Chat",
	BUDDIESZONE = CHATIMZONE,

	CHATZONE = "/Chat/Chatrooms",
	PRIVATEZONE = "/Chat/Friends",
	COMPUTERSZONE = CHATZONE + "/Computers",
	WHITEBOARDSZONE = COMPUTERSZONE + "/Whiteboards",

	SOCIETYZONE = CHATZONE + "/Society",
	TEMPORARYZONE = CHATZONE + "/Temporary",
	RELATIONSHIPSZONE = SOCIETYZONE + "/Relationships",

	SEARCHZONE = "/Search",

	FILEZONE = SEARCHZONE + "/File",
	AUDIOZONE = FILEZONE + "/Audio",
	VIDEOZONE = FILEZONE + "/Video",
	IMAGEZONE = FILEZONE + "/Image",
	TEXTZONE = FILEZONE + "/Text",
	HTMLZONE = FILEZONE + "/Html",

	SERVERZONE = SEARCHZONE + "/Server",
	GAMESERVERZONE = SERVERZONE + "/Game Server",
	SECURITYZONE = SERVERZONE + "/Security",

	PERSONALZONE = SEARCHZONE + "/Personal",
	INTERESTSZONE = PERSONALZONE + "/Interests",
	FRIENDSHIPZONE = PERSONALZONE + "/Friendship",
	ROMANCEZONE = PERSONALZONE + "/Romance",
	SEXZONE = PERSONALZONE + "/Sex",

	WORKZONE = SEARCHZONE + "/Work",
	RESUMEZONE = WORKZONE + "/Resume",
	HELPWANTEDZONE = WORKZONE + "/Help Wanted",

	// internal zones
	SYSTEMZONE = "/~",
	PUBLICZONE = SYSTEMZONE + "/Public",

	ZONEZONE = "/~/Zone",
	BOARDZONE = "/~/Board",
	PEERZONE = "/~/Peer",
	PLAYLISTZONE = "/~/Playlist",
	SENDINGZONE = "/~/Sending",
	EMOTICONSZONE = "/~/Emoticons",
	MEMBERSZONE = "/~/Member",

        ARCHIVEZONE = FILEZONE,
        ARCHIVESUBZONE = "/Archive",
	CLASSIFIEDZONE = SEARCHZONE + "/Classified",
        COMMUNITYZONE = "/Community",
        PLAYLISTSZONE = "/Playlists",
        
	ZONESEP = "/";
    public static final char ZONESEPCHAR = '/';
    public static final int TOPZONEINDEX = 0;

    /**
     * the names for fields
     */
    public static final String 
	FMEMBERLEVEL = "Level",
	ZONENOTINHERITED = "-i",
	ZONENOSUBS = "-s",
	ZONENOOPEN = "-o",
	ZONENOCHAT = "-c",
                   ZONENODELETE = "-d",
	ZONEINVISIBLE = "-v",

	// These are possible peer "options" and zone "options"
	ZONECHECKPEERS = "chkpeers",
	ZONENSAVECHAT = "svchat",
	ZONENSAVELOCCHAT = "svlchat",
	ZONESTOREANDFORWARD = "stfwd",
	ZONEONLINE = "online",
                   PEERQUEUESIZE = "-q";

    public static final int
	NOTORDERED = 0,
	ORDERED = 1,
	STRICTLYORDERED = 2;

    /**
     * One shared flavor object for moving records as Object arrays.
     */
    public static final DataFlavor RECORD_FLAVOR = new RecordFlavor();

    public static final int 
	PEERQUERYNAME = 1,
	PEERQUERYADDRESS = 2,
	PEERQUERYALL = -1;

    /**
     * file type to indicate special content
     */
    public static final String ATTACHFILETYPE = "attach=true";

    public static final String ZONECHATGREETING = "chatg";

    /**
     * the speeds in KB for various connections.
     */
    static int[] kbSpeeds = {  1, 14, 28, 33, 56, 64, 128, 1000, 1100, 1500, 45000 };

    /**
     * join chatroom levels
     */
    static String[] joinLevels;

    /**
     * Column names for hidden fields 0 and 1, used by appendWhereClause; field 2 has no entry
     * here.
     */
    private static final String[] hiddenNames = { "Zone", "Index" };

    // BIT FLAGS
    public static int maxBit = 2047;
    /**
     * Keys removed by stripZoneOptions; entries are added only through addStrippedZoneOption.
     */
    private static Vector strippedZoneOptions = new Vector();
    /**
     * Keys removed by stripPeerOptions; the static block below registers nick at class load.
     */
    private static Vector strippedPeerOptions = new Vector();
    /**
     * Looked up on the first struct decode in toVector and reused after that.
     */
    static Class constructableClass;
    static { addStrippedPeerOption("nick"); }

    /**--------------------------------------------------------------
     * Method getStandardZoneMax
     */
    public static final int getStandardZoneMax() {
	return standardZoneMax;
    }

    static final void setStandardZoneMax(int maxZones) {
	standardZoneMax = maxZones;
    }

    /** keeps new zone ids above an id taken by a saved zone */
    static final void reserveZoneId(int id) {
	// Raises the counter only when it is not already past id: with a counter of 5, reserving 7
	// makes it 8, while reserving 3 leaves it at 5.
	if (Zone.userZoneCounter <= id)
	    Zone.userZoneCounter = id + 1;
    }

    /**-------------------------------------------------------------
     * Method getTableName returns the names of the more common tables.
     */
    public static final String getTableName(int tableNo) {
	return tableNames[tableNo];
    }

    /**-------------------------------------------------------------
     * Method getTableZone
     * (see DB.zoneNumber)
     */
    public static final String getTableZone(int tableNo) {
	return tableZones[tableNo];
    }

    public static final int getTableNumber(String zone) {
	// Only zones under /~ can name a table. Because the scan stops at the first match, /~/Peer
	// gives 2 (peers) and /~/Plugin gives 9 (plugins), never the later tables that share those
	// zones.
	if (!zone.startsWith(SYSTEMZONE))
	    return -1;
	for (int t = 0; t < tableZones.length; t++)
	    if (zone.equals(tableZones[t]))
		return t;
	return -1;
    }

    public static final boolean isInternalZone(String zone) {
	// Tests only the second character, so /~/Peer is internal while / and /Chat are not.
	return zone.length() > 1 && zone.charAt(1) == '~';
    }

    /**--------------------------------------------------------------
     * Method getTableZoneNumber
     * (see DB.zoneNumber)
     */
    public static final int getTableZoneNumber(int tableNo) {
	return tableZoneNumbers[tableNo];
    }

    public static final int[] getTableKeys(int tableNo) {
	return tableKeys[tableNo];
    }

    public static final int getTableData(int tableNo) {
	return tableData[tableNo];
    }

    /**--------------------------------------------------------------
     * Method getKBSpeed returns the conversion of an array index
     * to the corresponding speed
     */
    public static final int getKBSpeed(int speed) {
	return kbSpeeds[speed];
    }

    /** The number of values returned by getKBSpeed */
    public static final int getNKBSpeeds() {
	return kbSpeeds.length;
    } 

    /** Give the index of the closest speed equal or higher */
    public static final int getKBSpeedIndex(int speedKB) {
	int i;
	// Allows 1 KB of slack: 29 stops at 28 (index 2), and 30 moves up to 33 (index 3).
	for (i = 0; i < kbSpeeds.length; ++i)
	    if (speedKB <= kbSpeeds[i]+1) break;
	// Speeds above the highest entry plus one fall through the loop and are clamped to the last
	// index.
	return i < kbSpeeds.length ? i : kbSpeeds.length - 1;
    }

    /** The level in a chatroom to which people are allowed */
    public static final String getJoinLevel(int joinLevel) {
	return joinLevels[joinLevel];
    }

    /** Number of join levels */
    public static final int getNJoinLevels() {
	return joinLevels.length;
    }

    /**--------------------------------------------------------------
     * Method equivalentTables
     * treats the myself table as peers and the hot library as library
     */
    public static boolean equivalentTables(int tableNo1, int tableNo2) {
	// Maps myself to peers and hotlibrary to library before comparing, so myself and peers match,
	// but myself and hotlibrary do not.
	if (tableNo1 == tableNo2)
	    return true;
	if (tableNo1 == DB.TBLMYSELF)
	    tableNo1 = DB.TBLPEERS;
	else if (tableNo1 == DB.TBLHOTLIBRARY) 
	    tableNo1 = DB.TBLLIBRARY;
	if (tableNo2 == DB.TBLMYSELF)
	    tableNo2 = DB.TBLPEERS;
	else if (tableNo2 == DB.TBLHOTLIBRARY) 
	    tableNo2 = DB.TBLLIBRARY;
	return (tableNo1== tableNo2);
    }

    /**
     * returns a Zone from the table number
     */
    public static Zone zoneNumber(int tableNo) {
	// Sets the high bit as the zone id, so table 2 becomes 0x80000002; getTable reverses this.
	return new Zone(tableNo | 0x80000000, 0, null);
    }

    /**
     * returns a Zone from a table name
     */
    public static Zone zoneNumber(String zone) {
	// The null entry for the library table is skipped. A name matching no table gives a Zone built
	// with -1, -1.
	for (int i = 0; i < tableZones.length; ++i) 
	    if (tableZones[i] != null && zone.equals(tableZones[i]))
		return zoneNumber(i);
	return new Zone(-1, -1, null);
    }

    /**
     * returns the table number from a Zone
     */
    public static int getTable(Number Zone) {
	// Clears only the top bit: 0x80000002 gives 2.
	return Zone.intValue() & 0x7fffffff;
    }

    /**--------------------------------------------------------------
     * Method getHiddenName returns the name of a hidden field
     */
    public static final String getHiddenName(int fno) {
	return hiddenNames[fno];
    }

    /**--------------------------------------------------------------
     * Method joinLevel returns the index of a join level name,
     * the number itself if numeric, otherwise -10
     */
    public static int joinLevel(String level) {
	// Names are tried first, so a level name that looks numeric wins over parsing. Text that is
	// neither a name nor an integer gives -10.
	for (int i = 0; i < joinLevels.length; ++i)
	    if (level.equals(joinLevels[i]))
		return i;
	try {
	    return Integer.parseInt(level);
	} catch (Exception err) {
	    return -10;
	}
    }

    /** 
     * Convert a GUID to a peer (only the address and connect type are set)
     * */
    public static Object[] toPeer(GUID g) {
        // Every other peer field stays null; the connect type keeps only the low 8 bits of
        // g.other.
        Object[] peer = new Object[NPEER];
        peer[PEERADDRESS] = g.getAddress();
        peer[PEERCONNECTTYPE] = new Byte((byte) g.other);
        return peer;
    }

    /** 
     * Convert a byte array representing a record to a record
     * @return Object[]
     */
    public static Object[] toRecord (byte[] buf) throws IOException {
	// Decodes into positional values, not QueryField objects.
	return toRecord(new Bytes(buf), false);
    }

    // Each field: byte field number, byte type, then the length in one to
    // three bytes (7, 7 and 8 bits, high bit set when another follows),
    // then the data. Type 1 has no length bytes and one data byte.
    // A length of 0x3FFFFF stands for a null value.
    /** Convert bytes from a transaction to a Vector */
    public static Vector toVector(Bytes b, boolean toFields) throws IOException {
	// Consumes b from b.at while b.available counts the bytes that remain; one call decodes as
	// many fields as fit.
	Vector fields = new Vector();
	Object value = null;
	// Three bytes is the smallest complete field: number, type and one data byte for a byte value.
	while (b.available >= 3) {
	    int fno = b.buf[b.at++];
	    int r = b.buf[b.at++];
	    int nfields = 2, l;
	    boolean skip = false;
	    // Type 1 has no length bytes, so l is set to its single data byte.
	    if ((r & 7) == 1)
		l = 1;
	    else {
		nfields++;
		l = b.buf[b.at++] & 255;
		if ((l & 128) != 0) {
		    nfields++;
		    // Continuation bits join the length bytes: for 200 the bytes 0xC8 0x01 give 72 from
		    // the first, then 1 shifted by 7 adds 128.
		    l = (l & ~128) | ((b.buf[b.at++] & 255) << 7);
		    if ((l & 16384) != 0) {
			nfields++;
			l = (l & ~16384) | ((b.buf[b.at++] & 255) << 14);
		    }
		}
		// The null marker is the largest 22-bit length; l is zeroed so no data is skipped.
		if (l == (1 << 22) - 1) {
		    skip = true;
		    value = null;
		    l = 0;
		}
	    }

	    // For a byte with the high bit set, r & ~127 equals -128; that is the struct case, where
	    // only the header is counted here.
	    if ((r & ~127) != -128)
		b.available -= nfields +  l;
	    else 
		b.available -= nfields; // structs account for their own data

	    // An overrun resets the buffer position and count before the failure is reported.
	    if (b.available < 0) {
		b.available = 0; b.at = 0;
		throw new IOException();
	    }
	    if (!skip) {
		// Clearing bits 3 to 6 leaves the low three type bits and the sign bit, so 0x0A selects
		// type 2 just as 0x02 does.
		switch (r & ~120) {
		case 1: // byte
		    value = new Byte(b.buf[b.at]);
		    break;
		case 2: // integer
		case 5: 
		case 6: 
		    // The data is decimal text; text that does not parse throws NumberFormatException,
		    // which is not caught here.
		    value = new Long(new String(b.buf, b.at, l));
		    break;
		case 3: // double
		    value = new Double(new String(b.buf, b.at, l));
		    break;
		case 4: // zone
		    value = Zone.newZone(new String(b.buf, b.at, l));
		    break;
		case 7: // bits
		    value = new Bits(new String(b.buf, b.at, l));
		    break;
		case -128: // constructable
		    try {
			if (constructableClass == null)
			    constructableClass = classForName("pexit.Constructable");
			// The struct reader works on b itself, so its data is consumed there instead of
			// through l.
			value = ScanStruct.getStruct(b, constructableClass, 
					l, (byte) 0, 0x10000000, null);
			// Stops the b.at += l below from moving past struct data a second time.
			l = 0;
		    } catch (Exception err) {
			value = null;
		    }
		    break;
		default: // string
		    value = new String(b.buf, b.at, l); 
		    break;
		}
	    } 
	    // Moves past this field's data so the next header starts at b.at.
	    b.at += l;
	    // In field mode, number and raw type travel with the value; otherwise the value is placed
	    // by its field number.
	    if (toFields)
		fields.addElement(new QueryField(fno, (byte) r, value));
	    else {
		// Pads with nulls so the value lands at index fno: fields 3 and 5 give [null, null, null,
		// v3, null, v5]. A number not above the current size is appended at the end instead.
		if (fields.size() < fno)
		    fields.setSize(fno);
		fields.addElement(value);
	    }
	}
	// Once every byte is used, b.at is rewound so b can be refilled from the start.
	if (b.available == 0)
	    b.at = 0;
	return fields;
    }

    /** 
     * Convert bytes from a transaction to a record
     * @return Object[]
     */
    public static Object[] toRecord (Bytes b, boolean toFields) throws IOException {
	// The array type follows toFields, so callers in field mode can cast to QueryField[].
	Vector fields = toVector(b, toFields);
	Object[] record;
	if (toFields)
	    record = new QueryField[fields.size()];
	else
	    record = new Object[fields.size()];
	fields.copyInto(record);
	return record;
    }

    /** 
     * make a byte array version of a record, field by field
     */
    public static byte[] toBytes(Object[] record, byte[] types, boolean toFields) {
	// Fields are written in index order and null fields are skipped, so toVector pads the gaps
	// back.
	int fno;
	StringBuffer s = new StringBuffer();
	Object field;
	String buf;
	int t = -1;
	for (fno = 0; fno < record.length; ++fno) {
	    if ((field = record[fno]) == null)
		continue;
	    // Each char is later cut to one byte, so only field numbers up to 255 survive intact.
	    s.append((char) fno);
	    // Field 0 and any Zone value are typed 4 no matter what other type they could have.
	    if (fno != 0 && !(field instanceof Zone)) {
		if (field instanceof Byte) 
		    t = 1;
		else if (field instanceof Double)
		    t = 3;
		else if (field instanceof Bits) 
		    t = 7;
		else if (field instanceof Number) 
		    t = 2;
		else if (field instanceof Constructable) 
		    t = -128;
		else if (field == null && types != null && fno < types.length)
		    t = types[fno];
		else t = 0;
	    } else t = 4;
	    s.append((char) t);
	    // A Byte is written as one char with no length, matching the decoder's type 1.
	    if (field instanceof Byte)
		s.append((char) ((Byte) field).byteValue());
	    else { // char or zone
		if (field instanceof Constructable) 
		    try {
			int len = s.length();
			ScanStruct.sendStruct(s, field, 0, -1);
			if (s.length() - len > 15384) { 
			    s.setLength(len - 1);
			    s.append('\0');
			    String errorMsg = "";
			    s.append('\0');
			    s.append(errorMsg);
			}
			continue;
		    } catch (Exception err) {
			s.append('\0');
			continue;
		    }
		else
		    buf = field == null ? "" : field.toString();
		// Length bytes use 7, 7 and 8 bits: 20000 becomes 160, 156 and 1, and toVector rebuilds 32
		// + 19968 = 20000.
		int len = buf.length();
		s.append((char) ((len & 127) | (len > 127 ? 128 : 0)));
		if (len > 127) {
		    s.append((char) ((len >> 7) & 127 | (len > (1<<14) - 1 ? 128 : 0)));
		    if (len > (1<<14) - 1)
			s.append((char) ((len >> 14) & 255));
		}
		s.append(buf);
	    }
	}
	// toTruncByteArray keeps only the low byte of each char, so every char in the buffer should
	// fit in 8 bits.
	return toTruncByteArray(s);
    }

    /**
     * Convert a string buffer to a string of bytes 
     * @return byte[]
     */
    public static byte[] toTruncByteArray(StringBuffer s) {
	// Each char gives its low 8 bits, so 0x263A becomes 0x3A.
	byte[] b = new byte[s.length()];
	for (int i = 0; i < b.length; ++i)
	    b[i] = (byte) s.charAt(i);
	return b;
    }

    public static String toSQLWhere(QueryField[] fields, Layout layout, int minFno) {
	// No conditions give an empty string rather than empty parentheses.
	if (fields == null || fields.length == 0)
	    return "";
        StringBuffer result = new StringBuffer();
	int i, j;
	int t;
	boolean foundOne = false;
	QueryField f;
	// The outer parentheses let appendWhereClause close and reopen groups with ") AND (".
	result.append('(');
	for (i = 0; i < fields.length; ++i) {
	    // A negative field number means "any column of this type": one condition is added per
	    // layout column whose low three type bits match the value's type.
	    if ((f = fields[i]).fno < 0) {
		f = new QueryField(0, fields[i].flags, fields[i].value);
		t = f.getType();
		for (j = 0; j < layout.values.length; ++j)
		    if ((layout.values[j].type & 7) == t) {
			f.fno = j + minFno;
			// Sets bit 0x40 on each expanded condition while the other flags are kept; the same
			// QueryField object is reused, each copy being appended before fno changes.
			f.flags = (byte) (0x40
					| (f.flags & ~0x40));
			appendWhereClause(result, f, layout, minFno, foundOne);
			foundOne = true;
		    }
	    } else {
		appendWhereClause(result, fields[i], layout, minFno, foundOne);
		foundOne = true;
	    }
	}
	result.append(')');
	String q = result.toString();
	// If every field was skipped as below minFno, only "()" was built, and it becomes an empty
	// string.
	if (q.equals("()"))
	    q = "";
	return q;
    }

    private static void appendWhereClause(StringBuffer result, 
				  QueryField f,
				  Layout layout,
				  int minFno,
				  boolean foundOne) {
	// Fields numbered below minFno add nothing and do not change how the next field is joined.
	if (!(f.fno >= minFno))
	    return;
	// After the opening parenthesis, an AND field closes the group and opens a new one, while any
	// other field joins with OR: a, b, then AND c gives (a OR b) AND (c).
	if (foundOne && result.toString().length() > 1) {
	    if (f.isAnd())
		result.append(") AND (");
	    else
		result.append(" OR ");
	}
	// Hidden fields use their fixed names; other fields use the layout entry NHIDDEN slots lower.
	if (f.fno < NHIDDEN)
	    result.append(hiddenNames[f.fno]);
	else
	    result.append(layout.values[f.fno - NHIDDEN]);
	// A null value becomes a null test, and flag bit 32 turns it into IS NOT NULL.
	if (f.value == null) {
	    if ((f.flags & 32) == 32)
		result.append(" IS NOT NULL ");
	    else
		result.append(" IS NULL ");
	    return;
	}
	// Maps the full operator code to SQL: 0 LIKE, 32 NOT LIKE, 24 =, 56 <>, 40 <, 48 >, 16 <=, 8
	// >=.
	switch (f.getFullOp()) {
	case 0:
	    result.append(" LIKE ");
	    break;
	case 40:
	    result.append(" < ");
	    break;
	case 48:
	    result.append(" > ");
	    break;
	case 24:
	    result.append(" = ");
	    break;
	case 16:
	    result.append(" <= ");
	    break;
	case 8:
	    result.append(" >= ");
	    break;
	case 56:
	    result.append(" <> ");
	    break;
	case 32:
	    result.append(" NOT LIKE ");
	    break;
	default:
	    break;
	}
	// For example field 0 with value 5, op 24 and type 2 yields (Zone = 5).
	result.append(SQLFormat(f.value, f.getType()));
    }

    /**
     * SQLFormat: convert value into a string for SQL.
     */
    public static String SQLFormat(Object value, int t) {
	// A null value gives the text NIL.
	if (value == null)
	    return "NIL";
	switch (t) {
	// Types 1 and 2 are written bare; every other type is quoted with single quotes doubled, so
	// O'Brien becomes 'O''Brien'.
	case 1:
	case 2: 
	    return value.toString();
	default: 
	    return new StringBuffer().append('\'')
			.append(Str.replaceAll(value.toString(), "'", "''")).append('\'').toString();
	}
    }

    /**
     *-------------------------------------------------------------------
     *Method queryString
     * joins the non-empty name, title, author, description and type
     * of a query with the delimiter
     */
    public static String queryString(Object[] q, String delimiter) {
	// Reads slots up to FILENAME, so q needs at least 9 elements.
	if (q == null)
	    return "";
	StringBuffer s = new StringBuffer();
	String t;
	// Order is name, title, author, description, then type; null or empty parts are left out.
	if (q[FILENAME] != null
			&& (t = q[FILENAME].toString()).length() != 0) {
	    s.append(t);
	    s.append(delimiter);
	}
	if (q[FILETITLE] != null && (t = q[FILETITLE].toString()).length() != 0) {
	    s.append(t);
	    s.append(delimiter);
	}
	if (q[FILEAUTHOR] != null && (t = q[FILEAUTHOR].toString()).length() != 0) {
	    s.append(t);
	    s.append(delimiter);
	}
	if (q[FILEDESCRIPTION] != null
				&& (t = q[FILEDESCRIPTION].toString()).length() != 0) {
	    s.append(t);
	    s.append(delimiter);
	}
	if (q[FILETYPE] != null
				&& (t = q[FILETYPE].toString()).length() != 0) {
	    s.append(t);
	    s.append(delimiter);
	}
	// Cuts the delimiter after the last part: name a.mp3 and title A with ", " give "a.mp3, A".
	if (s.length() > 0)
	    s.setLength(s.length() - delimiter.length());
	return s.toString();
    }

    /**
     *-------------------------------------------------------------------
     *Method toSimpleQuery
     * joins the string terms of the rows with spaces,
     * or returns null if the query cannot be expressed that way
     */
    public static String toSimpleQuery(Object[][] s, BitSet needsQuotes) {
	String s1;
	StringBuffer sb = new StringBuffer();
	Object last = null;
	for (int row = 0; row < s.length; ++row) {
	    // Only rows after the first are refused for needing quotes.
	    if (row > 0 && needsQuotes.get(row))
		return null;
	    // Hidden fields are not search terms, so the scan starts at NHIDDEN.
	    for (int i = NHIDDEN; i < s[row].length; ++i) {
		if (s[row][i] != null) {
		    // Any non-null term that is not a String makes the query not simple.
		    if (!(s[row][i] instanceof String))
			return null;
		    // Compares references, not text, so only a repeat of the same String object right
		    // after itself is dropped.
		    if (s[row][i] != last) {
			sb.append(s[row][i]);
			sb.append(' ');
			last = s[row][i];
		    }
		}
	    }
	}
	s1 = sb.toString();
	// Drops the trailing space; no terms at all gives null.
	return s1.length() == 0 ? null : s1.substring(0, s1.length() - 1);
    }

    // get and set methods for record fields
    public static int getInt(Object[] a, int i) {
	// A short record, a missing field or a non-numeric value gives 0.
	return a.length > i && a[i] instanceof Number ? ((Number) a[i]).intValue() : 0;
    }

    public static void setInt(Object[] a, int i, int value) {
    	a[i] = new Integer(value);
    }

    /**
     *--------------------------------------------------------------
     * Method getFlag
     */
    public static int getFlag(Object[] a, int i) {
	// Reads a flag the same way as an int, so a Byte flag comes back as its signed value.
	return getInt(a, i);
    }

    public static void setFlag(Object[] a, int i, int value) {
    	// Keeps only the low 8 bits: 300 is stored as 44.
    	a[i] = new Byte((byte) value);
    }

    /**
     *--------------------------------------------------------------
     * Method getFlagBit
     * return whether field contains bit.
     */
    public static boolean getFlagBit(Object[] a, int i, int bit) {
	// Bits values are checked in their bit set; any other value is cast to Number, so null or a
	// non-number throws.
	if (a[i] instanceof Bits)
	    return ((Bits) a[i]).bitSet.get(bit);
        return (((Number) a[i]).longValue() & (1L << bit)) != 0;
    }

    /**
     *--------------------------------------------------------------
     * Method setFlagBit
     * unset or set a bit
     */
    public static void setFlagBit(Object[] a, int i, int bit, boolean on) {
        // Bits outside 0 to maxBit are ignored without error.
        if (bit < 0 || bit > maxBit)
            return;

	// Bits are changed in place; a number is replaced with a new Long.
	if (a[i] instanceof Bits) {
	    Bits b = (Bits) a[i];
	    try {
		if (on) b.bitSet.set(bit);
		else	b.bitSet.clear(bit);
	    } catch (Exception e) {}
	} else {
	    // For example 5 with bit 1 set becomes 7, and 7 with bit 0 cleared becomes 6.
	    long l = ((Number) a[i]).longValue();
	    if (on) a[i] = new Long(l | (1L << bit));
	    else a[i] = new Long(l & ~(1L << bit));
	}
    }

    public static int getFlagBitSize(Object[] a, int i) {
	if (a[i] instanceof Bits) 
	    return ((Bits) a[i]).size();
	try {
	    long f = ((Number) a[i]).longValue();
	    // Returns the highest set bit plus one: 20 (binary 10100) gives 5.
	    for (int j = 63; j >= 0; --j)
		if ((f & (1L << j)) != 0)
		    return j+1;
	    // A value of 0 gives 0, and the catch also turns null or non-numeric values into 0.
	    return 0;
	} catch (Exception e) {}
	return 0;
    }

    // the option parsing methods begin here

    /**
     *------------------------------------------------------------
     * return the value of the option in the fth element
     * of the record. If the element is not a string, return null.
     * If it's not there, also return null, but if there
     * is a "flag" with no "value", then return an empty string.
     */
    public static String getOption(Object[] r, int fno, String key) {
	// Option strings look like a,nick="x",b: keys separated by commas, each with an optional =
	// value.
	if (!(r[fno] instanceof String))
	    return null;
	Str s = getOption((String) r[fno], key);
	if (s == null)
	    return null;
	String c = s.getN(1, true);
	// A key not followed by = is a bare flag and gives an empty string, distinct from null for an
	// absent key.
	if (c == null || c.length() == 0 || c.charAt(0) != '=')
	    return "";
	// The value is the next token after the =.
	return s.getToken();
    }

    private static Str getOption(String options, String key) {
	Str s = new Str(options);
	// Both comma and equals end a token, so keys and values come out in turn.
	s.delimiters = ",=";
	String token;
	while ((token = s.getToken()) != null) {
	    if (token.equals(key)) {
		// The returned tokenizer is left where the caller reads the character after the key with
		// getN(1, true).
		s.getN(-1, true);
		return s;
	    }
	    // Skips the value of a non-matching key so that value is never compared as a key.
	    if (s.getDelimiter() == (int) '=')
		s.getToken();
	}
	return null;
    }

    private static int getFirstChar(Str s) {
	String r = s.getN(1, true);
	return (r == null || r.length() == 0) ? -1 : (int) r.charAt(0);
    }

    public static void setOption(Object[] r, int fno, String key, String value) {
	// A non-string field is replaced outright by the single new option; a null value leaves it
	// unchanged.
	if (!(r[fno] instanceof String)) {
	    if (value == null)
		return;
	    if (value.length() != 0)
		key = new StringBuffer().append(key)
			.append("=")
			.append(quoteOptionValue(value)).toString();
	    r[fno] = key;
	    return;
	}
	String old = (String) r[fno];
	Str s;
	// An absent key is appended after a comma, or becomes the whole string when old is empty; an
	// empty value adds it as a bare flag.
	if ((s = getOption(old, key)) == null) {
	    if (value == null)
		return;
	    if (value.length() != 0)
		key = new StringBuffer().append(key)
			.append("=").append(quoteOptionValue(value)).toString();
	    if (old.length() == 0)
		r[fno] = key;
	    else
		r[fno] = new StringBuffer().append(old).append(",").append(key).toString();
	    return;
	}
	// The next character tells a bare flag (not =) from a keyed value (=), and is -1 at the end of
	// the string.
	int c = getFirstChar(s);
	if (c != '=') {
	    // the key is a flag without a value
	    String remainder = s.getRemainder();
	    if (remainder == null)
		remainder = "";
	    // Removes the key and one separator: a,nick,b with nick removed gives a,b.
	    if (value == null) {
		int oldLength = old.length();
		int keyLength = remainder.length() + key.length() + 1;
		r[fno] = oldLength > keyLength ?
			    new StringBuffer().append(old.substring(0, oldLength - keyLength))
			    .append(remainder).toString() : remainder;
		return;
	    }
	    // Puts back the separator read by getFirstChar so it stays in front of the rest.
	    if (c != -1)
		remainder = new StringBuffer().append((char) c)
				.append(remainder).toString();
	    // An empty value for an existing flag needs no change.
	    if (value.length() == 0)
		return;
	    // Inserts the value after the key: a,nick,b with value x gives a,nick="x",b.
	    r[fno] = new StringBuffer().append(old.substring(0, old.length() - remainder.length()))
			.append("=").append(quoteOptionValue(value)).append(remainder).toString();
	} else {
	    // the key has a value
	    int fr = s.fr;
	    s.getToken();
	    c = s.getDelimiter();
	    String remainder = s.getRemainder();
	    if (remainder == null)
		remainder = "";
	    // Cuts from the start of the key through its value; a trailing comma left at the end is
	    // dropped.
	    if (value == null) {
		// remove the key with its value and a trailing comma
		remainder = new StringBuffer().append(old.substring(0, fr - key.length() - 1))
				.append(remainder).toString();
		if (remainder.endsWith(","))
		    remainder = remainder.substring(0, remainder.length() - 1);
		r[fno] = remainder;
		return;
	    }
	    // Restores the delimiter that ended the old value so the following options stay separated.
	    if (c != -1)
		remainder = new StringBuffer().append((char) c).append(remainder).toString();
	    if (value.length() == 0)
		{} // don't add =
	    else 
		value = new StringBuffer().append("=").append(quoteOptionValue(value)).toString();
	    // Replaces from the = onward, so an empty value turns the key into a bare flag.
	    r[fno] = new StringBuffer().append(old.substring(0, fr - 1))
			.append(value).append(remainder).toString();
	}
    }

    /**
     * set all of the user's options at once
     */
    public static void setOptions(Object[] r, int fno, String inputOptions) {
	Str s = new Str(inputOptions);
	s.delimiters = ",=";
	String token;
	String value;
	while ((token = s.getToken()) != null) {
	    value = null;
	    // A key without = in the input gets a null value, so setOption removes it instead of
	    // adding a flag.
	    if (s.getDelimiter() == (int) '=')
		value = s.getToken();
	    setOption(r, fno, token, value);
	}
    }

    /**
     * returns an option value, quoted appropriately
     */
    private static String quoteOptionValue(String value) {
	// Backslashes are doubled before quotes are escaped, so the backslashes added for quotes are
	// not doubled again: a"b\ becomes "a\"b\\".
	value = Str.replaceAll(value, "\\", "\\\\");
	return new StringBuffer().append("\"")
		.append(Str.replaceAll(value, "\"", "\\\""))
		.append("\"").toString();
    }

    /**
     * quick method to set the nick name option
     */
    public static void setNick(Object[] r, String value) {
	// An empty nick is turned into null so the option is removed instead of left as a bare flag.
	if (value != null && value.length() == 0)
	    value = null;
	DB.setOption(r, PEEROPTIONS, "nick", value);
    }
    
    /**
     * DB.getNick; a quick way to read the nick name option.  See also setNick.
     *
     * @return result
     */
    public static String getNick(Object[] r) {
	return DB.getOption(r, PEEROPTIONS, "nick");
    }

    /**
     * add an option to be stripped off of zone options
     */
    public static void addStrippedZoneOption(String s) {
        strippedZoneOptions.addElement(s);
    }

    /**
     * add an option to be stripped off of peer options
     */
    public static void addStrippedPeerOption(String s) {
        strippedPeerOptions.addElement(s);
    }

    public static void stripZoneOptions(Object[] r) {
        stripOptions(r, strippedZoneOptions, ZONEOPTIONS);
    }

    public static void stripPeerOptions(Object[] r) {
        stripOptions(r, strippedPeerOptions, PEEROPTIONS);
    }

    private static void stripOptions(Object[] r, Vector strippedOptions, int fno) {
        int size = strippedOptions.size();
        // Each registered key is removed through setOption with a null value; keys not present
        // leave the field unchanged.
        for (int i = 0; i < size; ++i)
            setOption(r, fno, (String) strippedOptions.elementAt(i), null);
    }

    public static boolean equalAddresses(String s1, String s2) {
	if (s1 == null)
	    return s2 == null;
	if (s2 == null)
	    return false;
	// Two nulls are equal; otherwise only the text before the first colon is compared, so host:80
	// and host:81 match.
	return hostPart(s1).equals(hostPart(s2));
    }

    private static String hostPart(String s) {
	int i = s.indexOf(':');
	return i >= 0 ? s.substring(0, i) : s;
    }

    static Class classForName(String className) {
	try {
	    // The checked lookup failure is rethrown as an error, so callers need no try block.
	    return Class.forName(className);
	} catch (ClassNotFoundException e) {
	    throw new NoClassDefFoundError(e.getMessage());
	}
    }
}
