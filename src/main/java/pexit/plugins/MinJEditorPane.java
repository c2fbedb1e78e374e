/*
 * A read-only editor pane with optional Back/Forward buttons and an address field, keeping a
 * navigation history of URL and markup String entries. Each navigation goes through
 * HTMLHandler.linkActivated: addForward appends entries, goBack and goForward move position, and
 * removeBadLink drops a failed last entry. After page or ancestor changes the pane refits itself
 * and revalidates its window's content pane. User navigation is reported to action listeners with
 * the target as the command, prefixed by "+" for forward or "-" for back.
 */
package pexit.plugins;

import java.awt.AWTEventMulticaster;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.net.URL;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.RootPaneContainer;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import pexit.Main;
import pexit.Util;

class MinJEditorPane extends JEditorPane implements HyperlinkListener {
	/**
	 * length is the preview length from createPane, and a negative value makes the preferred size
	 * equal the minimum size; maxWidth is set here but not read.
	 */
	int length, maxWidth;
	Dimension fixedSize;
	boolean homemade;
	Container container;
	JPanel controls;
	JButton back; 
	JButton forward;
	JTextField url;
	Component panel;
	ActionListener actionListener;
	/**
	 * Set during container validation so that revalidateIfChanged, reached again through
	 * setBounds, does not recurse.
	 */
	boolean validating;

	/**
	 * Created only when controls are requested, so without controls the history methods that check
	 * for null return early.
	 */
	public Vector history;
	/**
	 * Index of the displayed history entry, or -1 before any entry is added.
	 */
	private int position;
	private final HTMLHandler handler;

	/**
	 * Direction 0 loads and records url, silently ignoring failures; -1 and 1 step back or
	 * forward, using url only when stepping past an end; any other value does nothing.
	 */
	protected void setURL(int direction, String url) {
		switch (direction) {
		  case 0:
			try {
				this.url.setText(url);
				handler.linkActivated(this, new URL(url), null, true);
			} catch (Exception e) {
			}
			break;
		  case -1:
			goBack(false, url);
			break;
		  case 1:
			goForward(false, url);
			break;
		}
	}

	public Component getComponent() { return panel; }

