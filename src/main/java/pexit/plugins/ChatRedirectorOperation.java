/*
 * Query field for one redirector condition or action, with constants for its packed flags byte and
 * the labels the dialog shows in its choice columns. toOperations decodes a byte descriptor into
 * an array of these operations.
 */
package pexit.plugins;

import java.util.Vector;

import pexit.QueryField;

public class ChatRedirectorOperation extends QueryField
{
    public static final byte SUBJECT = (byte)0;
    public static final byte BODY = (byte)1;
    public static final byte FROM = (byte)2;
    public static final byte TO = (byte)3;
    public static final byte ZONE = (byte)4;
    public static final byte FIELD = (byte)7;
    /**
     * For conditions, flags hold the comparison in bits 3 and 4 (OP mask 24, OPSH 3), NOT in bit 5
     * and OR in bit 6; for actions, the low three bits (ACTIONOP) hold the action index.
     */
    public static final byte NOT = (byte)32;
    public static final byte OR = (byte)64;
						// AND must be 0
    public static final byte AND = (byte)0;
    public static final byte QUALIFIER = (byte)96;
    public static final byte MATCH = (byte)0;
    public static final byte STARTSWITH = (byte)8;
    public static final byte ENDSWITH = (byte)16;
    public static final byte EQ = (byte)24;
    public static final byte OP = (byte)24;
    public static final byte OPSH = (byte)3;
    public static final byte MOVE = (byte)0;
    public static final byte FORWARD = (byte)1;
    public static final byte CC = (byte)2;
    public static final byte REPLY = (byte)3;
    public static final byte NORMAL = (byte)4;
    public static final byte DELETE = (byte)5;
    public static final byte ACTIONOP = (byte)7;
    

    public static final String[] selectionFields = {"Subject", "Body", "From",
	"To", "Zone", "Protocol"};

    public static final String[] selectionOps = {"contains", "begins with",
	"ends with", "equals"};

    public static final String[] actionOps = {"Move To Zone:",
	"Forward To:", "CC To:", "Reply With Message:", "Normal Processing",
	"Delete"};

    public ChatRedirectorOperation(int fno, int flags, String value) {
	super(fno, flags, value);
    }

    public final int getActionOp() {
	return flags & ACTIONOP;
    }

    public static ChatRedirectorOperation[] toOperations(
	    byte descriptor[], boolean dolc) {
	Vector<ChatRedirectorOperation> tmp =
	    new Vector<ChatRedirectorOperation>();

	int i = 0;
	// Each entry is a field number, a flags byte, a length of one to three bytes carrying seven
	// bits per byte with the high bit meaning another byte follows, and then the value bytes.
	// Example: length bytes 0x85 0x02 give 5 | 2 << 7 = 261.
	while(i < descriptor.length) {
	    int fno = descriptor[i++] & 0xff;
	    int flags = descriptor[i++] & 0xff;
	    int len = descriptor[i++] & 0xff;
	    if((len & 0x80) != 0) {
		len = (len & ~0x80) | (descriptor[i++] & 0xff) << 7;
		if((len & 0x4000) != 0)
		    len = (len & ~0x4000) | (descriptor[i++] & 0xff) << 14;
	    }

	    String value;
	    // 0x3fffff, with all 22 length bits set, marks a null value and no value bytes.
	    if(len == 0x3fffff) {
		value = null;
		len = 0;
	    } else
		value = new String(descriptor, i, len);

	    i += len;
	    if(dolc && value != null)
		value = value.toLowerCase();
	    tmp.addElement(new ChatRedirectorOperation(fno, flags, value));
	}

	ChatRedirectorOperation[] it = new ChatRedirectorOperation[tmp.size()];
	tmp.copyInto(it);
	return it;
    }

}
