/*
 * Moves files over HTTP in three roles: serving a file in answer to a GET, downloading one through
 * a URLConnection, and the GIV exchange. In that exchange the side holding the file connects and
 * sends GIV, and the receiving side sends its GET back on the same socket. gotMessage is a
 * line-driven state machine keyed on the connection's state: -1 for the first line, 0 for request
 * headers, 2 after a GIV, and 1 and 3 for reply headers. Once headers end, it hands the socket to
 * a Copier. Per-transfer data lives in a DBFile kept in the connection's other field, with an
 * Other holding challenge data. Zones flagged for authentication answer 401 with a stamped
 * challenge and start sending only after a Verifier confirms the response.
 */
package pexit;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.NoRouteToHostException;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLConnection;
import java.util.BitSet;
import java.util.Vector;

import pexit.pex.MultiStep;
import pexit.util.Str;

public class HttpPeer extends DefaultPlugin implements SubFile {
    ServerSocket socket;

    public HttpPeer() {
    }

    /**
     * A server connection sent us a message
     */
    public boolean gotMessage(Connection con, Object message, int len) {
        StreamConnection co = (StreamConnection) con;
        try {
            String line = message.toString();
            // wantBytes is reset to 1 on every message; only the body branches below set it to the
            // number of body bytes still expected.
            co.wantBytes = 1;
            DBFile dbf;
            switch (co.state) {
                case -1: // Got request initial line
                    // A GIV line comes from the side holding the file; this side answers on the
                    // same connection with a GET for the matching DBFile.
                    if (line.startsWith("GIV")) { // GIV proprietary file request
                        if ((dbf = findGivFile(co, line)) == null)
                            break;
                        // rec[7] is split by DefaultDB.splitUser: the first part picks the
                        // subprotocol, and the third is what getURLPath resolves, so a record
                        // without a third part is refused.
                        String[] user = DefaultDB.splitUser((String) dbf.rec[7]);
                        if (user[2] == null) {
                            throw new Exception("No such file");
                        }
                        Subprotocol protocol = user[0] == null ? null : DefaultProtocol.getSubprotocol(
                                DefaultProtocol.getSubprotocolNo(
                                        0, user[0]));
                        // With a SubHttp subprotocol, the path is followed by " HTTP/1.0" and a
                        // User-Agent header naming dbf.server. Otherwise the text from Main.pex is
                        // used as given. In both cases further headers and the closing blank line
                        // are appended below.
                        String file = 
                            (protocol instanceof SubHttp?
                                (((SubHttp) protocol).getURLPath(
                                    user[2], dbf.rec) + " HTTP/1.0\r\n" +
                                    "User-Agent: " + dbf.server + "\r\n"):
                                ((Main.pex).getURLPath(user[2], dbf.rec)));
                        if (file == null)
                            throw new Exception("No such file");
                        // The resume offset is consumed here, so the reply's Content-range sets
                        // dbf.start afresh through parseRange; e.g. start 1000 sends "Range:
                        // bytes=1000-".
                        if (dbf.start > 0) {
                            file += "Range: bytes=" + dbf.start + "-\r\n";
                            dbf.start = 0;
                        }
                        if (dbf.encoding > 0)
                            file += "accept-encoding: pex" +
                                    new Integer(dbf.encoding).toString() + "\r\n";
                        file += "\r\n";
                        co.os.write(("GET " + file).getBytes());
                        co.os.flush();
                        // The copier is bound to this connection now but gets its streams only
                        // when the reply headers end, in the body branch.
                        dbf.copier.setConnection(co);
                        dbf.copier.setZone(dbf.znm);
                        // State 2 swallows the blank line that follows the GIV line (connect
                        // writes GIV ending in two newlines) before reply headers are read in
                        // state 1.
                        co.state = 2;
                        // decodeFile is applied here; the body branch calls it again only if co.is
                        // is not yet an EncodedStream.
                        if (dbf.encoding != 0)
                            DefaultProtocol.decodeFile(co, dbf.encoding, 
                                dbf.priv);
                        return true;
                    }
                    // Any first line other than GIV or GET returns false without closing the
                    // connection.
                    if (!line.startsWith("GET"))
                        return false;
                    dbf = null;
                    Subprotocol[] allProtocols = DefaultProtocol.getSubProtocols(-1);
                    // The first SubHttp subprotocol whose getFile recognises the request line
                    // supplies the DBFile; dbf stays null if none does.
                    for (Subprotocol sp : allProtocols) {
                        if (sp instanceof SubHttp && ((dbf = ((SubHttp) sp).getFile(line)) != null))
                            break;
                    }
                    // A file found without an open input stream gets the same 404 as a missing
                    // one.
                    if (dbf == null || dbf.is == null) {
                        sendStatus(co.os, "404 Not Found", "Pexit");
                        DefaultProtocol.close(co);
                        break;
                    }
                    if (dbf.redirect != null) {
                        sendStatus(co.os, "301 Moved Permanently\nLocation: " + dbf.redirect, dbf.server);
                        DefaultProtocol.close(co);
                        break;
                    }
                    // A false from Main.protocol.copyStart is answered with 503, which handleReply
                    // on the downloading side turns into "Failed - busy".
                    if (!(((Main.protocol).copyStart(co)))) {
                        sendStatus(co.os, "503 Service Unavailable", "Pexit");
                        DefaultProtocol.close(co);
                        break;
                    }
                    // The DBFile rides on the connection so state 0 can collect Range,
                    // Accept-Encoding and Authorization into it line by line.
                    co.other = dbf;
                    co.state = 0;
                    return true;

                case 0: // Got request header
                    dbf = (DBFile) co.other;
                    // The empty line ends the request headers; only then are range, permission and
                    // challenge acted on.
                    if (line.length() == 0) {
                        // The input is advanced to the requested start before any byte is copied;
                        // an IOException from skip is swallowed.
                        if (dbf.start > 0)
                            try {
                                dbf.is.skip(dbf.start);
                            } catch (IOException ex) {
                            }
                        Object[] peer = getAsker(dbf.protocolName, co);
                        Object[] zon1 = Main.db.getZone((Zone) dbf.rec[0]);
                        // A non-null result from okToUse refuses the peer, and the refusal is
                        // answered as 404 rather than as a permission error.
                        String p = Main.getSecurityManager().okToUse(peer, 1, zon1, 0, 2);
                        if (p != null) {
                            sendStatus(co.os, "404 Not Found", "Pexit");
                            DefaultProtocol.close(co);
                            break;
                        }
                        // checkChallenge returns only -1 or 0. So for a zone with flag 16 set,
                        // this switch always returns, and the transfer begins only from
                        // Verifier.verify, never from start below.
                        if (DB.getFlag(zon1, 16) > 0) {
                            switch (checkChallenge(peer, dbf, co)) {
                              case -1:
                                // The stamp from Util.makeStamp is stored in the peer's challenge
                                // list before the 401 goes out, so the Authorization that echoes
                                // it can be matched and removed in checkChallenge.
                                String header =
                                    ("WWW-Authenticate: pex1 realm=\"" + zon1[3] + "\"," +
                                     "challenge=\""+(p = Util.makeStamp())+"\"" + "\n\r");
                                addChallenge(peer, p);
                                sendStatus(co.os, "401 Unauthorized", "Pexit", -1, -1, -1, header);
                                DefaultProtocol.close(co);
                                return true;
                              case 0:
                                // 0 means a Verifier now waits for confirmation; returning true
                                // keeps the connection open for its later call to start.
                                return true;
                            }
                        }
                        // start returns false only when a copier already attached is no longer
                        // Connecting, and the break then closes the connection.
                        if (!start(peer, dbf, co))
                            break;
                    } else {
                        parseRequestHeader(line, dbf);
                    }
                    return true;

                case 2: // Sent GIV request
                    co.state = 1;
                    return true;

                case 1: // Got reply header
                case 3:
                    dbf = (DBFile) co.other;
                    // Reply header names are matched in lower case, while the original line is
                    // kept in case it is body text.
                    String lline = line.toLowerCase();
                    // A line counts as a header only when it is non-empty and redirect is unset,
                    // and in state 1 it must also start with http; in state 3 any non-empty line
                    // is a header. A URL download, or a reply with no status line, goes straight
                    // to the body branch.
                    if (line.length() != 0 && dbf.redirect == null &&
                            (co.state != 1 || 
                            lline.startsWith("http"))) { // More reply headers
                        // handleReply returns false on failure, on busy and after re-requesting a
                        // 301 location, and the break then closes this connection.
                        if (!handleReply(lline, dbf))
                            break;
                    } else { // Body
                        Copier copier = dbf.copier;
                        synchronized (copier) {
                            // Only a copier still Connecting is taken over; any other status
                            // closes this connection instead.
                            if (!copier.getStatus().equals("Connecting"))
                                break;
                            // Unless the target is an object name, the local file is opened for
                            // append when resuming (dbf.start > 0) and truncated otherwise.
                            if (!(DefaultProtocol.isObjectName(copier.getFile())))
                                copier.setOutputStream(
                                    new FileOutputStream(copier.getFile(), dbf.start > 0));
                            copier.setInputStream(co.is);
                            copier.setZone(dbf.znm);
                            co.copier = copier;
                            // The bytes already buffered in co.bytes are handed to the
                            // EncodedStream with setData before setEncoded switches decoding on,
                            // so they pass through the decoder too.
                            if (dbf.encoding != 0) {
                                if (!(co.is instanceof EncodedStream))
                                    DefaultProtocol.decodeFile(co, dbf.encoding, 
                                        dbf.priv);
                                ((EncodedStream) co.is).setData(co.bytes.buf, 0, 
                                    co.bytes.available);
                                if (co.is instanceof EncodedStream)
                                    ((EncodedStream) co.is).setEncoded(
                                        true, co.bytes);
                            }
                            copier.setStart(dbf.start);
                            copier.setSize(dbf.length);
                            copier.setStatus("Running");
                            co.mode = 0;
                            // When the first line was already body text (a URL download, or a peer
                            // reply without a status line), it was consumed as a string. So it and
                            // its terminator are written to the copier here and counted against
                            // wantBytes.
                            if (dbf.redirect != null || 
                                    (co.state == 1 && 
                                    !lline.startsWith("http"))) {
                                copier.write(line.getBytes(), 
                                    0, line.length());
                                // len is the raw byte count of the line and line.length() its
                                // text, so the difference tells which terminator to restore: 1
                                // writes \n, 2 writes \r\n, and more pads spaces before \r\n. E.g.
                                // len 12 for a 9-character line writes one space, then \r\n.
                                switch (len - line.length()) {
                                    case 0:
                                        break; // Should not Happen
                                    case 1:
                                        copier.write(new byte[] {'\n'}, 
                                                0, 1);
                                        break;
                                    case 2:
                                        copier.write(new byte[] {'\r'}, 
                                                0, 1);
                                        copier.write(new byte[] {'\n'}, 
                                                0, 1);
                                        break;
                                    default:
                                        for (int i = line.length(); 
                                                i < len - 2; i++) {
                                            copier.write(new byte[] {' '}, 
                                                0, 1);
                                        }
                                        copier.write(new byte[] {'\r'}, 
                                                0, 1);
                                        copier.write(new byte[] {'\n'}, 
                                                0, 1);
                                }
                                // E.g. length 1000, start 0 and a first line of 40 bytes leave
                                // wantBytes at 960.
                                co.wantBytes = dbf.length - dbf.start - len;
                            } else
                                co.wantBytes = dbf.length - dbf.start;
                        }
                        // A zero-length or already complete body is marked Finished at once, with
                        // progress set to dbf.start.
                        if (co.wantBytes <= 0) { // Early end, may be zero length file
                            ((DefaultCopier) copier).setProgress(dbf.start);
                            copier.setStatus("Finished");
                        }
                    }
                    // Only the first reply line is seen in state 1; later lines are read in state
                    // 3, where no status line is required.
                    if (co.state == 1)
                        co.state = 3;
                    return true;

               // Unknown states fall through to the close below, as do all the breaks above.
               default:
            }
        } catch (Throwable e) {
            Main.log(2, "Http: "+e);
            if (co.other instanceof DBFile && ((DBFile) co.other).copier != null)
                ((DBFile) co.other).copier.setStatus("Failed - "+e.getMessage());
        }
        DefaultProtocol.close(co);
        return true;
    }

