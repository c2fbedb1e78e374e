package pexit;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.net.URL;
import java.util.Vector;

import pexit.util.Str;

/*
 * Server list HTML parser. This module can also read other HTML tables.
 * The read helper can be overridden if necessary.
 */
public class ServerListParser {
	/**
	 * EOR and NULL are negative so they never match a column type in columns.
	 */
	public static final int EOR = -2; // Reached the end of the record.
	public static final int NULL = -1; // No tag or token of interest.
	public static final int IP = 0;
	public static final int PORT = 1;
	public static final int STRING = 2;
	public static final int IPPORT = 3;
	protected static final String URL_PREFIX = "http://";
	private static final String[] NEW_RECORD_TAGS =
			new String[] {"<tr", "<span"};
	private static final String[] END_RECORD_TAGS =
			new String[] {"</tr", "</span"};
	private int pendingChar = EOR;
	protected Vector raw;
	
	public boolean parseHTML(URL url, String output, int[] columns, String start) {
		return parseHTML(url, output, columns, start, false);
	}
	/**
	 * Parses the server list and saves the selected columns to output.
	 * Saves the raw record text if desired.
	 * @param url where the servers are published
	 * @param output name of local working file
	 * @param columns the token types of the columns to save
	 * @param start text which starts substantive information on page
	 * @param keepRaw true to also save raw record text
	 * @return true for success, false for connection or parse error
	 */
	public boolean parseHTML(URL url, String output, int[] columns, String start,
					boolean keepRaw) {
		BufferedReader input = null;
		PrintWriter out = null;
		// Reset so a second parse does not start with a character left from the previous stream.
		pendingChar = EOR;
		try {
			String[] address = null;
			int columnCount = columns.length, index = 0;
			Object addressSetup = null;
			String rawText = "", tag;
			boolean saveRawText = true;
			// With no start text, every tag counts from the beginning.
			boolean start2 = start == null;
			if (keepRaw) raw = new Vector();
			input = new BufferedReader(
							new InputStreamReader(url.openStream()));
			out = new PrintWriter(new BufferedWriter(new FileWriter(output)));
			while ((tag = readTag(input)) != null) {
				String tag1 = tag.toLowerCase();
				// Skips everything up to and including the first tag containing start, compared in
				// lower case.
				if (!start2 && start != null) {
					if (tag1.indexOf(start) >= 0) start2 = true;
					continue;
				}
				if (isNewRecord(tag1)) {
					address = new String[columnCount];
					index = 0;
					if (keepRaw) {
						if (saveRawText && rawText.length() > 0) {
							raw.addElement(rawText);
							rawText = "";
						}
					}
				}
				if (keepRaw) {
					if (tag1.charAt(0) != '\r' && tag1.charAt(0) != '\n')
						rawText += tag1;
					if (isEndRecord(tag1) && rawText.length() > 0) {
						raw.addElement(rawText);
						rawText = "";
					}
				}
				// Only text between tags inside a record is classified; markup never fills a
				// column.
				if (address == null || tag1.startsWith("<")) continue;
				int type = classify(tag1);
				if (type == NULL || type == EOR) continue;
				int columnType;
				for (columnType = 0; columnType < columnCount; columnType++)
					if (columns[columnType] == type) break;
				// Each column keeps its first matching token; later tokens of the same type are
				// ignored.
				if (columnType != columnCount && address[columnType] == null) {
					address[columnType] = tag1;
					// A line is written only once every column is filled; incomplete records are
					// dropped at the next record start.
					if (++index == columnCount) {
						StringBuffer line = new StringBuffer();
						boolean nonNull = false;
						for (int i = 0; i < columnCount; i++) {
							if (address[i] != null) nonNull = true;
							line.append(address[i] + " ");
						}
						// Removes the trailing space added after the last column.
						line.setLength(line.length() - 1);
						if (nonNull) out.println(line.toString());
						address = null;
					}
				}
			}
			if (keepRaw) raw.addElement(rawText);
		}
		catch (Exception e) {
			// Any failure returns false without closing the streams.
			return false;
		}
		if (input != null) try { input.close(); } catch (Exception e) {}
		if (out != null) {
			try {
				out.flush();
				out.close();
			} catch (Exception e) {}
		}
		return true;
	}
	protected static boolean isNewRecord(String tag) {
		for (int i = 0, n = NEW_RECORD_TAGS.length; i < n; i++)
			if (tag.indexOf(NEW_RECORD_TAGS[i]) >= 0) return true;
		return false;
	}
	protected static boolean isEndRecord(String tag) {
		for (int i = 0, n = END_RECORD_TAGS.length; i < n; i++)
			if (tag.indexOf(END_RECORD_TAGS[i]) >= 0) return true;
		return false;
	}
	private static int classify(String token) {
		if (token == null || token.length() <= 0) return NULL;
		String[] out = new Str(token, ".").getTokens();
		int n = out.length, ip, ipport, number, i;
		// Four dot-separated parts may be an IP or IP:port; one part may be a port number or plain
		// text.
		ip = ipport = n == 4 ? 1 : 0;
		number = n == 1 ? 1 : 0;
		ip = n == 1 ? 1 : 0;
		int index = 0;
		for (i = 0; i < n; i++) {
			try {
				index = Integer.parseInt(out[i]);
			} catch (Exception e) {
				// A non-number in the fourth part may be "digits:port", for example "80:8080".
				if (ipport == 1 && i == 3) {
					out = new Str(out[i], ":").getTokens();
					if (out.length != 2) return STRING;
					try {
						Integer.parseInt(out[0]);
						Integer.parseInt(out[1]);
						return IPPORT;
					} catch (Exception e1) { return STRING; }
				}
				else if (ipport == 1) return STRING;
				else if (ip == 1) {
					for (int j = 0; j < out[i].length(); j++)
						if (out[i].charAt(j) == '\r' || out[i].charAt(j) == '\n')
							return EOR;
					return STRING;
				}
			}
		}
		if (number == 1) {
			// Example: "8080" is a port, while "80" or "70000" counts as a string.
			if (index > 128 && index < 65536) return PORT;
			else return STRING;
		} else if (ipport == 1) return IP;
		else return STRING;
	}
	/**
	 * Read either one tag or the text up to the next tag.
	 **/
	private String readTag(Reader in) {
		StringBuffer out = new StringBuffer();
		try {
			// A '<' that ended the previous text run is kept in pendingChar and starts the next
			// token.
			int ti = pendingChar == EOR ? read(in) : pendingChar;
			if (ti == -1) return null;
			boolean tag = ti == '<';
			out.append((char) ti);
			while (true) {
				ti = read(in);
				if (ti == -1) {
					// NULL is not EOR, so the next call returns -1 at once and parsing ends.
					pendingChar = NULL;
					break;
				}
				out.append((char) ti);
				if (tag) {
					if (ti == '>') {
						pendingChar = EOR;
						break;
					}
				}
				else if (ti == '<') {
					pendingChar = ti;
					// The '<' belongs to the next tag, so it is taken off this text.
					out.setLength(out.length() - 1);
					break;
				}
			}
		} catch (Exception e) {
			// A read error ends the stream; the next call returns null.
			pendingChar = NULL;
		}
		return out.toString();
	}
	/**
	 * Reads a character. Override.
	 * @return int of character or -1 for eof
	 * @throws <code>IOException</code>
	 */
	protected int read(Reader r) throws IOException {
		return r.read();
	}
	
	/**
	 * Return vector of records in raw form.
	 **/
	public Vector getRaw() {
		return raw;
	}
}
