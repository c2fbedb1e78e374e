/*
 * A JPanel carrying a fixed title, returned by both getName and getTitle, plus a last-active value
 * that starts at -1.
 */
package pexit.plugins;

import javax.swing.JPanel;

import pexit.Action;
import pexit.LastActive;
import pexit.Paintable;

class TitlePanel extends JPanel implements Paintable, LastActive {
	private String title;
	protected int lastActive;
	private final HTMLHandler handler;

	public TitlePanel(HTMLHandler handler, String title) {
		super();
		this.handler = handler;
		lastActive = -1;
		this.title = title;
	}

	public String getName() {
		return title;
	}

	public String getTitle() {
		return title;
	}

	public Action[] getActions() {
		return null;
	}

	public void close() {
	}

	public void setLastActive(int lastActive) {
		this.lastActive = lastActive;
	}

	public int getLastActive() {
		return lastActive;
	}
}
