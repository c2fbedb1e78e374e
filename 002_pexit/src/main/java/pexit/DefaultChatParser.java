package pexit;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.text.html.StyleSheet;

import pexit.util.Str;

public class DefaultChatParser extends DefaultPlugin implements ChatParser, ChatParser.ComposerCallback, Actionable
{
    public static final String COPYRIGHT = "Copyright (C) 2000-2002 Example Software Ltd. All rights reserved.";

    protected String TITLE = "Chat Parser";

    /**
     * Image of the built-in emoticons, fetched from the painter in loaded().
     */
    protected Image smilies;
    protected boolean firstSmilie = true;

    public static final int DEFAULT_SMILIE_SIZE = 16;
    public static final int CUSTOM_SMILIE_MAX_SIZE = 32;
    public static final int DEFAULT_SMILIE_COUNT = 16;
    public static final int DEFAULT_SMILIE_GRIDY = 4;
    public static final int DEFAULT_SMILIE_GRIDX = 4;

    /**
     * Top bit of parseFlags; turns each '%' and the character after it into a two-character mod,
     * which loadWindowVector relies on.
     */
    public static final int PARSEPERCENTS = 0x80000000;
    
    protected static final Dimension smilieGrid = new Dimension(DEFAULT_SMILIE_GRIDX, DEFAULT_SMILIE_GRIDY);
    protected static final Dimension smilieSize = new Dimension(DEFAULT_SMILIE_SIZE, DEFAULT_SMILIE_SIZE);

    /**
     * Parsed window templates, in the order filled by loaded(): chat, mychat, status, mystatus,
     * anonstatus. addWindowElements picks one by index.
     */
    private Vector windowVectors[] = new Vector[5];

    /**
     * Shared by all instances through timeStamp; the calendar is reset to today's midnight on each
     * call that finds a Date.
     */
    private static Calendar calendar = Calendar.getInstance();
    private static DateFormat dateTimeFormat = new SimpleDateFormat("MMM dd hh:mm a");
    private static DateFormat timeFormat = new SimpleDateFormat("hh:mm a");
    /**
     * Multipliers of the UI font height for HTML sizes 1 to 7; getFont reads them with size-1 and
     * fontSizeIndex maps a point size back onto them.
     */
    private static float fontScales[] = { 0.75f, 0.89f, 1.0f, 1.2f, 1.5f, 2.0f, 3.0f };

    Action actions[] = {
	new AnyAction("Emoticons", "View", 2, false, 3, 
		     AnyAction.getKeyStroke(KeyEvent.VK_E, KeyEvent.CTRL_MASK, true)) 
	{
	    public void updateState(Object[] context) 
	    {
		// Emoticons are treated as enabled while "chat.emoticons" is unset, since the default is
		// 1.
		setSelected(getUIParam("chat.emoticons", 1) != 0);
	    }
	    
	    public void actionPerformed(ActionEvent e) 
	    {
		// Flips the parameter between 1 and 0.
		setUIParam("chat.emoticons", getUIParam("chat.emoticons", 1) != 0 ? 0 : 1);
	    }
	},

	new AnyAction("Add a Custom Emoticon", "Tools", 2, false, -1, null)
	{
	    public void actionPerformed(ActionEvent e)
	    {
		FixedSmiliePanel panel = new FixedSmiliePanel(DefaultChatParser.this);
		// First asks for an image, then for the text to map to it, with the panel's answer as the
		// starting text; cancelling either prompt does nothing.
		String smilie = (String)panel.ask("Choose an Emoticon :");
		if (smilie != null)
		{
		    smilie = UserInterface.ask("Enter the text you want to map to this emoticon :", smilie);
		    if (smilie != null)
		    {
			smilie = smilie.trim();
			// Whitespace-only text falls back to ":-)".
			if (smilie.length() == 0)
			    smilie = ":-)";
			// Existing text gets a new image instead of a second map, so each text appears in at
			// most one custom map added through this action.
			int index = findCustomSmilie(smilie);
			if (index < 0)
			    addCustomSmilieMap(panel.getImage(), smilie, true);
			else
			    editCustomSmilieMap(panel.getImage(), smilie);
		    }
		}
	    }
	},
    };

    /**
     * Ids handed to SmilieMap along with each text in smilieMaps.
     */
    protected static final int SMILING    = 0;
    protected static final int FROWNING   = 1;
    protected static final int WINKING    = 2;
    protected static final int CRYING     = 3;
    protected static final int ANGELIC    = 4;
    protected static final int ANGRY      = 5;
    protected static final int ANNOYED    = 6;
    protected static final int ASLEEP     = 7;
    protected static final int FLAMED     = 8;
    protected static final int LAUGHING   = 9;
    protected static final int SARCASTIC  = 10;
    protected static final int SUNGLASSES = 11;
    protected static final int SURPRISED  = 12;
    protected static final int YELLING    = 13;
    protected static final int DEVILISH   = 14;
    protected static final int VERYDEVILISH = 15;

