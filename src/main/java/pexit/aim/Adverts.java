/*
 * Implements family 5 mostly as stubs: it ignores every incoming SNAC, never reports ready and
 * returns false from aimfailure for any error. init sends a single SNAC of family 24, subtype 6,
 * carrying a fixed byte payload as is. initService works as in the admin family: it records the
 * peer, opens a connection to the service address on the auth port and registers it with the
 * redirect's cookie.
 */
package pexit.aim;

import pexit.Connection;
import pexit.DB;
import pexit.DefaultDB;
import pexit.Main;

public class Adverts implements Family {
   private static short family = 5;
   private static short version = 1;
   private static short toolId;
   private static short toolVersion;

   public Adverts() {
      family = 5;
      version = 1;
      toolId = 1;
      toolVersion = 1;
   }

   public boolean load() {
      return false;
   }

   public void init(AimConnection ac) {
      // The payload is sent unchanged, and no field in it is computed.
      byte[] data = new byte[]{(byte)0, (byte)2, (byte)146, (byte)105, (byte)8, (byte)28, (byte)166, (byte)162, (byte)17, (byte)211, (byte)174, (byte)226, (byte)226, (byte)72, (byte)158, (byte)145, (byte)214, (byte)231, (byte)93, (byte)94, (byte)31, (byte)8, (byte)85, (byte)170, (byte)17, (byte)3, (byte)177, (byte)67, (byte)0, (byte)96, (byte)176, (byte)251, (byte)30, (byte)203};
      // Family 24 here differs from this class's own family 5.
      SNAC snac = new SNAC((short)24, (short)6, (byte)0, (byte)0, data);
      Connection conn = ac;
      short seq = ++ac.sequence;
      Header h = new Header(snac, seq);
      FlapOut out = new FlapOut(h, snac);
      conn.send(out, false);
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
      default:
      }
   }

   public void initFamily(AimConnection ac) {
   }

   public void readyInit(AimConnection ac) {
   }

   public void sendOther(AimConnection ac, SNAC snac) {
   }

   public boolean isReady() {
      return false;
   }

   public void initService(ServiceRedirect serv) {
      DefaultDB db = Main.db;
      AimLib.getMain();
      // The peer key is "aim" followed by the family number, so "aim5" here, with the address
      // written as ip:authPort.
      DB.setFlag(db.getPeer(Client.subprotocolNo, new StringBuffer().append("aim").append(family).toString(), new StringBuffer().append(serv.ip).append(":").append(AimLib.authPort).toString()), 15, 8);
      AimConnection ac = (AimConnection)Main.protocol.addConnection(new StringBuffer().append(serv.ip).append(":").append(AimLib.authPort).toString(), AimLib.getMain(), -1, null, 0);
      // The connection takes the family and the redirect's cookie before it joins the service
      // list.
      ac.family = family;
      ac.cookie = serv.cookie;
      AimLib.addServiceConnection(ac);
   }

   public void sendOut(AimConnection ac, short family, byte[] data) {
   }

   public boolean aimfailure(AimConnection conn, Exception err) {
      return false;
   }
}
