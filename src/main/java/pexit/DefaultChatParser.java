package pexit;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.image.ImageObserver;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.text.html.StyleSheet;

import pexit.util.Str;

// Default chat parsing services:
//  Smilies
//  Global-formatted parsing
//  Format() service for parsing and building compound messages
//  Hyperlinks set up as Hyperlink mods.
public class DefaultChatParser extends DefaultPlugin implements ChatParser,ChatParser.ComposerCallback,Actionable
{
	public static final String COPYRIGHT="Copyright (C) 2000-2002 Example Software Inc. All rights reserved.";

	protected String TITLE="Chat Parser";

	protected Image smilies; // Default list of smilie images, 4-by-4
	/** Ensures that smilie image observer has only been launched once.
	    Otherwise, the GIF animator will start multiple times. */
	protected boolean firstSmilie=true;
	public static final int DEFAULT_SMILIE_SIZE=16; // Height and width of single smilie image
	public static final int CUSTOM_SMILIE_MAX_SIZE=32; // Max height and width of single smilie image
	public static final int DEFAULT_SMILIE_COUNT=16; // Number of default smilies in the source bitmap
	public static final int DEFAULT_SMILIE_GRIDY=4; // Number of rows of smilies in the source bitmap
	public static final int DEFAULT_SMILIE_GRIDX=4; // Number of smilies in one row of the source bitmap
	public static final int PARSEPERCENTS=0X80000000; // Parse %s in the text, used to rendering
													  // Status flags.  Special-case mode to add.

	protected static final Dimension smilieGrid=new Dimension(DEFAULT_SMILIE_GRIDX,DEFAULT_SMILIE_GRIDY);
	protected static final Dimension smilieSize=new Dimension(DEFAULT_SMILIE_SIZE,DEFAULT_SMILIE_SIZE);

	// Atomic list of attribute prefixes for each type of message:
	// 0 chat, 1 own chat, 2 status, 3 own status, 4 anonymous status
	private Vector[] templates=new Vector[5];

	// Actions available to protocols (local)
	Action actions[]= { new EmoticonsAction("Emoticons","View",2,false,3,AnyAction.getKeyStroke(KeyEvent.VK_E,InputEvent.CTRL_MASK,true)),
						new AddCustomEmoticonAction("Add a Custom Emoticon","Tools",2,false,-1,null) };

	// Reformatting objects and functions
	private static Calendar calendar=Calendar.getInstance();
	private static DateFormat dateTimeFormat=new SimpleDateFormat("MMM dd hh:mm a");
	private static DateFormat timeFormat=new SimpleDateFormat("hh:mm a");
	private static float[] fontScales={ 0.75f,0.89f,1.0f,1.2f,1.5f,2.0f,3.0f  };

	// Smilie types (offsets into the smilies grid)
	protected static final int SMILING=0;
	protected static final int FROWNING=1;
	protected static final int WINKING=2;
	protected static final int CRYING=3;
	protected static final int ANGELIC=4;
	protected static final int ANGRY=5;
	protected static final int ANNOYED=6;
	protected static final int ASLEEP=7;
	protected static final int FLAMED=8;
	protected static final int LAUGHING=9;
	protected static final int SARCASTIC=10;
	protected static final int SUNGLASSES=11;
	protected static final int SURPRISED=12;
	protected static final int YELLING=13;
	protected static final int DEVILISH=14;
	protected static final int VERYDEVILISH=15;

	//Data
	protected SmilieMap[] smilieMaps={
		new SmilieMap(":-)",SMILING),
		new SmilieMap(":)",SMILING),
		new SmilieMap(":-D",LAUGHING),
		new SmilieMap(":D",LAUGHING),
		new SmilieMap(";-)",WINKING),
		new SmilieMap(";)",WINKING),
		new SmilieMap(":'-(",CRYING),
		new SmilieMap(":'(",CRYING),
		new SmilieMap(":,-(",CRYING),
		new SmilieMap(":,(",CRYING),
		new SmilieMap(":-(",FROWNING),
		new SmilieMap(":(",FROWNING),
		new SmilieMap(":->",SARCASTIC),
		new SmilieMap(":>",SARCASTIC),
		new SmilieMap(">:->",DEVILISH),
		new SmilieMap(">:>",DEVILISH),
		new SmilieMap(">;->",VERYDEVILISH),
		new SmilieMap(">;>",VERYDEVILISH),
		new SmilieMap(">:-<",ANGRY),
		new SmilieMap(":-<",ANGRY),
		new SmilieMap(">:<",ANGRY),
		new SmilieMap(":<",ANGRY),
		new SmilieMap("8-)",SUNGLASSES),
		new SmilieMap("8)",SUNGLASSES),
		new SmilieMap(":-o",SURPRISED),
		new SmilieMap(":o",SURPRISED),
		new SmilieMap(":-O",YELLING),
		new SmilieMap(":O",YELLING),
		new SmilieMap("O :-)",ANGELIC),
		new SmilieMap("O:-)",ANGELIC),
		new SmilieMap("O :)",ANGELIC),
		new SmilieMap("O:)",ANGELIC),
		new SmilieMap("~~:-(",FLAMED),
		new SmilieMap("~~:(",FLAMED),
		new SmilieMap(":-|",ANNOYED),
		new SmilieMap("|-I",ASLEEP)
	};
	protected String smilieMapPrefixes; // First character of all smilieMap prefixes
	protected CustomSmilieMap[] customSmilieMaps=new CustomSmilieMap[0];
	protected String customSmilieMapPrefixes=""; // Not initialized to default, user may have customized

	protected Hashtable peerEmoticons=new Hashtable();

	// Generated class for stubbing as a CustomSmilieMap[] with Util.append* functions
	static Class customSmilieMapClass;

	/**************************************************************************/