    /**
     * getSmilieMap returns the first entry whose text starts at the scanned position, and the scan
     * runs left to right, so in "O :-)" the angelic form is found at 'O' before ":-)" is reached.
     */
    protected SmilieMap smilieMaps[] = 
    {
	new SmilieMap(":-)",    SMILING),
	new SmilieMap(":)",     SMILING),
	new SmilieMap(":-D",    LAUGHING),
	new SmilieMap(":D",     LAUGHING),
	new SmilieMap(";-)",    WINKING),
	new SmilieMap(";)",     WINKING),
        new SmilieMap(":'-(",   CRYING),
	new SmilieMap(":'(",    CRYING),
	new SmilieMap(":,-(",   CRYING),
	new SmilieMap(":,(",    CRYING),
	new SmilieMap(":-(",    FROWNING),
	new SmilieMap(":(",     FROWNING),
	new SmilieMap(":->",    SARCASTIC),
	new SmilieMap(":>",     SARCASTIC),
	new SmilieMap(">:->",   DEVILISH),
	new SmilieMap(">:>",    DEVILISH),
        new SmilieMap(">;->",   VERYDEVILISH),
        new SmilieMap(">;>",    VERYDEVILISH),
	new SmilieMap(">:-<",   ANGRY),
	new SmilieMap(":-<",    ANGRY),
	new SmilieMap(">:<",    ANGRY),
        new SmilieMap(":<",     ANGRY),
	new SmilieMap("8-)",    SUNGLASSES),
	new SmilieMap("8)",     SUNGLASSES),
        new SmilieMap(":-o",    SURPRISED),
        new SmilieMap(":o",     SURPRISED),
	new SmilieMap(":-O",    YELLING),
	new SmilieMap(":O",     YELLING),
	new SmilieMap("O :-)",  ANGELIC),
	new SmilieMap("O:-)",   ANGELIC),
	new SmilieMap("O :)",   ANGELIC),
	new SmilieMap("O:)",    ANGELIC),
	new SmilieMap("~~:-(",  FLAMED),
	new SmilieMap("~~:(",   FLAMED),
	new SmilieMap(":-|",    ANNOYED),
	new SmilieMap("|-I",    ASLEEP)
    };

    /**
     * Set of first characters of smilieMaps, built by initSmilieMaps; getSmilieMap rejects a
     * position at once when its character is absent.
     */
    protected String smilieMapPrefixes;
    protected CustomSmilieMap customSmilieMaps[] = new CustomSmilieMap[0];
    protected String customSmilieMapPrefixes = "";
    /**
     * Keys come from peerKey; values are either the fetched Image or the EmoticonCallback still
     * waiting for it.
     */
    protected Hashtable peerEmoticons = new Hashtable();

    public void loaded()
    {
        // Must run before any text is parsed with the emoticon flag, since getSmilieMap calls
        // indexOf on smilieMapPrefixes.
        initSmilieMaps();
	smilies = Main.getPainter().getWindowImage("smilies");
	windowVectors[0] = loadWindowVector("chat");
	windowVectors[1] = loadWindowVector("mychat");
	windowVectors[2] = loadWindowVector("status");
	windowVectors[3] = loadWindowVector("mystatus");
	windowVectors[4] = loadWindowVector("anonstatus");

        // Loads the stored custom emoticons last, with dbUpdate false so loading writes nothing
        // back to the table.
        initCustomEmoticons();
    }

    private Vector loadWindowVector(String name)
    {
	Vector vector = new Vector();
	String windowText = Main.getPainter().getWindowOther("Chat", name);
	// Parses the template with tags, plain text and percent codes only; from is null and bits 1
	// and 2 are clear, so no window elements are added and no "/me" check is made.
	parseMessage(null, windowText, 0, windowText.length(), 0, vector, 0x80000000 | 0x10 | 0x40);

	int size = vector.size();
	for (int index = 0; index < size; ++index)
	{
	    // Every element here is a StringMod, because only parseMessage has written to this fresh
	    // Vector.
	    Object value = ((StringMod)vector.elementAt(index)).getValue();
	    if (!(value instanceof String))
		vector.setElementAt(value, index);
	    else
	    {
		String text = (String)value;
		if (text.length() > 0 && text.charAt(0) == '%')
		{
		    // "%u" becomes placeholder 0 (user name) and "%t" becomes placeholder 1 (time), both
		    // resolved in addWindowElements; any other "%c" keeps only c, so "%%" yields "%".
		    switch (text.charAt(1))
		    {
		    case 'u':
			vector.setElementAt(new Integer(0), index);
			break;

		    case 't':
			vector.setElementAt(new Integer(1), index);
			break;

		    default:
			vector.setElementAt(text.substring(1), index);
			break;
		    }
		}
		else
		    vector.setElementAt(text, index);
	    }
	}

	return vector;
    }

    public String getTitle()
    {
        return TITLE;
    }

    public Action[] getActions()
    {
        return actions;
    }

