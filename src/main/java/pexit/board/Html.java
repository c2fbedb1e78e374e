/*
 * Embeds an HTML view as a board part, using an HTMLHandler that loaded() finds among the plugins
 * and keeps in a static field shared by every Html part. PHtml asks the handler to build the view,
 * and navigation in it fires action events that reach updateURL. updateURL splits off a leading
 * '+' or '-' direction, records the previous URL and sends a StringOperation carrying both. URL
 * changes from outside come back through setOtherParameter into PHtml.setURL, which passes the
 * direction on to the handler.
 */
package pexit.board;

import java.awt.BorderLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import pexit.Main;
import pexit.Util;
import pexit.plugins.HTMLHandler;

public class Html extends DefaultPart implements MouseGrabber, Listed
{
	public static final String COPYRIGHT =
		"Copyright (C) 2000-2002 Acme Software. All rights reserved.";

	public static final int PARAM_URL = 11;

	public String url;
	public short len;

	protected transient char ldir;
	protected transient String last_url;

	protected static transient HTMLHandler handler;

	public Html()
	{
		url = "";
		loadInit();
	}

	public void loadInit()
	{
		super.loadInit();
		type = "html";
		types = "basic,html";
	}

	public boolean load()
	{
		return true;
	}

	public void loaded()
	{
		// check for handler
		Vector v = Main.db.getPlugins(16384L);
		int vlen = v.size();
		for (int i = 0; i < vlen; i++)
		{
			Object[] objs = (Object[])v.elementAt(i);
			if (objs == null)
			{
				break;
			}

			if (objs[10] instanceof HTMLHandler)
			{
				handler = (HTMLHandler)objs[10];
				break;
			}
		}
	}

	public DefaultTool newPart()
	{
		return new Html();
	}

	public JComponent newComponent(boolean full)
	{
		JComponent html = new PHtml(this);
		html.setBorder(new SelectionBorder());
		return html;
	}

	public int init(int ocount)
	{
		// Returns the URL length captured by the last sending() call.
		return len;
	}

	public void sending()
	{
		// Without a handler getURL returns null, which is stored as an empty URL of length 0.
		url = ((PHtml)component).getURL();
		if (url == null)
		{
			url = "";
		}
		len = (short)url.length();
	}

	protected void updateURL(String url)
	{
		// Example: "+page.html" sets ldir to '+' and compares "page.html"; a URL with no prefix
		// sets ldir to a space.
		if (url.charAt(0) == '+' || url.charAt(0) == '-')
		{
			ldir = url.charAt(0);
			url = url.substring(1);
		}
		else
		{
			ldir = ' ';
		}

		// Only a real change records last_url and sends an operation, so repeating the current URL
		// sends nothing.
		if (!this.url.equals(url))
		{
			_setUrl(url);
			updateChangedParameters(PARAM_URL);
		}
	}

	public void _setUrl(String url)
	{
		// Keeps the previous URL so the outgoing operation can carry it next to the new one.
		last_url = this.url;
		this.url = url;
	}

	public void setUpdateParameters(boolean val)
	{
		if (component == null)
		{
			return;
		}

		if (val)
		{
			setParameters(0);
		}
		((PHtml)component).setUpdateParameters(val);
	}

	public void setParameters(int mode)
	{
		super.setParameters(mode);
	}

	public void mouseReleased(MouseEvent e)
	{
		// Only a left-button release finishes the part.
		if ((e.getModifiers() & InputEvent.BUTTON1_MASK)
				== 0)
		{
			return;
		}

		moved(e);
		Part part = board.getCurrent();
		if (part == null || cancelCreate(part))
		{
			return;
		}

		board.setSelected(part);

		if (mode == 0)
		{
		}

		((PHtml)part.getComponent()).setUpdateParameters(true);
		// The component is flagged as updating before the part's operations are sent, and the
		// part's mode is then set to -1.
		DefaultPart.sendOperations(part, getMode());
		part.setMode(-1);
	}

	protected static void initParameters()
	{
		DefaultPart.initParameters();
	}