    /**
     * The peer asking on co: the one whose own connection comes from the same host (co's port is
     * the asker's outgoing one, so its address names no peer), else the peer of co's address.
     */
    private static Object[] getAsker(String protocol, StreamConnection co) {
        // Candidates are peers of this protocol whose trust lies between DB.TRUSTTEMPORARY and
        // DB.TRUSTTRUSTED, and a peer qualifies only when p[18] is a Connection.
        Vector peers = Main.db.getPeers(DefaultProtocol.getSubprotocolNo(0, protocol), DB.TRUSTTEMPORARY, DB.TRUSTTRUSTED, false);
        for (int i = 0; i < peers.size(); i++) {
            Object[] p = (Object[]) peers.elementAt(i);
            // not my own record (the start's connection to myself comes from this host too)
            if (p[18] instanceof Connection && !Main.getMyself(4).equals(p[4]) && DB.equalAddresses(((Connection) p[18]).getAddress(), co.getAddress()))
                return p;
        }
        // The fallback key is the protocol name, then ":/", then the connection's address.
        return Main.db.getPeer(protocol + ":/" + co.getAddress());
    }

    /**
     * Stamps build up as a comma-separated list in the "challenge" option of peer field 20, e.g.
     * "a1" then "b2" give "a1,b2"; checkChallenge removes each one as it is answered.
     */
    private static void addChallenge(Object[] peer, String p) {
        String a = DB.getOption(peer, 20, "challenge");
        if (a==null)
            DB.setOption(peer, 20, "challenge", p);
        else
            DB.setOption(peer, 20, "challenge", a + "," + p);
    }

