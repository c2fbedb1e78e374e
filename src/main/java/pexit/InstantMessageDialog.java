/*
 * Builds an instant-message panel in one of two modes: composing a new message, or showing a
 * received one with its attachments. The panel is hosted in a window obtained from Main.ui. The
 * constructor places children by absolute bounds according to the mode flags in args, wires the
 * listeners, then calls init, which resets per-message state and fills recipients, attachments and
 * body from args. loadAdjacentRecord replaces args and calls init again. Send, Cancel and window
 * closing set status, and the buttons then call dispatch, which hands this dialog to ChatTab so
 * its getters can be read.
 */
package pexit;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import pexit.util.Str;

public class InstantMessageDialog extends JPanel implements LastActive
{
	/**
	 * Distinct powers of two, so they can be combined and tested as independent bit flags.
	 */
	public static final int CREATE = 1;
	public static final int NOREPLY = 2;
	public static final int PREVNEXT = 4;
	public static final int HTML = 8;
	
	/**
	 * Result codes stored in status by the Send, Cancel and arrow buttons and by window closing;
	 * callers read them through getStatus.
	 */
	public static final int MESSD_OK = 0;
	public static final int MESSD_CANCEL = 1;
	public static final int MESSD_PREV = 2;
	public static final int MESSD_NEXT = 3;

	public static final String IM_TITLE = "Instant Message";
	public static final String FILE_TITLE = "Send File(s)";
	
	/**
	 * Set only when Send is pressed with a recipient other than "<public>"; stays null otherwise.
	 */
	String dest = null;
	/**
	 * Absolute paths the user attached in create mode, in the same order as the combo entries;
	 * created on the first attach, and null means none.
	 */
	Vector attach = null;
	int status = CREATE;
	Window window;
	/**
	 * Loader for the current read-mode body; init asks a previous one to stop before loadContent
	 * starts another.
	 */
	Thread bodyThread = null;
	InstantMessageDialogArguments args;
	/**
	 * True while init refills the combos, so their action listeners ignore the events fired by
	 * removeAllItems and addItem.
	 */
	boolean initializing = false;
	boolean addNotified = false;
	private boolean saveFailed = false;

	JLabel zoneValueLabel = new JLabel();
	JComboBox userCombo = new JComboBox();
	JTextField subjectField = new JTextField();
	JTextArea messageArea = new JTextArea();
	EnhancedPanel bodyPane = new EnhancedPanel();
	JButton sendButton = new JButton();
	JButton cancelButton = new JButton();
	JLabel userLabel = new JLabel();
	JLabel zoneLabel = new JLabel();
	JLabel subjectLabel = new JLabel();
	JComboBox attachCombo = new JComboBox();
	JButton attachButton = new JButton();
	JButton playButton = new JButton();
	JButton prevButton = new JButton();
	JButton nextButton = new JButton();
	IMProgressComponent progressComponent = new IMProgressComponent();

	/**
	 * Stays -1 until setLastActive is called.
	 */
	protected int lastActive = -1;

