package pexit.plugins;

import java.awt.Cursor;
import java.io.IOException;
import java.net.URL;

import javax.swing.SwingUtilities;
import javax.swing.text.Document;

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
		Document d = pane.getDocument();
		synchronized (pane.getTreeLock()) {
			try {
				if (url != null)
					pane.setPage(url);
				else {
					pane.setContentType("text/html");
					pane.setText(text);
				}
			} catch (IOException ee) {
				pane.setDocument(d);
				pane.removeBadLink(url);			
			} finally {
				url = null;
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