    /**
     * Start a copy from file to connection
     * @param peer peer requesting the file
     * @param dbf file request
     * @param co connection file is requested on
     * @return true on success
     */
    private boolean start(Object[] peer, DBFile dbf, StreamConnection co)
    throws IOException {
        String name = DefaultDB.toUser(dbf.protocolName, peer);
        co.os = co.socket.getOutputStream();
        // A copier already attached to dbf is reused only while Connecting, with its user and
        // streams replaced. Without one, a DefaultCopier is built over dbf.is and the socket's
        // output.
        if (dbf.copier != null) {
            Copier copier = dbf.copier;
            synchronized (copier) {
                if (!copier.getStatus().equals("Connecting"))
                    return false;
                copier.setUser(name);
                copier.setInputStream(dbf.is);
                copier.setOutputStream(co.os);
                co.copier = copier;
            }
        } else
            co.copier = new DefaultCopier(1, dbf.name, name, 
                0, dbf.start, dbf.length, dbf.rec, dbf.is, 
                co.os);
        // wantBytes is the remaining count, e.g. length 5000 from start 2000 sends 3000 bytes.
        co.wantBytes = dbf.length - dbf.start;
        co.copier.setZone(dbf.znm);
        if (co.wantBytes == 0)  // Don't send empty files. they are a mess
            ;
        // The encoding announced in Content-encoding is what getFileEncoding makes of the
        // requested dbf.encoding; encodeFile then applies it to the copier's output.
        int enc = DefaultProtocol.getFileEncoding(dbf.encoding);
        sendStatus(co.os, "200 OK", dbf.server, 
            dbf.start, dbf.length, enc, null);
        // Mode 1 is set on the sending side; connect uses 3 and then 2 for downloads, and the body
        // branch of gotMessage uses 0.
        co.mode = 1;
        co.copier.setConnection(co);
        DefaultProtocol.encodeFile(co.copier, dbf.encoding, 
            dbf.priv);
        if (co.copier.getOutputStream() instanceof EncodedStream)
            ((EncodedStream) co.copier.getOutputStream()).setEncoded(true, co.bytes);
        co.copier.setStatus("Running");
        return true;
    }

