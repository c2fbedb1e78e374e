/*
 * Serves in-memory byte tables through URLs of the "jarres" protocol. The constructor installs the
 * handler as the JVM-wide stream handler factory, which the JVM accepts only once, so only one
 * instance can be built. addResources registers a table of entry bytes under a name, and each
 * opened connection resolves "name!entry" against those tables.
 */
package pexit;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.util.Hashtable;

public class JarHandler extends URLStreamHandler implements URLStreamHandlerFactory {
	private Hashtable resources = new Hashtable();

	public JarHandler () {
		super();
		URL.setURLStreamHandlerFactory(this);
	}

	public void addResources (String name, Hashtable res) {
		resources.put(name, res);
	}

	public class JarURLConnection extends URLConnection {
		private final JarHandler handler;

		public JarURLConnection (URL url) {
			super(url);
			handler = JarHandler.this;
		}

		public void connect () throws IOException {
		}

		/**
		 * Guesses from the file name first and falls back to sniffing the stored bytes; returns
		 * null if reading fails.
		 */
		public String getContentType () {
			String type = URLConnection.guessContentTypeFromName(url.getFile());
			if (type != null)
				return type;
			try {
				InputStream in = getInputStream();
				type = URLConnection.guessContentTypeFromStream(in);
				in.close();
				return type;
			} catch (IOException e) {
				return null;
			}
		}

		/**
		 * For the URL file "/lib!img/a.gif" the leading slash is dropped, "lib" selects the table
		 * and "img/a.gif" the entry; without '!' the result is null.
		 */
		public InputStream getInputStream () throws IOException {
			String f = url.getFile();
			if (f.startsWith("/")) 
				f = f.substring(1);

			int n = f.indexOf('!');
			if (n < 0)
				return null;
			Hashtable res = (Hashtable) JarHandler.getResources(handler).get(f.substring(0, n));
			
			String name = f.substring(n+1);
			if (name.startsWith("/")) 
				name = name.substring(1);
			return new ByteArrayInputStream((byte[]) res.get(name));
		}
	}

	public URLStreamHandler createURLStreamHandler (String protocol) {
		// Only jarres is handled; null lets the JVM use its default handlers.
		if (!protocol.equals("jarres"))
			return null;
		return this;
	}

	protected URLConnection openConnection (URL url) throws IOException {
		return new JarURLConnection(url);
	}

	static Hashtable getResources (JarHandler handler) {
		return handler.resources;
	}
}
