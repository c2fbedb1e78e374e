/*
 * Shows a read-only, scrolling log of messages in a text pane that runs either as styled text or
 * as HTML. Callers can append mixed runs of text, fonts, colours, links, images and embedded
 * components. Each append goes through append(String, Vector, int), which walks the style list
 * while keeping a current font and colours, and adds every run at the document end via
 * appendSegment and insertText. applyFlags then adds a line break, trims old lines and moves the
 * caret. Named styles are cached in static fields shared by all panels and built on the first
 * append. Mouse presses map the click to a document offset, which is used to open links and to
 * record the selected row that the row accessors read back by paragraph index.
 */
package pexit;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.Point;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.plaf.TextUI;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.ElementIterator;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;
import javax.swing.text.StyledDocument;
import javax.swing.text.StyledEditorKit;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;

public class EnhancedPanel extends JPanel
{
	protected static final String DEFAULT_FONT_FAMILY = "SansSerif";
	/**
	 * Names of the shared styles built by initBasicStyles; the per-link styles extend the URL and
	 * zone-link names with "$" plus the URL or level name.
	 */
	protected static final String PICTURE_STYLE = "$picture";
	protected static final String COMPONENT_STYLE = "$component";
	protected static final String URL_STYLE = "$url";
	protected static final String ZONELINK_STYLE = "$zlink";
	protected static final String EOL_STYLE = "$eol";
	/**
	 * Attribute keys placed on character runs: URL holds a link target read by checkHyperLink, EOL
	 * marks the line-break run, the ZL pair carries a zone link's name and level, and USERNAME is
	 * what getUser looks for.
	 */
	protected static final String URL_ATTRIBUTE = "URL";
	protected static final String EOL_ATTRIBUTE = "EOL";
	protected static final String ZONELINK_NAME_ATTRIBUTE = "ZLN";
	protected static final String ZONELINK_LEVEL_ATTRIBUTE = "ZLL";
	public static final String USERNAME_ATTRIBUTE = "UNAME";

	/**
	 * Bit flags for applyFlags, combined with OR; ALL is 7 and sets the first three, while STICKY
	 * is a separate bit outside ALL.
	 */
	public static final int
		LINEBREAK = 1,
		CARETTOEND = 2,
		PRUNE  = 4,
		ALL = LINEBREAK | CARETTOEND | PRUNE,
		STICKY = 8;

	protected EnhancedTextPane textPane;
	/**
	 * Style cache keyed by getStyleName; being static, it is shared by every panel, and it stays
	 * null until the first append calls initBasicStyles.
	 */
	protected static Hashtable stylesTable = null;
	/**
	 * Shared single styles; the picture and component styles get their icon or component
	 * overwritten on each use, just before the placeholder run that carries it is inserted.
	 */
	protected static Style pictureStyle = null;
	protected static Style componentStyle = null;
	protected static Style urlStyle = null;
	protected static Style eolStyle = null;
	protected static Style zLinkStyle = null;
	protected JScrollPane scrollPane;

	/**
	 * Paragraph index of the selected row, or -1 when no row is selected.
	 */
	protected int selectedRow = -1;
	/**
	 * True while the HTML editor kit is installed; only setContentType changes it.
	 */
	boolean html = false;

	/**
	 * Class objects resolved on first use and compared against UseDefault.cl in append.
	 */
	static Class fontClass, backColorClass, colorClass;

