package pexit.util;

import java.util.Vector;

/**
 * <CODE>Str</CODE> is used as a fast method of splitting up strings
 * into their component parts
 * <p>
 * All tokens are trimmed of their leading and trailing white-space
 * and surrounding quotes as required.
 * First declare the string:
 *
 *<pre>
<code>Str tok=new Str(<i>String</i>,'<i>quote</i>','<i>escape</i>');</code>
 *-  or -
 *<code>Str tok=new Str(<i>String</i>);</code>
 *-  to use the defaults
</pre>
where <UL>
 *<LI>String is the string to split up
 *<LI>quote is the character used to delimit groups of words,
eg 'hello why' (note that the result is trimmed)
 *<LI>escape is the character used to 'escape' quote marks that
are required to be part of the string
 *<LI>these default to " ('"') and \ ('\')
</UL>
 *<p>
Then call <code>tok.getToken()</code> to get the current token,
and move 'to' the next token.
<code>getToken()</code> will return a zero-length string,
not a null string.
 */

public class Str
{
	/**String which is being parsed*/
	protected char[] chars;

	/**current position in the string*/
	public int to,fr;

	/**Token delimiters*/
	public String delimiters=" \t";

	/**Skip white space and trim out escapes*/
	public boolean skipwhite=true;

	/**Used for quoting strings*/
	public char quote='"';

	/**Used for quoting strings*/
	public char escape='\\';

	/**Used for quoting strings*/
	public boolean stripquotes=true;

	/**creates a <CODE>Str</CODE> instance*/
	public Str()
	{
	}

	/**initialises the object to contain a new string*/
	public void init(String s)
	{
		chars=s.toCharArray();
		to=fr=0;
	}

	/**creates a <CODE>Str</CODE> with a string as argument
	@param s the string to parse*/
	public Str(String s)
	{
		init(s);
	}

	/**creates a <CODE>Str</CODE> with a buffer as argument
	@param sb buffer to parse*/
	public Str(StringBuffer sb,int s,int e)
	{
		// Takes characters s to e of the buffer; to and fr start at zero, so parsing begins at s.
		chars=new char[e-s];
		sb.getChars(s,e,chars,0);
	}

	/**creates a <CODE>Str</CODE> (a quoting-parser) wuth
	a specific quote and escape character*/
	public Str(String s,char q,char e)
	{
		this(s);
		quote=q;
		escape=e;
	}

	/**creates a <CODE>Str</CODE> (a non-quoting-parser)*/
	public Str(String s,String delim)
	{
		this(s);
		delimiters=delim;
		// A quote and escape of zero disable quoting for ordinary text.
		quote=escape=0;
		stripquotes=false;
		skipwhite=false;
	}

	public final String getDelimiters()
	{
		return delimiters;
	}

	public final void setDelimiters(String d)
	{
		delimiters=d;
	}

	public final boolean isSkipWhite()
	{
		return skipwhite;
	}

	public final void setSkipWhite(boolean s)
	{
		skipwhite=s;
	}

	public final boolean isStripQuotes()
	{
		return stripquotes;
	}

	public final void setStripQuotes(boolean s)
	{
		stripquotes=s;
	}

	public final char getQuote()
	{
		return quote;
	}

	public final void setQuote(char c)
	{
		quote=c;
	}

	public final char getEscape()
	{
		return escape;
	}

	public final void setEscape(char c)
	{
		escape=c;
	}

	/**position where last token started*/
	protected int oldPosition;

	public final int getOldPosition()
	{
		return oldPosition;
	}

	/**Returns the current extraction offset for the next token*/
	public final int getPosition()
	{
		return to;
	}

	/**gets the next token from the string */
	public String getToken()
	{
		boolean inquote=false;
		int e=-1;
		oldPosition=to;

		// After the final empty token fr passes the length, and null marks the end; getTokens
		// relies on this to stop.
		if(fr>chars.length)
			return null;

		// A string ending exactly on fr yields one last empty token, so "a b " gives a, b and "".
		if(fr==chars.length)
		{
			fr++;
			return "";
		}

		for(;fr<chars.length;)
		{
			char c=chars[fr];

			//if escape character copy following character
			if(c==escape && inquote && fr!=chars.length-1 && (escape!=quote ||
				chars[fr+1]==quote))
				fr++;
			else if(c==quote)
			{
				inquote=!inquote;
				// With quotes stripped, the token starts after the opening quote, so "ab" yields
				// ab.
				if(stripquotes && inquote)
					oldPosition=to+1;
			} else if(!inquote && delimiters.indexOf(c)>=0)
			{
				if(skipwhite)
				{
					//save current end position in case there are
					//white space characters after the token
					e=to;
					// Walks back over trailing characters at or below space so the token is
					// trimmed at its end.
					for(--e;e>=oldPosition;--e)
					{
						if(chars[e]>' ')
							break;
					}
					e++;
					// Skips any further blanks after the delimiter, so runs of spaces do not yield
					// empty tokens.
					for(fr++;fr<chars.length;fr++)
					{
						if(chars[fr]>' ')
							break;
					}
					to++;
					for(;to<chars.length;to++)
					{
						if(chars[to]>' ')
							break;
					}
				}
				else
				{
					fr++;
					e=to++;
				}
				break;
			}

			// Compacts the token in place by copying down from fr to to; escapes and stripped
			// characters make fr run ahead of to, so the parsed string is overwritten.
			chars[to++]=chars[fr++];
		}

		// No delimiter was met, so the token runs to the end of the string; fr is pushed past the
		// length so the next call returns null.
		if(e==-1)
		{
			if(skipwhite)
			{
				//save current end position in case there are
				//white space characters after the token
				e=to;

				for(--e;e>=oldPosition;--e)
					if(chars[e]>' ')
						break;
				e++;
			}
			else
				e=to;
			fr++;
		}

		// Strip extraneous quotes at end
		if(stripquotes && e>oldPosition)
		{
			// Drops the closing quote left behind when stripping quotes.
			if(chars[e-1]==quote)
				e--;
		}

		//create a string from the remaining text
		return new String(chars,oldPosition,e-oldPosition);
	}

