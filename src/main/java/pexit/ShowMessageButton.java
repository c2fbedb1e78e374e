package pexit;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;

/**
 * this button is used to display an icon for an atatchment to an instant message
 * stored in a db file.  It allows the user to click the button and launch the player
 * normally associated with the attachement
 */
public class ShowMessageButton extends OvalButton {
    public static final int TYPE_MESSAGE=0;
    public static final int TYPE_FILE=1;
	protected Dimension dim;
	protected String zone;
	protected String subj;
	protected String from;
    Object[] record;
	protected boolean archived = false;
	protected Object[] att = null;
	protected String mimetype;
	protected String title;
	protected int msgType;
	MessageDataInput dataSource;

	/**
	 * Construct a message icon.
	 * @param zone zone of the message, or null for file search results
	 * @param from from info
	 * @param mimetype mime type of message
	 * @param subj subject line (displayed to user)
	 * @param record record passed on when the message is shown
	 * @param action action of the button
	 * @param archived archived flag
	 * @param type TYPE_MESSAGE or TYPE_FILE
	 */
    public ShowMessageButton(String zone, String from, String mimetype,
					String subj, Object[] record, Action action, boolean archived, int type) {
		super (action);
		this.zone = zone;
		this.subj = subj;
		this.archived = archived;
		this.from = from;
		this.mimetype = mimetype;
		msgType = type;
       
		this.record = record;
		title = "Instant Message";
		addMouseListener(new MouseAdapter() {
				public void mousePressed(MouseEvent e) {
					Component comp = ShowMessageButton.this;
					// Hands the press up to the nearest enclosing EnhancedPanel, if any.
					for (comp = ShowMessageButton.this; ! (comp instanceof EnhancedPanel)
							&& comp != null; comp = comp.getParent()) ;
					if (comp instanceof EnhancedPanel)
						((EnhancedPanel) comp).mousePressed(e);
				}});
	}

	/**
	 * Show or start viewing the message.
	 * @param doProgram true for launching player for file type message
	 */
	public void showMessage(boolean doProgram) {
        if (msgType==TYPE_MESSAGE) {
            // Without a chat viewer an instant message is not shown at all.
            if (Main.ui.getChatViewer() == null) return;
            ChatView chatView = findChatView();
            if (chatView != null) chatView.setCurrentRow(chatView.getRowNumber(getRecord()));
            ChatTab.showInstantMessage(zone, from, subj, dataSource, record,
                    att, chatView, 4, title);
        }else{
            if (doProgram) {
                // dataSource must be set by setDataSource before this, or this call throws.
                String name = dataSource.getFileName();
                
                // The player is chosen by the file name suffix.
                Handler h = Main.db.getHandler(DefaultDB.getSuffix(name));
                if (h!=null){
                    Main.status(3, "Playing: "+name); 
                    h.handle(name,true,null);
                }else{
                   Main.status(3, "No player for: "+name); 
                }
           
            }
        }
	}

	public void setDataSource(MessageDataInput dataSource) {
		this.dataSource = dataSource;
	}

	public void setAttachments(Object[] att) {
		this.att = att;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * Fills the <code>MessageRec</code> array.
	 **/
	public void fillMessageRec(Object[] message) {
		String filename = getFileName();
		message[8] = filename;
		// File.length gives 0 for a missing file.
		message[9] = new Long(new File(filename).length());
		message[6] = mimetype;
		message[3] = subj;
		message[5] = from;
		// The TO field is set to the sender as well.
		message[7] = from;
	}

	/**
	 * Returns the MessageRec of this message.
	 **/
	public Object[] getRecord() {
		// File search results have no zone and use the "/Search/File" record layout.
		Object[] message = Main.db.newRecord(zone != null ? zone : "/Search/File");
		fillMessageRec(message);
		return message;
	}
	
	public String getFileName() {
		return dataSource.getFileName();
	}
	private ChatView findChatView() {
		Component comp = getParent();
		while (comp != null) {
			if (comp instanceof ChatView) break;
			comp = comp.getParent();
		}
		// Null when no ancestor is a ChatView.
		return (ChatView) comp;
	}
}