	public void loaded()
	{
	    initSmilieMaps();
		smilies=Main.getPainter().getWindowImage("smilies");
		templates[0]=loadTemplate("chat");
		templates[1]=loadTemplate("mychat");
		templates[2]=loadTemplate("status");
		templates[3]=loadTemplate("mystatus");
		templates[4]=loadTemplate("anonstatus");
		initCustomEmoticons();
	}

	/**************************************************************************/

	/** Processing a status template into an atomic list of attribute prefixes.
		Must run the parser to find any current StringMods.
		Must fiddle with value objects because parseMessage keys off of Font, Color, etc, objects
		rather than Integer prefix objects indicating attributes. */
	private Vector loadTemplate(String iconName)
	{
		Vector v=new Vector();
		String format=Main.getPainter().getWindowOther("Chat",iconName);
		// 0x50 parses HTML and emits plain text as mods, and PARSEPERCENTS keeps %t and %u as
		// two-character String mods for the loop below.
		parseMessage(null,format,0,format.length(),0,v,PARSEPERCENTS|0x50);
		int i,len=v.size();
		for (i=0;i<len;i++)
		{
			Object obj=((StringMod)v.elementAt(i)).getValue();
			if (!(obj instanceof String))
				v.setElementAt(obj,i);
			else
			{
				String attr=(String)obj;
				if (attr.length()>0 && attr.charAt(0)=='%')
				{
					// Integer 1 marks the timestamp and Integer 0 the user name; addPrefixMods
					// replaces them for each message. Any other % code keeps only the text after
					// the %.
					switch (attr.charAt(1))
					{
					case 't': // Timestamp
						v.setElementAt(new Integer(1),i);
						break;
					case 'u': // User name
						v.setElementAt(new Integer(0),i);
						break;
					default:
						v.setElementAt(attr.substring(1),i);
						break;
					}
				}
				else
					v.setElementAt(attr,i);
			}
		}
		return v;
	}

	/**************************************************************************/

	public String getTitle() { return TITLE; }
	public Action[] getActions() { return actions; }