    public void parseMessage(String from, String text, int off, int len, int lengthChange, Vector output, int parseFlags)
    {
	Font defaultFont = null, textFont = null;
	Color defaultColor = null, textColor = null;
	Color defaultBackColor = null, backColor = null;

	// Scans backwards for the most recent Font, BackColor and text Color so the new text continues
	// their style; the loop stops after three finds. BackColor is tested before Color because it
	// is also a Color.
	int y = output.size(), e = 0;
	for (int x = y - 1; x >= 0 && e < 3; --x)
	{
	    Object value = output.elementAt(x);
	    if (value instanceof StringMod)
		value = ((StringMod)value).getValue();
	    if (defaultFont == null && value instanceof Font)
	    {
		defaultFont = (Font)value;
		++e;
	    } else if (backColor == null && value instanceof BackColor) {
		backColor = (BackColor)value;
		++e;
	    } else if (textColor == null && value instanceof Color) {
		textColor = (Color)value;
		++e;
	    }
	}

	if (defaultFont == null)
	    defaultFont = new Font("SansSerif", Font.PLAIN, 12);
	textFont = defaultFont;

	if (textColor == null)
	    textColor = Color.black;

	if (backColor == null)
	    backColor = Color.white;

	int e_ = len + off;
	int x;
	boolean inTag = false;
	int tagFlags = 0;
	String aURL = null;
	int aStart = 0;
	AnyStringMod aMod = null;
	ModIns modIns = new ModIns(0);

	// A "/me " message (bits 1 and 0x80) gets an empty-string mod over its first 4 characters,
	// hiding them, and switches from the chat template (bit 1) to the status template (bit 2).
	if (text != null && (parseFlags & 1) != 0 && (parseFlags & 0x80) != 0 && text.startsWith("/me "))
	{
	    add(output, modIns, new AnyStringMod(0, 4, ""), 0, 0);
	    parseFlags = (parseFlags & ~1) | 2;
	}

	// Bits 1 and 2 only choose the template and are cleared right after, so the check on zero
	// below sees only the real parse options.
	if ((parseFlags & (1 | 2)) != 0)
	    addWindowElements(from, output, parseFlags);
	parseFlags &= ~(1 | 2);

	initPeerEmoticons(text, from, output);

	// With no option left, only the window elements and peer emoticon lookups are done.
	if (parseFlags == 0)
	    return;

	// Saved so that "</font>" can go back to the style in force before this message.
	defaultFont = textFont;
	defaultColor = textColor;
	defaultBackColor = backColor;

	for (x = off; true; ++x)
	{
	    // Jumps over any range already covered by a mod in output, so text handled before is not
	    // parsed twice.
	    x = nextFreePosition(output, modIns, x, lengthChange);
	    if (x >= e_)
	    {
		// Trailing text after an unclosed '<' is emitted as plain text.
		if (e_ - modIns.start > 0)
		    addPlainText(output, modIns, text, off + len, lengthChange, parseFlags);
		return;
	    }

	    char c = text.charAt(x);
	    // Bit 0x10 enables tags; inside an anchor the pending text is kept back so it becomes the
	    // link label instead of plain text.
	    if ((parseFlags & 0x10) != 0 && c == '<')
	    {
		if (x > modIns.start && aURL == null)
		    addPlainText(output, modIns, text, x, lengthChange, parseFlags);
		// aStart keeps the start of the opening anchor tag so that a later "</a>" can widen the
		// hyperlink mod back over it.
		if (aURL == null)
		    aStart = x;
		modIns.start = x;
		inTag = true;
	    }
	    else if (inTag)
	    {
		// modIns.length now covers the whole tag from '<' through '>'; every branch below adds a
		// mod over that range, which hides the tag.
		if (c == '>')
		{
		    inTag = false;
		    modIns.length = x - modIns.start + 1;
		    String tag = text.substring(modIns.start + 1, x).trim().toLowerCase();
		    // Drops the 7 characters of "a href=" plus the opening quote and the last character;
		    // "a href=\"u\"" yields "u". The URL is taken from the original text, so its case is
		    // kept.
		    if (tag.startsWith("a href="))
		    {
			aURL = text.substring(modIns.start + 1, x).trim();
			aURL = aURL.substring(8, aURL.length() - 1);
		    }
		    else if (tag.equals("/a") && aURL != null)
		    {
			try
			{
			    // The label is the text between the '>' of the opening anchor tag and the '<' of
			    // "</a>".
			    String aText = text.substring(text.indexOf('>', aStart) + 1, modIns.start);
			    // The mod runs from aStart to the end of the closing tag.
			    modIns.length = modIns.start + modIns.length - aStart;
			    modIns.start = aStart;
			    aMod = new AnyStringMod(modIns, new Hyperlink(aText, aURL));
			    aURL = null;
			    add(output, modIns, aMod, lengthChange, x + 1);
			} catch (Exception exception) { }
		    }
		    else if (tag.equals("br"))
			add(output, modIns, new AnyStringMod(modIns, "\n"), lengthChange, x + 1);
		    else
		    {
			// Bold and italic are kept as Font style bits; "<b>", "<i>", "</b>" and "</i>" only
			// change tagFlags, and getFont is then called because the flags changed.
			int oldTagFlags = tagFlags;
			if (tag.length() == 1)
			{
			    switch (tag.charAt(0))
			    {
			    case 'b':
				tagFlags |= Font.BOLD;
				break;

			    case 'i':
				tagFlags |= Font.ITALIC;
				break;

			    }
			}
			else if (tag.length() == 2 && tag.charAt(0) == '/')
			{
			    switch (tag.charAt(1))
			    {
			    case 'b':
				tagFlags &= ~Font.BOLD;
				break;

			    case 'i':
				tagFlags &= ~Font.ITALIC;
				break;
			    }
			}

			Font newFont = null;
			Color newColor = null;
			Color newBackColor = null;

			// "</font>" also clears bold and italic and restores the font and both colors saved
			// before the loop.
			if (tag.equals("/font"))
			{
			    tagFlags = 0;
			    newFont = defaultFont;
			    newColor = defaultColor;
			    newBackColor = defaultBackColor;
			}
			else if (tag.startsWith("font") || tagFlags != oldTagFlags)
			    newFont = getFont(textFont, tag, tagFlags);

			// Records whether any style mod was added; if none was, a null-valued mod still covers
			// the tag, so unknown tags such as "<u>" disappear from the text.
			boolean done = false;
			if (newFont != null && !newFont.equals(textFont))
			{
			    add(output, modIns, new FontStringMod(modIns, newFont), lengthChange, x + 1);
			    textFont = newFont;
			    done = true;
			}

			if (tag.startsWith("font"))
			{
			    newColor = getColor(tag, "color=");
			    newBackColor = getColor(tag, "back=");
			}
			else if (tag.startsWith("body"))
			{
			    newColor = getColor(tag, "text=");
			    newBackColor = getColor(tag, "bgcolor=");
			}

			if (newColor != null && !newColor.equals(textColor))
			{
			    add(output, modIns, new ColorStringMod(modIns, newColor), lengthChange, x + 1);
			    textColor = newColor;
			    done = true;
			}

			if (newBackColor != null && !newBackColor.equals(backColor))
			{
			    add(output, modIns, new BackColorStringMod(modIns, new BackColor(newBackColor)), lengthChange, x + 1);
			    backColor = newBackColor;
			    done = true;
			}

			if (!done)
			    add(output, modIns, new AnyStringMod(modIns, null), lengthChange, x + 1);
		    }
		}
	    } else {
		SmilieMap smilie;
		// Bit 0x20 enables emoticons; custom maps come first, and only their mods are
		// EmoticonStringMods, which initPeerEmoticons looks for.
		if ((parseFlags & 0x20) != 0 && (smilie = getSmilieMap(text, x)) != null)
		{
		    if (x > modIns.start)
			addPlainText(output, modIns, text, x, lengthChange, parseFlags);
		    modIns.start = x;
		    modIns.length = smilie.text.length();
		    StringMod mod;
		    if (smilie instanceof CustomSmilieMap)
			mod = new EmoticonStringMod(modIns, new ImageIcon(smilie.getImage(backColor)));
		    else
			mod = new AnyStringMod(modIns, new ImageIcon(smilie.getImage(backColor)));
		    // Moves x onto the last character of the match; the loop's ++x then resumes right
		    // after it.
		    x += modIns.length - 1;
		    add(output, modIns, mod, lengthChange, x + 1);
		}
		else if ((parseFlags & 0x08) != 0 && c == '\n')
		{
		    // Bit 0x08 replaces '\n' with a one-character "\n" mod; this is tested before control
		    // characters, so a newline never falls into the next branch when both bits are set.
		    if (x > modIns.start)
			addPlainText(output, modIns, text, x, lengthChange, parseFlags);
		    modIns.start = x;
		    modIns.length = 1;
		    StringMod mod = new AnyStringMod(modIns, "\n");
		    x += modIns.length - 1;
		    add(output, modIns, mod, lengthChange, x + 1);
		}
		else if ((parseFlags & 0x04) != 0 && Character.isISOControl(c))
		{
		    if (x > modIns.start)
			addPlainText(output, modIns, text, x, lengthChange, parseFlags);
		    modIns.start = x;
		    modIns.length = 1;
		    // Bit 0x04 covers other ISO control characters with a null-valued mod, hiding them.
		    StringMod mod = new AnyStringMod(modIns, null);
		    x += modIns.length - 1;
		    add(output, modIns, mod, lengthChange, x + 1);
		}
		else if ((parseFlags & PARSEPERCENTS) != 0 && c == '%')
		{
		    if (x > modIns.start)
			addPlainText(output, modIns, text, x, lengthChange, parseFlags);
		    modIns.start = x;
		    modIns.length = 2;
		    // Keeps '%' and the next character together as a two-character string value.
		    StringMod mod = new AnyStringMod(modIns, text.substring(x, x + 2));
		    x += modIns.length - 1;
		    add(output, modIns, mod, lengthChange, x + 1);
		}
	    }
	}
    }

