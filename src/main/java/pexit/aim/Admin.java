/*
 * Handles admin family 7, used here only to change the account password. change() builds the
 * request and keeps it in the static out field. It then sends it on an open family 7 service
 * connection, or else asks the general service for one. Once initService has opened and registered
 * that connection, initFamily sends the same pending SNAC. snachandler takes the subtype 5 reply
 * and, on success, hands the sent TLVs to the client's password update. change must run before
 * initFamily, since initFamily sends whatever out holds.
 */
package pexit.aim;

import java.io.IOException;
import java.util.Vector;

import pexit.Connection;
import pexit.DB;
import pexit.DefaultDB;
import pexit.Main;

public class Admin implements Family {
   public static short family = 7;
   private static short version = 1;
   private static short toolId;
   private static short toolVersion;
   public static int seqNo;
   /**
    * Holds the pending password change request, which change, initFamily and snachandler all
    * share.
    */
   public static SNAC out;

   /**
    * Each construction rewrites the static fields, so toolId and toolVersion stay zero until an
    * instance exists.
    */
   public Admin() {
      family = 7;
      version = 1;
      toolId = 272;
      toolVersion = 1147;
   }

   public short getFamily() {
      return family;
   }

   public short getFVersion() {
      return version;
   }

   public short getToolId() {
      return toolId;
   }

   public short getToolVersion() {
      return toolVersion;
   }

   public void snachandler(AimConnection ac, SNAC snac) {
      switch(snac.st) {
      case 5:
         // Success needs both a reply with no error TLVs and a SNAC id equal to the pending
         // request's.
         if(this.checkChangeAck(ac, snac) && snac.snacid == out.snacid) {
            ((Client)AimLib.getMain()).updatePassword(out.getTLVs());
            Main.status(4, "Password changed sucessfully");
         } else {
            Main.status(4, "Password changed failed");
         }

         // Cleared after either outcome.
         out = null;
      default:
      }
   }

   public boolean checkChangeAck(AimConnection ac, SNAC snac) {
      byte[] data = snac.data;
      int offset = 0;
      // leading short is read but not used
      AimLib.getShort(data, offset);
      offset += 2;
      short blen = (short)AimLib.getShort(data, offset);
      offset += 2;
      // The second short goes to parseTLVs as its int argument, together with every byte after the
      // first four.
      Vector tlvs = AimLib.parseTLVs(AimLib.getBytes(data, offset, data.length - offset), (int)blen, false);
      Object tlv = null;

      // TLV 17 or 4 in the reply marks a failed change
      for(int i = 0; i < tlvs.size(); ++i) {
         TLV entry = (TLV)tlvs.elementAt(i);
         if(entry.type == 17 || entry.type == 4) {
            return false;
         }
      }

      return true;
   }

   public static void change(String old, String ne) {
      TLV newp = new TLV((short)2, ne.getBytes());
      TLV oldp = new TLV((short)18, old.getBytes());
      // The new password travels as TLV 2 and the old one as TLV 18, in subtype 4.
      SNAC snac = new SNAC(family, (short)4, (byte)0, (byte)1, new TLV[]{newp, oldp});
      out = snac;
      AimConnection ac = AimLib.findServiceConnection(family);
      if(ac != null) {
         Connection conn = ac;
         // The sequence is incremented before the header is built. Being a short, it wraps to
         // -32768 after 32767.
         short seq = ++ac.sequence;
         Header h = new Header(snac, seq);
         // This local out shadows the static field, which already holds the request.
         FlapOut out = new FlapOut(h, snac);
         conn.send(out, false);
      } else {
         AimLib.getGService().sendOut(Client.serverConnection, (short)4, AimLib.getBytes(family, 16));
      }

   }

   public void initFamily(AimConnection ac) {
      SNAC snac = out;
      Connection conn = ac;
      short seq = ++ac.sequence;
      Header h = new Header(snac, seq);
      FlapOut out = new FlapOut(h, snac);
      conn.send(out, false);
   }

   public boolean isReady() {
      return false;
   }

   public void readyInit(AimConnection ac) {
   }

   public void sendOther(AimConnection ac, SNAC snac) {
   }

   public void sendOut(AimConnection in, short family, byte[] data) {
   }

   public void initService(ServiceRedirect serv) {
      DefaultDB db = Main.db;
      AimLib.getMain();
      DB.setFlag(db.getPeer(Client.subprotocolNo, new StringBuffer().append("aim").append(family).toString(), new StringBuffer().append(serv.ip).append(":").append(AimLib.authPort).toString()), 15, 8);
      AimConnection ac = (AimConnection)Main.protocol.addConnection(new StringBuffer().append(serv.ip).append(":").append(AimLib.authPort).toString(), AimLib.getMain(), -1, null, 0);
      ac.family = family;
      ac.cookie = serv.cookie;
      AimLib.addServiceConnection(ac);
   }

   public boolean aimfailure(AimConnection conn, Exception err) {
      boolean bool = false;
      // Only an IOException gives true; any other error gives false.
      if(err instanceof IOException) {
         bool = true;
      }

      return bool;
   }
}