	// Parse a string representation into a list of StringMod objects, similar to AttrStrings
	// but with Vector substitution for compound message composition.
	// Mode bits: 1 chat prefix, 2 status prefix, 4 unprintables, 8 newlines, 0x10 HTML,
	// 0x20 emoticons, 0x40 plain text, 0x80 "/me" expressions, PARSEPERCENTS % codes.
	public void parseMessage(String fromUser,String text,int offset,int datalen,int destOffset,Vector v,int mode)
	{
		// Set up default font, color, and backcolor
		Font defaultFont=null;
		Color defaultColor=null;
		Color defaultBackColor=null;
		int count=0;
		// Walks backward through v so the most recent font, background color and color become the
		// starting defaults; it stops once all three are found. BackColor is tested before Color
		// because a BackColor is also a Color.
		for (int i=v.size()-1;(i>=0) && (count<3);i--)
		{
			Object value=v.elementAt(i);
			if (value instanceof StringMod)	value=((StringMod)value).getValue();
			if ((defaultFont==null) && (value instanceof Font))
			{
				defaultFont=(Font)value;
				count++;
			}
			else if ((defaultBackColor==null) && (value instanceof BackColor))
			{
				defaultBackColor=(BackColor)value;
				count++;
			}
			else if ((defaultColor==null) && (value instanceof Color))
			{
				defaultColor=(Color)value;
				count++;
			}
		}
		if (defaultFont==null) defaultFont=new Font("SansSerif",Font.PLAIN,12);
		if (defaultColor==null) defaultColor=Color.black;
		if (defaultBackColor==null) defaultBackColor=Color.white;

		ModIns modIns=new ModIns(0);

		// Hide the "/me " mark and switch from the chat prefix to the status prefix
		if ((text!=null) && (mode&1)!=0 && (mode&0x80)!=0 && text.startsWith("/me "))
		{
			add(v,modIns,new AnyStringMod(0,4,""),0,0);
			// A "/me " message is shown with the status template instead of the chat template, and
			// its first four characters are hidden by an empty mod.
			mode=(mode&(~1))|2;
		}

		if ( (mode&3) != 0 )
			addPrefixMods(fromUser,v,mode);
		// The prefix bits are cleared here, so the mode==0 test below is true only when no parse
		// bits were requested.
		mode&=~3;

		// A URL button's link covers the text it is sent with
		for (int i=0;i<v.size();i++)
			if (v.elementAt(i) instanceof URLStringMod) ((StringMod)v.elementAt(i)).setValue(text);

		// Prepare peer emoticons
		initPeerEmoticons(text,fromUser,v);

		// Advanced stuff is turned off, skip parse engine
		if (mode==0)
			return;

		// Copies of the starting defaults, used by </font> to restore the state from before
		// parsing began.
		Font defaultFont2=defaultFont;
		Color defaultColor2=defaultColor;
		Color defaultBackColor2=defaultBackColor;

		// sm holds the <b>/<i> style bits across tags
		int state=0,sm=0;
		String hypertext=null;
		int tagstart=0;
		char ch;

		int startpos=offset;
		int endpos=offset+datalen;
		for(int i=startpos;i<endpos;)
		{
			i=advancePastMods(v,modIns,i,destOffset);
			if (i>=endpos) break;
			ch=text.charAt(i);

			// Process special character ranges based on allowed modes.
			if ((mode&0x10)!=0 &&  ch=='<')
			{
				if (i>modIns.start && hypertext==null)
					addPlainText(v,modIns,text,i,destOffset,mode);

				if (hypertext==null)
					tagstart=i;
				modIns.start=i;
				state=1;
			}
			else if (state!=0)
			{
				// Continuation of an HTML tag
				if (ch=='>')
				{
					// Extract the html tag, separate, and parse it
					state=0;
					modIns.length=i+1-modIns.start;
					String html=text.substring(modIns.start+1,i).trim().toLowerCase();
					if (html.startsWith("a href="))
					{
						hypertext=text.substring(modIns.start+1,i).trim(); // Begin an href, its case kept
						hypertext=hypertext.substring(8,hypertext.length()-1);
					}
					else if (html.equals("/a") && (hypertext!=null))
					{
						// Need to backup the ending link tag, and do funky index modifications so the
						// compound message growth code above doesn't go bananas
						try
						{
							// The link text lies between the end of the opening <a> tag and the
							// start of the </a> tag.
							String linkname=text.substring(text.indexOf('>',tagstart)+1,modIns.start);
							// The new mod starts at the opening tag and ends after the closing
							// tag, so the hyperlink mod replaces the whole <a>...</a> span.
							modIns.length=modIns.start+modIns.length-tagstart;
							modIns.start=tagstart;
							AnyStringMod mod=new AnyStringMod(modIns,new Hyperlink(linkname,hypertext));

							hypertext=null;
							add(v,modIns,mod,destOffset,i+1);
						}
						catch (Exception e) {}
					}
					else if (html.equals("br"))
						add(v,modIns,new AnyStringMod(modIns,"\n"),destOffset,i+1);
					else
					{
						// Determine if the <b> or <i> applies and adjust sm accordingly
						int oldsm=sm;
						if (html.length()==1)
						{
							switch (html.charAt(0))
							{
							case 'b': sm=sm|1; break;
							case 'i': sm=sm|2; break;
							}
						}
						else if (html.length()==2 && html.charAt(0)=='/')
						{
							switch (html.charAt(1))
							{
							case 'b': sm=sm&(~1); break;
							case 'i': sm=sm&(~2); break;
							}
						}

						// Determine if font, font color, or background color apply and default generation
						Font font=null;
						Color color=null;
						Color backcolor=null;
						if (html.equals("/font"))
						{
							// Reset everything to the defaults in effect before parsing started
							sm=0;
							font=defaultFont2;
							color=defaultColor2;
							backcolor=defaultBackColor2;
						}
						else if (html.startsWith("font") || (sm!=oldsm))
							font=getFont(defaultFont,html,sm);

						// If font is not new, no need to construct a new font StringMod.
						boolean applied=false;
						if ((font!=null) && (!font.equals(defaultFont)))
						{
							add(v,modIns,new FontStringMod(modIns,font),destOffset,i+1);
							defaultFont=font;
							applied=true;
						}

						// Determine if font color or background color have changed and adjust controls
						if (html.startsWith("font"))
						{
							color=getColor(html,"color=");
							backcolor=getColor(html,"back=");
						}
						else if (html.startsWith("body"))
						{
							color=getColor(html,"text=");
							backcolor=getColor(html,"bgcolor=");
						}

						if (color!=null)
						{
							if (!color.equals(defaultColor))
							{
								add(v,modIns,new ColorStringMod(modIns,color),destOffset,i+1);
								defaultColor=color;
								applied=true;
							}
						}
						if (backcolor!=null)
						{
							if (!backcolor.equals(defaultBackColor))
							{
								add(v,modIns,new BackColorStringMod(modIns,new BackColor(backcolor)),destOffset,i+1);
								defaultBackColor=backcolor;
								applied=true;
							}
						}
						// A tag that changed nothing is still swallowed by an empty mod, so the
						// tag text is never shown.
						if (!applied)
						{
							add(v,modIns,new AnyStringMod(modIns,null),destOffset,i+1);
						}
					} // End font/font color parsing
				} // end 1 character handler
			} // end multi character handling.
			else
			{
				SmilieMap s=null;
				StringMod mod;
				// Parse single character sequences:  Emoticons, newlines, and nonprintable characters
				if ((mode&0x20)!=0 && ((s = getSmilieMap(text, i))!=null) )
				{
					// Send up any pending text
					if (i>modIns.start)
						addPlainText(v,modIns,text,i,destOffset,mode);
					// Adjust parsed ranges
					modIns.start=i;
					modIns.length=s.prefix.length();
					// Swap out the string
					if (s instanceof CustomSmilieMap)
						mod=new EmoticonStringMod(modIns,new ImageIcon(s.getImage(defaultBackColor)));
					else
						mod=new AnyStringMod(modIns,new ImageIcon(s.getImage(defaultBackColor)));
					// Skip the remaining characters in the prefix.
					i+=modIns.length-1;
					add(v,modIns,mod,destOffset,i+1);
				}
				else if ( ((mode&8)!=0) && ((ch)=='\n') ) // newlines
				{
					// Send up any pending text
					if (i>modIns.start)
						addPlainText(v,modIns,text,i,destOffset,mode);
					// Adjust parsed ranges
					modIns.start=i;
					modIns.length=1;
					// Swap out the string
					mod=new AnyStringMod(modIns,"\n");
					// Skip the remaining characters in the prefix.
					i+=modIns.length-1;
					add(v,modIns,mod,destOffset,i+1);
				}
				else if (((mode&4)!=0) && Character.isISOControl(ch) ) // control characters
				{
					// Send up any pending text
					if (i>modIns.start)
						addPlainText(v,modIns,text,i,destOffset,mode);
					// Adjust parsed ranges
					modIns.start=i;
					modIns.length=1;
					// Swap out the string
					mod=new AnyStringMod(modIns,null);
					// Skip the remaining characters in the prefix.
					i+=modIns.length-1;
					add(v,modIns,mod,destOffset,i+1);
				}
				else if (((mode&PARSEPERCENTS)!=0) && ((ch)=='%')) // %-based codes
				{
					// Send up any pending text
					if (i>modIns.start)
						addPlainText(v,modIns,text,i,destOffset,mode);
					// Adjust parsed ranges
					modIns.start=i;
					// A % code always uses two characters, the % and the letter after it.
					modIns.length=2;
					// Swap out the string
					mod=new AnyStringMod(modIns,text.substring(i,i+2));
					// Skip the remaining characters in the prefix.
					i+=modIns.length-1;
					add(v,modIns,mod,destOffset,i+1);
				}
			}
			i++;
		} // end character loop

		// Send up any remaining plain text
		if ((endpos-modIns.start)>0)
			addPlainText(v,modIns,text,endpos,destOffset,mode);
	}