    /**
     * Find file that corresponds to GIV request
     * @param co HTTP connection
     * @param line GIV line received
     * @return DBFile matching request
     */
    private DBFile findGivFile(Connection co, String line) {
        // The GIV line written by connect has the form "GIV <id>:pex<N>:<guid hex>/<name>", where
        // an id beginning with '&' marks the older form; tokens split on spaces, tabs and colons.
        String file = line;
        Str str = new Str(line, " \t:");
        str.skipwhite = true;
        str.getToken(); // GIV
        String req = str.getToken();
        long reqid = -1;
        // In the older form, the name is the text from '&' up to the next colon, and reqid stays
        // -1.
        if (req.startsWith("&")) { // Old protocol
            file = file.substring(file.indexOf('&'));
            int pos = file.indexOf(':');
            if (pos >= 0)
                file = file.substring(0, pos);
        } else
            reqid = Util.longValue(req);
        String enc = str.getToken();
        String host = co.getAddress();
        int pos = host.indexOf(":");
        if (pos > 0)
            host = host.substring(0, pos);
        // In the newer form, the name is everything after the first '/' in the line, e.g. "GIV
        // 7:pex8:ab12/song" gives "song". In the older form reqid becomes 0, so only the name
        // check applies.
        if (reqid != -1) {
            pos = file.indexOf('/'); // Skip queue ID
            if (pos >= 0)
                file = file.substring(pos + 1);
        } else
            reqid = 0;
        DBFile dbf = null;
        // The connection may already carry one DBFile or a list of them. With neither, the list is
        // fetched from Main.streamServer for the host that the following GUID token resolves to.
        // null is returned when nothing is registered for that host.
        if (co.other instanceof DBFile) // Single
            dbf = (DBFile) co.other;
        else {
            if (co.other == null) {
                host = GUID.hexGUID(str.getToken()).getAddress();
                int pos2 = host.indexOf(":");
                if (pos2 > 0)
                    host = host.substring(0, pos2);
                if ((co.other = Main.streamServer.getConnector(host, this)) 
                    == null) // Is it there yet?
                    return (null);
            }
            if (co.other instanceof DBFile) // Single
                dbf = (DBFile) co.other;
            // From a list, the entry whose name equals the requested name is chosen.
            if (co.other instanceof LinkedObject) {
                for (Object lo = (LinkedObject) co.other; 
                        lo != null;
                        lo = ((LinkedObject) lo).next) {
                    DBFile n = (DBFile) ((LinkedObject) lo).object;
                    if (n.name.equals(file)) {
                        dbf = n;
                        break;
                    }
                }
            }
        }
        if (dbf == null)
            return (null);
        co.other = dbf;
        // Once matched, the file is removed from the pending entries for this host and also under
        // the peer's other known address (option "addr", or peer[4] without its port).
        Main.streamServer.removeFromConnector(host, this, dbf);
        Object[] peer = Main.db.getPeer(dbf.copier.getUser(), false, false, false);
        String addr = null;
        String paddr = null;
        if (peer != null) {
            paddr = (String) peer[4];
            addr = DB.getOption(peer, 20, "addr");
            if (addr != null) {
                if (paddr.startsWith(host))
                    Main.streamServer.removeFromConnector(addr, this, dbf);
                if (addr.startsWith(host)) {
                    int tpos = paddr.indexOf(":");
                    if (tpos > 0)
                        paddr = paddr.substring(0, tpos);
                    Main.streamServer.removeFromConnector(paddr, this, dbf);
                }
            }
        }
        // The encoding token sets dbf.encoding through parseEncoding, which expects "pex" followed
        // by a number.
        parseEncoding(enc, dbf);
        long index = Util.longValue(dbf.rec[1]);
        // When both the request id and the record index (rec[1]) are non-zero, they must match;
        // otherwise the name must equal rec[8]. E.g. id 7 against index 7 passes whatever the name
        // is.
        if ((reqid != 0 && index != 0) ? reqid != index : !file.equals(dbf.rec[8]))
            return null;
        return dbf;
    }

    /**
     * Takes the path of a request line, from after the first '/' (or from index 4 when there is
     * none) up to the last space, then trimmed; e.g. "GET /a b.txt HTTP/1.0" gives "a b.txt".
     */
    public static String getName(String t) {
        int pos2 = t.indexOf('/');
        if (pos2 < 0)
            pos2 = 3;
        String name = t.substring(pos2 + 1);
        int pos = name.lastIndexOf(' ');
        if (pos >= 0)
            name = name.substring(0, pos).trim();
        return name;
    }

