/*
 * Scans a directory tree on a background thread and adds a record for each file not yet recorded.
 * scanRecursive walks the tree and fills in the path, the size and the fields that defaultFields
 * derives from the file name. It then lets a parser accept, skip or stop, and hands the record to
 * the Scanner or to the database and UI. A confirm code threads through the recursion, and
 * parseError maps dialog choices onto it. The added-file count is one static field shared by every
 * scan.
 */
package pexit;

import java.io.File;

import pexit.util.MessageBox;
import pexit.util.Str;

public class ScanDisk
{
	public static
		void scanDisk(String dir,String extensions,int zone,Object[] extra,
						boolean ignoreCase,boolean subDirs,int confirm,
						Scanner scanner,boolean flush)
	{
		String[] suffices;
		Parser[] parsers;
		if (extensions == null || extensions.length() == 0
				||extensions.equals("*") || extensions.equals(".*"))
		{
			suffices = null;
			parsers = null;
		}
		else
		{
			Str st = new Str(extensions);
			st.delimiters = ",";
			suffices = st.getTokens();
			parsers = new Parser[suffices.length];
			for (int l = 0; l < suffices.length; l++)
				parsers[l] = Main.db.getParser(suffices[l]);
		}
		scanDisk(dir,suffices,zone,extra,
				ignoreCase,subDirs,parsers,confirm,scanner,flush);
	}

	private static int filesAdded;
	public final int getFilesAdded() { return filesAdded; }

	public static void scanDisk(final String dir
			,final String[] extensions
			,final int zone,final Object[] extra
			,final boolean ignoreCase,final boolean subDirs
			,final Parser[] parsers
			,final int confirm
			,final Scanner scanner,final boolean refresh)
	{
		new Thread()
		{
			public void run()
			{
				filesAdded = 0;
				Main.status(3,"Scan starting...");
				setPriority(getPriority() - 1);
				String pruned = dir;
				// The trailing separator is dropped, except from a root, so joined child paths do
				// not get a doubled separator.
				if (pruned.endsWith(File.separator) && new File(pruned).getParent() != null)
					pruned = pruned.substring(0,pruned.length() - 1);
				// subDirs false gives limit 1, so the start directory (depth 0) and its direct
				// entries (depth 1) are visited but nothing deeper; -1 means no limit.
				scanRecursive(pruned,extensions,zone,extra,
						ignoreCase,0,subDirs? -1: 1,parsers,confirm,scanner);
				Main.status(3,"Scan finished - "+filesAdded+" added.");
				Main.db.save(zone);
				if (refresh)
				{
					EditList el = Main.ui.getEditList();
					if (el != null)
					{
						Object[] current = Main.ui.getZone();
						if (current != null)
							el.setZone(current);
					}
				}
				if (scanner != null)
					scanner.finished();
			}
		}.start();
	}

	private static int scanRecursive(String path
			,String[] extensions
			,int zone,Object[] extra
			,boolean ignoreCase,int depth,int limit
			,Parser[] parsers,int confirm
			,Scanner scanner)
	{
		if (limit >= 0 && depth > limit)
			return confirm;
		File np = new File(path);
		depth++;
		if (np.isFile())
		{
			Object[] nr = Main.db.getRecord(zone,8,path);
			// skip files already recorded, unless they belong to another zone than extra's
			if (nr == null || (extra != null && !nr[0].equals(extra[0])))
			{
				Parser parser = null;
				if (extensions != null && parsers != null)
				{
					int l;
					for (l = 0; l < extensions.length; l++)
					{
						// With ignoreCase only the path is lower-cased, so suffixes must be lower
						// case to match.
						if ((ignoreCase)? path.toLowerCase().endsWith(extensions[l])
								: path.endsWith(extensions[l]))
						{
							parser = parsers[l];
							break;
						}
					}
					if (l == extensions.length)
						return confirm;
				}
				if (extra == null)
				{
					// Without a template record, "/Search/File" is used when no zone is found for
					// the file or when creating the record fails.
					String zoneName = Main.getZoneForFile(path);
					if (zoneName == null)
						zoneName = "/Search/File";
					try { nr = Main.db.newRecord(zoneName); }
					catch (Exception e) { nr = Main.db.newRecord("/Search/File"); }
				}
				else
					nr = extra.clone();
				nr[8] = np.getPath();
				nr[9] = new Long(np.length());
				// defaultFields replaces this with the current time unless the zone is known not
				// to be file-oriented.
				nr[10] = new Long(np.lastModified());
				defaultFields(nr,true);
				if (parser == null)
					parser = Main.db.getParser(DefaultDB.getSuffix(path));
				if (parser != null)
				{
					// Result 1 adds the file, 0 skips it, and -2 adds it and becomes confirm for
					// later files; any other code, such as -1 or -3, skips it and is returned.
					int result = parser.parse(nr,confirm);
					if (result == -2)
						confirm = result;
					else if (result == 1)
						;//always add
					else if (result != 0)
						return result;
					else //result == 0, don't add
					{
						return confirm;
					}
				}
				filesAdded++;
				if (scanner != null)
					scanner.handle(zone,nr);
				else
				{
					Main.db.addRecord(zone,nr,false);
					Main.ui.add(zone,nr,null,Main.ui.getActionListener(Main.ui.getEditList()));
				}
			}
		}
		else
		{
			Main.status(4,"Scanning: "+path);
			String[] elements = np.list();
			if (elements != null)
				for (int l = 0; l < elements.length; l++)
				{
					confirm = scanRecursive(path + (path.endsWith(File.separator) ? "" : File.separator) + elements[l]
							,extensions
							,zone,extra,
							ignoreCase,depth,limit,parsers,confirm,scanner);
					// Only -1 stops the whole walk; other codes, such as -3, carry on to the next
					// entry as confirm.
					if (confirm == -1)
						return confirm;
				}
		}
		return confirm;
	}