	/**************************************************************************/

	private final void add(Vector v,ModIns modIns,StringMod mod,int destOfs,int parseOfs)
	{
		// Mods are stored in destination coordinates, so the start is shifted by destOfs first;
		// afterwards start becomes the parse position just past the consumed text and length is
		// cleared for the next pending run.
		modIns.start+=destOfs;
		insertMod(v,modIns,mod);
		modIns.start=parseOfs;
		modIns.length=0;
	}

	private void insertMod(Vector v,ModIns modIns,StringMod mod)
	{
		int len=v.size(), i;
		for (i=modIns.nextIndex;i<len;i++)
		{
			if (!(v.elementAt(i) instanceof StringMod)) continue;
			StringMod elmt=(StringMod)v.elementAt(i);
			// Keeps v ordered by start; at an equal start the new mod goes before any mod at least
			// as long as itself. nextIndex lets successive inserts continue from the last position
			// instead of rescanning from the front.
			if (((elmt.start==modIns.start) && (modIns.length<=elmt.length)) ||
			    (elmt.start>modIns.start))
			{
				v.insertElementAt(mod,i);
				modIns.nextIndex=i+1;
				return;
			}
		}
		v.addElement(mod);
		// Appended at the end, so the next insert begins after it.
		modIns.nextIndex=len+1;
	}

	/**
	 * Moves the parse position past text already covered by existing mods, such as the hidden "/me
	 * " mark, so that text is not parsed twice. Mod starts are destination positions, hence the
	 * subtraction of destOfs.
	 */
	private int advancePastMods(Vector v,ModIns modIns,int nextCharToEnsure,int destOfs)
	{
		int i, len=v.size();
		for (i=modIns.nextIndex;i<len;i++)
		{
			if (!(v.elementAt(i) instanceof StringMod)) continue;
			StringMod elmt=(StringMod)v.elementAt(i);
			if (elmt.start>nextCharToEnsure)
				return nextCharToEnsure;
			if (nextCharToEnsure<elmt.start+elmt.length-destOfs)
				nextCharToEnsure=elmt.start+elmt.length-destOfs;
		}
		return nextCharToEnsure;
	}

	/**************************************************************************/

	private void addPlainText(Vector v,ModIns modIns,String text,int endpos,int destOfs,int mode)
	{
		int oldStart;
		for (oldStart=modIns.start;oldStart<endpos;)
		{
			String prefix="http://";
			int pos=text.indexOf(prefix,oldStart);

			if (pos>=endpos-prefix.length())
				pos=-1;

			if (pos<0)
				break;

			if ((mode&0x40)!=0)
			{
				modIns.start=oldStart;
				insertMod(v,modIns,new AnyStringMod(oldStart+destOfs,pos-oldStart,text.substring(oldStart,pos)));
			}
			// insertMod places the link by modIns.start: at the link, so it follows the line's font
			// and colours
			modIns.start=pos;

			int end=Str.indexOf(text," \t\n",pos);
			if (end<0 || end>endpos) end=endpos;
			String addr=text.substring(pos,end);
			StringMod mod=new AnyStringMod(pos+destOfs,end-pos,new Hyperlink(addr,addr));
			insertMod(v,modIns,mod);
			oldStart=end;
		}
		if ((mode&0x40)!=0)
		{
			modIns.start=oldStart;
			insertMod(v,modIns,new AnyStringMod(oldStart+destOfs,endpos-oldStart,text.substring(oldStart,endpos)));
			modIns.start=endpos;
		}
	}

	/**************************************************************************/

	// Takes a global attribute string and converts it to a Vector of StringMods
	// for inclusion in a chat window or a status string.
	private void addPrefixMods(String fromUser,Vector src,int mode)
	{
		// An empty user name gets no prefix at all; a null user selects the anonymous status
		// template.
		if (fromUser!=null && fromUser.length()==0) return;

		Vector list,prepend;
		if (fromUser!=null && (mode&2)==0)
			list=templates[DefaultProtocol.isMyUser(fromUser)?1:0];
		else
			list=templates[fromUser==null?4:(DefaultProtocol.isMyUser(fromUser)?3:2)];
		prepend=new Vector(list.size()+1);
		for (int i=0,len=list.size();i<len;i++)
		{
			Object result=list.elementAt(i);
			if (result instanceof Integer)
			{
				switch (((Integer)result).intValue())
				{
				case 0: // User name
					if (fromUser!=null)
					{
						prepend.addElement(new Attribute("UNAME",fromUser));
						// The user attribute comes first, then the display form of the name.
						prepend.addElement(UserInterface.userToDisplay(fromUser));
					}
					continue;

				case 1: // Timestamp
					prepend.addElement(timestampText(src));
					continue;

				default:
					break;
				}
			}

			if (result!=null)
				prepend.addElement(result);
		}
		// The prefix goes in front of all existing entries, and the message's own mods follow it.
		src.addAll(0,prepend);
	}

	// Find or make up a timestamp, converting it to a String for the template.
	private static String timestampText(Vector src)
	{
		Date timestamp=null;

		for (int i=0,len=src.size();i<len;i++)
		{
			Object result=src.elementAt(i);
			if (result instanceof Date)
			{
				timestamp=(Date)result;
				break;
			}
		}

		DateFormat useFormat=timeFormat;
		if (timestamp==null)
			timestamp=new Date();
		else
		{
			// Set to 00:00 today; older timestamps also show the date
			calendar.setTime(new Date());
			calendar.set(Calendar.HOUR_OF_DAY,0);
			calendar.set(Calendar.MINUTE,0);
			calendar.set(Calendar.SECOND,0);

			// The time is compared with 00:00 of today, so a timestamp from yesterday at 23:59 is
			// shown with dateTimeFormat.
			if (calendar.getTime().compareTo(timestamp)>0)
				useFormat=dateTimeFormat;
		}

		return useFormat.format(timestamp);
	}