    /**
     * Handle the reply for the file being requested by this connection
     * 
     * @param t the reply line received
     * @param dbf the file requested by this connection
     * @return false if the connection should be closed
     */
    private boolean handleReply(String t, DBFile dbf) {
        if (dbf.other instanceof Other) {
            String header = ((Other) dbf.other).header;
            if (header != null)    // Continuation of header from previous line
                t = header + " "+t;
        }
        if (t.startsWith("http")) { // Reply to request
            int pos1 = t.indexOf(' ');
            if (pos1 < 0)
                return true;
            pos1++;
            int pos2 = t.indexOf(' ', pos1);
            if (pos2 < 0)
                pos2 = t.length();
            // The status code is the text between the first and second spaces of the line.
            switch(Util.intValue(t.substring(pos1, pos2))) {
            case 0:                     // Haven't seen reply header yet (wouldn't get here if error)
            case 200:
                break;
            case 301:                   // We need to ask the new server for the file
                int pos = t.indexOf(':', pos2);
                if (pos < 0) {
                    if (dbf.other == null)
                        dbf.other = new Other();
                    ((Other) dbf.other).header = t;
                    break;
                } else {
                    // The record's path is replaced by the new location and the copier's local
                    // file is recomputed from it using the peer's trust and flag 14. The download
                    // is then started again through Main.protocol with the same copier, and false
                    // closes this connection.
                    Object[] rec = dbf.copier.getRecord();
                    if (rec != null) {
                        rec[8] = t.substring(Str.indexOfNot(t, " ", pos+1));
                        Object[] peer = Main.db.getPeer((String) rec[7]);
                        dbf.copier.setFile(DefaultProtocol.toLocal(
                                (String) rec[8], DefaultProtocol.getTrust(peer),
                                DB.getFlag(peer, 14)));
                        (Main.protocol).download(
                            rec, -1, true, false, dbf.copier);
                    }
                    return false;
                }
            // A 401 carries on so that the WWW-Authenticate line that follows can be answered.
            case 401:
                break;
            case 503:
                dbf.copier.setStatus("Failed - busy");
                return false;
            default:
                dbf.copier.setStatus("Failed -"+t.substring(pos2));
                return false;
            }
        } else if (t.startsWith("content-range:"))
            parseRange(t.substring(14).trim(), dbf);
        else if (t.startsWith("content-length:"))
            dbf.length = Util.intValue(t.substring(15).trim());
        else if (t.startsWith("content-encoding:")) {
            // "deflate" maps to encoding 8 and "pexN" to N; any other value leaves dbf.encoding
            // unchanged.
            String enc = t.substring(17).trim();
            if (enc.equals("deflate"))
                dbf.encoding = 8;
            else if (enc.startsWith("pex"))
                dbf.encoding = Util.intValue(enc.substring(3));
        } else if (t.startsWith("www-authenticate:")) {
            String[] all;
            // The header that gotMessage sends splits on spaces, tabs, commas and '=' into six
            // tokens: the name, pex1, realm, its value, challenge and its value. all[5], the
            // challenge, is sent back on a new download together with a confirmation that
            // Util.makeConfirmation computes from the password and run key.
            Str str = new Str(t);
            str.delimiters=" \t,=";
            if ((all = str.getTokens()).length != 6	|| !all[1].equals("pex1")) {
                dbf.copier.setStatus("Failed - permissions");
                return false;
            }
            download(((Other) dbf.other).peer, dbf.rec, dbf.copier, all[5]+" "+
                Util.makeConfirmation(all[5], Main.getPassword(), Main.getRunKey()));
        }
        return true;
    }

    /**
     * Parse header for stuff we care about
     * @param t header line to parse
     * @param dbf for this connection
     */
    private void parseRequestHeader(String t, DBFile dbf) {
        // The whole line is lowered, so values such as the authorization response reach the
        // parsers in lower case.
        t = t.toLowerCase();
        if (t.startsWith("range:"))
            parseRange(t.substring(6).trim(), dbf);
        else if (t.startsWith("accept-encoding:"))
            parseEncoding(t.substring(16).trim(), dbf);
        else if (t.startsWith("authorization:"))
            parseAuthorization(t.substring(14).trim(), dbf);
    }

    /**
     * Parse range, record info in db
     */
    private void parseRange(String enc, DBFile dbf) {
        long tmp;
        // Dropping six characters removes "bytes" along with either the '=' of a Range header or
        // the space of a Content-range header.
        if (enc.startsWith("bytes"))
            enc = enc.substring(6);
        // The total after '/' sets the length first, and an end offset after '-' then overrides it
        // with end + 1. E.g. "bytes 100-499/500" gives start 100 and length 500, while
        // "bytes=100-" sets only start 100.
        int pos = enc.indexOf('/');
        if (pos >= 0) {
            if ((tmp = Util.longValue(
                    enc.substring(pos+1).trim())) > 0)
                dbf.length = tmp;
            enc = enc.substring(0, pos).trim();
        }
        if ((pos = enc.indexOf('-')) >= 0) {
            dbf.start = Util.longValue(enc.substring(0, pos).trim());
            if ((tmp = Util.longValue(
                    enc.substring(pos+1).trim())) > 0)
                dbf.length = tmp + 1;	// the last byte's offset
        } else
            dbf.start = Util.longValue(enc);
    }

    /**
     * Parse encoding, record info in db
     */
    private void parseEncoding(String enc, DBFile dbf) {
        // Keeps the number after the three-character prefix, e.g. "pex8" gives 8. Shorter or
        // non-numeric text throws, which the callers, all inside gotMessage, turn into a closed
        // connection.
        dbf.encoding = new Integer(enc.substring(3));
    }

