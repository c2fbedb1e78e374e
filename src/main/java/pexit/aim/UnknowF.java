/*
 * Builds search queries for service family 15, sends them over a separate service connection and
 * turns the reply into database records for the running query. doaimSearch builds TLVs from either
 * a free-text query or record columns 3 to 6, then aimredirectSend sends them on an existing
 * family-15 connection. If none exists, it parks the SNAC in the static queryOut and asks the main
 * server for a redirect. initService then opens the connection, passing queryOut to addConnection,
 * and resets seqNo, which sendQuery packs into each request id. Replies of subtype 3 go to
 * gotQueryResponse.
 */
package pexit.aim;

import java.io.IOException;
import java.util.BitSet;
import java.util.Vector;

import pexit.Connection;
import pexit.DB;
import pexit.Main;
import pexit.util.Util;

public  class UnknowF implements Family {
	/**
	 * Static and mutable: the constructor writes 0x000f here, the same value, and every instance
	 * shares it.
	 */
	public static short family = (short) 15;
	private static short version = 1;
	private static short toolId,
			             toolVersion;
	/**
	 * Set only by aimredirectSend when no service connection exists, and read by initService when
	 * it opens one.
	 */
	public static SNAC queryOut; //this holds the snac used in the query
	/**
	 * Supplies the last two bytes of each query's snacid; it is incremented per query and set back
	 * to 1 by initService.
	 */
	public static int seqNo;
	/**
	 * Base TLVs for searches by email: type 28 carries Info.charset bytes and type 10 carries {0,
	 * 1}; otherFields2 differs only in sending {0, 0}.
	 */
	public static TLV[] otherFields1 = {new TLV((short) 28,Info.charset.getBytes()),
						new TLV((short) 10, new byte[] {0, 1})};
	