	/**Returns the rest of the string from the
	current postion until the end*/
	public String getRemainder()
	{
		try
		{
			// Fails once fr has gone past the length, and null is returned then.
			return new String(chars,fr,chars.length-fr);
		} catch (Exception e)
		{
			return null;
		}
	}

	 /**returns the last token delimiter
	  *-1 if none or if there is a problem*/
	public int getDelimiter()
	{
		try
		{
			// Scans back from the character before fr, which after a delimited token is the
			// delimiter itself.
			for(int i=fr-1;i>=0;i--)
			{
				if(delimiters.indexOf(chars[i])>=0)
					return chars[i];
			}
		} catch (Exception e)
		{
		}

		return -1;
	}

	/**returns a specific number of characters from the
		current position (negative value means previous characters)
	*/
	public String getN(int number,boolean advance)
	{
		if(fr>chars.length)
			return null;

		if(number<0)
		{
			// Clamps a backward count to the start, so getN(-5) at offset 3 returns the first 3
			// characters.
			if(fr<-number)
				number=-fr;

			String ret=new String(chars,fr+number,-number);

			if(advance)
			{
				fr+=number;
				to+=number;
			}

			return ret;
		}
		else
		{
			// Clamps a forward count to what remains.
			if(number>chars.length-fr)
				number=chars.length-fr;

			String ret=new String(chars,fr,number);

			if(advance)
				to=fr+=number;

			return ret;
		}
	}

	/**returns all the tokens from a string*/
	public String[] getTokens()
	{
		Vector v=new Vector();
		String s;

		while((s=getToken())!=null)
			v.addElement(s);

		// Empty input still yields one empty token, so this branch is only reached when fr already
		// started past the end.
		if(v.size()==0)
			return new String[0];

		return (String[])Util.vectorToArray(v);
	}

	/**returns all the tokens in a string*/
	public static String[] getTokens(String s,String delims)
	{
		Str str=(delims==null ? new Str(s) : new Str(s,delims));
		return str.getTokens();
	}


	/**lastIndexOf: last index of a series of characters to be matched
		@param s string to search
		@param chars characters to search for
		@param offset used as the end point for the search
		@return -1 for not found, else the index where any of
			the characters were found*/
	public static int lastIndexOf(String s,String chars,int offset)
	{
		int max=-1,index;

		// A negative offset means search from the last character.
		if(offset<0)
			offset=s.length()-1;

		for(int i=0;i<chars.length();i++)
		{
			if((index=s.lastIndexOf(chars.charAt(i),offset))>max)
				max=index;
		}

		return max;
	}

	/**count the number of occurences of a string*/
	public static int count(String s,String st)
	{
		int n=0,o=-1;
		while(o<s.length() && (o=s.indexOf(st,o+1))>=0)
			n++;

		return n;
	}

	/**count the number of occurences of a character*/
	public static int count(String s,char ch)
	{
		return count(s,ch,0,Integer.MAX_VALUE);
	}

	/**count the number of occurences of a character within
		the specific bounds of a string*/
	public static int count(String s,char ch,int from,int to)
	{
		int n=0,o=from-1;
		// Stops at the first hit at or past to, so only matches in [from,to) are counted.
		while((o=s.indexOf(ch,o+1))>=0 && o<to)
			n++;

		return n;
	}

	/**Case-insensitive search for a string*/
	public static int indexOfIgnoreCase(String s,String search,int offset)
	{
		// Lower-casing both strings keeps offsets valid only while the lengths stay the same.
		s=s.toLowerCase();
		search=search.toLowerCase();

		return s.indexOf(search,offset);
	}

	/**search for an entire word*/
	public static int find(String s,String search,boolean whole)
	{
		return find(s,search,false,whole,0);
	}