    /**
     * Parse authorization tag received
     */
    private void parseAuthorization(String rh, DBFile dbf) {
        // For "pex1 <user> <challenge> <confirmation>", as connect sends it, the user is skipped
        // and the challenge and confirmation are kept, space-separated, for checkChallenge to
        // split.
        if (!(dbf.other instanceof Other))
            dbf.other = new Other();
        Str str = new Str(rh);
        str.getToken(); // pex1 
        str.getToken(); // user
        String mode = str.getToken();
        ((Other) dbf.other).response = mode + " " + str.getToken();
    }

    /**
     * Check the response to a challenge received and if ok
     * fire up a verifier to make sure user knows password
     */
    private int checkChallenge(Object[] peer, DBFile dbf, StreamConnection co) {
        // Check patterns
        String c = DB.getOption(peer, 20, "challenge");
        String user = "";	// Not used
        // No outstanding challenge for this peer sends gotMessage on to answer with a fresh 401.
        if (c == null)
            return -1;
        String mode, p;
        try {
            String[] all = Str.getTokens(((Other) dbf.other).response, " ");
            // The echoed challenge must occur in the peer's list, and it is then cut out with one
            // comma. E.g. list "a1,b2,c3" and "b2" (pos 3, length 2) leave "a1,c3"; a lone entry
            // clears the option, and the last entry drops the comma before it.
            int pos = c.indexOf(all[0]);
            if (pos < 0)
                return -1;
            int i = all[0].length();
            int j = c.length();
            DB.setOption(peer, 20, "challenge",
                    i == j ? null :
                    (pos == 0) ? c.substring(i+1) :
                            (pos + i) == j ?  c.substring(0, pos-1) :
                                    c.substring(0, pos) + c.substring(pos+i+1));
            mode = all[0];
            p = all[1];
        } catch (Exception e) {
            return -1;
        }
        if (!(dbf.other instanceof Other))
            return -1;
        ((Other) dbf.other).response = p;
        // The Verifier registers itself with Main.pex, and the 0 tells gotMessage to leave the
        // connection open for it.
        new Verifier(peer, dbf, co, mode);
        return 0;
    }

    /**
     * Send HTTP reply status and minimal MIME header (short hand)
     */
    static void sendStatus(OutputStream os, String status, String server) throws IOException {
        sendStatus(os, status, server, -1, -1, -1, null);
    }

    /**
     * Send HTTP reply status and minimal MIME header
     */
    static void sendStatus(OutputStream os, String status, String server, long start, long len, int encoding, String header)
    throws IOException {
        // Each line ends in CRLF, and the final CRLF ends the reply head, so an extra header, when
        // given, must carry its own line end.
        os.write(("HTTP/1.0 "+status+"\r\n").getBytes());
        os.write(("Server: "+server+"\r\n").getBytes()); 
        os.write("Content-type:application/binary\r\n".getBytes());
        if (encoding > 0)
            os.write(("Content-encoding: pex"+encoding+"\r\n").getBytes());
        // A range is announced only for a non-zero start, as start to len-1 of len; e.g. start 100
        // and len 500 give "bytes 100-499/500". Content-length then carries len, and a len of -1
        // leaves it out.
        if (start > 0)
            os.write(("Content-range: bytes "+start+"-"+(len-1)+
                    "/"+len+"\r\n").getBytes());
        if (len >= 0)
            os.write(("Content-length: "+len+"\r\n").getBytes());
        if (header != null)
            os.write(header.getBytes());
        os.write("\r\n".getBytes());
        os.flush();
    }

    /** 
     * An http connection has been allocated
     */
    public Connection newConnection(Connection co) {
        // An existing StreamConnection is reused as it is; anything else is replaced by a new one,
        // since gotMessage and connect cast to StreamConnection.
        if (co instanceof StreamConnection)
            return (co);
        return (new StreamConnection());
    }

    /**
     * Function to perform search, or request a search be performed by some 
     * external means (another application)
     * @return true if passed on
     */
    public boolean query(Object[] peer, int ttl, Object[] zon0, 
        int app, BitSet guids, Object[][] zones, 
        QueryField[] fields, byte[] term, byte[] priv, byte[] pub, 
        int minsize, int maxsize, int tmeout, boolean log, boolean to, int targsh) {
        // Returns false for every query, so no search is passed on from here.
        return (false);
    }

    /**
     * A peer wants to be on the hotlist
     * @param peer into hotlist
     * @param in true if entering, false if leaving
     */
    public boolean setHotlist(Object[] peer, boolean in) {
        return (true); // Doesn't supply database of files
    }

    /**
     * Ask peer to send a file to us
     * @param peer to ask
     * @param rec describing file
     * @param copier channels to use
     * @return true if approved
     */
    public boolean download(Object[] peer, Object[] rec, Copier copier) {
        return (download(peer, rec, copier, null));
    }

