/*
 * A Runnable queued by linkActivated that loads a URL or markup into a pane on the event thread,
 * restores the cursor and refits the pane.
 */
package pexit.plugins;

import java.awt.Cursor;
import java.io.IOException;
import java.net.URL;

import javax.swing.SwingUtilities;
import javax.swing.text.Document;
import javax.swing.text.EditorKit;

import pexit.Main;

class PageLoader implements Runnable {
	URL url;
	Cursor cursor;
	String text;
	MinJEditorPane pane;
	private final HTMLHandler handler;

	PageLoader(HTMLHandler handler, MinJEditorPane pane, URL url, String markup, Cursor crs) {
		super();
		this.handler = handler;
		this.pane = pane;
		this.url = url;
		this.text = markup;
		cursor = crs;
	}

	public void run() {
		if (url == null && text == null) {
			pane.setAllCursor(cursor);
			pane.fixUp();
			return;
		}
		// Saved so that a failed load can put back the previous content.
		Document d = pane.getDocument();
		EditorKit k = pane.getEditorKit();
		synchronized (pane.getTreeLock()) {
			try {
				if (url != null)
					pane.setPage(url);
				else {
					pane.setContentType("text/html");
					pane.setText(text);
				}
			} catch (IOException ee) {
				// the page's kit may already be set: the old document goes back with its own kit
				pane.setEditorKit(k);
				pane.setDocument(d);
				pane.removeBadLink(url);			
				Main.status(2, "Failed to display: " + ee.getMessage());
			} finally {
				url = null;
				// After markup is set the loader queues itself again; with both fields now null,
				// that second run only restores the cursor and refits after the new layout.
				if (text != null) {
					text = null;
					SwingUtilities.invokeLater(this);
				} else
					pane.setAllCursor(cursor);
				pane.fixUp();	
			}
		}
	}
}
