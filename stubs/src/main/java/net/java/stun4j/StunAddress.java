package net.java.stun4j;

import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * Stand-in for the STUN library's StunAddress, not the real one: an IP address and a port, and
 * the socket that found it when a SimpleAddressDetector made it.
 */
public class StunAddress {

	private final String host;
	private final int port;
	private final DatagramSocket socket;

	public StunAddress(String host, int port) {
		this(host, port, null);
	}

	/** An address found through socket. */
	public StunAddress(String host, int port, DatagramSocket socket) {
		this.host = host;
		this.port = port;
		this.socket = socket;
	}

	/** This machine's address with the given port. */
	public StunAddress(int port) {
		this(localHost(), port);
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	/** The socket bound to the port while it was being mapped; closing it frees the port. */
	public DatagramSocket getSocketAddress() {
		// Gives the mapping socket, or null, where stun4j gives an InetSocketAddress.
		return socket;
	}

	public String toString() {
		return host + ":" + port;
	}

	static String localHost() {
		try {
			return InetAddress.getLocalHost().getHostAddress();
		}
		catch (Exception e) {
			return InetAddress.getLoopbackAddress().getHostAddress();
		}
	}
}