	/**************************************************************************/

	/** Creates a new font based on the presence or absence
		of the various attributes in the value argument.
		Without a usable face, the supplied font is derived with the new
		style and point size.
		The current font size may be retrieved from UserInterface.*/
	private static Font getFont(Font font,String params,int newstyle)
	{
		// Determine if the default list of <size>s is being used
		int size=12;
		int spt=params.indexOf("point-size=");
		if (spt>=0)
		{
			// Set point size
			size=Util.extractInt(params,spt+11);
			if (size<=0) size=UserInterface.getFontHeight();
		}
		else
		{
			// Font points must be computed as a percent of a default point size
			spt=params.indexOf("size=");
			if (spt>=0)
			{
				int size8=Util.extractInt(params,spt+5);
				if (size8<=0) size8=1;if (size8>7) size8=7;
				// The HTML size 1..7 is clamped and scaled by fontScales; with a font height of
				// 12, size=5 gives 12*1.5 = 18 points.
				size=(int)(UserInterface.getFontHeight()*(fontScales[size8-1]));
			}
		}

		// Apply bold if specified
		int i2=params.indexOf("weight=");
		if (i2>=0)
		{
			// A weight above 500 adds bold and any other weight removes it.
			if (Util.extractInt(params,i2+6)>500)
				newstyle=newstyle|Font.BOLD;
			else
				newstyle=newstyle&(~Font.BOLD);
		}

		// See if font name(s) has been specified
		i2=params.indexOf("face=");
		// The face name is read from after 'face="' (6 characters) up to the next quote, and each
		// name in the list is tried in turn.
		int j=params.indexOf('"',i2+6);
		if (i2>=0 && j>=0)
		{
			// Extract the font name
			Str st=new Str(params.substring(i2+6,j));
			//Loop through all names for a valid font
			for (;;)
			{
				String fontName=st.getToken();
				if (fontName==null)
					break;

				Font f=new Font(fontName,newstyle,size);
				if (f!=null)
					return f;
			}
		}

		if (font==null)
			return new Font("SansSerif",newstyle,size);
		else
			return font.deriveFont(newstyle,size);
	}

	// Extracts a color from the value.
	private static Color getColor(String value,String prefix)
	{
		// The string is in the form <a=b c=d e=f>, so we must find the prefix,
		// the enclosing "", and extract the color it's set to.
		int fromIndex=value.indexOf(prefix);
		if (fromIndex<0) return null;

		// Advance past the prefix (and any starting "). If start
		// is a name, return it (with the help lookup); if start is a hex code,
		// convert as needed.
		int pos=fromIndex+prefix.length();
		int len=value.length();

		// Nothing follows the prefix
		if (pos>=len) return null;

		// If # not found, must be in HTML 4 color keywords format
		if (value.charAt(pos)=='"') pos++;
		// A value not starting with '#' is taken as a name up to the next quote, space or '>' and
		// is looked up as HTML does.
		if (value.charAt(pos)!='#')
		{
			int tpos=Str.indexOf(value,"\" >",pos);
			if (tpos<0) tpos=value.length();
			return new StyleSheet().stringToColor(value.substring(pos,tpos));
		}

		// Skip past the #, then extract a color.  Assume 6-digit RGB color code.
		pos++;
		int runner=pos;
		char ch;
		// Only digits and lowercase a-f are read; tags were lowercased by the parser. "#ff0000"
		// gives 0xff0000.
		while ( (runner<len) &&
			((Character.isDigit(ch=value.charAt(runner))) ||
			ch>='a' && ch<='f') )
				// Stop at the first non-hex character
				runner++;

		// Construct the normal Color object from the rest.
		return new Color(Integer.parseInt(value.substring(pos,runner),16));
	}


	/**************************************************************************/

	/** Substitute a list of strings into a Chat format string and
		convert it to HTML format for the chat window.
		If callbacks is null then revert to the local callback () methods. */
	public String format(String format,Object[] src,ChatParser.ComposerCallback callback)
	{
		if (format==null) format="";
		if (callback==null) callback=this;
		Vector out=new Vector();
		int len=format.length();
		int lastStart=0; // Last index written to
		int start,modLen;

		Font lastFont=null;
		Color lastColor=null;
		BackColor lastBackColor=null;
		for (int i=0;i<src.length;i++)
		{
			Object value=src[i];
			if (value instanceof StringMod)
			{
				StringMod mod=(StringMod)value;
				value=mod.getValue();

				// Copies the format text between the previous mod and this one, but only if this
				// mod starts inside the format string.
				if ((lastStart<mod.start) && (mod.start<=len)) // Ending range of source, beginning range of modification
					out.addElement(format.substring(lastStart,mod.start));

				// lastStart only moves forward, so overlapping mods do not copy text twice.
				if (lastStart<mod.start+mod.length) // Ending range of source & modification combined
					lastStart=mod.start+mod.length;

				start=mod.start;
				modLen=mod.length;
			}
			else
			{
				start=lastStart;
				modLen=0;
			}

			// A background color mod carries a plain Color, so wrap it to tell it apart
			if (src[i] instanceof BackColorStringMod)
				value=new BackColor((Color)value);

			// Terminate canceled changeable objects
			if (value instanceof Font)
			{
				if (lastFont!=null) callback.format(out,format,start,0,lastFont,false);
				lastFont=(Font)value;
			}
			else if (value instanceof BackColor)
			{
				if (lastBackColor!=null) callback.format(out,format,start,0,lastBackColor,false);
				lastBackColor=(BackColor)value;
			}
			else if (value instanceof Color)
			{
				if (lastColor!=null) callback.format(out,format,start,0,lastColor,false);
				lastColor=(Color)value;
			}

			callback.format(out,format,start,modLen,value,true);
		}

		StringBuffer message=new StringBuffer();
		for (int i=0,len2=out.size();i<len2;i++)
			message.append(out.elementAt(i));
		// Copies the format text that follows the last mod.
		if (lastStart<len)
			message.append(format.substring(lastStart));

		return message.toString();
	}