    /**
     * Ask peer to send a file to us, part 2 (sending confirmation response)
     * @param peer to ask
     * @param rec describing file
     * @param copier channels to use
     * @return true if approved
     */
    private boolean download(Object[] peer, Object[] rec, Copier copier, String confirmation) {
        String peerAddress = (String) peer[4];
        String uri = (String) rec[8];
        URL url = null;
        boolean isURL = false;
        if (uri.indexOf(':') > 1)
            try { // Is an absolute URL
                url = new URL(uri);
                isURL = true;
            } catch (Exception ex) {
            }
        try {
            if (url == null) {
                // The peer's subprotocol, chosen by its flag 14, turns the address and record into
                // a URL, with Main.pex used when it is not a SubHttp.
                Subprotocol protocol = 
                    DefaultProtocol.getSubprotocol(
                        DB.getFlag(peer, 14));
                if (protocol instanceof SubHttp)
                    url = ((SubHttp) protocol).getURL(peerAddress, rec);
                else
                    url = (Main.pex).getURL(peerAddress, rec);
                if (url == null)
                    throw new Exception("No such file");
            }
            DBFile dbf = null;
            // A DBFile already held by the copier is reused; otherwise one is built from rec. The
            // copier's other field then switches to the unopened URLConnection, which connect
            // reads back.
            if (copier.getOther() instanceof DBFile)
                dbf = (DBFile) copier.getOther();
            else
                dbf = new DBFile(rec);
            copier.setOther(url.openConnection());
            dbf.name = copier.getFile();
            dbf.start = copier.getStart();
            dbf.copier = copier;
            // Other keeps the peer for the push fallback and for re-requests after a 401, and
            // keeps the confirmation for connect's Authorization header.
            dbf.other = new Other(peer, confirmation);
            // redirect marks a plain URL download: connect sends no accept-encoding for it, and
            // gotMessage treats every line of it as body.
            if (isURL)
                dbf.redirect = uri;
            StreamConnection co = (StreamConnection) Connection.newConnection(
                (String) peer[4], this, -1, dbf);
            // Mode 3 tells connect to open the URL rather than send a GIV line.
            co.mode = 3;
            copier.setConnection(co);
            DefaultProtocol.addConnection(co);
            copier.setStarted(true);
            return (true);
        } catch (Exception e) {
            Main.status(2, "Http: Download of "+uri+" failed ("+e.toString()+")");
            if (copier != null)
                copier.setStatus("Failed - " + e.getMessage());
            return false;
        }
    }

    /**
     * Connect to the host and perhaps do some initial communication
     */
    public void connect(Connection con) throws Exception {
        StreamConnection co = (StreamConnection) con;
        String encoded;
        // The connection starts in line mode, taking string messages that end at a newline.
        co.wantBytes = 1;
        co.wantClass = ScanStruct.clString;
        co.eos = '\n';
        DBFile dbf = null;
        // co.other holds either one DBFile or a list. The list's head is taken and the rest is
        // registered again for the host, and anything else, such as null, throws so connect
        // returns without sending.
        if (co.other instanceof DBFile)	// Has one already
            dbf = (DBFile) co.other;
        else		// Get next in list for this connection
            try {
                LinkedObject lo = (LinkedObject) co.other;
                co.other = dbf = (DBFile) lo.object;
                if (lo.next != null)
                    Main.streamServer.setConnector(co.host, this, lo.next);
            } catch (Exception e) {
                return;
            }
        // With no copier, this side holds the file and announces it with GIV; e.g. index 7,
        // encoding 8 and name "f" give "GIV 7:pex8:<guid hex>/f" and a blank line. A name
        // beginning with '&' is sent in place of the index.
        if (dbf.copier == null) {  // Uploading
            encoded = "pex"+new Integer(dbf.encoding).toString();
            Object rs = ((String) dbf.rec[8]).indexOf('&') == 0 ?
                    dbf.rec[8] :
                    ((dbf.rec[1] == null) ? "0" : dbf.rec[1].toString());
            String t = rs+":"+encoded+":"+new GUID(0).toHexString()+
                    "/"+dbf.rec[8]+"\n\n";
            co.os.write(("GIV "+t).getBytes());
            co.os.flush();
            return;
        } else if (co.mode == 3) {	// Downloading
            // The status check and the request properties happen under the copier's lock, the same
            // lock gotMessage and start take before handing the copier over.
            URLConnection uc = null;
            synchronized (dbf.copier) {
                if (!dbf.copier.getStatus().equals("Connecting")) {
                    DefaultProtocol.close(co);
                    return;
                }
                uc = (URLConnection) dbf.copier.getOther();
                // The range is sent once and dbf.start is cleared; the reply's Content-range sets
                // it again.
                if (dbf.start > 0) {
                    uc.setRequestProperty("range",
                            "bytes=" + dbf.start + "-");
                    dbf.start = 0;
                }
                // An encoding of 0 asks for the default that getFileEncoding(-1) returns.
                encoded = "pex"+new Integer(dbf.encoding == 0 ? 
                    DefaultProtocol.getFileEncoding(-1) :
                    dbf.encoding).toString();
                if (dbf.redirect == null)
                    uc.setRequestProperty("accept-encoding", encoded);
                if (((Other) dbf.other).response != null)
                    uc.setRequestProperty("authorization", "pex1 "+
                        (Main.getMyUser())+" "+((Other) dbf.other).response);
            }
            // getInputStream makes the request. On failure the copier shows "Failed - retrying"
            // while push is tried, goes back to Connecting if push accepts, and otherwise ends
            // "Failed" before the exception is rethrown.
            try {
                co.is = uc.getInputStream();
            } catch (Exception e) {
                // Try to have the peer push the file instead
            	synchronized (dbf.copier) {
                    Object[] peer = ((Other) dbf.other).peer;
                    Subprotocol sp = DefaultProtocol.getSubprotocol(DB.getFlag(peer, 14));
                    if (sp instanceof SubFile) {
	                    dbf.copier.setStatus("Failed - retrying");
	            		if (((SubFile)sp).push(peer, dbf.rec, dbf.copier)) {
	            			dbf.copier.setStatus("Connecting");
	            			// An unreachable route also sets flag 16 of the peer record to 2.
	            			if (e instanceof NoRouteToHostException)
		                        DB.setFlag(peer, 16, 2);
		                    co.mode = 2;	// This connection is now for the new guy
		            		return;
	            		}
                    }
	            	dbf.copier.setStatus("Failed");
	            }
	            throw e;
            }
            co.mode = 2;
            co.state = 1;	// Reply headers follow
            if (dbf.redirect == null) {	// A peer's: the connection has read them, so they are handed on as the lines they came in
                // Header field 0 is the status line, passed without a key so it still starts with
                // "http". The final empty line makes gotMessage attach co.is to the copier, and
                // len 0 suffices because these lines never take the path that writes a first line
                // as body.
                for (int i = 0; uc.getHeaderField(i) != null; i++)
                    gotMessage(co, (i == 0 ? "" : uc.getHeaderFieldKey(i) + ": ") + uc.getHeaderField(i), 0);
                gotMessage(co, "", 0);
            } else {	// A URL's: its length, and where the range sent is answered, where its reply starts
                // getContentLength gives -1 when the length is unknown, and a Content-range reply
                // header adjusts start and length through parseRange.
                dbf.length = uc.getContentLength();
                if (uc.getHeaderField("content-range") != null)
                    parseRange(uc.getHeaderField("content-range"), dbf);
            }
        }
    }

