/*
 * Asks a running server in the install directory to shut down. install and main both reach kill,
 * which reads the port and password from configuration.pex (or its .bak or .ori copy) through
 * loadConfig and getData. It then connects to the local host on that port and sends, in order, a
 * greeting line, a peer record from makePong and a SHUTDOWN message from makeHeader. Each failure
 * is caught, so the installer is never stopped by it.
 */
package pexit.iacustom;

import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Vector;

/**
 * 起動中のサーバにシャットダウンを要求する処理
 */
public class PexKiller extends CustomCodeAction {

	/**
	 * PORT and PASS index the two-slot array from getData; CONFVALUE and CONFDESCRIPTION index the
	 * columns of each configuration record.
	 */
	public final static int PORT = 0;
	public final static int PASS = 1;
	public final static int ALLZONE = 0;
	public final static int CONFVALUE = 5;
	public final static int CONFDESCRIPTION = 6;
	
	public final static int PEERADDRESS = 4;

	/**
	 * Type tags written into the peer record; only STRING is used here, for the address field.
	 */
	public final static byte STRING = 0;
	public final static byte BYTE = 1;
	public final static byte LONG = 2;
	public final static byte DOUBLE = 3;
	public final static byte ZONE = 4;
	
	/**
	 * While false, fw stays null and every debug write is skipped.
	 */
	private static final boolean DEBUG = false;
	
	/**
	* インストール時に実行され、インストール先のサーバを停止させる。
	*
	* @param ip インストーラに関する情報を提供するオブジェクト。
	*/
	public void install(InstallerProxy ip) throws InstallException {
		String instDir =  ip.substitute("$USER_INSTALL_DIR$") + File.separator;
		kill(instDir);
	}

	
	public static void main(String[] args) {
		// Exactly one argument is expected, the install directory; any other count does nothing.
		if (args.length != 1) return;
		kill(args[0] + File.separator);
	}
	
	public static void kill(String home) {

		try {
			
			FileWriter fw = null;
			if (DEBUG) {
				fw = new FileWriter("c:\\temp\\pex.txt");
				fw.write("start\n");
				fw.flush();
			}
			
			Object[] config = null;
			
			// configuration.pexからシャットダウン情報の取得
			config = loadConfig(home+"configuration.pex");
			
			if (DEBUG) {
				// DEBUG
				fw.write(config+"\n");
				fw.flush();
			}
			
			// Without a port and password there is nothing to send, so no connection is tried.
			if (config == null) return;

			Socket s = null;
			try {
				// サーバへの接続
				s = new Socket(InetAddress.getLocalHost(), ((Integer)config[PORT]).intValue());
				// Linger makes close wait for queued bytes to be sent instead of dropping them.
				s.setSoLinger(true,10000);
				
				OutputStream os = s.getOutputStream();
				
				// pong, header を作って送信
				os.write(new String("Copyright (C) 2000 Northwind Ltd/1.0\n").getBytes());
				os.flush();
				// makePong needs the connected socket, since it embeds the socket's local port.
				byte[] pong = makePong(s);
				byte[] header = makeHeader(config);
				if (header == null || pong == null) return;
				os.write(pong);
				os.flush();
				os.write(header);
				os.flush();
				s.close();
			}
			catch (Exception e) {
				// DEBUG
				if (DEBUG) e.printStackTrace(new PrintWriter(fw));
			}
			if (DEBUG) {
				fw.write("done\n");
				fw.flush();
				fw.close();
			}
		}
		catch (Throwable ex) {
			// DEBUG
			try {
				FileWriter fw = new FileWriter("c:\\tmp\\pex.txt");
				fw.write(ex+"\n");
				fw.flush();
				fw.close();
			}
			catch (Throwable e0) {}
		}
	}
	
	
	/**
	 * Layout: bytes 0-3 are the local IPv4 address in reverse order, 4-7 the port little-endian,
	 * 16 and 18 fixed codes, 20-23 the message length and 24 onward the message. For password abc
	 * the message is 13 chars, so the array is 37 bytes.
	 */
	public static byte[] makeHeader(Object[] config) {
		try {
			String mess = "SHUTDOWN "+config[PASS]+"\n";
			byte[] b = new byte[24+mess.length()];
			byte[] t = new byte[4];
			System.arraycopy(InetAddress.getLocalHost().getAddress(), 0, t, 0, 4);
			b[0] = t[3]; b[1] = t[2]; b[2] = t[1]; b[3] = t[0];
			System.arraycopy(toBytes((Integer)config[PORT]), 0, b, 4, 4); // 8～15バイト目は0のまま
			b[16] = 17;
			b[18] = 5;
			System.arraycopy(toBytes(mess.length()), 0, b, 20, 4);
			System.arraycopy(mess.getBytes() , 0, b, 24, mess.length());
			return b;
		}
		catch (Exception ex) {
			return null;
		}
	}
	
