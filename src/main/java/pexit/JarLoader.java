/*
 * Loads plugin archives into memory. Each zip entry is read whole, classified by content sniffing
 * or by extension, and stored in a resource table, while class entries are collected by class
 * name. The public loadJar builds a Loader over that table, loads each collected class and
 * registers every concrete Plugin implementation with Main. DLLs, nested JARs and some help files
 * are written to disk, and each nested JAR written anew is loaded in turn.
 */
package pexit;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.util.Hashtable;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import pexit.util.Str;

public class JarLoader {
	private static Class pluginClass;
	private static final boolean debug = false;

	public static String MANIFEST = "manifest/manifest";
	public static String APP_JAVAVM = "application/java-vm";
	public static String APP_JAVASEROBJ = "application/java-serialized-object";
	public static String UNDEFINED = "input-stream/input-stream";
	public static String APP_X_JAVASEROBJ = "application/x-java-serialized-object";
	public static String IMAGE_GIF = "image/gif";
	public static String IMAGE_JPEG = "image/jpeg";
	public static String TXT_HTML = "text/html";
	public static String TXT_KWIC = "text/x-kwic";
	public static String APP_DLL = "application/dll";
	public static String APP_JAR = "application/jar";

	static {
		pluginClass = null;
		try {
			pluginClass = Class.forName("pexit.Plugin");
		} catch (ClassNotFoundException e) {
		}
	}

	/**
	 * Loads every file in dir whose lower-cased suffix equals suffix, or every file when suffix is
	 * null; an unreadable or missing directory loads nothing.
	 */
	public static void loadJars (String dir, String suffix, boolean persistent, boolean disallow) {
		File fromzip;
		String files[];

		fromzip = new File(dir);
		files = fromzip.list();
		if (files == null)
			return;
		
		// Sorting makes archives load in name order.
		HSort.hsort(new CompareStrings(), files);
		for (int i = 0; i < files.length; i++) {
			String sf;

			sf = DefaultDB.getSuffix(files[i]).toLowerCase();
			if (suffix == null || suffix.equals(sf)) {
				Main.status(4, "Loading plugins from: " + files[i]);
				loadJar(fromzip.getPath() + File.separator + files[i], persistent, disallow);
			}
		}
	}

	/**
	 * Any Throwable while loading or instantiating a class skips just that class. Only
	 * non-interface Plugin types are created, through their no-argument constructor.
	 */
	public static Loader loadJar (String f, boolean persistent, boolean disallow) {
		Hashtable res = new Hashtable();
		Vector fromzip = loadJar(f, res, disallow);
		Loader loader = new Loader(f, res);

		for (int i = 0, l = fromzip.size(); i < l; i++) {
			Class cls;

			cls = null;
			try {
				cls = loader.loadClass((String)fromzip.elementAt(i), true);
				cls.getInterfaces();	
				if (pluginClass.isAssignableFrom(cls) && !cls.isInterface()) {
					Plugin plugin;
					
					plugin = (Plugin)cls.newInstance();
					Main.addPlugin(cls.getName(), plugin, persistent);
				}
			} catch (Throwable t) {
				continue;
			}
		}
		return loader;
	}