    private final void add(Vector output, ModIns ins, StringMod mod, int lengthChange, int nextStart)
    {
	// Mods store positions shifted by lengthChange, while the scan works on positions in text; the
	// shift is applied only for the insert.
	ins.start += lengthChange;
	insertMod(output, ins, mod);
	// The next pending plain-text run starts right after the token just consumed.
	ins.start = nextStart;
	ins.length = 0;
    }

    /**
     * Keeps StringMods ordered by start: the new mod goes before the first one that starts later,
     * or that starts at the same place with a length at least as large. For example, a zero-length
     * mod at 5 lands before an existing mod at 5 of length 3. The search resumes at ins.nextIndex,
     * so callers must insert in non-decreasing start order.
     */
    private void insertMod(Vector output, ModIns ins, StringMod mod)
    {
	int size = output.size();
	for (int index = ins.nextIndex; index < size; ++index)
	{
	    if (output.elementAt(index) instanceof StringMod)
	    {
		StringMod m = (StringMod)output.elementAt(index);
		if (m.start == ins.start && ins.length <= m.length || m.start > ins.start)
		{
		    output.insertElementAt(mod, index);
		    ins.nextIndex = index + 1;
		    return;
		}
	    }
	}

	// Nothing later was found, so the mod goes at the end and the next search starts past it.
	output.addElement(mod);
	ins.nextIndex = size + 1;
    }

    /**
     * Moves x to the end of every mod from ins.nextIndex on that starts at or before x and still
     * covers it; the first mod starting past x ends the scan. Mod ends are shifted back by
     * lengthChange to compare them with text positions.
     */
    private int nextFreePosition(Vector output, ModIns ins, int x, int lengthChange)
    {
	int size = output.size();
	for (int index = ins.nextIndex; index < size; ++index)
	{
	    if (output.elementAt(index) instanceof StringMod)
	    {
		StringMod m = (StringMod)output.elementAt(index);
		if (m.start > x)
		    break;
		int end = m.start + m.length - lengthChange;
		if (x < end)
		    x = end;
	    }
	}
	return x;
    }