	public InstantMessageDialog(InstantMessageDialogArguments arguments)
	{
		this.args = arguments;
		
		Component ta;

		// With a null layout every child is placed by setBounds in a 600x400 space; addNotify
		// later shifts all of them by the panel insets.
		setLayout(null);
		setSize(600,400);
		setVisible(false);
		add(zoneValueLabel);
		zoneValueLabel.setBounds(120,12,370,24);
		add(userCombo);
		userCombo.setBounds(120,48,300,26);
		add(subjectField);
		subjectField.setBounds(120,84,300,26);
		ta = null;
		// Create mode edits a wrapping text area, read mode shows the body in an EnhancedPanel,
		// and both sit in the same scroll pane.
		if(args.isCreate()) {
			ta = messageArea;
			messageArea.setLineWrap(true);
			messageArea.setWrapStyleWord(true);
		} else {
			ta = bodyPane;
		}
		ta.setBounds(0,0,576,228);
		ta = new JScrollPane(ta);
		add(ta);
		ta.setBounds(12,120,576,228);
		attachButton.setLabel("Attach");
		add(attachButton);
		attachButton.setBounds(312,360,80,26);
		sendButton.setLabel("Send");
		// With no-reply, Send is never added to the panel and never gets its listener.
		if(!args.isNoReply()) {
			add(sendButton);
			sendButton.setBounds(408,360,80,26);
		}
		if(args.isCreate())
			cancelButton.setLabel("Cancel");
		else	
			cancelButton.setLabel("Close");
		add(cancelButton);
		cancelButton.setBounds(504,360,80,26);
		if(args.isCreate())
			userLabel.setText("To User:");
		else	
			userLabel.setText("From User:");
		add(userLabel);
		userLabel.setBounds(12,48,108,24);
		zoneLabel.setText("To Zone:");
		add(zoneLabel);
		zoneLabel.setBounds(12,12,108,24);
		subjectLabel.setText("Subject:");
		add(subjectLabel);
		subjectLabel.setBounds(12,84,108,24);
		add(playButton);
		// In create mode the Remove button sits beside a 160-wide combo; in read mode Attach is
		// hidden, so Play moves to x=312 and the combo widens to 284.
		playButton.setBounds(args.isCreate() ? 188 : 312,360,80,26);
		add(attachCombo);
		attachCombo.setBounds(12,360,args.isCreate() ? 160 : 284,26);
		// The progress component shares Play's bounds, so updatePlayButton shows one or the other
		// in the same place.
		progressComponent.setBounds(args.isCreate() ? 188 : 312,360,80,26);
		progressComponent.setVisible(false);
		add(progressComponent);
		
		if(args.isCreate()) {
			userCombo.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					if(initializing) return;
					args.user = (String)userCombo.getSelectedItem();
					// "<public>" maps to a null user, so setTitle falls back to the zone name.
					if(args.user.equals("<public>"))
						args.user = null;
					InstantMessageDialog.this.setTitle();
				}
			});
		}
		
		// The subject is read-only only when viewing a message that carries text.
		if(args.text != null && !args.isCreate())
			subjectField.setEditable(false);
			
		if(args.isCreate()) {
			playButton.setLabel("Remove");
			playButton.setVisible(false);
			attachCombo.setVisible(false);
		} else {
			playButton.setLabel("Play");
			attachButton.setVisible(false);
			attachCombo.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					if(initializing) return;
					updatePlayButton();
					attachCombo.setToolTipText(attachCombo.getSelectedItem().toString());
				}
			});
			updatePlayButton();
		}
		
		SymAction lSymAction = new SymAction();
		
		new OKCancel(sendButton,cancelButton);
		if(!args.isNoReply())
		  sendButton.addActionListener(lSymAction);
		cancelButton.addActionListener(lSymAction);
		
		// Each approved file is added to both attach and the combo with the same path string, so
		// Remove can delete it from both by value.
		attachButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				JFileChooser chooser = new JFileChooser(Main.getHome());
				if(chooser.showOpenDialog(InstantMessageDialog.this.window) != JFileChooser.APPROVE_OPTION) return;
				String file = chooser.getSelectedFile().getAbsolutePath();
				if(attach == null) attach = new Vector();
				attach.addElement(file);
				attachCombo.addItem(file);
				attachCombo.setToolTipText(attachCombo.getSelectedItem().toString());
				attachCombo.setVisible(true);
				playButton.setVisible(true);
			}
		});		
		// In create mode this button removes the selected attachment, otherwise it plays or downloads it
		playButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				if(args.isCreate()) {
					// Removal is by value: removeItem and removeElement each drop the first entry
					// equal to the selected path.
					String removeMe = (String)attachCombo.getSelectedItem();
					attachCombo.removeItem(removeMe);
					attach.removeElement(removeMe);
					if(attachCombo.getItemCount() == 0) {
						attachCombo.setVisible(false);
						playButton.setVisible(false);
					}
				} else playSelected();
			}
		});

		// The arrow buttons set status before loading, because loadAdjacentRecord reads status to
		// choose the direction.
		if(args.isPrevNext()) {
			prevButton.setLabel("<");
			prevButton.setFont(new Font("Dialog",Font.BOLD,14));
			add(prevButton);
			prevButton.setBounds(497,12,42,26);
			nextButton.setLabel(">");
			nextButton.setFont(new Font("Dialog",Font.BOLD,14));
			add(nextButton);
			nextButton.setBounds(549,12,42,26);
			
			prevButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					status = MESSD_PREV;
					loadAdjacentRecord();
				}
			});
			nextButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					status = MESSD_NEXT;
					loadAdjacentRecord();
				}
			});
		}
		// init runs before the window exists, so setTitle below sees the filled-in args.
		init();
		
		
		window = (Window)Main.ui.getWindow(Main.ui.newWindow("",this,true),false);
		setTitle();
		Insets insets = window.getInsets();
		// The window is sized 600x400 plus its own insets, so its content area matches the panel's
		// layout space.
		window.setSize(600 + insets.left + insets.right,400 + insets.top + insets.bottom);
		SymWindow aSymWindow = new SymWindow();
		window.addWindowListener(aSymWindow);
	}
	
	/**
	 * try/finally guarantees initializing is cleared even if a step throws. Index 0 is selected
	 * afterwards, so the attachment listener does run and refreshes the Play button and tooltip.
	 */
	private void init() {
		try {
			initializing = true;
			dest = null;
			attach = null;
			status = CREATE;
			if(bodyThread != null)
				((LoadBodyThread)bodyThread).stopRunning();
			bodyThread = null;
			
			// In read mode, the loop in initRecipients that lists zone members is not used; it
			// serves create mode only.
			initRecipients();
			initAttachments();
			loadContent();
			if(args.text != null) subjectField.setText((String)Main.ui.parseOptions(args.text)[0]);
			if(args.znm != null) zoneValueLabel.setText(args.znm);
			else if(args.user != null) zoneValueLabel.setText(args.user);
			updateNavButtons();
		} finally {
			initializing = false;
		}
		if(attachCombo != null && attachCombo.getItemCount() > 0)
			attachCombo.setSelectedIndex(0);
	}

	/**
	 * In create mode with no fixed user, the combo offers "<public>" for non-group zones plus
	 * every member name (element 3) except our own. With a fixed user, only that user is offered.
	 * In read mode Send becomes Reply and stays hidden until the body loader finishes.
	 */
	private void initRecipients() {
		userCombo.removeAllItems();
		if(args.isCreate()) {
			if(args.znm != null) {
				if(!Main.db.isGroupZone(Main.db.getZone(args.znm)))
					userCombo.addItem("<public>");
			}
			if(args.user == null) {
				// offer every member of the zone except ourselves as a recipient
				Object[] attrib = null; 
				Vector members  = Main.db.getMembers(args.znm, 4, false);
	
				String myUser=Main.getMyUser();
				if(args.user!=null && args.user.equals(myUser))
					args.user=null;
				int limit = members.size();
				for(int j = 0;j < limit;j++){
					attrib = (Object[])members.elementAt(j);
					if(attrib[3].equals(myUser)) continue;
					userCombo.addItem((String)attrib[3]);
				}
				if(args.user != null)
					userCombo.setSelectedItem(args.user);			
			} else {
				userCombo.addItem(args.user);
				userCombo.setSelectedItem(args.user);
			}
		} else {
			sendButton.setLabel("Reply");
			sendButton.setVisible(false);
			if(args.user != null)
				userCombo.addItem(args.user);
		}
	}
	
	private void initAttachments() {
		attachCombo.removeAllItems();
		// Each Copier is listed by its getFile value and each String as it stands.
		if(args.extra != null && args.extra.length > 0) {
			for(int i = 0,l = args.extra.length;i < l;i++) {
				// Attachments are either Copier downloads or plain path strings; other types are
				// skipped, which leaves the combo indexes out of step with args.extra.
				if(args.extra[i] instanceof Copier) {
					attachCombo.addItem(((Copier)args.extra[i]).getFile());
					continue;
				}
				if(args.extra[i] instanceof String) {
					attachCombo.addItem((String)args.extra[i]);
					continue;
				}
			}
			attachCombo.setToolTipText(attachCombo.getSelectedItem().toString());
			attachCombo.setVisible(true);
		} else {
			attachCombo.setVisible(false);
			playButton.setVisible(false);
		}
	}
	
	/**
	 * The title is "<name> - <title>", where name is the second part returned by
	 * DefaultDB.splitUser, or the zone name when there is no user. It is applied only when the
	 * window is a JFrame.
	 */
	public void setTitle() {
		String user=null;
		String windowTitle="";
		if (args.user != null) {
			user= DefaultDB.splitUser(args.user)[1];
			windowTitle=user +" - "+args.title;
		} else {
			windowTitle=args.znm +" - "+args.title;
		}
		if(window instanceof JFrame)
			((JFrame)window).setTitle(windowTitle);
	}
	
	// Plays the selected attachment, starting its download first if needed
	void playSelected() {
		// Finished downloads are played, and a started download that is not cancelled is left
		// running. Otherwise the download is requested through the SubChat chosen by the peer's
		// protocol number, and the button is refreshed to show progress. Any exception is ignored.
		if(args.extra == null) return;
		int sel = attachCombo.getSelectedIndex();
		// The combo index is used as an index into args.extra, so both must list the same
		// items in the same order.
		if(args.extra[sel] instanceof String)
			playFile((String)args.extra[sel]);
		else if(args.extra[sel] instanceof Copier) {
			try {
				Copier cop = (Copier)args.extra[sel];
				if(cop.isStarted() && cop.isFinished()) {
					playFile(cop.getFile());
					return;
				}
				if(cop.isStarted() && !cop.isCancelled())
					return;
				SubChat pr = (SubChat)DefaultProtocol.getSubprotocol(DefaultDB.getProtocolNo(Main.db.getPeer(args.user,false,false,false)));
				pr.downloadAttachment(cop);
				updatePlayButton();
			} catch(Exception e) {}
		}
	}
		
	private void playFile(String path) {
		// The handler is chosen by file suffix; when none is registered nothing happens.
		Handler h = Main.db.getHandler(DefaultDB.getSuffix(path));
		if(h != null) {
			Main.status(3,"Starting to play");
			h.handle(path,true,null);
		}
	}
	
	// Shows Play, Download or the download progress for the selected attachment
	void updatePlayButton() {
		// sel is -1 when the combo is empty. A Copier shows Play only once it is finished with a
		// non-zero size, shows progress while it is running, and shows Download when it was never
		// started or was cancelled.
		int sel = attachCombo.getSelectedIndex();
		if(sel < 0) return;
		if(args.extra[sel] instanceof String) {
			playButton.setLabel("Play");
			progressComponent.setVisible(false);
			playButton.setVisible(true);
		} else if(args.extra[sel] instanceof Copier) {
			Copier cop = (Copier)args.extra[attachCombo.getSelectedIndex()];
			if(cop.isFinished() && cop.getSize() > 0) {
				playButton.setLabel("Play");
				progressComponent.setVisible(false);
				playButton.setVisible(true);
			} else if(cop.isStarted() && !cop.isCancelled()) {
				progressComponent.track(cop);
				progressComponent.setVisible(true);
				playButton.setVisible(false);
			} else {
				playButton.setLabel("Download");
				progressComponent.setVisible(false);
				playButton.setVisible(true);
			}
		}
	}
	
	void dispatch() {
		// Passes this dialog together with the current args and the user's attachments, so the
		// receiver can call getStatus, getDest and getSubj.
		ChatTab.dispatchInstantMessage(this,args.znm,args.user,args.text,args.messageData,args.params,attach,args.flags);
	}

	void loadAdjacentRecord() {
		Object[] rec;
		// The neighbour of args.index is fetched in the direction given by status; when there is
		// none, the dialog stays on the current record.
		rec = args.view.getAdjacentRecord(args.index,status == MESSD_PREV);
		if (rec==null) return;
		
		Object[] zone = Main.db.getZone((Zone)rec[0]);
		String baseDir=(String)zone[3];
		// When the zone directory ends in "/Archive" and DB.getOption(zone,18,"-v") is non-null,
		// message files are read from the parent zone's directory instead.
		if (baseDir.endsWith("/Archive") && DB.getOption(zone,18,"-v")!=null)
			baseDir=(String)Main.db.getParent(zone)[3];
		// Element 8 of the record is the message file name, and its suffix selects the ChatHandler
		// that opens it; element 1 supplies the long passed to newMessageDataInput.
		ChatHandler ch = Main.db.getChatHandler(DefaultDB.getSuffix((String)rec[8]));
		MessageDataInput m = ch.newMessageDataInput(baseDir,(String)rec[8],Util.longValue(rec[1]));
		Object[] attachments = ch.getAttachments(baseDir,rec);
		int row=args.view.getRowNumber(rec);
		// The new args keep the same view, flags and title; the index becomes the record's row, so
		// later navigation continues from there.
		args = new InstantMessageDialogArguments(baseDir,(String)rec[5],(String)rec[3],m,null,attachments,args.view,row,args.flags,args.title,Util.longValue(rec[2]));
		init();
	}
	
	void updateNavButtons() {
		if(!args.isPrevNext())
			return;
		// Each arrow is enabled only when the view has a record in that direction, re-checked on
		// every init.
		prevButton.setEnabled(args.view==null ? false : args.view.getAdjacentRecord(args.index,true)!=null);
		nextButton.setEnabled(args.view==null ? false : args.view.getAdjacentRecord(args.index,false)!=null);
	}
	void loadContent() {
		Font ft = null;
		Color fg, bg;
		fg = bg = null;
		// Of the params, the last Font wins, the first Color becomes foreground and any later
		// Color becomes background; for example red, white, blue gives fg red and bg blue.
		if (args.params !=null) {
			for(int i = 0;i < args.params.length;i++){
				if (args.params[i] instanceof Font) {
					ft = (Font) args.params[i];
				} else if (args.params[i] instanceof Color) {
					if (fg==null) {
						fg = (Color) args.params[i];
					} else {
						bg = (Color) args.params[i];
					}
				}
			}
			if (ft != null) subjectField.setFont(ft);
			if (fg != null) subjectField.setForeground(fg);
			if (bg != null) subjectField.setBackground(bg);
		}	

		if(args.isCreate()) {
			messageArea.setText(""); 
			if (ft == null) ft = new Font("SansSerif",Font.PLAIN,12);
			messageArea.setFont(ft);
			if (fg != null) messageArea.setForeground(fg);
			if (bg != null) messageArea.setBackground(bg);
			messageArea.append(readQuotedBody());
		} else {
			bodyPane.setText("");
			if(args.isHTMLContent())
				bodyPane.setContentType("text/html");
			bodyPane.setBackground(bg);

			// The body is read off the event thread; the styling is handed to the loader, which
			// turns it into parser modifiers.
			bodyThread = new LoadBodyThread(ft,fg,bg);
			bodyThread.start();
		}		
	}	
	
	/**
	 * Reads the quoted text in 8096-byte chunks until readQuote returns -1, then prefixes each
	 * line with "> ". StringTokenizer drops empty lines, so "hi\n\n<<a.png>>\nbye" becomes ">
	 * hi\n> bye\n".
	 */
	String readQuotedBody() { // Version for Create
		MessageDataOutput body = (MessageDataOutput)args.messageData;
		String buffer;
		StringBuffer sb = new StringBuffer();
		byte[] bytes = new byte[8096];
		int size;
		String line;
		int i = -1;
		while ((size = body.readQuote(bytes)) != -1) {
			buffer = new String(bytes,0,size);
			sb.append(buffer);
		}
		StringBuffer quoted =new StringBuffer();
		StringTokenizer lines;
		lines = new StringTokenizer(sb.toString(),"\n");
		while (lines.hasMoreTokens()) {
			line = lines.nextToken();
			// attachment markers are not quoted
			if (line.startsWith("<<")) continue;
			quoted.append("> "+line+"\n");
		}
		return quoted.toString();
	}
	
	// Rebuilds str line by line with '\n' endings
	StringBuffer toLines(String str) {
		StringBuffer sb = new StringBuffer();
		Str msg = new Str(str,"\n");
		// With skipwhite off, tokens keep their leading whitespace.
		msg.skipwhite = false;
		
		String line;
		
		// This call runs on the same Str before the loop, so line copying starts wherever it
		// leaves the tokenizer.
		ChatTab.getAttachments(msg,"");
		
		while ((line = msg.getToken()) != null) {
			sb.append(line+"\n");
		}
		return sb;
	}
	
	/**
	 * Writes one "<<name>>\n" header per attached file, using the part after the last
	 * File.separator, then the body text. For example, "/home/u/pic.png" gives "<<pic.png>>\n" on
	 * Unix. Any exception sets saveFailed, and the Send handler then keeps the window open.
	 */
	void saveMessage() {
		String file=null, fname=null;
		saveFailed = false;
		MessageDataOutput msg = (MessageDataOutput) args.messageData;
		try {
			msg.initialize(args.znm,args.user);
			msg.open();
			if (attach !=null) {
				for (int i=0;i<attach.size();i++) {
					file = (String)attach.elementAt(i);
					int loc = file.lastIndexOf(File.separator);
					fname = "<<"+file.substring(loc+1,file.length())+">>\n";
					byte[] fnameBytes = fname.getBytes();
					msg.write(fnameBytes,0,fnameBytes.length);
				}
			}
			String text = messageArea.getText();
			byte[] textBytes = text.getBytes();
			msg.write(textBytes,0,textBytes.length);
			msg.close();
		} catch(Exception e) {
			saveFailed = true;
			Main.status(3,"Could not save the message");
		}
	}
	
	class LoadBodyThread extends Thread
	{
		Font ft;
		Color fg, bg;
		boolean running = false;
		volatile boolean stop = false;

		public LoadBodyThread(Font ft, Color fg, Color bg)
		{
			this.ft = ft; this.fg = fg; this.bg = bg;
		}
		
		public void run()
		{
			// running is true only while run executes; it is set back to false even after an
			// exception.
			running = true;
			MessageDataInput m = (MessageDataInput) args.messageData;
			try {
				m.open();
				int length = -1;
				byte[] bytes = new byte[1024];
				
				Vector mods = ChatTab.getModifiers(ft,fg,bg);
				
				StringBuffer formatted;
				ChatParser parser = Main.getChatParser();
					
				// stop is checked between 1024-byte reads and before each append; windowClosing
				// uses Thread.stop() instead.
				String pending = "";
				while (!stop && (length = m.read(bytes)) != -1) {
					pending += new String(bytes,0,length);
					// Only text up to the last newline is formatted; the rest waits in pending. A
					// block "ab\ncd" formats "ab" and keeps "cd" for the next read.
					int cut = pending.lastIndexOf('\n');
					if (cut < 0) continue;
					formatted = toLines(pending.substring(0,cut));
					pending = pending.substring(cut+1);
						
					parser.parseMessage(null,formatted.toString(),0,formatted.length(),0,mods,48);
					if (stop) break;
					bodyPane.append(formatted.toString(),mods,0);
				}
				// Whatever follows the final newline is flushed once the input ends, unless a stop
				// was requested.
				if (!stop && pending.length() > 0) {
					formatted = toLines(pending);
					parser.parseMessage(null,formatted.toString(),0,formatted.length(),0,mods,48);
					bodyPane.append(formatted.toString(),mods,0);
				}
				m.close();
				
				// Reply appears only after the whole body loaded without an exception.
				sendButton.setVisible(true);
			} catch (Exception e) {}
			running = false;
		}
		public void stopRunning()
		{
			stop = true;
		}
	}
	class IMProgressComponent extends TextPlus implements ProgressComponent {
		ProgressBar progressBar;
		Copier cur_copier = null;
		public void setFileSize(long filesize) {
			progressBar.setMax(filesize);
		}
		public void setProgress(long bytesTransferred) {
			// Reaching the file size triggers updatePlayButton, which swaps the progress bar back
			// to Play for a finished download.
			if(bytesTransferred == progressBar.max)
				updatePlayButton();
			progressBar.setProgress(bytesTransferred);
			repaint();
		}
		public void setFile(String s) {}
		public void setStatus(String s) {}
		public void setRow(int i) {}
		public void setTimeLeft(String s) {}
		
		void track(Copier cop) {
			// Re-tracking the same copier does nothing; switching detaches from the previous one,
			// so a single copier feeds this component, with a new bar sized to it.
			if(cop == cur_copier) return;
			if(cur_copier != null) cur_copier.removeProgressComponent(this);
			cur_copier = cop;
			cur_copier.addProgressComponent(this);
			progressBar = new ProgressBar(cur_copier.getSize());
			setDrawing(progressBar);
		}
		void cleanup() {
			if(cur_copier != null) 
				cur_copier.removeProgressComponent(this);
		}
	}
	class SymAction implements java.awt.event.ActionListener
	{
		public void actionPerformed(java.awt.event.ActionEvent event)
		{
			Object object = event.getSource();
			// In read mode Send acts as Reply and dispatches without closing. In create mode the
			// message is saved first and the window closes only if saving succeeded, then dispatch
			// runs.
			if (object == sendButton) {
				status = MESSD_OK;
				if(!userCombo.getSelectedItem().equals("<public>"))
					dest = (String)userCombo.getSelectedItem();
				if (!args.isCreate()) {
					status = MESSD_OK;
					dispatch();
				} else {
					saveMessage();
					if(saveFailed) return;
					closeWindow();
					dispatch();
				}
			} else if (object == cancelButton) {
				// Cancel closes the window before dispatching MESSD_CANCEL.
				status = MESSD_CANCEL;
				closeWindow();
				dispatch();
			}
		}
	}
	void onWindowClosing(java.awt.event.WindowEvent event) {
		status = MESSD_CANCEL;
	}
	
	class SymWindow extends java.awt.event.WindowAdapter
	{
		public void windowClosing(java.awt.event.WindowEvent event)
		{
			Object object = event.getSource();
			// Closing the window detaches the progress listener and ends the loader thread, but
			// does not call dispatch.
			progressComponent.cleanup();
			if(bodyThread!=null)
				bodyThread.stop();
			
			if (object == window)
				onWindowClosing(event);
		}
	}

	// Grows the panel by its insets and shifts the children once
	public void addNotify()
	{
		// The size is read before super.addNotify. On the first call only, the panel grows by its
		// insets and each child moves by left/top. For example, insets of 5 turn 600x400 into
		// 610x410 and move zoneValueLabel to (125,17).
		Dimension size = getSize();
		super.addNotify();
		if (addNotified) return;
		Insets insets = getInsets();
		setSize(insets.left + insets.right + size.width, insets.top + insets.bottom + size.height);
		
		Component components[] = getComponents();
		Point p;
		
		for (int i = 0;i < components.length;i++) {
			p = components[i].getLocation();
			p.translate(insets.left,insets.top);
			components[i].setLocation(p);
		}
		addNotified = true;
	}
	
	protected void closeWindow()
	{
		Main.ui.remove(this);
	}
	public String getSubj() { return subjectField.getText(); }
	public String getDest() { return dest; }
	/**
	 * Returns args.time, the value taken from element 2 of a navigated record.
	 */
	public long getInReplyTo() { return args.time; }
	public int getStatus(){ return status;}
	public Vector getAttach() { return attach; }

	public void setLastActive(int seqno)
	{
		lastActive = seqno;
	}
	public int getLastActive()
	{
		return lastActive;
	}
	public String getTitle()
	{
		return args.title;
	}
}