	public void format(Vector out,String msg,int start,int len,Object mod,boolean on)
	{
		if (on)
		{
			if (mod instanceof Font)
			{
				Font font=(Font)mod;

				// Bold and italic open outside the <font> tag; the close branch below shuts them
				// in the reverse order.
				out.addElement( (font.isBold()?"<b>":"")+(font.isItalic()?"<i>":"")+
					"<font face=\""+font.getName()+"\" size="+fontSizeLevel(font.getSize())+">");
			}
			else if (mod instanceof Color)
			{
				// Add the color to the last <font> tag, ensuring that <font> has been set

				int stringCount=out.size();
				// Colors are written into the last <font> tag, so a color with no preceding <font>
				// tag is dropped.
				if (stringCount==0) return;
				String last=(String)out.elementAt(stringCount-1);
				if (last.indexOf("<font")<0)
					// Prohibit: this makes the generated HTML cruft up
					// Also prohibit tons of html being generated.
					return;

				Color fgback=(Color)mod;

				String colorName="color=\"";
				if (mod instanceof BackColor) colorName="back=\"";

				// Replaces the closing '>' of the last tag with the color attribute, for example
				// '<font face="X" size=3 color="#ff0000">'.
				String substitution=last.substring(0,last.length()-1)+" "+
					colorName+"#"+colorHex(fgback)+"\">";

				out.setElementAt(substitution,stringCount-1);
			}
			else if (mod instanceof String)
				out.addElement(mod); // Insert directly
			else if (mod!=null && len>0)
				out.addElement(msg.substring(start,start+len));
		}
		else
		{
			// Close the font tags
			if (mod instanceof Font)
			{
				Font font=(Font)mod;
				out.addElement("</font>"+(font.isItalic()?"</i>":"")+(font.isBold()?"</b>":""));
			}
		}
	}

	// Converts a Color to RRGGBB form.
	private static String colorHex(Color color)
	{
		return hexByte(color.getRed())+hexByte(color.getGreen())+hexByte(color.getBlue());
	}

	// Converts a color component to at least two hex digits.
	private static String hexByte(int code)
	{
		// Pads to two digits: 5 gives "05" and 255 gives "ff".
		String str=Integer.toHexString(code);
		if (str.length()<2)
			return "0"+str;
		return str;
	}

	private static int fontSizeLevel(int pointSize)
	{
		// Compute relative size and match against table.
		float scale=((float)pointSize)/UserInterface.getFontHeight();
		int i;
		for (i=0;i<(fontScales.length-1);i++)
		{
			if (scale<=fontScales[i]) return i+1;
		}
		return 7;
	}

	/**************************************************************************/

	public void initSmilieMaps()
	{
		// Load the character lookup filter
		smilieMapPrefixes=":>;8O|~";
		for (int i=0;i<smilieMaps.length;i++)
			if (smilieMapPrefixes.indexOf(smilieMaps[i].prefix.charAt(0))<0)
				smilieMapPrefixes+=smilieMaps[i].prefix.charAt(0);
	}

	protected SmilieMap getSmilieMap(String text,int pos)
	{
		// Look in the custom smilie map
		SmilieMap result=getSmilieMap(text,pos,customSmilieMapPrefixes,customSmilieMaps);
		if (result!=null) return result;

		// If not found in the custom map, look in the default map
		result=getSmilieMap(text,pos,smilieMapPrefixes,smilieMaps);
		if (result!=null) return result;
		return null;
	}

	protected SmilieMap getSmilieMap(String text,int pos,String prefix,SmilieMap[] list)
	{
		// Quick-filter for a SmilieMap.
		// Index the prefix lookup string, if invalid, not a smilie
		if (prefix.indexOf(text.charAt(pos))<0)
			return null;

		// Compare starting at current position until it matches or not.
		String segment=text.substring(pos);
		// The first matching entry wins, so a longer prefix has to be listed before any shorter
		// prefix it begins with.
		for (int i=0;i<list.length;i++)
			if (segment.startsWith(list[i].prefix))
				return list[i];
		return null;
	}

	protected void addCustomSmilieMap(Image thingo,String prefix,boolean fSave)
	{
		// Add the thingo and prefix to the list
		CustomSmilieMap newMap=new CustomSmilieMap(prefix,customSmilieMaps.length,thingo);
		// The element class is passed so the grown array keeps the CustomSmilieMap[] type and can
		// be cast back.
		customSmilieMaps=(CustomSmilieMap[])pexit.util.Util.append(customSmilieMaps,newMap,customSmilieMapClass==null?(customSmilieMapClass=classForName("pexit.DefaultChatParser$CustomSmilieMap")):customSmilieMapClass);

		// Update the prefix lookup string
		if (customSmilieMapPrefixes.indexOf(prefix.charAt(0))<0)
			customSmilieMapPrefixes+=prefix.charAt(0);

		if (fSave)
		{
			// Save to the database
			Object[] o1=Main.db.newRecord(Main.db.getZone("/~/Emoticons"));
			o1[1]=new Long(0L);
			o1[3]=new ConstructableImage(thingo); // ConstructableImage allows DB serialize
			o1[4]=prefix;
			Main.db.addRecord(10,o1,false);
		}
	}