	/**
	 * Returns the class names found in the archive and fills res with entry data keyed by name. A
	 * missing file yields an empty vector; a read error stops at that entry but keeps what was
	 * already collected.
	 */
	private static Vector loadJar (String file, Hashtable res, boolean disallow) {
		BufferedInputStream bin;
		String path = null;

		Vector fromzip;

		fromzip = new Vector();
		try {
			// path includes filename so we want only path to zip file if any
			int at = file.lastIndexOf(File.separatorChar);
			// Directory of the archive with its trailing separator, or null for a bare file name;
			// nested DLLs and JARs are written there.
			path = (at>=0)?file.substring(0, at+1):null;
			bin = new BufferedInputStream(new FileInputStream(file));
		} catch (FileNotFoundException fe) {
			return fromzip;
		}

		ZipInputStream zin = null;
		ZipEntry ze;
		byte[] buf = new byte[1024];

		String type;
		try {
			zin = new ZipInputStream(bin);

			ze = null;
			//Retrieve all class names and their classdata
        	while ((ze = zin.getNextEntry()) != null) {
				String name;
				int len;
				byte classdata[];

				type = null;
				name = ze.getName();
				ByteArrayOutputStream cout = new ByteArrayOutputStream();
				while ((len = zin.read(buf)) >= 0) {
					cout.write(buf, 0, len);
				}
				classdata = cout.toByteArray();
				len = classdata.length;
				if (isManifestName(name))
					type = MANIFEST;
				if (type == null) {
					InputStream tin = new ByteArrayInputStream(classdata);
					type = guessContentTypeFromStream(tin);
					tin.close();
				}
				// An entry sniffed as a serialized object but named ".class" is treated as class
				// bytes.
				if (type == APP_X_JAVASEROBJ) {
					int i = name.lastIndexOf(".");
					if (i > -1 && name.substring(i).equals(".class"))
						type = APP_JAVAVM;
				}
				// support files .jar .html dll kwic 
				if (type == null) {
					String name2 = name.toLowerCase();
					if (name2.endsWith(".dll")) {
						type = APP_DLL;
					} else if (name2.endsWith(".jar")) {
						type = APP_JAR;
					} else if (name2.endsWith(".html") || name2.endsWith(".htm")) {  
						type = TXT_HTML;
					} else if (name2.endsWith(".kwic")) {
						type = TXT_KWIC;
					} else {
						type = UNDEFINED;
					}
				}
				// Manifest entries match no storing branch and are dropped. Serialized objects are
				// keyed without their four-character extension, so "a/b/C.ser" becomes "a.b.C".
				if (type.startsWith(APP_JAVASEROBJ)) {
					// immediately serializable 
					res.put(name.substring(0, name.length()-4).replace('/', '.'), classdata);
				} else if (type.startsWith(APP_JAVAVM)) {
					String clsname = name.replace('/', '.');
					// Despite its name this is the class name: "a/b/C.class" gives "a.b.C".
					String pckNm = clsname.substring(0, clsname.lastIndexOf('.'));
					// With disallow set, classes rejected by isAllowedClass are neither listed nor
					// stored.
					if (!disallow || isAllowedClass(pckNm)) {
						fromzip.addElement(pckNm);
						res.put(clsname, classdata);
					}
				} else if (type.equals(MANIFEST)) {
				} else if (type.startsWith(APP_X_JAVASEROBJ)) {
					// Stored under both the dotted and the slash form of the entry name.
					res.put(name.replace('/', '.'), classdata);
					res.put(name, classdata);
				} else if (type.startsWith(IMAGE_GIF) || type.startsWith(IMAGE_JPEG)) {
					if (!saveHelpFile(name, classdata, res)) 
						res.put(name, classdata);
				} else if (type.equals(APP_DLL) || type.equals(APP_JAR)) {
					boolean saved;
					int sep;
					// The backslash is tried first, so sep is the separator that actually occurs
					// in the name.
					int at = name.lastIndexOf(sep='\\');
					String fullname;
					if (at < 0)
						at = name.lastIndexOf(sep='/');

					// Entries under "pexit/" go below Main.home with the six-character prefix cut,
					// so "pexit/lib/x.dll" becomes Main.home + "lib/x.dll"; targets resolving
					// outside home are skipped.
					if (at >= 0 && name.startsWith("pexit" + (char)sep)) {
						fullname = Main.home + name.substring(6); // file: relative to pexit subdir
						if (!isBelow(Main.home, fullname))
							continue;
					} else {
						// Other entries keep only their base name beside the archive, so
						// "native/x.dll" from "/p/a.jar" goes to "/p/x.dll".
						fullname = (at >= 0)?name.substring(at+1):name;	
						if (path != null) 
							fullname = path + fullname;
					}
					saved = writeIfChanged(fullname, classdata);
 					// The table maps the entry to its disk path even when the file was left
 					// unchanged.
 					res.put(name, fullname);
					if (saved && type.equals(APP_JAR)) {
						// load newly written JAR files immediately
						loadJar(toNativePath(fullname), false, disallow);
					}
				} else if (type.startsWith(TXT_HTML) || type.equals(TXT_KWIC)) {
					if (!saveHelpFile(name, classdata, res)) 
						res.put(name, classdata);
				} else {
					try {
						res.put(name, classdata);
					} catch (Exception ex) {
					}
				}
        	}
		} catch (java.io.EOFException e) {
		} catch (IOException ioe) {
		} catch (Throwable t) {
			debug("Caught " + t + " in loadit()");
		} finally {
        	if (zin != null)
            	try {
              		zin.close();
            	} catch (Exception e2) {
            	}
		}
		return fromzip;
	}

