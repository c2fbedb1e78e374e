/*
 * Handles file-transfer headers on a direct connection. gotHeader decodes a fixed-layout header,
 * get_command_rendezvous dispatches it by type, and the sending and finish handlers reply with a
 * cloned header whose type and cookie are replaced. copyEnd ends a copy either by closing the
 * connection or by running the finish step. Most handlers are empty, so those header types are
 * accepted and ignored.
 */
package pexit.aim;

import pexit.Bytes;
import pexit.Copier;
import pexit.DefaultCopier;
import pexit.DefaultProtocol;
import pexit.StreamConnection;

public class FileTransfer {

    public static void requestFileTransfer(AimConnection ca) {
    }

    /**
     * Types not listed here only print a console line.
     */
    public static void get_command_rendezvous(AimConnection ca, OFTHeader h) {
	short t = h.hdrtype;
	if (t == 0x01)
	    handlehdr_directim(ca,h);
	else if (t == 0x1108)
	    handlehdr_getfile_listing(ca,h);
	else if (t == 0x1209)
	    handlehdr_getfile_listing2(ca,h);
	else if (t == 0x120B)
	    handlehdr_getfile_listing3(ca,h);
	else if (t == 0x120C)
	    handlehdr_getfile_request(ca,h);
	else if (t == 0x0101)
	    handlehdr_getfile_sending(ca,h);
	else if (t == 0x0202)
	    handlehdr_getfile_recv(ca,h);
	else if (t == 0x0204)
	    handlehdr_getfile_finish(ca,h);
	else
	    System.out.println("uknown type "+t);
    }

    /**
     * With init true the copier's connection is closed at once. Otherwise the finish handler
     * decides, given a null header that it never reads.
     */
    public static void copyEnd(Copier cpier, boolean init) {
	if (init) {
	    DefaultProtocol.close(cpier.getConnection());
	    return;
	}
	AimConnection sc = (AimConnection)cpier.getConnection();	
	handlehdr_getfile_finish(sc,null);
    }

    public static void handlehdr_directim(AimConnection ca,
			       OFTHeader h) {
    }

    public static void handlehdr_getfile_listing(AimConnection ca,
					  OFTHeader h) {
    }

    public static void handlehdr_getfile_listing3(AimConnection ca,
					   OFTHeader h) {
    }

    public static void handlehdr_getfile_listing2(AimConnection ca,
					   OFTHeader h) {
    }

    /**
     * Echoes the received header back as type 0x0202 with this connection's cookie. Working on a
     * clone leaves h unchanged.
     */
    public static void handlehdr_getfile_sending(AimConnection ca,
					  OFTHeader h) {
	OFTHeader n = (OFTHeader)h.clone();
	n.hdrtype=(short)0x0202;
	n.bcookie = ca.cookie;
	ca.send(n.getData(), false);

    }

    public static void handlehdr_getfile_recv(AimConnection ca,
					  OFTHeader h) {

    }

    public static void handlehdr_getfile_request(AimConnection ca,
					  OFTHeader h) {
    }

    /**
     * Requires ca to be a StreamConnection and returns when no copier is attached. Direction 0
     * with a stored header sends a 0x0204 copy; any other case closes the copier's connection.
     */
    public static void handlehdr_getfile_finish(AimConnection ca,
					 OFTHeader h) {
	Copier cpier = null;
	cpier = ((StreamConnection)ca).copier;
	if (cpier == null)
	    return;
	if (((DefaultCopier)cpier).getDirection()==0 &&
	cpier.getOther() instanceof OFTHeader) {//answer with a finish header
	    OFTHeader n = (OFTHeader)
		((OFTHeader)cpier.getOther()).clone();
	    n.hdrtype = (short)0x0204;
	    n.bcookie = ca.cookie;
	    ca.send(n.getData(), false);
	} else {
	    DefaultProtocol.close(cpier.getConnection());
	}
    };

    /**
     * Reads from b.at with no bounds or magic check, so 256 bytes must be available there. hdrlen
     * is stored but does not change the layout, and each getBigInt field takes four bytes.
     */
    public static OFTHeader gotHeader(AimConnection ca, Bytes b) {
	OFTHeader y = new OFTHeader();
	int ind=b.at;
	byte[] z = b.buf;
	y.magic = AimLib.getBytes(z, ind, 4);  //4
	ind+=4;
	y.hdrlen = (short)AimLib.getShort(z, ind);  //6
	ind+=2;
	y.hdrtype = (short)AimLib.getShort(z, ind);   //8
	ind+=2;
	y.bcookie = AimLib.getBytes(z, ind, 8);  //16
	ind+=8;
	y.encrypt = (short)AimLib.getShort(z, ind);   //18
	ind+=2;
	y.compress = (short)AimLib.getShort(z, ind);   //20
	ind+=2;
	y.totfiles = (short)AimLib.getShort(z, ind); //22
	ind+=2;
	y.filesleft = (short)AimLib.getShort(z, ind); //24
	ind+=2;
	y.totparts = (short)AimLib.getShort(z, ind); //26
	ind+=2;
	y.partsleft = (short)AimLib.getShort(z, ind); //28
	ind+=2;
	y.totsize = AimLib.getBigInt(z, ind); //32
	ind+=4;
	y.size = AimLib.getBigInt(z, ind); //36
	ind+=4;
	y.modtime = AimLib.getBigInt(z, ind); //40
	ind+=4;
	y.checksum = AimLib.getBigInt(z, ind); //44
	ind+=4;
	y.rfrcsum = AimLib.getBigInt(z, ind); //48
	ind+=4;
	y.rfsize = AimLib.getBigInt(z, ind); //52
	ind+=4;
	y.cretime = AimLib.getBigInt(z, ind); //56
	ind+=4;
	y.rfcsum = AimLib.getBigInt(z, ind); //60
	ind+=4;
	y.nrecvd = AimLib.getBigInt(z, ind); //64
	ind+=4;
	y.recvcsum = AimLib.getBigInt(z, ind); //68
	ind+=4;
	y.idstring = AimLib.getBytes(z, ind, 32);   //100
	ind+=32;
	y.flags = z[ind]; //101
	ind++;
	y.lnameoffset = z[ind];  //102
	ind++;
	y.lsizeoffset = z[ind];  //103
	ind++;
	y.dummy = AimLib.getBytes(z, ind, 69);    //172
	ind+=69;
	y.macfileinfo = AimLib.getBytes(z, ind, 16);  //188
	ind+=16;
	y.nencode = (short)AimLib.getShort(z, ind);  //190
	ind+=2;
	y.nlanguage = (short)AimLib.getShort(z, ind);  //192
	ind+=2;
	// The 64-byte name ends the header at offset 256 from b.at.
	y.name = AimLib.getBytes(z, ind, 64);
	return y;
    }

}
