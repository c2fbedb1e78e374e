package net.java.stun4j.client;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.Random;
import java.util.Vector;

import net.java.stun4j.StunAddress;

/**
 * Stand-in for the STUN library's SimpleAddressDetector, not the real one: sends a Binding
 * Request (RFC 3489) from a local port to a STUN server and reads the MAPPED-ADDRESS of the
 * answer, i.e. the address and port the server saw.
 */
public class SimpleAddressDetector {

	static final int TRIES = 3;
	static final int TIMEOUT = 500;

	private final StunAddress server;
	private final Vector<DatagramSocket> sockets = new Vector<DatagramSocket>();
	private final Random random = new Random();

	/** @param server the STUN server; with none, no port has a mapping */
	public SimpleAddressDetector(StunAddress server) {
		this.server = server;
	}

	/**
	 * Does nothing in this stub, where stun4j's start sets up its STUN stack before any mapping
	 * can be asked for.
	 */
	public void start() {
	}

	/**
	 * The address the server sees for the local port, or null when no server answers. The port
	 * stays bound until shutDown or until the returned address's socket is closed.
	 */
	public StunAddress getMappingFor(int port) {
		if (server == null) return null;
		DatagramSocket socket = null;
		try {
			socket = new DatagramSocket(port);
			sockets.add(socket);
			socket.setSoTimeout(TIMEOUT);
			byte[] request = new byte[20];
			request[1] = 1; // Binding Request, no attributes
			byte[] id = new byte[16];
			random.nextBytes(id);
			System.arraycopy(id, 0, request, 4, 16);
			InetAddress to = InetAddress.getByName(server.getHost());
			byte[] buf = new byte[512];
			DatagramPacket answer = new DatagramPacket(buf, buf.length);
			for (int i = 0; i < TRIES; i++) {
				socket.send(new DatagramPacket(request, request.length, to, server.getPort()));
				try {
					socket.receive(answer);
				}
				catch (SocketTimeoutException e) {
					continue;
				}
				StunAddress mapped = parse(buf, answer.getLength(), id, socket);
				if (mapped != null) return mapped;
			}
		}
		catch (Exception e) {
		}
		if (socket != null) socket.close();
		return null;
	}

	/** MAPPED-ADDRESS of a Binding Response to the request with the given id, or null. */
	static StunAddress parse(byte[] b, int length, byte[] id, DatagramSocket socket) {
		if (length < 20 || b[0] != 1 || b[1] != 1) return null; // Binding Response
		for (int i = 0; i < 16; i++)
			if (b[4 + i] != id[i]) return null;
		int end = Math.min(length, 20 + ((b[2] & 0xff) << 8 | (b[3] & 0xff)));
		for (int at = 20; at + 4 <= end; ) {
			int type = (b[at] & 0xff) << 8 | (b[at + 1] & 0xff);
			int len = (b[at + 2] & 0xff) << 8 | (b[at + 3] & 0xff);
			if (type == 1 && len >= 8 && b[at + 5] == 1 && at + 12 <= end) { // IPv4
				int port = (b[at + 6] & 0xff) << 8 | (b[at + 7] & 0xff);
				String host = (b[at + 8] & 0xff) + "." + (b[at + 9] & 0xff) + "." + (b[at + 10] & 0xff) + "." + (b[at + 11] & 0xff);
				return new StunAddress(host, port, socket);
			}
			at += 4 + len;
		}
		return null;
	}

	/** Frees the ports still bound by getMappingFor. */
	public void shutDown() {
		for (int i = 0; i < sockets.size(); i++)
			sockets.elementAt(i).close();
		sockets.clear();
	}
}