	public Vector getParameters()
	{
		// Resizes the shared parameters vector to ten slots, padding with nulls or dropping
		// extras, before the superclass fills it.
		parameters.setSize(10);
		super.getParameters();
		return parameters;
	}

	public boolean updateChangedParameters(int attr)
	{
		// Parameters the superclass handles return early, after the part's bounds are re-selected
		// if the part is selected.
		if (super.updateChangedParameters(attr))
		{
			if (isSelected())
			{
				Rectangle r = getComponent().getBounds();
				board.select(r);
			}
			return true;
		}

		String zone = (String)board.getZone()[3];

		switch (attr)
		{
			case PARAM_URL:
				// The direction prefix removed in updateURL is put back on the sent URL, so setURL
				// on the receiving side can replay it.
				setParameter(PARAM_URL, url, 0);
				String url_send = url;
				if (ldir == '+')
				{
					url_send = "+" + url;
				}
				else if (ldir == '-')
				{
					url_send = "-" + url;
				}
				StringOperation sop =
					new StringOperation(
						zone,
						2,
						getID(),
						PARAM_URL,
						url_send,
						last_url);
				board.sendOperation(sop, true);
				return true;

			default:
				return false;
		}
	}

	public String setOtherParameter(int attr, Object val, int ophase)
	{
		// URL changes reach the view only when ophase is non-zero, and surrounding whitespace is
		// trimmed first.
		if (ophase != 0)
		{
			switch (attr)
			{
				case PARAM_URL:
					((PHtml)component).setURL(((String)val).trim());
					break;
			}
		}
		return null;
	}

	static class PHtml extends JPanel implements PartComponent
	{
		protected JScrollPane sp;
		protected Object htmlPane;

		private final Html owner;

		public PHtml(Html owner)
		{
			this.owner = owner;

			sp = null;
			htmlPane = null;

			// Without a handler the panel stays empty and sp and htmlPane stay null.
			if (handler != null)
			{
				owner.url = Util.fixURL(owner.url);
				JPanel pnl = new JPanel();
				pnl.setLayout(new BorderLayout());
				htmlPane = handler.handle(owner.url, pnl, true, true, true);
				sp = new JScrollPane(pnl);

				setLayout(new BorderLayout());
				add(sp);

				handler.addActionListener(
					htmlPane,
					new ActionListener()
					{
						public void actionPerformed(ActionEvent e)
						{
							// Each action command from the view is treated as a new URL, which may
							// carry a '+' or '-' prefix.
							owner.updateURL(e.getActionCommand());
						}
					});
			}
		}

		public void addNotify()
		{
			super.addNotify();
			validate();
		}

		public void setUpdateParameters(boolean val)
		{
			owner.updatingParameters = val;
		}

		public Part getPart()
		{
			return owner;
		}

		public void setBounds(int x, int y, int width, int height)
		{
			// Updates the owner's stored bounds before the panel itself moves.
			owner.defaultSetBounds(x, y, width, height);
			super.setBounds(x, y, width, height);
		}

		public boolean shapeContains(int x, int y)
		{
			return true;
		}

		public String getURL()
		{
			if (handler != null)
			{
				return handler.getURL(this);
			}
			else
			{
				return null;
			}
		}
		public void setURL(String url)
		{
			try
			{
				// get direction
				int direction = 0; // keep current
				// Maps '+' to 1 and '-' to -1 for the handler; for example "-a.html" passes
				// direction -1 with "a.html".
				if (url.charAt(0) == '+')
				{
					direction = 1; // go forward
					url = url.substring(1);
				}
				else if (url.charAt(0) == '-')
				{
					direction = -1; // go back
					url = url.substring(1);
				}
				owner.url = Util.fixURL(url);

				// set url on handler
				handler.setURL(htmlPane, direction, owner.url);
			}
			catch (Exception e)
			{
			}
		}
		public void setControlsVisible(boolean val)
		{
			if (handler != null)
			{
				handler.setControlsVisible(this, val);
			}
		}
	}
}
