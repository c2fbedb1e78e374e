package pexit;

import java.net.InetAddress;

/**
 * Encapsulates an IP address and a port. Access to the IP is packed into an
 * integer.
 */
public class Address {
	/**
	 * Length of an address in the database and elsewhere represented as a byte
	 * array.
	 */
	public static final int LENGTH = 8;

	/** The port. */
	public int port;

	/** The IP, packed into an integer. */
	public int ip;

	/** Creates an empty address. */
	public Address() {
	}

	/**
	 * Build an addres from an IP, packed into an integer, and a port.
	 * @param ip The IP address.
	 * @param port The port.
	 */
	public Address(int ip, int port) {
		this.ip = ip;
		this.port = port;
	}

	/** Construct an address to be parsed from the specified string. */
	public Address(String s) {
		int i = s.indexOf('/');
		if (i >= 0) { // drop a leading "host/" part
			s = s.substring(i + 1);
		}
		i = s.indexOf(':');
		if (i >= 0) {
			// The port is only set when a ':' is present; otherwise it stays 0.
			port = Util.intValue(s.substring(i + 1));
			s = s.substring(0, i);
		}
		try {
			// A failed lookup is swallowed and ip stays 0. This may do a DNS lookup when s is a
			// host name.
			ip = toInt(InetAddress.getByName(s).getAddress());
		}
		catch (Exception e) {
		}
	}

	/**
	 * Returns the address in the format <i>nnn.nnn.nnn.nnn:ppppp</i>.
	 * @return The address string.
	 */
	public String getAddress() {
		return toString(ip, port);
	}

	/**
	 * Returns the port.
	 * @return The port number.
	 */
	public final int getPort() {
		return port;
	}

	/**
	 * Returns the IP.
	 * @return The IP.
	 */
	public final int getIP() {
		return ip;
	}

	/**
	 * Returns the address such as <i>nnn.nnn.nnn.nnn:ppppp</i>. The port is
	 * left out if it is not positive.
	 * @return This object's value as a String.
	 */
	public String toString() {
		return toString(ip, port);
	}

	/**
	 * Overridden so that addresses with the same IP are equal regardless of
	 * the port (such as 1.2.3.4:00 and 1.2.3.4).
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	public boolean equals(Object addr) {
		try {
			// Only the IP is compared, not the port. Null or a non-Address object ends up in the
			// catch and gives false.
			return ip == ((Address) addr).ip;
		}
		catch (Exception e) {
			// handle failure below
		}
		return false;
	}

	/**
	 * A static method to get an address string from an IP and a port.
	 * @param ip IP address.
	 * @param port Port.
	 * @return address An address string as described above in toString().
	 */
	public static String toString(int ip, int port) {
		return toIP(ip) + ":" + (port <= 0 ? "" : Integer.toString(port));
	}

	/**
	 * Returns a raw IP as an IP, such as <i>1.2.3.4</i>.
	 * @param ip The IP address.
	 * @return The printable String of the IP address.
	 */
	public static String toIP(int ip) {
		StringBuffer b = new StringBuffer();
		// The masks take unsigned octets, so for example 0xC0A80101 prints as 192.168.1.1.
		b.append((ip >> 24) & 0xff).append('.');
		b.append((ip >> 16) & 0xff).append('.');
		b.append((ip >> 8) & 0xff).append('.');
		b.append(ip & 0xff);
		return b.toString();
	}

	// Conversions ----------------------------------------------------------------------

	/**
	 * Converts 4 8-bit bytes into a 32-bit int.
	 * @param fb 4 bytes.
	 */
	public static int toInt(byte[] fb) {
		// Needs at least 4 bytes; a shorter array throws ArrayIndexOutOfBoundsException.
		return ((fb[0] & 0xff) << 24) | ((fb[1] & 0xff) << 16) | ((fb[2] & 0xff) << 8) | (fb[3] & 0xff);
	}

	/**
	 * Does the IP address fall in the range 192.168.x.x, 10.x.x.x, or
	 * 172.[16-31].x.x.
	 */
	public boolean isInternalIP() {
		// The checks cover 192.168/16, 172.16/12 and 10/8.
		return (ip & 0xffff0000) == 0xc0a80000 || (ip & 0xfff00000) == 0xac100000 || (ip & 0xff000000) == 0x0a000000;
	}

	/**
	 * Determine if a peer may be contacted directly. External addresses always
	 * may; internal ones only if this machine's internal IP is internal too and
	 * lies in the same network.
	 * @param hp The peer's address string.
	 */
	public static boolean mayDirectConnect(String hp) {
		Address h = new Address(hp);
		if(!h.isInternalIP()) {
			return true;
		}
		int myIntIP = Main.getMyIntIP();
		Address h1 = new Address(myIntIP, 0);
		if(h1.isInternalIP()) {
			// my IP is internal
			int ip = h.getIP();
			if((ip & 0xff000000) == 0x0a000000) { // 10.xxx.xxx.xxx
				// For a 10.x peer only the first octet has to match.
				return (ip & 0xff000000) == (myIntIP & 0xff000000);
			} else if((ip & 0xfff00000) == 0xac100000) { // 172.[16-31].xxx.xxx
				// For 172.16-31 the first two octets must match, which is narrower than the /12
				// used to classify the address.
				return (ip & 0xffff0000) == (myIntIP & 0xffff0000);
			} else { // 192.168.xxx.xxx
				// For 192.168 the first three octets must match (a /24).
				return (ip & 0xffffff00) == (myIntIP & 0xffffff00);
			}
		}
		// The peer is internal but this machine isn't, so a direct connection is refused.
		return false;
	}

}
