/*
 * Shows HTML pages, image files and chat markup in Swing editor panes, either in a new top-level
 * window or inside a caller's container. Every display path builds a MinJEditorPane through
 * createPane and uses imageMarkup and getURL to turn the location into either a URL or literal
 * markup. It then calls linkActivated, which updates the address field, records the entry in the
 * pane's history and queues a PageLoader on the Swing event thread. Back, forward, typed addresses
 * and clicked links in the pane all call linkActivated on this handler again. Many of the handler
 * and chat methods return null or do nothing.
 */
package pexit.plugins;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Window;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;

import pexit.ChatHandler;
import pexit.ChatViewer;
import pexit.Copier;
import pexit.DBFile;
import pexit.DefaultHandler;
import pexit.DefaultPlugin;
import pexit.Handler;
import pexit.HandlerCallback;
import pexit.Main;
import pexit.MessageDataInput;
import pexit.MessageDataOutput;
import pexit.Util;
import pexit.Zone;

public class HTMLHandler extends DefaultPlugin implements Handler, ChatHandler {
	protected static final String TITLE = "HTML Browser";
	protected String FILETYPE = "text/html";

	/**
	 * Availability is judged by whether a JPanel can be constructed; any Throwable from that
	 * construction makes the plugin report false.
	 */
	public boolean load() {
		try {
			new JPanel();
			return true;
		} catch (Throwable t) {
		}
		return false;
	}

	public Copier getCopier(int zone, String uid, String from, int flags, 
		long checksum, long filetime, InputStream in, OutputStream out)
	{
		return null;
	}

	public Object handle(String title, Object[] file, boolean handle, 
		HandlerCallback cb)
	{
		// Where the location sits in the file record depends on the zone in slot 0:
		// playlist-oriented zones keep it at index 3, all others at index 8.
		if (Main.db.isPlaylistOriented(((Zone) file[0]).intValue()))
			return handle((String) file[3], handle, cb);
		else
			return handle((String) file[8], handle, cb);
	}

	public Object handle(String location, boolean handle, HandlerCallback cb) {
		MinJEditorPane doc = null;
		if (handle) {
			doc = createPane(location, null, true, false);
			String markup = imageMarkup(location, true);
			linkActivated(doc,
			  markup == null ? getURL("file:///" + location) : null, markup,
			  true);
		}
		if (cb != null)
			cb.handled(location, 1);
		return doc;
	}

	public void handle(Copier cp, long offset, boolean handle, 
		HandlerCallback handlerCallback)
	{
		// An offset of -1 means the transfer is still pending, so DefaultHandler.waitForTransfer
		// takes over; otherwise the file is shown only once progress equals size.
		if (offset != -1) {
			if (cp.getProgress() == cp.getSize())
				handle(cp.getFile(), handle, handlerCallback);
		} else
			DefaultHandler.waitForTransfer(cp, 0, -1, handle, handlerCallback, this);
	}

	public void sendChat(int zone, String uid, String from, String chat, 
		String subject, MessageDataOutput out, Object[] files, boolean display, 
		long id)
	{
		// FILETYPE goes to the UI in the position after from, and the chat text itself is not
		// passed on.
		Main.ui.sendChat(
			zone, 
			uid, 
			from, 
			FILETYPE, 
			subject, 
			files, 
			display, 
			1
			);
	}

	public Vector handle(int zone, String key, ChatViewer viewer, String from,
		String to, String about, String topic, String subject, Object[] files,
		int index, int range, boolean match, long id, boolean tx, 
		boolean display, boolean current)
	{
		// An empty subject shows nothing, and this method returns null on every path.
		if (subject.length() == 0)
			return null;
		// A prefix between two '!' characters is stripped, so "!x!<b>hi</b>" becomes "<b>hi</b>";
		// with no closing '!' the subject is kept whole.
		if (subject.charAt(0) == '!') {
			int end = subject.indexOf('!', 1);
			if (end >= 0)
				subject = subject.substring(end + 1);
			if (subject.length() == 0)
				return null;
		}
		if (subject.charAt(0) == '<' || subject.indexOf(':') > 1) {
			TitlePanel panel = new TitlePanel(this, "Message From: " + from);
			panel.setLayout(new BorderLayout());
			// For markup addImageTag is false, so imageMarkup hands the subject back as text to
			// render; for URLs it is true, so image file: URLs get wrapped in an img tag.
			handle(subject, 
			panel, false, false, subject.charAt(0) != '<');
			viewer.append(panel);
		}
		return null;
	}