	protected void removeCustomSmilieMap(String prefix)
	{
		// Locate and remove next custom SmilieMap
		boolean fPrefixCharFound=false;
		for (int i=0;i<customSmilieMaps.length;)
		{
			// The index does not advance after a removal, because the next element has moved into
			// slot i.
			if (prefix.equals(customSmilieMaps[i].prefix))
				customSmilieMaps=(CustomSmilieMap[])pexit.util.Util.remove(customSmilieMaps,i,1,customSmilieMapClass==null?(customSmilieMapClass=classForName("pexit.DefaultChatParser$CustomSmilieMap")):customSmilieMapClass);
			else
			{
				if (prefix.charAt(0)==customSmilieMaps[i].prefix.charAt(0))
					fPrefixCharFound=true;
				i++;
			}
		}

		// If the character removed was the only instance of that character, actively eliminate
		// it from the customSmilieMapPrefixes.
		if (!fPrefixCharFound)
			Str.replaceAll(customSmilieMapPrefixes,prefix.charAt(0)+"","");

		// Remove from DB
		Object[] o1=Main.db.newRecord(Main.db.getZone("/~/Emoticons"));
		o1[4]=prefix;
		Main.db.query(10,o1,1,1);
	}

	protected void editCustomSmilieMap(Image thingo,String prefix)
	{
		// Locate the old custom SmilieMap in the database zone, and update it
		// to the new image
		Object[] o1=Main.db.newRecord(Main.db.getZone("/~/Emoticons"));
		o1[4]=prefix;
		Vector v=Main.db.query(10,o1);
		// Nothing is changed if the database has no record for the prefix.
		if (v.size()<1) return;
		o1=(Object[])v.elementAt(0);
		o1[3]=new ConstructableImage(thingo); // ConstructableImage allows DB serialize

		// Locate the old custom SmilieMap in the memory cache, and update it
		// to the new image
		for (int i=0,count=customSmilieMaps.length;i<count;i++)
			if (prefix.equals(customSmilieMaps[i].prefix))
			{
				customSmilieMaps[i].setImage(thingo);
				break;
			}
	}

	protected int findCustomSmilie(String prefix)
	{
		// Search for the custom character lookup
		for (int i=0,count=customSmilieMaps.length;i<count;i++)
			if (prefix.equals(customSmilieMaps[i].prefix))
				return i;
		return -1;
	}

	/** Returns the version of the current plugin. */
	public int getVersion() { return 0x2030000; }

	/**************************************************************************/
	// Handling for peer-sent emoticons

	private String peerKey(String fromUser,String prefix)
	{
		// The prefix length leads the key so prefix and user name can be split apart again even
		// when either contains "/"; for example prefix ":)" and user "u1" give "2/:)u1".
		return prefix.length()+"/"+prefix+fromUser;
	}
	private String getUser(String key)
	{
		int sep=key.indexOf("/");
		// Reverses peerKey: for "2/:)u1" the separator is at 1, so the user starts at 1+1+2 = 4,
		// giving "u1".
		return key.substring(sep+1+new Integer(key.substring(0,sep)).intValue());
	}

	// Starts image requests for all emoticon stringmods
	protected void initPeerEmoticons(String text,String fromUser,Vector mods)
	{
		for (int i=0,count=mods.size();i<count;i++)
		{
			// Locates an emoticon stringmod and sets up the callout for an image request
			if (!(mods.elementAt(i) instanceof EmoticonStringMod))
				continue;
			EmoticonStringMod emoticon=(EmoticonStringMod)mods.elementAt(i);
			// The emoticon's start and length index the raw text, so the mods must be in text
			// coordinates here.
			String prefix=text.substring(emoticon.start,emoticon.start+emoticon.length);

			// Look up the cached image or pending callback for this peer's emoticon
			String key=peerKey(fromUser,prefix);
			Object cl=peerEmoticons.get(key);
			// The table holds either a finished Image or the head of a pending EmoticonCallback
			// chain for the key.
			if (cl instanceof Image)
				// Already loaded
				emoticon.setValue(new ImageIcon((Image) cl));
			else
			{
				// Show a placeholder panel until the image arrives
				FixedSmiliePanel thingo=new FixedSmiliePanel(CUSTOM_SMILIE_MAX_SIZE,CUSTOM_SMILIE_MAX_SIZE);
				emoticon.setValue(thingo);
				EmoticonCallback cb=new EmoticonCallback(peerKey(fromUser,prefix),thingo);

				// Assume that the new EC needs to be added, add it.
				if (cl==null)
					peerEmoticons.put(key,cb); // not thread safe ... might have to synchronize hashtables
				else if (cl instanceof EmoticonCallback)
				{
					synchronized (peerEmoticons)
					{
						// A request is already pending; chain onto it.
						((EmoticonCallback)cl).setNext(cb);
						continue;
					}
				}

				// Request the emoticon from the peer's protocol
				Object[] targetuser=Main.db.getPeer(fromUser);
				int peerProtno=DefaultDB.getProtocolNo(targetuser);
				SubChat peerProtocol=(SubChat)DefaultProtocol.getSubprotocol(peerProtno);
				peerProtocol.loadCustomEmoticon(targetuser,prefix);
			}
		}
	}

	// Called by a SubChat when a requested custom emoticon image has arrived.
	public void receivedCustomEmoticon(Object[] user,String prefix,Image result)
	{
		// Lookup the callback for the key as provided by the user
		String key=peerKey(DefaultDB.toUser(user),prefix);
		Object cl=peerEmoticons.get(key);
		if (!(cl instanceof EmoticonCallback))
			return; // Nothing pending, or the image is already loaded

		synchronized (peerEmoticons)
		{ ((EmoticonCallback)cl).receivedImage(result); }
	}

	/**************************************************************************/
	// Handling for user-defined emoticons

	// Loads all of the custom emoticons from the database into the custom emoticons mapping
	protected void initCustomEmoticons()
	{
		Vector emoticons=DefaultDB.getTable(10).getAll();
		for (int i=0,count=emoticons.size();i<count;i++)
		{
			Object[] emoticon=(Object[])emoticons.elementAt(i);
			String prefix=(String)emoticon[4];
			ConstructableImage ci=(ConstructableImage)emoticon[3];
			addCustomSmilieMap(ci.getImage(),prefix,false);
		}
	}


	/**************************************************************************/