	/**
	 * Bytes 0-3 stay zero (parent 0) and 4-7 hold the record size. Then come 0 and 4, the name
	 * length and 7 name bytes, the PEERADDRESS tag, the STRING tag, the address length and the
	 * address. For a 15-char address the array is 36 bytes and the size field is 28.
	 */
	public static byte[] makePong(Socket s) {
		try {
			String znm = "/~/Peer";
			String addr =  InetAddress.getLocalHost().getHostAddress()+":"+s.getLocalPort();
			byte[] pong = new byte[14+znm.length()+addr.length()];
			// a QueryRecord: the parent (0) and then the size of the record
			System.arraycopy(toBytes(6+znm.length()+addr.length()), 0, pong, 4, 4);
			pong[8] = 0;
			pong[9] = 4;
			pong[10] = (byte)znm.length();
			// The count of 7 is the length of znm, which is fixed.
			System.arraycopy(znm.getBytes(), 0, pong, 11, 7);
			pong[18] = PEERADDRESS;
			pong[19] = STRING;
			pong[20] = (byte)addr.length();
			System.arraycopy(addr.getBytes(), 0, pong, 21, addr.length());
			return pong;
		}
		catch (Exception ex) {
			return null;
		}
	}
	
	
	/**
	 * Tries the file, then .bak, then .ori; the first that deserializes wins, and any exception
	 * moves on to the next.
	 */
	public static Object[] loadConfig(String name) {
		String[] suf = {"", ".bak", ".ori"};
		ObjectInputStream is = null;
		Object[] o;
		for (int i = 0; i < suf.length; i++) {
			try {
				is = new ObjectInputStream(new FileInputStream(name+suf[i]));
				// Four bytes that follow the stream header are skipped before the table object.
				is.read(new byte[4], 0, 4); // スキップ
				o = getData((Vector)is.readObject());
				is.close();
				return o;
			}
			catch (Exception ex) {
				continue;
			}
		}
		return null;
	}
	
	/**
	 * Matches descriptions case-insensitively and returns as soon as both values are found; if
	 * either is missing, the result is null.
	 */
	public static Object[] getData(Vector table) {
		Object[] data = new Object[2];
		Object[] rec;
		for (int i = 0; i < table.size(); i++) {
			rec = (Object[])table.elementAt(i);
			if (((String)rec[CONFDESCRIPTION]).equalsIgnoreCase("internet service port number"))
				data[PORT] = rec[CONFVALUE];
			else if  (((String)rec[CONFDESCRIPTION]).equalsIgnoreCase("password"))
				data[PASS] = rec[CONFVALUE];
			if (data[PORT] != null && data[PASS] != null) return data;
		}
		return null;
	}
	
	
	/**
	 * Little-endian: 8080 (0x1F90) gives 0x90, 0x1F, 0, 0.
	 */
	public static byte[] toBytes(int value) {
		byte[] b = new byte[4];
		b[0] = (byte) value;
		b[1] = (byte) (value >> 8);
		b[2] = (byte) (value >> 16);
		b[3] = (byte) (value >> 24);
		return b;
	}


	/**
	 * この機能は使用しません。
	 */	
	public void uninstall(UninstallerProxy up) throws InstallException {
	}


	public String getInstallStatusMessage() {
		return "Icon";
	}


	public String getUninstallStatusMessage() {
		return "Icon*";
	}
}