	public static TLV[] otherFields2 = {new TLV((short) 28,Info.charset.getBytes()),
										new TLV((short) 10, new byte[] {0, 0})};
	
//****************************************************************
	public boolean load() {
		return false;
	  }
//****************************************************************	
	public short getFamily() {
		return family;
	  }
//****************************************************************	
	public short getFVersion() {
		return version;
	  }
//****************************************************************
	public short getToolId() {
		return toolId;
	  }
//****************************************************************	
	public short getToolVersion() {
		return toolVersion;
	  }
//****************************************************************
	public UnknowF() {
		// Writes static fields, so constructing any instance changes the values every instance
		// reports.
		UnknowF.family = 0x000f;
		version = 1;
		toolId = 0x0010;
		toolVersion = 0x047b;
	  }
//****************************************************************	
	public void init(AimConnection conn) {
	  }
//****************************************************************
	public void readyInit(AimConnection conn) {
	  }
//****************************************************************	
	public void initFamily(AimConnection conn) {
				// Sends an empty subtype-4 SNAC on the given connection, pre-incrementing
				// conn.sequence for the FLAP header.
				SNAC s = new SNAC(family, (short) 4, (byte) 0, (byte) 0, new byte[]  {  });
				((Connection)conn).send(new FlapOut(new Header(s, ++conn.sequence),s), false);
	  }
//****************************************************************	
	public void initService(ServiceRedirect sr) {

		// The peer record is looked up under "aim15" and the redirect address with
		// AimLib.authPort; slot 18 later links it to the new connection.
		Object newconn[] = Main.db.getPeer(Client.subprotocolNo, "aim" + family,
					sr.ip + ":" + AimLib.authPort);
		DB.setFlag(newconn, 15, 8);

		AimConnection conn = (AimConnection) Main.protocol.addConnection(
				sr.ip + ":" + AimLib.authPort, AimLib.main, -1,
				queryOut, 0);

		newconn[18] = conn;
		conn.family = family;
		conn.cookie = sr.cookie;
		AimLib.addServiceConnection(conn);
		seqNo=1; //reset sequence nubmers
  }
//****************************************************************	
	public boolean isReady() {

		return  false;
	  }
//****************************************************************	  
	public boolean doaimSearch(BitSet fields,Object[][] record, String query) {
		Vector v = Util.arrayToVector(otherFields2);
		if (query != null)
		{
			TLV tmp = null;
			if (((Client)AimLib.main).isEmail(query)) //is this an email address ?
			{
				v = Util.arrayToVector(otherFields1);
				tmp = new TLV((short) 5, query.getBytes());
			}else
				tmp = new TLV((short) 1, query.getBytes());
			v.addElement(tmp);
			aimredirectSend(new SNAC(family, (short) 2, (byte)0, (byte)0, 
					(TLV[])Util.vectorToArray(v)) ) ;
			return true;
		}
		
		if (record[0][3]==null && record[0][6]==null) return false;
		boolean hasemail = false, hasname = false;
		
		// Column 3 maps to TLV 1, column 4 to TLV 8, column 5 to TLV 9 and column 6 to TLV 5;
		// other columns are ignored.
		for (int i = 0; i < record[0].length; i++) {
			if (record[0][i] != null) {
				TLV tmp = null;
				switch (i) {
				case 3:
					hasname = true;
					tmp = new TLV((short) 1,((String)record[0][i]).getBytes());
					break;
				case 4:
					tmp = new TLV((short) 8,((String)record[0][i]).getBytes());
					break;
				case 5:
					tmp = new TLV((short) 9, ((String)record[0][i]).getBytes());
					break;
				case 6:
					hasemail = true; 
					tmp = new TLV((short) 5, ((String)record[0][i]).getBytes());
					v = Util.arrayToVector(otherFields1);
					break;
				}
				if (tmp!=null) v.addElement(tmp);
			}
		}
		if((!hasname) && (!hasemail)) return  false; 
		TLV[] vTlv = {};
		vTlv = (TLV[]) Util.vectorToArray(v);
		aimredirectSend(new SNAC(family, (short) 2, (byte)0, (byte)0, 
									vTlv) ) ;
		return true;
	  } 
	  
//****************************************************************		
	public void aimredirectSend(SNAC s) {
		AimConnection conn = AimLib.findServiceConnection(family);
		if (conn != null)
			 sendQuery(conn, s);
		else {
			 queryOut = s;
		 	 // No family-15 connection yet, so the main server is sent subtype 4 with the family
		 	 // number encoded by AimLib.getBytes(15, 16); the query waits in queryOut.
		 	 AimLib.getGService().sendOut(Client.serverConnection,(short)4,
			 		AimLib.getBytes(15, 16));
		  }
	   }
	  
	  
//****************************************************************	  
	public static void sendQuery(AimConnection conn, SNAC s) {  
		// The request id is four bytes: two from the reversed 16-bit subtype, then two from the
		// reversed 16-bit seqNo. It is read back as an int into snacid.
		byte reqId[] = new byte[4];
		byte data[] = AimLib.verse(AimLib.getBytes(s.st, 16));
		System.arraycopy(data, 0, reqId, 0, 2);
		data = AimLib.verse(AimLib.getBytes(seqNo++, 16));
		System.arraycopy(data, 0, reqId, 2, 2);
		s.snacid = AimLib.getInt(reqId,0);
		
		((Connection)conn).send(new FlapOut(new Header(s, ++conn.sequence),s), false);
  		}
//****************************************************************		
	//this gets called internally if any exception occurs
	public boolean aimfailure(AimConnection conn, Exception ex)
	{ boolean retry = false;
		
		//if I/O error then retry
		 if (ex instanceof IOException) retry = true;
		
		 // The SNAC kept in conn.other is resent through aimredirectSend for any exception type;
		 // only an IOException makes the result true.
		 aimredirectSend((SNAC)((Connection)conn).other);
		
		 return retry;              
	}
	  
//*****************************************************************
	public static void sendClientR(AimConnection conn) {}
//*****************************************************************
	public void snachandler(AimConnection conn, SNAC s) {
		// Only the low byte of the subtype is tested, and only subtype 3 is handled.
		switch (s.st&0xff) {
		case 3: // search results reply
			gotQueryResponse(conn, s);
                                                            break;                     
		}
	  }		  
//****************************************************************	
	public void sendOther(AimConnection conn, SNAC s) {
		
		sendQuery(conn, s);    
	  }
//*****************************************************************
	public void sendOut(AimConnection conn, short type, byte[] data) {
		
		
	}
//*****************************************************************
	public void gotQueryResponse(AimConnection conn, SNAC s) {
		int offset, nbrec;
		
		byte[] data = s.data;
		offset = 0;
		// Reply layout: four skipped bytes, a 16-bit record count, then per record a 16-bit TLV
		// count followed by that many TLVs.
		offset += 4; //skip the first four bytes
		nbrec = AimLib.getShort(data,offset);
		if (nbrec==0) return;
		offset += 2;
		TLV[] tlv = null;
		
		for (int i=0; i<nbrec; i++)
		{ int count = AimLib.getShort(data, offset);
		  offset += 2;
		  tlv = (TLV[])Util.vectorToArray(
		  			AimLib.parseTLVs(
		  				AimLib.getBytes(data, offset, data.length-offset), count, false ));	
		  				StringBuffer from = new StringBuffer(),
		  							 to = new StringBuffer();
		  				// TLVs 1 to 4 fill from and 6 to 8 fill to; 5 goes to column 6 and 9,
		  				// lowercased, to column 3. For example, 1 "Ann", 2 "Lee" and 6 "Rome" give
		  				// column 5 "Ann Lee  <FROM> Rome ".
		  				Object record[] = Main.db.newRecord(-2147483646);
		  				DB.setFlag(record, 14, Client.subprotocolNo);
		  				for (int j=0; j<tlv.length; j++)
		  				{ 	String str= new String(tlv[j].data);
		  					switch(tlv[j].type)
		  					{ 
		  						case 1:
		  								from.append(str).append(" ");
		  								break;
		  						case 2:
		  								from.append(str).append(" ");
		  							    break;
		  						case 3:
		  								from.append(str).append(" ");
		  							    break;
		  						case 4:
		  								from.append(str).append(" ");
		  							    break;
		  						case 5:
		  								 record[6] = str;
		  							     break;
		  						case 6:
		  							    to.append(str).append(" ");
		  							    break;
		  						case 7:
		  								to.append(str).append(" ");
		  							    break;
		  						case 8:
		  								to.append(str).append(" ");
		  							    break;
		  						case 9:
		  							record[3] = str.toLowerCase();
		  								break;
		  					}		  					
		  				}
		  				record[5] = from.append(" <FROM> ").append(to).toString();
		  						((Connection) conn).flags= ((Connection) Client.serverConnection).flags;
		  						conn.qno= Client.serverConnection.qno;
		  				if (conn.qno !=-1) Main.protocol.gotQueryResponse(conn, conn.qno, record, record);
		  				offset += AimLib.getTLVsLen(tlv); //continue loop
		  			  }		  
		}		
	  }