	/** Models a smilie pattern and where it belongs in the smilie image. */
	protected class SmilieMap
	{
		String prefix; // First characters matching a smilie
		int type; // Type of smilie (and offset into smilies grid)
		public SmilieMap(String prefix,int type)
		{
			this.prefix=prefix;
			this.type=type;
		}
		// Cut the SmilieMap's image from the master smilie bitmap
		// and return it as an image object.
		public Image getImage(Color background)
		{
			// Create the Image to be returned
			Image frame=Main.ui.getFrame().createImage(smilieSize.width,smilieSize.height);

			// Copy the rectangle from source to dest
			Point offset=new Point(
					smilieSize.width*(type%smilieGrid.width),
					smilieSize.height*(type/smilieGrid.width)
				);

			// Only the first smilie drawn starts an observer on the smilie bitmap
			if (firstSmilie)
			{
				// First observer for the smilie source bitmap
				SmilieObserver observer=new SmilieObserver();
				// The flag is cleared before drawing, so only one observer is ever started on the
				// smilie bitmap.
				firstSmilie=false;
				// Start loading smilie bitmap
				frame.getGraphics().drawImage(smilies,0,0,
					smilieSize.width,smilieSize.height,
					offset.x,offset.y,offset.x+smilieSize.width,offset.y+smilieSize.height,
					background,observer);

				// Wait up to about a second for the observer before continuing.
				for (int i=0;++i<100 && !observer.isLoaded();)
				{
					try { Thread.sleep(10); }
					catch (Exception e) { }
				}
			}

			// Now, draw the smilie on the background color with no observer.
			frame.getGraphics().drawImage(smilies,0,0,
				smilieSize.width,smilieSize.height,
				offset.x,offset.y,offset.x+smilieSize.width,offset.y+smilieSize.height,
				background,null);

			return frame;
		}
	}

	protected class CustomSmilieMap extends SmilieMap
	{
		Image image;
		public CustomSmilieMap(String prefix,int type,Image image)
		{
			super(prefix,type);
			this.image=image;
		}
		public Image getImage() { return getImage(null); }
		/**
		 * Custom images ignore the background color and are returned as stored.
		 */
		public Image getImage(Color color) { return image; }
		public void setImage(Image image) { this.image=image; }
	}

	/**************************************************************************/

	/** An imageobserver used to track loading of the smilie bitmap. */
	protected class SmilieObserver implements ImageObserver
	{
		protected boolean loaded;

		protected SmilieObserver() { loaded=false; }

		public boolean imageUpdate(Image img,int infoflags,int x,int y,int width,int height)
		{
			loaded=((infoflags&ImageObserver.ALLBITS)==0) && ((infoflags&ImageObserver.FRAMEBITS)==0);
			return loaded;
		}

		public boolean isLoaded()
		{
			return loaded;
		}
	}

	// Used to manage piecemeal receipt of an emoticon from a peer.
	// Callbacks for the same key are chained through next.
	protected class EmoticonCallback
	{
	    String key;
	    FixedSmiliePanel panel;
	    EmoticonCallback next;
		public EmoticonCallback(String key,FixedSmiliePanel panel)
		{
			this.key=key;
			this.panel=panel;
		}
		public void receivedImage(Image image)
		{
			// Every panel in the chain gets the image; only the last callback replaces the pending
			// entry in peerEmoticons with the Image itself, so later messages find it already
			// loaded.
			panel.setImage(image);panel.invalidate();panel.revalidate();panel.repaint();
			if (next!=null)
				// Propagate down the next-list
				next.receivedImage(image);
			else
				// Not chained; this is the last of the image callees
				peerEmoticons.put(key,image);
		}
		public void setNext(EmoticonCallback next)
		{
			// Appends at the tail, so callbacks are served in the order they were chained.
			if (this.next==null)
				this.next=next;
			else
				this.next.setNext(next);
		}
		public boolean equals(Object other)
		{
			if (!(other instanceof EmoticonCallback)) return false;
			return key.equals(((EmoticonCallback)other).key);
		}
	}
	/** The insertion cursor of the parse: the pending text run and where the next mod goes in
	    the output. */
	protected class ModIns extends StringMod
	{
		int nextIndex;
		public ModIns(int start) { super(start); }
		public Object getValue() { return null; }
		public void setValue(Object value) { }
	}

	/** A fixed-size place for a peer's custom emoticon, showing its image once it has arrived. */
	protected class FixedSmiliePanel extends JPanel
	{
		Image image;
		public FixedSmiliePanel(int width,int height)
		{
			Dimension size=new Dimension(width,height);
			setPreferredSize(size);
			setMinimumSize(size);
			setMaximumSize(size);
			setOpaque(false);
		}
		public void setImage(Image image) { this.image=image; }
		public Image getImage() { return image; }
		protected void paintComponent(Graphics g)
		{
			super.paintComponent(g);
			if (image!=null) g.drawImage(image,0,0,this);
		}
	}

	/** Opens the emoticon picker, whose choice goes into the chat input. */
	protected class EmoticonsAction extends AnyAction
	{
		public EmoticonsAction(String name,String menu,int tbl,boolean popup,int index,KeyStroke key)
		{
			super(name,menu,tbl,popup,index,key);
		}
		public void actionPerformed(ActionEvent e)
		{
			SmilieDialog.showDialog(e.getSource(),DefaultChatParser.this);
		}
	}

	/** Opens the dialog that maps text to a custom emoticon image. */
	protected class AddCustomEmoticonAction extends AnyAction
	{
		public AddCustomEmoticonAction(String name,String menu,int tbl,boolean popup,int index,KeyStroke key)
		{
			super(name,menu,tbl,popup,index,key);
		}
		public void actionPerformed(ActionEvent e)
		{
			CustomEmoticonDialog.showDialog(DefaultChatParser.this);
		}
	}

	static Class classForName(String name)
	{
		// A missing class is rethrown as an Error, so callers need no checked exception.
		try { return Class.forName(name); }
		catch (ClassNotFoundException cnfe) { throw new NoClassDefFoundError(cnfe.getMessage()); }
	}
}