	public static void defaultFields(Object[] nr,boolean canOverwrite)
	{
		try
		{
			// Records of zones that are not file-oriented are left alone; if the lookup throws,
			// the fields are filled anyway.
			Object[] zoneObj = Main.db.getZone(((Number) nr[0]).intValue());
			if (!Main.db.isFileOriented(zoneObj))
				return;
		}
		catch (Exception e) { }
		nr[10] = new Long(System.currentTimeMillis());
		String year = "";
		String path = DefaultDB.getFilePart((String) nr[8]);
		path = path.replace('_',' ');
		// The name is split at hyphens, with underscores read as spaces, so "Band-Song" gives
		// artist "Band" and name "Song".
		Str st = new Str(path,"-");
		st.skipwhite = true;
		String artist = st.getToken();
		String name = st.getToken();
		if (name == null)
		{
			// Without a hyphen, runs of letters, digits and spaces form chunks: "Band (Live) Song"
			// gives artist Band, name Song and year "Live "; a single chunk becomes the name
			// alone.
			int ct = 0;
			int mode = 0;
			outer: for (;;)
			{
				if (ct >= path.length())
					switch (mode)
					{
						case 0: return;
						case 1: name = artist; artist = null;
						default: break outer;
					}
				StringBuffer sb = new StringBuffer();
				try
				{
					while(Character.isJavaLetterOrDigit(path.charAt(ct))
							|| Character.isSpace(path.charAt(ct)))
						sb.append(path.charAt(ct++));
				}
				catch (StringIndexOutOfBoundsException sioobe) { /*ok*/ }
				ct++;
				if (sb.length() == 0)
					continue;
				String chunk = sb.toString().trim();
				switch (mode)
				{
					case 0: artist = chunk; break;
					case 1: name = chunk; break;
					default:
							year = year + name + " ";
							name = chunk; break;
				}
				mode++;
			}
		}
		String tok;
		// Each further segment pushes the current name into year, so "A-B-C" gives name C and year
		// "B ".
		while ((tok = st.getToken()) != null)
		{
			year = year + name + " ";
			name = tok;
		}
		if (5 < nr.length && artist != null
			&& (canOverwrite || nr[5] == null))
			nr[5] = (artist);
		if (3 < nr.length && (canOverwrite || nr[3] == null))
			nr[3] = (name);
		if (4 < nr.length && (canOverwrite || nr[4] == null))
		{
			if (year != "")
				nr[4] = year;
			else
				nr[4] = path;
		}
	}

	public static int parseError(String path,String text)
	{
		// Maps dialog choices to scan codes: Include 1, Include All -2, Skip 0, Skip All -3, and
		// any other result -1; with the frame hidden it returns 0.
		if (!Main.getFrame().isVisible())
			return 0;
		String[] answers = new String[] { "Include", "Include All",
						"Skip", "Skip All", "Quit" };
		int result = MessageBox.confirm(Main.getFrame(),path,text,answers);
		switch (result)
		{
			case 0: return 1;
			case 1: return -2;
			case 2: return 0;
			case 3: return -3;
			default: return -1;
		}
	}
}
