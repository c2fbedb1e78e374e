/*
 * Bundles everything needed to show one instant message dialog into a single object, so it can be
 * passed around whole. The flags field packs four options that the accessors below read bit by
 * bit.
 */
package pexit;

class InstantMessageDialogArguments {
	String znm;
	String user;
	String text;
	MessageData messageData;
	Object[] params;
	Object[] extra;
	ChatView view;
	int index;
	String title;
	long time;
	int flags;

	public InstantMessageDialogArguments(String znm, String user, String text, 
	                              MessageData messageData, Object[] params, 
	                              Object[] extra, ChatView view, int index, 
	                              int flags, String title, long time) {
		this.znm = znm;
		this.user = user;
		this.text = text;
		this.messageData = messageData;
		this.params = params;
		this.extra = extra;
		this.view = view;
		this.index = index;
		this.flags = flags;
		this.title = title;
		this.time = time;
	}

	/**
	 * Bits are 1 create, 2 no reply, 4 prev/next and 8 HTML content; flags 9 means create with
	 * HTML content.
	 */
	public boolean isCreate () {
		return ((flags & 1) != 0);
	}

	public boolean isNoReply () {
		return ((flags & 2) != 0);
	}

	public boolean isPrevNext () {
		return ((flags & 4) != 0);
	}

	public boolean isHTMLContent () {
		return ((flags & 8) != 0);
	}
}