	/**
	 * Turns both slash kinds into the platform separator.
	 */
	private static String toNativePath (String path) {
		return path.replace('/', File.separatorChar).replace('\\', File.separatorChar);
	}

	/**
	 * Compares canonical paths, so ".." segments are resolved first; a null or empty base means
	 * the working directory.
	 */
	private static boolean isBelow (String base, String fullname) {
		try {
			String dir = new File((base == null || base.length() == 0) ? "." : base).getCanonicalPath();
			// The trailing separator keeps a base of "/a" from matching "/ab/x".
			if (!dir.endsWith(File.separator))
				dir = dir + File.separator;
			return new File(fullname).getCanonicalPath().startsWith(dir);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Writes entries found under a "help" folder to Main.home and records the disk path in res;
	 * false tells the caller to keep the bytes in memory instead.
	 */
	private static boolean saveHelpFile (String name, byte[] classdata, Hashtable res) {
		int i, from;
		String fullname; 

		from = name.lastIndexOf('\\');	
		if (from < 0)
			from = name.lastIndexOf('/');
		if (from < 0)
			return false;
		
		// Every occurrence of the separator found is made native, so later checks can use
		// File.separatorChar.
		fullname = name.replace(name.charAt(from), File.separatorChar); // ensure Windows/UNIX consistency
		if ((i = fullname.indexOf("help" + File.separatorChar)) >= 0) {
			fullname = fullname.substring(i);
			i = Str.count(fullname, File.separatorChar);
			// One separator allows "help/x.html"; two are allowed only inside help/plugins/ or
			// help/trusted/. "docs/help/plugins/p.html" passes, "help/img/a.gif" does not.
			if (i == 1 ||
				(i == 2 && (fullname.startsWith("help" + File.separatorChar + "plugins" + File.separatorChar) ||
					fullname.startsWith("help" + File.separatorChar + "trusted" + File.separatorChar)))) {
				// help files are written below the home directory
				fullname = Main.home + fullname;
				writeIfChanged(fullname, classdata);
				res.put(name, fullname);
				return true;
			}
		}
		return false;
	}

	// only write if the length changed
	private static boolean writeIfChanged (String msg, byte[] data) {
		// A missing file reports length 0, so empty data is never written. Otherwise it creates
		// missing parent directories, returns true after a full write and false on any failure.
		File file = null;
		String path;

		path = msg;
		try {
			file = new File(path);
			if (data.length == file.length())
				return false;
		} catch (Exception e) {
		}
		try {
			if (file != null) {
				// create path if necessary
				File parent = file.getParentFile();
				if (!parent.isDirectory())	
					parent.mkdirs();
			}
			FileOutputStream fout = new FileOutputStream(path);
			fout.write(data);
			fout.flush();
			fout.close();
			return true;
		} catch (Exception ex) {
			return false;
		}
	}

	/**
	 * Given a dotted class name, refuses any name starting with "java" and names directly in
	 * pexit: "pexit.Foo" is refused, "pexit.ui.Foo" and names without a dot pass.
	 */
	private static boolean isAllowedClass (String name) {
		int i;
		String pkg;

		if ((i = name.indexOf('.')) < 0)
			return true;
		pkg = name.substring(0, i);
		if (pkg.equals("java") || pkg.equals("pexit") && name.indexOf('.', i+1) < 0)
			return false;
		return true;
	}

	private static void debug (String msg) {
	}

	/**
	 * Falls back to spotting the 0xAC 0xED serialization header when the standard guess finds
	 * nothing.
	 */
	public static String guessContentTypeFromStream (InputStream is) throws IOException {
		String type = URLConnection.guessContentTypeFromStream(is);
		if (type != null)
			return type;
		// The stream must support mark and reset so the peeked bytes are restored for the caller.
		is.mark(10);
		int c1 = is.read();
		int c2 = is.read();
		int c3 = is.read();
		int c4 = is.read();
		int c5 = is.read();
		int c6 = is.read();
		int c7 = is.read();
		is.reset();
		if (c1 == 0xAC && c2 == 0xED)
			return APP_JAVASEROBJ;
		return null;
	}

 	/**
 	 * Case-insensitive match on the standard jar manifest path, with or without a leading slash.
 	 */
 	public static boolean isManifestName(String name) {
		if (name.charAt(0) == '/')
			name = name.substring(1, name.length());
		if (name.toUpperCase().equals("META-INF/MANIFEST.MF"))
			return true;
		return false;
	}
}