	public MinJEditorPane(HTMLHandler handler, int previewLength, Container container, Container panel, String initURL, boolean controls, boolean url) {
		super();
		this.handler = handler;
		maxWidth = Integer.MAX_VALUE;
		position = -1;
		length = previewLength;
		// Prefers the top-level window's content pane so that revalidation covers the whole
		// window.
		Container top = Main.ui.getWindow(container, false);
		if (top instanceof RootPaneContainer)
			top = ((RootPaneContainer) top).getContentPane();
		if (top != null)
			this.container = top;
		else
			this.container = container;
		this.panel = panel;
		// "page" fires after setPage and "ancestor" when the pane joins a hierarchy; both need a
		// refit.
		addPropertyChangeListener(new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent evt) {
				if (evt.getPropertyName().equals("page") || 
					evt.getPropertyName().equals("ancestor"))
					fixUp();
			}
		});

		if (!controls) 
			return;

		if (history == null)
			history = new Vector();

		this.controls = new JPanel();
		this.controls.setLayout(new FlowLayout());
		panel.add(this.controls, BorderLayout.NORTH);
		back = new JButton();
		back.setMinimumSize(new Dimension(80, 28));
		back.setEnabled(false);
		back.setLabel("Back");
		this.controls.add(back);
		forward = new JButton();
		forward.setMinimumSize(new Dimension(80, 28));
		forward.setEnabled(false);
		forward.setLabel("Forward");
		this.controls.add(forward);
		back.addActionListener(
			new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					goBack(true, null);
				}
			}
			);
		forward.addActionListener(
			new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					goForward(true, null);
				}
			}
			);

		if (url) {
			this.url = new JTextField(initURL);
			this.url.setMinimumSize(new Dimension(160, 28));
			this.url.setPreferredSize(new Dimension(160, 28));
			this.controls.add(this.url);
			this.url.addActionListener(
				new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						typedURL();
					}
				}
				);
		}
	}

	public void setText(String text) {
		super.setText(text);
	}

	/**
	 * Preferred size is compared before and after, since new bounds such as a width change can
	 * rewrap text and change it.
	 */
	public void setBounds(int x, int y, int w, int h) {
		Dimension oldSize = super.getPreferredSize();
		super.setBounds(x, y, w, h);
		revalidateIfChanged(oldSize);
	}

	private void revalidateIfChanged(Dimension oldSize) {
		if (validating) 
			return;
		if (oldSize.equals(super.getPreferredSize()))
			return;
		invalidate();
		validating = true;
		container.invalidate();
		container.validate();
		validating = false;
	}

	/**
	 * fixedSize overrides the computed size, and an exception from the view during layout yields
	 * 100x100.
	 */
	public Dimension getPreferredSize() {
		if (length < 0)
			return getMinimumSize();
		if (fixedSize != null)
			return fixedSize;
		try {
			return super.getPreferredSize();
		} catch (Exception e) {
			return new Dimension(100, 100);
		}
	}

	/**
	 * Preferred size is read after the container validates, then the pane resizes to it.
	 */
	public void fixUp() {
		invalidate();
		container.validate();
		Dimension sz = getPreferredSize();
		Main.ui._invalidateTree(container);
		resize(sz);
	}

	public void clearHistory() {
		history.setSize(0);
		position = -1;
		back.setEnabled(false);
		forward.setEnabled(false);
	}

	/**
	 * As in a browser, navigating after going back drops the forward entries: [A,B,C] at position
	 * 0 plus D becomes [A,D] at position 1, with Back enabled.
	 */
	public void addForward(Object o) {
		if (history != null) {
			synchronized (history) {
				if (position+1 < history.size())		
					history.setSize(position+1);		//clear forward history
				history.addElement(o);
				forward.setEnabled(false);
				if (++position > 0)
					back.setEnabled(true);
			}
		}
	}

	/**
	 * Acts only when the first occurrence of o is the last entry, so a failed load cannot be
	 * reached with Back.
	 */
	public void removeBadLink(Object o) {
		if (history == null)
			return;
		int i = history.indexOf(o);
		if (i != history.size()-1)						//no back access to bad url
			return;
		history.remove(i);								//noooo, dont go there
		position--;
	}

	/**
	 * The text is normalized and written back, then loaded and recorded, and listeners get the
	 * plain URL as the command; malformed input is ignored.
	 */
	protected void typedURL() {
		try {
			String u = Util.fixURL(url.getText());
			url.setText(u);
			handler.linkActivated(this, new URL(u), null, true);
			if (actionListener != null) {
				ActionEvent evt = 
					new ActionEvent(this, ActionEvent.ACTION_PERFORMED, u);
				actionListener.actionPerformed(evt);
			}
		} catch (Exception e) {
		}
	}

	public void goForward(boolean notify, String api) {
		if (history == null)
			return;
		synchronized (history) {
			if (position+1 >= history.size()) {
				/*
					when new api URLs get added, they wipe out any forward pages.
					if someone goes forward past the end, add the given URL
					and go there.
				*/
				if (api != null && position+1 <= history.size()) {
					try {
						history.addElement(new URL(api));
					} catch (Exception eu) {
					}	
				} else
					return;
			}
			if (++position == history.size()-1)
				forward.setEnabled(false);
			back.setEnabled(true);
			Object o = history.elementAt(position);
			if (o instanceof URL)
				handler.linkActivated(this, (URL) o, null, false);
			else if (o instanceof String) 
				handler.linkActivated(this, null, (String) o, false);
			if (notify && actionListener != null) {
				ActionEvent evt = 
					new ActionEvent(
						this, 
						ActionEvent.ACTION_PERFORMED, 
						"+" + o.toString()
						);
				actionListener.actionPerformed(evt);
			}
		}
	}

	/**
	 * At position 0 a given api is inserted at the front and position goes to 1, then back to 0
	 * below so it is shown: [A] becomes [X,A], showing X with Back disabled.
	 */
	public void goBack(boolean notify, String api) {
		if (history == null)
			return;
		synchronized (history) {
			if (position <= 0) {
				/* you can't back up from here, unless a URL is given */
				if (api != null && position >= 0) {
					try {
						history.insertElementAt(new URL(api), 0);
					} catch (Exception ee) {
					}
					++position;		/* shift for the inserted entry */
					//fall through and show this page
				} else
					return;
			}
			forward.setEnabled(true);
			if (--position == 0)
				back.setEnabled(false);
			Object o = history.elementAt(position);
			if (o instanceof URL)
				handler.linkActivated(this, (URL) o, null, false);
			else if (o instanceof String) 
				handler.linkActivated(this, null, (String) o, false);
			if (notify && actionListener != null) {
				ActionEvent evt = 
					new ActionEvent(
						this, 
						ActionEvent.ACTION_PERFORMED, 
						"-" + o.toString()
						);
				actionListener.actionPerformed(evt);
			}
		}

	}

	/**
	 * Only clicks (ACTIVATED) navigate; hover enter and exit events are ignored.
	 */
	public void hyperlinkUpdate(HyperlinkEvent he) {
		if (he.getEventType() == HyperlinkEvent.EventType.ACTIVATED)
			handler.linkActivated(this, he.getURL(), null, true);
	}

	/**
	 * Also sets the cursor on the controls panel and its direct children, so the wait cursor shows
	 * over the buttons too.
	 */
	public void setAllCursor(Cursor crs) {
		setCursor(crs);
		if (controls == null)
			return;
		controls.setCursor(crs);
		Component[] coms = controls.getComponents();
		for (int i=0; i<coms.length; i++) 
			coms[i].setCursor(crs);
	}

	public void setControlsVisible(boolean bool) {
		if (controls != null)
			controls.setVisible(bool);
	}

	public String getURL() {
		URL url = getPage();
		if (url == null)
			return null;
		return url.toString();
	}

	public void setHomemade(boolean b) {
		homemade = b;
	}

	public boolean getHomemade() {
		return homemade;
	}

	/**
	 * AWTEventMulticaster chains the listeners into one; null is ignored.
	 */
	public void addActionListener(ActionListener al) {
		if (al == null)
			return;
		actionListener = AWTEventMulticaster.add(actionListener, al);
	}

	public void removeActionListener(ActionListener al) {
		if (al == null)
			return;
		actionListener = AWTEventMulticaster.remove(actionListener, al);
	}
}