    private void addPlainText(Vector output, ModIns ins, String text, int e, int lengthChange, int parseFlags)
    {
	int x = ins.start, y;
	while (x < e && (y = text.indexOf("http://", x)) < e - 7 && y >= 0)
	{
	    if ((parseFlags & 0x40) != 0)
	    {
		ins.start = x;
		insertMod(output, ins, new AnyStringMod(x + lengthChange, y - x, text.substring(x, y)));
		ins.start = y;
	    }

	    // The URL ends where Str.indexOf finds space, tab or newline.
	    int f = Str.indexOf(text, " \t\n", y);
	    // The URL end is limited to e, the end of the segment being flushed.
	    if (f < 0 || f > e)
		f = e;

	    String url = text.substring(y, f);
	    AnyStringMod mod = new AnyStringMod(y + lengthChange, f - y, new Hyperlink(url, url));
	    insertMod(output, ins, mod);
	    x = f;
	}

	if ((parseFlags & 0x40) != 0)
	{
	    ins.start = x;
	    insertMod(output, ins, new AnyStringMod(x + lengthChange, e - x, text.substring(x, e)));
	    ins.start = e;
	}
    }

    private void addWindowElements(String from, Vector output, int parseFlags)
    {
	// An empty sender adds nothing, while a null sender uses the anonymous status template.
	if (from != null && from.length() == 0)
	    return;

	int vectorIndex;
	// Chat lines use template 1 for the local user and 0 for others; status lines, or bit 2, use 3
	// for the local user, 2 for others and 4 when from is null.
	if (from != null && (parseFlags & 0x02) == 0)
	    vectorIndex = DefaultProtocol.isMyUser(from) ? 1 : 0;
	else
	    vectorIndex = from == null ? 4 : DefaultProtocol.isMyUser(from) ? 3 : 2;

	Vector inVector = windowVectors[vectorIndex];
	Vector outVector = new Vector(inVector.size() + 1);
	int size = inVector.size();

	for (int inIndex = 0; inIndex < size; ++inIndex)
	{
	    Object value = inVector.elementAt(inIndex);
	    if (value instanceof Integer)
	    {
		switch (((Integer)value).intValue())
		{
		case 0:	// UNAME
		    if (from != null)
		    {
			outVector.addElement(new Attribute("UNAME", from));
			outVector.addElement(UserInterface.userToDisplay(from));
		    }
		    // With a null sender the name placeholder is dropped.
		    continue;

		case 1:	// TIME
		    outVector.addElement(timeStamp(output));
		    continue;

		default:
		    break;
		}
	    }
	    if (value != null)
		outVector.addElement(value);
	}
	// Template elements go before everything already in output, so timeStamp above could still
	// look at the whole message.
	output.addAll(0, outVector);
    }

    /**
     * Uses the first Date in the parsed message, otherwise the current time. The date is shown
     * only for a message older than today's midnight: a message from 23:50 yesterday shows as "MMM
     * dd hh:mm a", one from 08:00 today as "hh:mm a".
     */
    private static String timeStamp(Vector parsed)
    {
	// if there is a Date in the message, then use it as the timestamp
	// else use the current time
	Date date = null;
	int size = parsed.size();
	for (int i = 0; i < size; ++i)
	{
	    Object value = parsed.elementAt(i);
	    if (value instanceof Date)
	    {
		date = (Date)value;
		break;
	    }
	}

	DateFormat pattern = timeFormat;
	if (date == null)
	    date = new Date();
	else
	{
	    calendar.setTime(new Date());
	    calendar.set(Calendar.HOUR_OF_DAY, 0);
	    calendar.set(Calendar.MINUTE, 0);
	    calendar.set(Calendar.SECOND, 0);
	    if (calendar.getTime().compareTo(date) > 0)
		pattern = dateTimeFormat;
	}

	return pattern.format(date);
    }

    /**
     * Builds the Font for a tag. "point-size=" gives points (the UI font height when not
     * positive); otherwise "size=" is an HTML size clamped to 1..7 and scaled by fontScales, so
     * size=4 with a 12-point UI font gives 14. Without either attribute the size is 12. "weight="
     * above 500 sets bold, and other weights clear it.
     */
    private static Font getFont(Font defaultFont, String tag, int flags)
    {
	int l = tag.length();
	int size = 12;
	int index = tag.indexOf("point-size=");
	if (index >= 0)
	{
	    size = Util.extractInt(tag, index + 11);
	    if (size <= 0)
		size = UserInterface.getFontHeight();
	}
	else if ((index = tag.indexOf("size=")) >= 0)
	{
	    int s = Util.extractInt(tag, index + 5);
	    if (s <= 0)
		s = 1;
	    if (s > 7)
		s = 7;
	    size = (int)(((float)UserInterface.getFontHeight()) * fontScales[s - 1]);
	}

	if ((index = tag.indexOf("weight=")) >= 0)
	{
	    int weight = Util.extractInt(tag, index + 6);
	    flags = weight > 500 ? flags | Font.BOLD : flags & ~Font.BOLD;
	}

	Font font = null;
	index = tag.indexOf("face=");
	// index + 6 skips "face=" and the opening quote; e is the closing quote.
	int e = tag.indexOf('\"', index + 6);
	findFont:
	if (index >= 0 && e >= 0)
	{
	    Str str = new Str(tag.substring(index + 6, e));
	    String name = null;
	    // The first name from the list is used, since a Font is created for any name.
	    while ((name = str.getToken()) != null)
	    {
		font = new Font(name, flags, size);
		if (font != null)
		    break findFont;
	    }
	}

	// Without a usable face the previous font is kept, restyled to the new flags and size.
	if (font == null)
	{
	    if (defaultFont == null)
		font = new Font("SansSerif", flags, size);
	    else
		font = defaultFont.deriveFont(flags, size);
	}
	return font;
    }

