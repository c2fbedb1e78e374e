package pexit;

import java.awt.Image;
import java.util.Vector;

/**
 * A chat parser parses a snippet of text (an incoming or outgoing chat message) to be displayed in a ChatPanel.
 *
 */
public interface ChatParser extends Plugin {
/**
 * A constant describing the "from" field and the corresponding background color.
 */
	public static final int FROM=1;
/**
 * A constant describing the "status" field and the corresponding background color.
 */
	public static final int STATUS=2;
/**
 * A constant telling the chat parser to strip original style bits from the source text.
 */
	public static final int STRIPCONTROLS=4;
/**
 * A constant telling the chat parser to replace newlines by <br>, and removing them in turn from the stream.
 */
	public static final int BREAKLINES=8;
/**
 * A constant telling the chat parser to scan the input text for HTML code.
 */
	public static final int HTML=16;
/**
 * A constant telling the chat parser to substitute predefined and custom smilies in the stream.
 */
	public static final int SMILIES=32;
/**
 * A constant telling the chat parser to chop long text.
 */
	public static final int CHOPTEXT=64;
/**
 * A constant telling the chat parser to enable the /me command.
 */
	public static final int EMOTE=128;
/**
 * A constant groups together all valid "from" settings.
 */
	public static final int ALLFROM=FROM|STRIPCONTROLS|BREAKLINES|HTML|SMILIES|EMOTE;
/**
 * A constant groups together all valid "status" settings.
 */
	public static final int ALLSTATUS=STATUS|STRIPCONTROLS|BREAKLINES|HTML|SMILIES;

/**
 * Parse a message. This is the main work method of chat parsers.
 * @param source an incoming chat message. If null, it is a system notice.
 * @param defcol the color to paint the first word in.
 * @param defstyle a default style for the text.
 * @param flags combine the constants FROM, STATUS, STRIPCONTROLS, BREAKLINES, HTML, SMILIES to describe the nature of the message and the level of processing required.
 * @param attachments a vector that may already contain Files. offset specifies at which element the method starts to look for embedded files.
 * @param offset this is the offset used to add attachments. Please use 0 if you don't use the parameter to add files yourself.
 */
	public void parseMessage(String source, String defname, int defcol, int defstyle, int flags, Vector attachments, int offset);

//! The interface implemented by ChatParser.format()'s callback parameter.
	public interface ComposerCallback {
/**
 * This method is called by ChatParser.format().
 * @param parts the Vector that accumulates output parts
 * @param text usually an embedded picture's filename.
 * @param offset an offset into the attachments Vector.
 * @param content the object to add to the parts Vector.
 * @param forHtml whether the picture should be labelled for HTML export.
 */
		public void format(Vector parts, String text, int offset, int index, Object content, boolean forHtml);
	}

/**
 * This method formats a message so it can be exchanged with other peers. Only one text message is emitted, using this parser.
 * @param source the message text.
 * @param record the database record of the message.
 * @param callback receives the embedded elements and custom emoticons snipped from the stream.
 * @return the formatted message text.
 */
	public String format(String source, Object [] record, ComposerCallback callback);

/**
 * Notifies the ChatParser that a custom emoticon has been received or downloaded.
 * @param data a message record.
 * @param filename the emoticon's filename.
 * @param emoticonPicture the emoticon Picture.
 */
	public void receivedCustomEmoticon(Object [] data, String filename, Image emoticonPicture);

}
