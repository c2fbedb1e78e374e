package pexit;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Vector;

import javax.swing.text.AttributeSet;
import javax.swing.text.Element;
import javax.swing.text.StyleConstants;

/**
 * Chat panel implements all the logic required by a colored chat panel.
 *
 * See also EnhancedPanel.
 */
@SuppressWarnings("serial")
public class ChatPanel extends EnhancedPanel implements ChatView {
	public ChatPanel(String z, String u, SubChat s) {
		zone=z;
		user=u;
		subChat=s;
		sideListListener=new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				sideListActive=true;
			}
		};
	}

	/**
	 * ChatPanel acts as its own view, so the parameters are ignored.
	 * @param _zone the zone.
	 * @param _user the user.
	 * @return the current ChatPanel as ChatView.
	 */
	public ChatView getView(String _zone, String _user) {
		return this;
	}

	// Implementing ChatView is easy enough
	public Component getComponent() {
		return this;
	}

	public void gotMessage(String message, Vector attachments, int messageType) {
		append(message, attachments, messageType);
	}

	public int getCurrentRow() {
		// sideListActive is set by a press in the side list and cleared by a press in the chat
		// text, so the panel pressed last answers selection queries.
		if(sideListActive) {
			Listable listable = getListablePanel();
			if(listable!=null) {
				return listable.getEditList().getSelectedRow();
			}
			else {
			// There should always be a side list if the list is active; without one, report no selection
				return -1;
			}
		}
		else {
			return selectedRow;
		}
	}

	public void setCurrentRow(int rowNumber) {
		setSelectedRow(rowNumber, true);
	}

	public Object [] getAdjacentRecord(int rowNumber, boolean previous) {
		if(rowNumber<0) return null;

		int delta=previous?-1:1;
		ShowMessageButton smb=getButton(rowNumber);
		String firstMimeType=null;
		if(smb!=null) {
			try {
				// Field 6 of the record holds the mime type; any failure here leaves it null,
				// which then matches only neighbours whose type is also null.
				firstMimeType=(String)(smb.getRecord()[6]);
			}
			catch(Exception e) {}
		}
		int maxrow=getMessageCount();
		int row=rowNumber;
		Object [] result=null;
		// Steps one row at a time and skips rows without a button or with a different mime type.
		// Only the row bounds end the loop, so a search from row 5 with no match returns null once
		// it passes row 0 or the last row.
		while(true) {
			row+=delta;
			// Starting from rowNumber itself, the first row checked is rowNumber plus or minus
			// one.
			if(row<0 || row>=maxrow) return null;

			smb=getButton(row);
			Object [] record=null;
			String mimeType=null;
			if(smb!=null) {
				try {
					record=smb.getRecord();
				}
				catch(Exception e) {}
				if(record!=null) mimeType=(String)record[6];

				// If the first mimetype is null, and so is the next one, we'll assume the type is the same, as that would
				// make sense
				if((firstMimeType==null && mimeType==null) ||
				// If the first mimetype is defined, the next one has to be the same
					(firstMimeType!=null && firstMimeType.equals(mimeType))
				) {
					result=record;
					break;
				}
			}
		}
		return result;
	}

	private ShowMessageButton getButton(int rowNumber) {
		// Get to the current record
		Vector comps=getRowComponents(rowNumber);
		int compNum=comps.size();
		// Find the proper button
		for(int i=0; i<compNum; i++) {
			if(comps.elementAt(i) instanceof ShowMessageButton) {
				return((ShowMessageButton)comps.elementAt(i));
			}
		}
		return null;
	}

	public int getRowNumber(Object [] record) {
		if(record!=null && record[8]!=null) {
			String fileName=(String)record[8];
			// Do this directly, we don't need to know the button
			Element root=textPane.getDocument().getDefaultRootElement();
			int num=root.getElementCount();
			for(int i=0; i<num; i++) {
				Element current=root.getElement(i);
				int subnum=current.getElementCount();
				for(int j=0; j<subnum; j++) {
					Element isub=current.getElement(j);
					// Component runs in a Swing document are leaf elements under each paragraph,
					// so scanning the root's children row by row gives the row index directly
					// without going through getButton.
					if(isub.getName()=="component") {
						Component c=StyleConstants.getComponent(isub.getAttributes());
						if(c instanceof ShowMessageButton) {
							ShowMessageButton sb=(ShowMessageButton)c;
							if(fileName.equals(sb.getFileName())) {
								// The first paragraph holding a button with a matching file name
								// wins, so duplicate file names always resolve to the earliest
								// row.
								return i;
							}
						}
					}
				}
			}
			return -1;
		}
		return -1;
	}

	public int getSelectionCount() {
		if(sideListActive) {
			Listable listable=getListablePanel();
			// An empty array stands in for a missing side list, so the count is 0 instead of
			// failing.
			int [] selection=(listable!=null)?listable.getEditList().getSelectedRows():new int[] {};
			return selection.length;
		}
		else {
			// The chat text allows at most one selected row, with -1 meaning none.
			return selectedRow==-1?0:1;
		}
	}

	public Object [] getRecord(int selectedRow) {
		Object [] result=Main.db.newRecord(zone);
		Vector comps=getRowComponents(selectedRow);
		if(comps.size()==0) {
			// No buttons. Store the message text in the record
			String messageText=getRowContent(selectedRow);
			// If the regular text contains a ":" its only some message
			int tindex=messageText.indexOf(":");
			// For "Bob: hi" the colon is at 3 and the text starts at 5, giving "hi". Without a
			// colon the whole row is kept. Text ending right after the colon would make substring
			// throw.
			if(tindex==-1) tindex=0;
			else
			// If we have a ":" take the part AFTER the ":", and take a space off, too
				tindex+=2;
			result[3]=messageText.substring(tindex);
			result[6]="text/plain";
			result[5]=getAuthorName(selectedRow);
		}
		else {
			// Only the first row component is examined; rows whose first component is not a
			// ShowMessageButton keep the fresh record unchanged.
			Component sbutton=(Component)comps.elementAt(0);
			if(sbutton instanceof ShowMessageButton) {
			// Its a message
				((ShowMessageButton)sbutton).fillMessageRec(result);
			}
		}
		return result;
	}

	public String getAuthorName(int row) {
		if(sideListActive) {
			Listable listable=getListablePanel();
			return listable!=null?listable.getUserName(row):null;
		}
		else {
			return getUser(row);
		}
	}

	public boolean isArchiving() {
		return false;
	}

	/**
	 * Sets the top and bottom insets to 2 and the left and right ones to 2, if none are set already.
	 * @return Insets for the chat panel.
	 */
	public Insets getInsets() {
		Insets inset=super.getInsets();
		// Left and right are tested only through left, and top and bottom only through top, so one
		// nonzero side keeps its partner as it is.
		if(inset.left==0) {
			inset.right=2;
			inset.left=2;
		}
		if(inset.top==0) {
			inset.bottom=2;
			inset.top=2;
		}
		return inset;
	}

	/**
	 * Trim down the preferred size if necessary, so we do not take up more room than is on
	 * screen or an open window.
	 *
	 * @return the current preferred size of the chat panel.
	 */
	public Dimension getPreferredSize() {
		Dimension pref=super.getPreferredSize();
		Container tab=(Container)Main.ui.getTab(1);
		Container container;
		if(Main.ui.isSingleWindow()) {
			container=tab.getParent();
		}
		else {
			container=Main.ui.getWindow(tab,true);
		}
		if(container==null) return pref;
		Dimension screen=container.getSize();
		// A container that has not been laid out yet reports zero size, which would produce a
		// useless preferred size.
		if(screen.width==0 || screen.height==0) return pref;

		// The result is shrunk only when it is wider or taller than the container. It then takes
		// the full inner size less 20 pixels of width, so it may still be larger than pref in the
		// other dimension.
		if(screen.width<pref.width || screen.height<pref.height) {
			Insets sinsets=container.getInsets();
			return new Dimension(screen.width-sinsets.left-sinsets.right-20, screen.height-sinsets.top-sinsets.bottom);
		}
		else {
			return pref;
		}
	}

	public void stack(ChatPanel sp) {
		// Panels form a singly linked chain; a new panel is appended at the tail.
		if(stacked==null) stacked=sp;
		else stacked.stack(sp);
	}

	public void unstack(ChatPanel sp) {
		if(stacked==null) return;
		// Removing a panel links its successor into its place, so the rest of the chain stays
		// attached.
		if(stacked.equals(sp)) stacked=stacked.getStacked();
		else stacked.unstack(sp);
	}

	public ChatPanel getStacked() {
		return stacked;
	}

	protected void popup(MouseEvent mevent) {
		// Only the middle or right button opens the popup menu.
		if((mevent.getModifiers()&(MouseEvent.BUTTON2_MASK|MouseEvent.BUTTON3_MASK))==0) return;
		Main.ui.popup(mevent);
	}

	protected void checkHyperLink(AttributeSet asset) {
		String zln=(String)asset.getAttribute("ZLN");
		if(zln==null) {
	// It was a regular web hyperlink
			super.checkHyperLink(asset);
			return;
		}
	// The link goes elsewhere :)
		int zll=Util.intValue((String)asset.getAttribute("ZLL"));
	// Make the peer join the zone, if it isn't already
		SubOwner sub=(SubOwner)DefaultProtocol.getSubprotocol(DefaultDB.getProtocolNo(Main.db.getPeer(user)));
		Object [] zdef=Main.db.getZone(zln);
		if(zdef==null) {
		// There's no zone def here. Look up the parent zone
			// a zone directly under / has / for its parent
			String parentName=zln.substring(0, Math.max(1, zln.lastIndexOf("/")));
			Object [] pdef=Main.db.getZone(parentName);
			if(pdef==null) {
				Main.status(2, "Unknown parent zone for "+zln);
				return;
			}
		// Create the child zone
			zdef=Main.db.newChildZone(pdef, true);
			zdef[3]=zln;
			zdef[4]=user;
			// Flag 8 starts at 0 for the new zone and is set to the link's level only after the
			// join is issued.
			DB.setFlag(zdef, 8, 0);
		// Add the zone definition to the database
			Main.db.addRecord(6, zdef);
		}
		// This runs for zones that already exist as well as for new ones, so the peer's
		// subprotocol is told to join every time a link is followed.
		sub.join(zln, zll);
		DB.setFlag(zdef, 8, zll);
		Main.ui.newChatWindow(zdef, null);
	}

	public void setVisible(boolean show) {
		super.setVisible(show);
	}

	public String getZone() {
		return zone;
	}

	public void setZone(String zone) {
		this.zone=zone;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user=user;
	}

	public void setSidePanel(FixedComponent sidePanel) {
	// Remove any old side panel.
		int pnum=findSidePanelIndex();
		if(pnum>=0) {
		// There's a side panel. Get rid of it.
		// First uninstall the side list listener, it'll be replaced if needed by the next component
			if(sideListable!=null) {
				sideListable.getEditList().removeMouseListener(sideListListener);
			}
			sideListable=null;
			remove(pnum);
		}
	// Add the new side panel, if any
		if(sidePanel!=null) {
			if(sidePanel instanceof Listable) {
				sideListable=(Listable)sidePanel;
			// Track presses in the side list, so selection queries go to it
				sideListable.getEditList().addMouseListener(sideListListener);
			}
			add((Component)sidePanel, BorderLayout.EAST);
		}
		// Swapping components in a live container needs a new layout pass and repaint to become
		// visible.
		invalidate();
		validate();
		repaint();
	}

	/**
	 * Get the side panel of this ChatPanel. The side panel is the first FixedComponent contained in this panel.
	 * @return The FixedComponent side panel, or null for none.
	 */
	public FixedComponent getSidePanel() {
		int pindex=findSidePanelIndex();
		return pindex==-1?null:(FixedComponent)getComponent(pindex);
	}

	/**
	 * Get the side panel of this chat panel, if it is both a FixedComponent and a Listable.
	 * @return A Listable, or null.
	 */
	public Listable getListablePanel() {
		try {
			// A side panel that is not Listable raises ClassCastException, which is turned into
			// null.
			return (Listable)getSidePanel();
		}
		catch(ClassCastException e) {
		// Side panel is not listable.
			return null;
		}
	}

	/**
	 * Find the index of the Component implementing FixedComponent, if any, in the chat panel.
	 * @return a component index, or -1.
	 */
	private int findSidePanelIndex() {
		int pnum=getComponentCount();
		for(int i=0; i<pnum; i++) {
			if(getComponent(i) instanceof FixedComponent) {
			// This is the one!
				return i;
			}
		}
		return -1;
	}

	public void mousePressed(MouseEvent e) {
		// A press in the chat text sends later selection queries back to selectedRow.
		sideListActive=false;
		super.mousePressed(e);
	}

	public String zone, user;
	public SubChat subChat;
	protected ChatPanel stacked;
/**
 * Listens to mouse presses in the listable side panel, if there is one.
 */
	MouseListener sideListListener;
/**
 * The side panel, if it is a Listable.
 */
	Listable sideListable;
/**
 * Whether the side list was pressed more recently than the chat text; selection queries then go to the side list.
 */
	boolean sideListActive;
}