	/**
	 * With cont null the pane opens in a new window; the url is then loaded either as text or as a
	 * URL, as imageMarkup decides.
	 */
	public Object handle(
		String url, 
		Container cont, 
		boolean doControls, 
		boolean inputLocation,
		boolean addImageTag 	// add a <img src=...> for image URLs
		) 
	{
		MinJEditorPane ds = createPane(url, cont, doControls, inputLocation);

		String markup = imageMarkup(url, addImageTag);
		linkActivated(ds, markup == null ? getURL(url) : null, markup, true);
		return ds;
	}

	public Object[][] saveFile(
		int zone, Object[] dir, Object[] fileList, boolean private_
	)
	{
		return null;
	}

	public Object[] loadFile(Object[] args) {
		return null;
	}

	public void setZone(Object[] zone) {
	}

	/**
	 * With cont null a new UI window hosts the panel, and closing it only hides it. The pane is
	 * then marked homemade, gets a preview length of -1 (so its preferred size is its minimum) and
	 * sits in a JScrollPane. With a container the panel is added to it, the preview length is
	 * url.length() (so url must be non-null), and the pane goes in without scrolling.
	 */
	MinJEditorPane createPane(
		String url, 
		Container cont, 
		boolean buttons, 
		boolean inputField
	) {
		TitlePanel panel = new TitlePanel(this, "Pexit Browser - " + url);
		MinJEditorPane ds;
		Container rcont; //real container
		
		final boolean homemade;

		if (cont == null) {					//create it
			homemade = true;
			Window w = (Window) Main.ui.getWindow(Main.ui.newWindow(panel), false);
			w.addWindowListener(new WindowAdapter() {
				public void windowClosing(WindowEvent e) {
					((Component) e.getSource()).setVisible(false);
				}
			});
			w.show();
			rcont = ((RootPaneContainer) w).getContentPane();
		} else {										//use it
			homemade = false;
			rcont = cont;
			rcont.add(panel);
		}

		panel.setBackground(rcont.getBackground());
		panel.setLayout(new BorderLayout());
		ds = new MinJEditorPane(
			this,
			homemade ? -1 : url.length(),
			rcont,						/* container */
			panel, 						/* panel */
			url, 
			buttons,
			inputField
			);
		ds.setEditable(false);		
		// The pane listens to itself, so clicked links come back to linkActivated.
		ds.addHyperlinkListener(ds);
		ds.setHomemade(homemade);
		if (homemade)
			panel.add(new JScrollPane(ds), BorderLayout.CENTER);
		else
			panel.add(ds, BorderLayout.CENTER);

		return ds;
	}
	
	private String imageMarkup(
		String 	location,
		boolean addImageTag
	) {
		if (addImageTag) {
			String url = Util.fixURL(location);
			String lc = url.toLowerCase();
			if (lc.startsWith("file:") &&
				!(lc.endsWith(".html") || lc.endsWith(".htm")))
			{
				return "<html><body><img src=\"" + url + "\"></body></html>";
			}
		} else
			return location;
		
		return null;
	}

	/**
	 * Malformed input posts a status message and returns null; linkActivated then treats the load
	 * as having no URL.
	 */
	private URL getURL(String url) {
		url = url.trim();
		try {
			return new URL(url);
		} catch (MalformedURLException mue) {
			Main.status(2, "Failed to display: " + mue.getMessage());
			return null;
		}
	}