	public EnhancedPanel ()
	{
		textPane = new EnhancedTextPane();
		textPane.setBackground(Color.white);
		textPane.setEditable(false);

		// A press resolves links and the selection; a release goes to popup, which does nothing
		// here unless a subclass overrides it.
		textPane.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent event)
			{
				EnhancedPanel.this.mousePressed(event);
			}
			public void mouseReleased(MouseEvent event)
			{
				popup(event);
			}
		} );
 
		scrollPane = new JScrollPane();
		scrollPane.setViewportView(textPane);
		setLayout(new BorderLayout());
 		add(scrollPane, BorderLayout.CENTER);
	}
 
	/**
	 * Installing a kit also gives the pane a fresh document from that kit. Only "text/html"
	 * selects HTML mode; any other value, null included, selects styled text.
	 */
	public void setContentType(String type)
	{
		if ("text/html".equals(type))
		{
			html = true;
			textPane.setEditorKit(new HTMLEditorKit());
		}
		else
		{
			html = false;
			textPane.setEditorKit(new StyledEditorKit());
		}
	}

	/**
	 * Creates the style cache and the shared styles. The all-default name "def*def*def" is added
	 * under the default context's default style, and the URL and zone-link styles inherit from it
	 * with blue underlining. The shared styles are built only while pictureStyle is still null.
	 */
	protected static void initBasicStyles(JTextPane pane)
	{
		stylesTable = new Hashtable();
		Style style = StyleContext.getDefaultStyleContext().getStyle
				(StyleContext.DEFAULT_STYLE);
		Style base = pane.addStyle(getStyleName((Font)null, null, null), style);
		// This changes the default context's default style itself, so every style that resolves
		// through it, base included, picks up the family.
		StyleConstants.setFontFamily(style, DEFAULT_FONT_FAMILY);
		if (pictureStyle == null)
		{
			pictureStyle = pane.addStyle(PICTURE_STYLE, base);
			componentStyle = pane.addStyle(COMPONENT_STYLE, base);
			urlStyle = pane.addStyle(URL_STYLE, base);
			StyleConstants.setUnderline(urlStyle, true);
			StyleConstants.setForeground(urlStyle, Color.blue);
			zLinkStyle = pane.addStyle(ZONELINK_STYLE, base);
			StyleConstants.setUnderline(zLinkStyle, true);
			StyleConstants.setForeground(zLinkStyle, Color.blue);
			eolStyle = pane.addStyle(EOL_STYLE, base);
			eolStyle.addAttribute(EOL_ATTRIBUTE, EOL_ATTRIBUTE);
		}
	}

	/**
	 * Builds the cache key from font, foreground and background, with each null part written as
	 * "def"; a bold 12-point "SansSerif" font with both colours null gives
	 * "SansSerif*B*12*def*def".
	 */
	protected static String getStyleName (Font font, Color color, Color backColor)
	{
		String name = font == null ? "def*" : font.getName()+"*"+
				(font.isBold() ? "B" : "") +
				(font.isItalic() ? "I" : "") +
				"*"+font.getSize()+"*";
		name += color == null ? "def*" : color.getRGB()+"*";
		name += backColor == null ? "def" : ""+backColor.getRGB();
		return name;
	}

	/**
	 * Adds a style to the pane under the default context's default style, copies in only the
	 * non-null font parts and colours, and stores it in stylesTable under the name, replacing any
	 * earlier entry; stylesTable must already exist.
	 */
	protected static Style addStyle (String name, Font font, Color color,
			Color backColor, JTextPane pane)
	{
		Style style = pane.addStyle(name, StyleContext.getDefaultStyleContext().getStyle
				(StyleContext.DEFAULT_STYLE));
		if (font != null)
		{
			if (font.isBold())
				StyleConstants.setBold(style, true);
			if (font.isItalic())
				StyleConstants.setItalic(style, true);
			StyleConstants.setFontSize(style, font.getSize());
			StyleConstants.setFontFamily(style, font.getName());
		}
		if (color != null)
		{
			StyleConstants.setForeground(style, color);
		}
		if (backColor != null)
		{
			StyleConstants.setBackground(style, backColor);
		}
		stylesTable.put(name, style);
		return style;
	}

	/*
	 * Append new text to the document, styling it appropriately
	 */
	public synchronized void append (String msg, Vector styles, int flags)
	{
		// With null text, only the items in the style list are inserted.
		if (msg == null)
			msg = "";
		// In HTML mode the style list is dropped and only msg itself is inserted.
		if (styles == null || html)
			styles = new Vector(0);
		if (stylesTable == null)
			initBasicStyles(textPane);

		// Running state: the font and colours apply to every later text segment until changed, and
		// lastPos is the end of the part of msg already inserted.
		Style lastStyle = null;
		Font font = null;
		Color color = null, backColor = null;
		int lastPos = 0, start = 0, len = 0;
		Object obj;

		// A StringMod applies its value at [start, start+length) of msg; any other entry is a bare
		// value that takes effect at the current position with zero length.
		for (int i = 0, stylesize = styles.size(); i < stylesize; i++)
		{
			if (styles.elementAt(i) instanceof StringMod)
			{
				StringMod stringMod = (StringMod)styles.elementAt(i);
				start = stringMod.start;
				len = stringMod.length;
				obj = stringMod.getValue();
			}
			else
			{
				// Clamps start to at most lastPos, so a bare value never flushes pending msg text
				// and, being zero-length, never advances lastPos.
				if (start >= lastPos)
					start = lastPos;
				len = 0;
				obj = styles.elementAt(i);
			}

			// Handle appended text since last mod
			if (start > lastPos)
			{
				lastStyle = appendSegment(msg, lastPos, start, lastStyle,
						font, color, backColor);
			}
			// lastPos only moves forward: a StringMod starting before it re-inserts no msg text,
			// though its value is still applied below.
			if (start >= lastPos)
				lastPos = start + len;

			// BackColor values are cast to Color, so their test has to come before the Color
			// branch.
			if (obj instanceof Font)
				font = (Font)obj;
			else if (obj instanceof BackColor)
				backColor = (Color)obj;
			else if (obj instanceof Color)
				color = (Color)obj;
			else if (obj instanceof UseDefault)
			{
				// Resets one attribute to the panel's own font, background or foreground, chosen
				// by the class the UseDefault carries.
				UseDefault usedefault = (UseDefault)obj;
				if (usedefault.cl ==
						(fontClass == null ? (fontClass = classForName("java.awt.Font")) : fontClass))
					font = getFont();
				else if (usedefault.cl ==
						(backColorClass == null ? (backColorClass = classForName("pexit.BackColor")) : backColorClass))
					backColor = getBackground();
				else if (usedefault.cl ==
						(colorClass == null ? (colorClass = classForName("java.awt.Color")) : colorClass))
					color = getForeground();
			}
			else if (styles.elementAt(i) instanceof InviteStringMod)
			{
				// Tested ahead of the String branch, so an invite gets its own child of the
				// zone-link style, named and tagged with the invite's value and level, instead of
				// the plain text style.
				InviteStringMod inviter = (InviteStringMod)styles.elementAt(i);
				String levelname = inviter.getValue().toString();
				lastStyle = textPane.addStyle
						(ZONELINK_STYLE+"$"+levelname, zLinkStyle);
				lastStyle.addAttribute(ZONELINK_NAME_ATTRIBUTE, levelname);
				lastStyle.addAttribute(ZONELINK_LEVEL_ATTRIBUTE, ""+inviter.level);
				insertText((String)obj, lastStyle);
			}
			else if (obj instanceof String)
			{
				// A string value is inserted whole with the current font and colours, apart from
				// msg.
				lastStyle = appendSegment((String)obj, 0, ((String)obj).length(),
						lastStyle, font, color, backColor);
			}
			else if (obj instanceof Attribute)
			{
				Attribute attr = (Attribute)obj;
				// The attribute goes on the last style object used, which is created from the
				// current font and colours if nothing was inserted yet; later runs that reuse that
				// style carry the attribute too.
				if (lastStyle == null)
				{
					lastStyle = addStyle(getStyleName(font, color, backColor),
							font, color, backColor, textPane);
				}
				
				lastStyle.addAttribute(attr.name, attr.value);
			}
			else if (obj instanceof ImageIcon)
			{
				// Styled mode adds one space as a placeholder run carrying the icon; HTML mode
				// inserts nothing.
				StyleConstants.setIcon(pictureStyle, (ImageIcon)obj);
				lastStyle = pictureStyle;
				if (!html)
					insertText(" ", lastStyle);
			}
			else if (obj instanceof Hyperlink)
			{
				Hyperlink link = (Hyperlink)obj;
				String text = link.getText();
				String url = link.getURL();

				// HTML mode writes an anchor built from the raw URL and text.
				if (html)
				{
					insertText("<a href=\""+url+"\">"+text+"</a>", lastStyle);
				}
				else
				{
					// Each URL gets its own child of the URL style holding the target, which
					// checkHyperLink reads back on a click.
					lastStyle = textPane.addStyle
							(URL_STYLE+"$"+url, urlStyle);
					lastStyle.addAttribute(URL_ATTRIBUTE, url);
					insertText(text, lastStyle);
				}
			}
			else if (obj instanceof Component)
			{
				// As with icons: the shared style takes the component and a placeholder space
				// holds it, in styled mode only.
				StyleConstants.setComponent(componentStyle, (Component)obj);
				lastStyle = componentStyle;
				if (!html)
					insertText(" ", lastStyle);
			}
		}
		// Inserts whatever msg text is left after the last StringMod, with the current font and
		// colours.
		int msglen = msg.length();
		if (msglen > lastPos)
		{
			appendSegment(msg, lastPos, msglen, lastStyle,
					font, color, backColor);
		}

		applyFlags(textPane, flags);
	}

    /**
     * Finds or creates the cached style for the font and colours and inserts msg[start, end) with
     * it; an exception from substring or insertion is swallowed and the style is still returned.
     */
    private Style appendSegment(String msg, int start, int end, Style lastStyle,
			Font font, Color color, Color backColor)
    {
		String stylename = getStyleName(font, color, backColor);
		lastStyle = (Style)stylesTable.get(stylename);
		if (lastStyle == null)
			lastStyle = addStyle(stylename, font, color, backColor, textPane);
		try
		{
			insertText(msg.substring(start, end), lastStyle);
		} catch(Exception e) {}
		return lastStyle;
    }

	/*
	 * Insert text in the right document with the specified attributes
	 */
	private synchronized void insertText (String msg, Style style)
	{
		try
		{
			// Always inserts at the document end. In HTML mode msg is parsed as markup through the
			// kit and the style is unused; otherwise msg is plain text with the style. Exceptions
			// are swallowed.
			if (html)
			{
				HTMLEditorKit kit = (HTMLEditorKit)textPane.getEditorKit();
				HTMLDocument doc = (HTMLDocument)textPane.getDocument();
				kit.insertHTML(doc, doc.getLength(), msg, 0, 0, null);
			}
			else
			{
				Document doc = textPane.getDocument();
				doc.insertString(doc.getLength(), msg, style);
			}
		}
		catch(Exception e) {}
	}

	/**
	 * Appends one item with every flag in ALL: line break, pruning and caret move.
	 */
	public void append (Object obj)
	{
		append(obj, ALL);
	}

	public void append (Object obj, int flags)
	{
		// With null text, the item goes in through the bare-value path of the style loop.
		Vector vector = new Vector(1);
		vector.addElement(obj);
		append(null, vector, flags);
	}

	/**
	 * Order matters: the line break is added first so that the closed line counts toward the prune
	 * limit, and the caret moves last so it lands on the document length that remains after
	 * pruning.
	 */
	synchronized void applyFlags (JTextPane textPane, int flags)
	{
		// The newline carries eolStyle's marker and ends the current paragraph; HTML mode adds no
		// newline.
		if ((flags & LINEBREAK) != 0 && !html)
		try
		{
			Document doc = textPane.getDocument();
			doc.insertString(doc.getLength(), "\n", eolStyle);
		}
		catch (BadLocationException ex)
		{
		}

		if ((flags & PRUNE) != 0)
			prune(textPane);
		// laid out on the event thread: appends come from the network threads too
		textPane.revalidate();

		// Make sure the last line is visible
		if ((flags & CARETTOEND) != 0)
			textPane.setCaretPosition(textPane.getDocument().getLength());
	}

	// Keep the text pane down to a certain line count
	static void prune (JTextPane textPane)
	{
		// Removes the first paragraph until the count drops to Main.ui.getMaxChatLines(); with a
		// limit of 100 and 103 paragraphs, three removals are tried. The loop counter drops even
		// when a removal throws.
		int idealSize = Main.ui.getMaxChatLines();
		Document doc = textPane.getDocument();
		Element root = doc.getDefaultRootElement();

		for (int elements = root.getElementCount(); elements > idealSize;
				--elements)
		{
			Element line = root.getElement(0);
			int start = line.getStartOffset();
			int end = line.getEndOffset();

			try
			{
				doc.remove(start, end-start);
			}
			catch (Exception ex)
			{
			}
		}
	}

	/*
	 * Set the currently selected row
	 */
	public void setSelectedRow(int index, boolean selected)
	{
		// Deselecting a row clears the selection only if that row is the selected one.
		if (selected)
			selectedRow = index;
		else if (index == selectedRow)
			selectedRow = -1;
	}

	public boolean isSelectedRow (int index)
	{
		return (selectedRow == index);
	}

	public int getSelectedRowNum()
	{
		return selectedRow;
	}

	public String getSelectedRowContent() {
		if (selectedRow == -1)
			return null;
		return getRowContent(selectedRow);
	}

	/**
	 * Returns the row's text including its trailing newline, or null if it cannot be read; row
	 * must be a valid paragraph index.
	 */
	public String getRowContent (int row)
	{
		Document d = textPane.getDocument();
		Element paragraph = d.getDefaultRootElement().getElement(row);
		int start = paragraph.getStartOffset();
		int end   = paragraph.getEndOffset();

		try
		{
			return textPane.getDocument().getText(start, end-start);
		}
		catch(BadLocationException e) {}
		return null;
	}

	int getRowAt (int offset)
	{
		Document doc = textPane.getDocument();
		Element root = doc.getDefaultRootElement();
		// Scans from the first paragraph for the first one whose end offset is past offset, which
		// is the paragraph containing it; offset must lie inside the document.
		int i = 0;
		do
		{
			Element paragraph = root.getElement(i);
			if (paragraph.getEndOffset() > offset)
				break;
			++i;
		} while(true);
		return i;
	}	

	/**
	 * Same lookup as getRowContent.
	 */
	public String getMessage (int index)
	{
		Document d = textPane.getDocument();
		Element paragraph = d.getDefaultRootElement().getElement(index);
		int start = paragraph.getStartOffset();
		int end = paragraph.getEndOffset();

		try
		{
			return textPane.getDocument().getText(start, end-start);
		}
		catch(BadLocationException e) {}
		return null;
	}

	public int getMessageCount()
	{
		Document d = textPane.getDocument();
		// One less than the paragraph count; when each message ends with a line break, the final
		// paragraph is the empty one after it.
		return (d.getDefaultRootElement().getElementCount()-1);
	}

	public Vector getAllComponents()
	{
		return textPane.getAllComponents();
	}

	/**
	 * Gets all the component elements in the specified row
	 */
	public Vector getRowComponents(int row)
	{
		// Looks only at the row's direct children and collects the component stored in each
		// component element; a row with none gives an empty vector.
		Vector components = new Vector();
		Document d = textPane.getDocument();
		Element paragraph = d.getDefaultRootElement().getElement(row);
		int n = paragraph.getElementCount();

		for (int i=0; i<n; i++)
		{
      Element element = paragraph.getElement(i);
			if (element.getName() == StyleConstants.ComponentElementName)
				components.addElement(StyleConstants.getComponent
						(element.getAttributes()));
    }
		return components;
	}

	/** Gets the username at the specified row */
	public String getUser (int row)
	{
		// Returns the value from the first run in the row whose attributes, resolved through
		// parent styles, hold USERNAME_ATTRIBUTE, or null if none do.
		Document d = textPane.getDocument();
		Element line = d.getDefaultRootElement().getElement(row);
		int count = line.getElementCount();
		Object tmp;
		for (int i=0; i<count; i++)
			if ((tmp = line.getElement(i).getAttributes().getAttribute
					(USERNAME_ATTRIBUTE)) != null)
				return (String)tmp;
		return null;
	}

	protected void checkClick (int offset)
	{
		AttributeSet a;
		// Both kits produce styled documents, so the cast holds in either mode; the character run
		// at the offset supplies the attributes.
		StyledDocument doc = (StyledDocument)textPane.getDocument();
		Element character = doc.getCharacterElement(offset);
		a = character.getAttributes();
		checkHyperLink(a);
	}

	protected void checkHyperLink (AttributeSet a)
	{
		String url = null;
		// In HTML the href sits in a nested attribute set stored under the A tag; in styled mode
		// it is a plain attribute set by append's URL styles.
		if (html)
		{
			a = (AttributeSet)a.getAttribute(HTML.Tag.A);
			if (a != null)
				url = (String)a.getAttribute(HTML.Attribute.HREF);
		}
		else
		{
			url = (String)a.getAttribute(URL_ATTRIBUTE);
		}
		if (url != null)
		{
			Main.status(3, "Opening link in browser.");
			Main.browse(url);
		}
	}

	public void highlightRow(int row)
	{
		Element paragraph = textPane.getDocument().getDefaultRootElement().getElement(row);
		int start = paragraph.getStartOffset(),	end = paragraph.getEndOffset();
		// Leaves out the trailing newline: a 10-character line starting at offset 40 ends at 51,
		// so offsets 40 up to 50 are selected.
		textPane.select(start, end-1);
	}

	protected void popup (MouseEvent e)
	{
	}

	/**
	 * Invalidates each embedded container that has no children, then lays out the panel as usual.
	 */
	public void doLayout ()
	{
		Component[] comps = textPane.getComponents();
		int ncomps = comps.length;
		for (int i=0; i<ncomps; i++)
		{
			if (comps[i] instanceof Container)
				if (((Container)comps[i]).getComponentCount() == 0)
					comps[i].invalidate();
		}
		super.doLayout();
	}

	public void setText (String text)
	{
		textPane.setText(text);
	}
	
	/**
	 * Maps the press to a pane point even when it came from an embedded component, opens any link
	 * under it and records the row; with button 3 it also highlights that row.
	 */
	public void mousePressed (MouseEvent e)
	{
		Point p = new Point(e.getX(), e.getY());
		if (e.getComponent() != textPane)
			p = toPanelPoint(e.getComponent(), p);
			
		int offset = textPane.viewToModel(p);
		checkClick(offset);

		selectedRow = getRowAt(offset);
		if ((e.getModifiers() & InputEvent.BUTTON3_MASK) != 0)
			highlightRow(selectedRow);
	}

	/**
	 * Adds the x and y offsets of c and of each parent below the text pane, turning a point in c's
	 * coordinates into pane coordinates.
	 */
	private Point toPanelPoint(Component c, Point p)
	{
		int dx=0, dy=0;
		Component comp = c;
		while (comp != textPane && comp != null)
		{
			dx += comp.getX();
			dy += comp.getY();
			comp = comp.getParent();
		}
		return new Point(p.x+dx, p.y+dy);
	}

	/**
	 * Rethrows a missing class as NoClassDefFoundError, so callers need no checked exception.
	 */
	static Class classForName (String className)
	{
		Class result = null;
		try
		{
			result = Class.forName(className);
		}
		catch (ClassNotFoundException e)
		{
			throw new java.lang.NoClassDefFoundError(e.getMessage());
		}
		return result;
	}

	/**
	 * Text pane that resets its editor kit and re-adds the embedded
	 * components when its UI is replaced before the frame is shown.
	 */
	class EnhancedTextPane extends JTextPane
	{
		/**
		 * Runs only while the main frame is absent or hidden. It installs a fresh kit of the same
		 * kind, which gives a new empty document, and then re-appends the embedded components
		 * taken from the old document, each with the ALL flags.
		 */
		public void setUI(TextUI ui)
		{
			super.setUI(ui);

			Component frame = Main.ui.getFrame();
			if (frame != null && frame.isVisible())
				return;

			// Collected before the kit swap, because the swap replaces the document that holds
			// them.
			Vector components = getAllComponents();
			if (getEditorKit() instanceof HTMLEditorKit)
				setEditorKit(new HTMLEditorKit());
			else
				setEditorKit(new StyledEditorKit());
			int size = components.size();
			for (int i=0; i<size; i++)
			{
				Component comp = (Component)components.elementAt(i);
				append(comp);
			}
		}

		/**
		 * Walks every element of the document depth-first and collects the component from each
		 * component element, in document order.
		 */
		public Vector getAllComponents()
		{
			Vector components = new Vector();
			StyledDocument d = getStyledDocument();
			ElementIterator elemit = new ElementIterator(d);
			Element elem = null;
			AttributeSet a;
			while ((elem = elemit.next()) != null)
			{
				a = elem.getAttributes();
				if (elem.getName() == StyleConstants.ComponentElementName)
					components.addElement(StyleConstants.getComponent(a));
			}
			return components;
		}
	}

}