    /**
     * Returns the color given after attribute, or null when the attribute is absent or ends the
     * tag. Example: for "font color=\"#ff8000\"" the digits ff8000 give 0xFF8000.
     */
    private static Color getColor(String tag, String attribute)
    {
	int a = tag.indexOf(attribute);
	if (a < 0)
	    return null;

	a += attribute.length();

	int ll = tag.length();
	if (a >= ll)
	    return null;
	// Named colors are looked up as HTML does; otherwise hex
	// digits after '#' are parsed. Upper-case hex is not accepted, but tags are lower-cased before
	// they get here.
	if (tag.charAt(a) == '\"')
	    ++a;
	if (tag.charAt(a) != '#')
	{
	    // A named value ends at the first quote, space or '>'.
	    int e = Str.indexOf(tag, "\" >", a);
	    if (e < 0)
		e = tag.length();
	    return new StyleSheet().stringToColor(tag.substring(a, e));
	}

	int e = ++a;
	while (e < ll)
	{
	    char ch = tag.charAt(e);
	    if (!Character.isDigit(ch) && (ch < 'a' || ch > 'f'))
		break;
	    ++e;
	}
	return new Color(Integer.parseInt(tag.substring(a, e), 16));
    }

    /**
     * Rebuilds tagged text from a mod list. Text between mods is copied as is; each mod's value
     * goes to the callback with start_end true. Before a new font, text color or background
     * replaces an active one, the old one gets a closing call with start_end false. Text after the
     * last mod is appended at the end.
     */
    public String format(String text, Object vector[], ChatParser.ComposerCallback callback)
    {
	if (text == null)
	    text = "";
	if (callback == null)
	    callback = this;
	Vector output = new Vector();

	int lastStart = 0;
	int length = text.length();
	Font font = null;
	Color color = null;
	BackColor backColor = null;
	String link = null;
	int linkStart = 0;

	for (int x = 0; x < vector.length; ++x)
	{
	    Object object = vector[x];
	    int start = 0, e = 0;

	    if (object instanceof StringMod)
	    {
		StringMod mod = (StringMod)object;
		object = mod.getValue();
		// Mods that overlap the text already consumed copy nothing and never move lastStart back.
		if (lastStart < mod.start && mod.start <= length)
		    output.addElement(text.substring(lastStart, mod.start));
		if (lastStart < mod.start + mod.length)
		    lastStart = mod.start + mod.length;
		start = mod.start;
		e = mod.length;
	    }
	    else
		start = lastStart;

	    // Background mods hold a plain Color, so it is wrapped to tell it apart from a text color.
	    if (vector[x] instanceof BackColorStringMod)
		object = new BackColor((Color)object);

	    if (object instanceof Font)
	    {
		if (font != null)
		    callback.format(output, text, start, 0, font, false);
		font = (Font)object;
	    }
	    else if (object instanceof BackColor)
	    {
		if (backColor != null)
		    callback.format(output, text, start, 0, backColor, false);
		backColor = (BackColor)object;
	    }
	    else if (object instanceof Color)
	    {
		if (color != null)
		    callback.format(output, text, start, 0, color, false);
		color = (Color)object;
	    }

	    callback.format(output, text, start, e, object, true);
	}
	
	StringBuffer s = new StringBuffer();
	int size = output.size();
	for (int x = 0; x < size; ++x)
	    s.append(output.elementAt(x));
	if (lastStart < length)
	    s.append(text.substring(lastStart));
	return s.toString();
    }

    /**
     * Default callback. A font opens as optional "<b>" and "<i>" plus a font tag with face and
     * HTML size; a color becomes an attribute of the font tag last emitted; a String is copied;
     * any other non-null value copies its original text, so an emoticon image turns back into
     * ":-)". Only fonts emit closing tags.
     */
    public void format(Vector output, String text, int start, int e, Object modifier, boolean start_end)
    {
	if (start_end)
	{
	    if (modifier instanceof Font)
	    {
		Font font = (Font)modifier;
		output.addElement(new StringBuffer().append(font.isBold() ? "<b>" : "").append(font.isItalic() ? "<i>" : "")
				  .append("<font face=\"")
				  .append(font.getName())
				  .append("\"")
				  .append(" size=")
				  .append(fontSizeIndex(font.getSize()))
				  .append(">").toString());
	    } 
	    else if (modifier instanceof Color)
	    {
		int size = output.size();
		if (size == 0)
		    return;
		// A color is added only when the last element is a font tag, by putting it in front of
		// that tag's '>', e.g. "<font face=\"Dialog\" size=3 color=\"#ff0000\">". Without a font
		// tag the color is dropped.
		String lastText = (String)output.elementAt(size - 1);
		if (lastText.indexOf("<font") < 0)
		    return;
		Color color = (Color)modifier;
		String colorText = new StringBuffer()
		    .append(modifier instanceof BackColor ? "back=\"#" : "color=\"#")
		    .append(colorHex(color))
		    .append("\"")
		    .toString();
		lastText = new StringBuffer()
		    .append(lastText.substring(0, lastText.length() - 1))
		    .append(" ").append(colorText)
		    .append(">")
		    .toString();
		output.setElementAt(lastText, size - 1);
	    }
	    else if (modifier instanceof String)
		output.addElement(modifier);
	    else if (modifier != null && e > 0)
		output.addElement(text.substring(start, start + e));
	}
	else
	{
	    if (modifier instanceof Font)
	    {
		Font font = (Font)modifier;
		// Closes in reverse order of opening: "</font>", then "</i>", then "</b>".
		output.addElement(new StringBuffer()
				  .append("</font>")
				  .append(font.isItalic() ? "</i>" : "")
				  .append(font.isBold() ? "</b>" : "")
				  .toString());
	    }
	}
    }