	public void addActionListener(Object o, ActionListener al) {
		((MinJEditorPane)o).addActionListener(al);
	}

	public void removeActionListener(Object o, ActionListener al) {
		((MinJEditorPane)o).removeActionListener(al);
	}

	public void setURL(Object o, int direction, String url) {
		((MinJEditorPane)o).setURL(direction, url);
	}

	public void setControlsVisible(Container c, boolean bool) {
		MinJEditorPane mdp = getMinJEditorPane(c);
		if (mdp != null)
			mdp.setControlsVisible(bool);
	}

	public String getURL(Container c) {
		MinJEditorPane mdp = getMinJEditorPane(c);
		if (mdp != null)
			return mdp.getURL();
		return null;
	}

	/**
	 * Depth-first search in component order, returning the first pane found or null.
	 */
	public MinJEditorPane getMinJEditorPane(Container c) {
		if (c instanceof pexit.plugins.MinJEditorPane)
			return (pexit.plugins.MinJEditorPane)c;
		for (int i=0, stop=c.getComponentCount(); i<stop; i++) {
			Component o = c.getComponent(i);
			if (o instanceof Container) {
				MinJEditorPane mdp = 
					getMinJEditorPane((Container) o);
				if (mdp != null)
					return mdp;
			}
		}
		return null;
	}

	/**
	 * Normally exactly one of next and nextMarkup is non-null; if both are null, PageLoader only
	 * restores the cursor and refits the pane. The wait cursor set here is undone by PageLoader
	 * with prev.
	 */
	protected void linkActivated(
		MinJEditorPane doc,
		URL next, 
		String nextMarkup,  
		boolean notify
	) {
		final MinJEditorPane editor = doc;
		final Cursor prev = editor.getCursor();
		final Cursor wc = Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);
		final Cursor crs = prev;
		final URL url = next;
		final String markup = nextMarkup;
		editor.setAllCursor(wc);
		if (editor.url != null) {
			if (url != null) {
				String t = url.toString();
				if (t.startsWith("file:"))		/* show file: URLs with an extra slash */
					t = "file:/" + t.substring(5);
				editor.url.setText(t);
			} else
				editor.url.setText(markup);
		}
		// Back and forward pass notify false, so replaying history does not push new entries; the
		// URL is recorded when present, otherwise the markup.
		if (notify) 
			editor.addForward(url != null ? (Object) url : (Object) markup);

		final PageLoader pl = new PageLoader(this, editor, url, markup, crs);

		// Loading is deferred to the event thread so this call returns at once.
		SwingUtilities.invokeLater(pl);
	}

	/**
	 * Objects that are not panes are ignored.
	 */
	public void linkActivated(Object o, URL url, String markup, boolean notify) {
		if (o instanceof MinJEditorPane)
			linkActivated((MinJEditorPane) o, url, markup, notify);
	}

	public String getSuffixes() {
		return ".html,.htm,.gif,.jpg,.jpeg,text/html,text/http";
	}

	public String getTitle() {
		return TITLE;
	}

	/**
	 * Only a pane whose window createPane made is removed from the UI; an embedded pane is left to
	 * its container's owner, and null is ignored.
	 */
	public void stop(Object o) {
		if (o == null)
			return;
		if (((MinJEditorPane)o).getHomemade()) {
			Component c = ((MinJEditorPane)o).getComponent();
			Main.ui.remove(c);
		}
	}

	public int getVersion() {
		return 33751040;
	}

	public MessageDataOutput newMessageDataOutput() {
		return null;
	}

	public MessageDataInput newMessageDataInput(
		String zone, String uid, long id)
	{
		return null;
	}

	public DBFile[] getChatfileRecords(String uid) {
		return null;
	}

	public Object[] getAttachments(String uid, Object[] record) {
		return null;
	}

	public String makeOutputFileName(String dir, String uid) {
		return null;
	}

	public boolean isBody(Object[] oa) {
		return false;
	}
}