	/**general search*/
	public static int find(String s,String search,boolean ignoreCase,
		boolean whole,int offset)
	{
		int slen=search.length();
		int o=offset;
		int max=s.length();

		while((o=(ignoreCase ? indexOfIgnoreCase(s,search,o) :
			s.indexOf(search,o)))>=0)
		{
			if(whole)
			{
				boolean ok=true;
				if(o!=0)
				{
					// A whole-word match needs non-alphanumeric characters, or the string edge, on
					// both sides.
					if(Character.isLetterOrDigit(s.charAt(o-1)))
						ok=false;
				}

				if(ok && o+slen!=max && Character.isLetterOrDigit(
					s.charAt(o+slen)))
					ok=false;

				if(ok)
					return o;
			}
			else
				return o;

			o++;
		}

		return -1;
	}

	/**replaces everything from(form) to (to) with a string*/
	public static String replace(String s,int from,int to,
		String with)
	{
		String s1,s2;

		int length=s.length();

		if(from>0)
			s1=s.substring(0,from);
		else
			s1="";

		if(to<length)
			s2=s.substring(to);
		else
			s2="";

		return s1+with+s2;
	}

	/**replaces any occurences of a string*/
	public static String replaceAll(String s,
		String findg,String with)
	{
		return replaceAll(s,findg,with,false,false);
	}

	/**replaces any occurences of a string*/
	public static String replaceAll(String s,
		String findg,String with,boolean ignoreCase,boolean wholeWord)
	{
		if(findg.length()==0)
			return s;

		StringBuffer ret=new StringBuffer();
		int findgLen=findg.length();
		int oldpos=0,pos=0;

		while((pos=find(s,findg,ignoreCase,wholeWord,pos))>=0)
		{
			ret.append(s.substring(oldpos,pos));
			ret.append(with);
			// Resumes after the replaced text, so a replacement containing the search string is
			// not matched again.
			oldpos=(pos+=findgLen);
		}

		ret.append(s.substring(oldpos));

		return ret.toString();
	}

	/**returns the index of any of the identified characters*/
	public static int indexOf(String s,String chars,int offset)
	{
		// A value one past the length means not found.
		int min=s.length()+1;
		int i,o;

		for(i=0;i<chars.length();i++)
		{
			if((o=s.indexOf(chars.charAt(i),offset))>=0 &&
				o<min)
				min=o;
		}

		return min<=s.length() ? min : -1;
	}

	/**returns the first index of a character not one of those specified*/
	public static int indexOfNot(String s,String chars,int offset)
	{
		while(offset<s.length() && chars.indexOf(s.charAt(offset))>=0)
			offset++;

		return offset;
	}

	/**returns the last index of a character not one of those specified*/
	public static int lastIndexOfNot(String s,String chars,int offset)
	{
		while(offset>=0 && chars.indexOf(s.charAt(offset))>=0)
			offset--;

		return offset;
	}

	/**Adds \n to the string to word-wrap it*/
	public static String wordWrap(String s,int colwidth)
	{
		int len=s.length();
		StringBuffer sb=new StringBuffer(s);
		int index,i1=-1;
		colwidth--;

		// Steps one column width at a time; a line with no blank is broken by an inserted newline,
		// which lengthens the buffer.
		for(int i=colwidth;i<len;i+=colwidth)
		{
			index=lastIndexOf(sb.toString(),"\t ",i);
			if(index>i1)
			{
				sb.replace(index,index+1,"\n");
				i1=i=index;
			} else
			{
				sb.insert(i1=i+1,'\n');
				len++;
			}
		}

		return sb.toString();
	}

	/**Detabs the string (replaces tabsize*char tabs with
		tabsize*char spaces), and does not expand
		beyond column 0 on newlines*/
	public static String detab(String s,int tabSize)
	{
		int len;

		char c;
		int column=0;
		len=s.length();
		StringBuffer ret=new StringBuffer(len);

		for(int i=0;i<len;i++)
		{
			switch(c=s.charAt(i))
			{
			case '\t':
				// Always writes at least one space; at column 5 with tabSize 4 it writes 3 spaces
				// and reaches 8.
				do
				{
					ret.append(' ');
					column++;
				} while(column%tabSize!=0);
				break;

			case '\n':
			case '\r':
				// Set to -1 so that the increment below leaves the column at 0 after a newline.
				column=-1;
			default:
				column++;
				ret.append(c);
				break;
			}
		}

		return ret.toString();
	}

	/** Returns a string made up of the more copies of s*/
	public static String copies(String s,int number)
	{
		StringBuffer ret=new StringBuffer();

		while(number-->0)
			ret.append(s);

		return ret.toString();
	}

	/** Returns a string made up of more copies of char c*/
	public static String copies(char c,int number)
	{
		StringBuffer ret=new StringBuffer();

		while(number-->0)
			ret.append(c);

		return ret.toString();
	}

	/**Joins a series of strings together
		@param strings array of strings
		@param joiner characters to join the strings
		@return the joined strings*/
	public static String catenate(String[] strings,String joiner)
	{
		StringBuffer ret=new StringBuffer();

		for(int i=0;i<strings.length;i++)
		{
			ret.append(strings[i]);
			ret.append(joiner);
		}

		// Removes the trailing joiner, so {a,b} with "," gives a,b.
		if(ret.length()>0)
			ret.setLength(ret.length()-joiner.length());

		return ret.toString();
	}
}