    private static String colorHex(Color color)
    {
	return new StringBuffer()
	    .append(hexPair(color.getRed()))
	    .append(hexPair(color.getGreen()))
	    .append(hexPair(color.getBlue()))
	    .toString();
    }

    /**
     * Two lowercase hex digits for one channel value from 0 to 255; 5 gives "05".
     */
    private static String hexPair(int value)
    {
	String hexValue = Integer.toHexString(value);
	if (hexValue.length() < 2)
	    return new StringBuffer().append("0").append(hexValue).toString();
	return hexValue;
    }

    /**
     * Returns the first HTML size whose scale is at least pointSize over the UI font height, or 7
     * above 2.0. With a 12-point UI font, 14 points gives 1.17, which first fits 1.2, so size 4;
     * getFont turns that back into 14.
     */
    private static int fontSizeIndex(int pointSize)
    {
	float relativeSize = ((float)pointSize) / UserInterface.getFontHeight();
	for (int x = 0; x < fontScales.length - 1; ++x)
	    if (relativeSize <= fontScales[x])
		return x + 1;
	return 7;
    }

    public void initSmilieMaps()
    {
        // Starts with the known first characters and adds the first character of any map not yet
        // covered.
        smilieMapPrefixes = ":>;8O|~";
        for (int x = 0; x < smilieMaps.length; ++x)
            if (smilieMapPrefixes.indexOf(smilieMaps[x].text.charAt(0)) < 0)
                smilieMapPrefixes = new StringBuffer().append(smilieMapPrefixes).append(smilieMaps[x].text.charAt(0)).toString();
    }

    protected SmilieMap getSmilieMap(String text, int index)
    {
        SmilieMap smilie;
        // Search custom smilie maps before default maps so that user maps
        // take precedence over default maps.
        if ((smilie = getSmilieMap(text, index, customSmilieMapPrefixes, customSmilieMaps)) != null)
            return smilie;
        return getSmilieMap(text, index, smilieMapPrefixes, smilieMaps);
    }

    protected SmilieMap getSmilieMap(String text, int index, String prefix, SmilieMap smilieMaps[])
    {
        // Fast reject before the substring and the linear scan of the maps.
        if (prefix.indexOf(text.charAt(index)) < 0)
            return null;
        
        String cut = text.substring(index);
        for (int y = 0; y < smilieMaps.length; ++y)
            if (cut.startsWith(smilieMaps[y].text))
                return smilieMaps[y];
        
        return null;
    }

    //
    // Custom smilie maps
    //
    
    protected void addCustomSmilieMap(Image image, String text, boolean dbUpdate)
    {
        // The map's index is its position in the array, and smilieMapClass is created on first use
        // so the appended array keeps the CustomSmilieMap element type.
        CustomSmilieMap map = new CustomSmilieMap(text, customSmilieMaps.length, image);
        customSmilieMaps = (CustomSmilieMap[])pexit.util.Util.append(customSmilieMaps, map, 
                                                          smilieMapClass == null ?
                                                          (smilieMapClass = classForName("pexit.DefaultChatParser$CustomSmilieMap"))
                                                          : smilieMapClass);
        // Keeps customSmilieMapPrefixes in step with the maps' first characters for the fast
        // reject in getSmilieMap.
        if (customSmilieMapPrefixes.indexOf(text.charAt(0)) < 0)
            customSmilieMapPrefixes = new StringBuffer().append(customSmilieMapPrefixes).append(text.charAt(0)).toString();
        if (dbUpdate)
        {
            // Record layout shared with initCustomEmoticons and editCustomSmilieMap: slot 3 holds
            // the image and slot 4 the text, in table 10.
            Object record[] = Main.db.newRecord(Main.db.getZone("/~/Emoticons"));
            record[1] = new Long(0L);
            record[3] = new ConstructableImage(image);
            record[4] = text;
            Main.db.addRecord(10, record, false);
        }
    }

    protected void removeCustomSmilieMap(String text)
    {
        boolean foundAlienPrefix = false;
        int index = 0;
        // After a removal the index is not advanced, because the next map has shifted into that
        // position.
        while (index < customSmilieMaps.length)
        {
            if (text.equals(customSmilieMaps[index].text))
            {
                customSmilieMaps = (CustomSmilieMap[])pexit.util.Util.remove(customSmilieMaps, index, 1,
                                                                  smilieMapClass == null ?
                                                                  (smilieMapClass = classForName("pexit.DefaultChatParser$CustomSmilieMap"))
                                                                  : smilieMapClass);
                continue;
            }
            // Remembers whether a remaining map shares the removed text's first character.
            if (text.charAt(0) == customSmilieMaps[index].text.charAt(0))
                foundAlienPrefix = true;
            ++index;
        }
        if (!foundAlienPrefix)
            Str.replaceAll(customSmilieMapPrefixes, new StringBuffer().append("").append(text.charAt(0)).toString(), "");
        Object record[] = Main.db.newRecord(Main.db.getZone("/~/Emoticons"));
        record[4] = text;
        Main.db.query(10, record, 1, 1);
    }