    /**
     * A copier has finished/failed
     */
    public void copyEnd(Copier copier, boolean imclosed) {
        // Finishing and failing are handled alike: the copier's connection is closed.
        DefaultProtocol.close(copier.getConnection());
    }

    /**
     * A connection has failed
     */
    public boolean failure(Connection ex, Exception e) {
        return (true);
    }

    public int getPushType() {
        return (0);
    }

    public boolean push(Object[] peer, Object[] rec, Copier copier) {
        // Returns false, so connect's push fallback ends the copy as "Failed" when this plugin is
        // the peer's subprotocol.
        return (false);
    }

    public void addHotlist(String p) {
    }

    public void deleteHotlist(String p) {
    }

    public String getProtocols() {
        return "http";
    }

    public void loaded() {
    }

    public boolean isZoneController() {
        return false;
    }

    public Copier getCopier(int cmd, String file, String user, 
        int trust, long start, long len, InputStream is, OutputStream os) {
        return null;
    }

    public void stopQuery(int appno, String name, int sock) {
    }

    public void clearQuery(int appno, String name, int sock, Vector deleted) {
    }

    public void close(Connection con) {
    }

    public int getVersion() {
        return (0x02030000);
    }

    /**
     * Per-file state stored in the other field of a DBFile
     */
    class Other { 
        String header;      // Status line waiting to be joined with the next line
        String response;    // Authentication response
        /**
         * The peer being downloaded from, used for the push fallback and for re-requests after a
         * 401.
         */
        Object[] peer;

        public Other() {
        }

        public Other(Object[] p, String r) {
            this.peer = p;
            this.response = r;
        }
    }

    /**
     * Waits until the challenge response of a requesting peer has been
     * confirmed, then starts sending the file
     */
    class Verifier implements MultiStep {

      Object[] peer;
      DBFile dbf;
      StreamConnection co;
      /**
       * Creation time, which bounds how long the Verifier stays registered.
       */
      long started;
  
      /**
       * Registers with Main.pex under the zone's realm (zone field 3) and the peer's user name
       * (peer[3]), together with the challenge as mode and the confirmation.
       */
      public Verifier(Object[] peer, DBFile dbf, StreamConnection co,
        	String mode) {
        started = System.currentTimeMillis();
        this.peer = peer;
        this.dbf = dbf;
        this.co = co;
        String realm = (String) Main.db.getZone((Number) dbf.rec[0])[3];
        String user = (String) peer[3];
        (Main.pex).addVerifier(realm, user, mode, ((Other) dbf.other).response, this);
      }
  
      public void wakeup(long now) {
      	// Five minutes is 300000 ms; once that has passed since creation, the registration is
      	// dropped.
      	if (now - started > 1000*60*5)	// Bound the lifetime
      		(Main.pex).removeVerifier(this);
      }
  
      /**
       * Main.pex calls back with "realm\tuser", and a different pair returns false. A match
       * unregisters the Verifier; only a verified response starts sending, and an exception thrown
       * by start is ignored.
       */
      public synchronized boolean verify(Object o, boolean verified) {
        String str = (String) o;
        int pos = str.indexOf('\t');
        String realm = (String) Main.db.getZone((Number) dbf.rec[0])[3];
        String user = (String) peer[3];
        if (!realm.equals(str.substring(0, pos))	|| !user.equals(str.substring(pos+1)))
          return (false);
        (Main.pex).removeVerifier(this);
        if (!verified)
            return true;
        try {
            start(peer, dbf, co);
        }
        catch (Exception e) {
        }
        return true;
      }
    }
}