    protected void editCustomSmilieMap(Image image, String text)
    {
        Object record[] = Main.db.newRecord(Main.db.getZone("/~/Emoticons"));
        record[4] = text;
        Vector records = Main.db.query(10, record);
        // A text with no stored record changes neither the database nor the maps.
        if (records.size() < 1)
            return;
        ((Object[])records.elementAt(0))[3] = new ConstructableImage(image);
        int bins = 0;
        for (int index = 0, length = customSmilieMaps.length; index < length; ++index)
        {
            if (text.equals(customSmilieMaps[index].text))
            {
                // Only the first in-memory map with this text gets the new image.
                customSmilieMaps[index].setImage(image);
                break;
            }
        }
    }

    /**
     * Returns the index of the first custom map with exactly this text, or -1; the add action uses
     * it to choose between adding and editing.
     */
    protected int findCustomSmilie(String text)
    {
        for (int index = 0, length = customSmilieMaps.length; index < length; ++index)
            if (text.equals(customSmilieMaps[index].text))
                return index;
        return -1;
    }

    public int getVersion()
    {
        return 0x02030000;
    }

    /**
     * Prefixes the text with its length so the key splits without ambiguity: user "bob" with text
     * ":x" gives "2/:xbob".
     */
    private String peerKey(String user, String text)
    {
	return new StringBuffer().append("").append(text.length()).append("/").append(text).append(user).toString();
    }

    /**
     * Reverses peerKey: for "2/:xbob" the slash is at 1, the text length is 2, and the user starts
     * at 1 + 1 + 2 = 4, giving "bob".
     */
    private String getUser(String key)
    {
	int slash = key.indexOf("/");
	int lengthChars = new Integer(key.substring(0, slash)).intValue();
	String user = key.substring(slash + 1 + lengthChars);
	return user;
    }

    /**
     * For each EmoticonStringMod in output, reuses a peer's emoticon image already fetched.
     * Otherwise it shows an empty 32 by 32 panel and registers an EmoticonCallback to fill it.
     * Only the first request for a key asks the peer's subprotocol for the image; later requests
     * are chained onto the pending callback.
     */
    protected void initPeerEmoticons(String text, String from, Vector output)
    {
	for (int insertAt = 0, size = output.size(); insertAt < size; ++insertAt)
	{
	    if (!(output.elementAt(insertAt) instanceof EmoticonStringMod))
		continue;

	    EmoticonStringMod emoMod = (EmoticonStringMod)output.elementAt(insertAt);
	    String emoticonKey = text.substring(emoMod.start, emoMod.start + emoMod.length);
	    String key = peerKey(from, emoticonKey);
	    Object o = peerEmoticons.get(key);

	    if (o instanceof Image)
		emoMod.setValue(new ImageIcon((Image)o));
	    else
	    {
		FixedSmiliePanel panel = new FixedSmiliePanel(CUSTOM_SMILIE_MAX_SIZE, CUSTOM_SMILIE_MAX_SIZE);
		emoMod.setValue(panel);

		EmoticonCallback callback = new EmoticonCallback(peerKey(from, emoticonKey), panel);
		if (o == null)
		    peerEmoticons.put(key, callback);
		else if (o instanceof EmoticonCallback)
		{
		    synchronized (peerEmoticons)
		    {
			((EmoticonCallback)o).setNext(callback);
			// A fetch is already pending, so this callback only waits behind it and no second
			// request is sent.
			continue;
		    }
		}

		Object to[] = Main.db.getPeer(from);
		SubChat subprotocol = (SubChat)DefaultProtocol.getSubprotocol(DefaultDB.getProtocolNo(to));
		subprotocol.loadCustomEmoticon(to, emoticonKey);
	    }
	}
    }

    /**
     * Images that no callback is waiting for are ignored; the handoff locks peerEmoticons, as
     * setNext does, so chaining and delivery do not run at the same time.
     */
    public void receivedCustomEmoticon(Object from[], String key, java.awt.Image image)
    {
	Object o = peerEmoticons.get(peerKey(DefaultDB.toUser(from), key));
	if (!(o instanceof EmoticonCallback))
	    return;
	synchronized (peerEmoticons)
	{
	    ((EmoticonCallback)o).receivedImage(image);
	}
    }

    protected void initCustomEmoticons()
    {
        // Rebuilds the in-memory maps from every stored record; the images come from slot 3 and
        // the texts from slot 4.
        Vector records = DefaultDB.getTable(10).getAll();

	for (int x = 0, length = records.size(); x < length; ++x)
	{
	    Object record[] = (Object[])records.elementAt(x);
	    addCustomSmilieMap(((ConstructableImage)record[3]).getImage(), 
                               (String)record[4],
                               false);
	}
    }

    static Class smilieMapClass;

    /**
     * Turns ClassNotFoundException into NoClassDefFoundError, so callers need no checked
     * exception.
     */
    static Class classForName(String name)
    {
        try { return Class.forName(name); }
        catch (ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); }
    }
}
