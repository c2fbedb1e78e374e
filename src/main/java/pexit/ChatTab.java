/*
 * Hosts one chat conversation in a Swing tab: a ChatViewer for a zone or a private peer, above a
 * formatted input box with an optional avatar beside it. Outgoing text goes from the input through
 * the static sendChat, which adds the tab's chat options and the input's formatting, then to
 * _sendChat for the enable and group-zone checks, and then to a ChatHandler or the instance
 * sendChat, which filters it and passes it to Main.protocol. Incoming text enters showChat, which
 * picks a destination, joins the zone to get a viewer, decodes the text and hands it to a
 * subject's ChatHandler or to the static handle. All tabs share the static chatViewers list and
 * the static actions array, so enabling Send in one tab enables it in every tab. joinZone,
 * newChatViewer, leaveZone and okClose manage a zone's viewer from join to close.
 */
package pexit;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.text.AttributeSet;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.ElementIterator;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;

import pexit.util.MessageBox;
import pexit.util.Str;

/**
 * Besides the tab itself, the class serves as a Textual that redirects input to the last active
 * chat tab, and as a RecordCallback for avatar profile lookups.
 */
public class ChatTab extends BaseTab implements Tabable, StackedTextual, RecordCallback {
    private BorderLayout borderLayout = new BorderLayout();
    /**
     * One list for every open viewer in every ChatTab; lookups scan it in order and return the
     * first match, and joinZone locks it so that a zone gets only one viewer.
     */
    private static Vector chatViewers = new Vector();
    /**
     * Extra options appended before the input's own text modifiers on every message sent through
     * the static sendChat; the URL action does not use them.
     */
    Vector chatOptions = new Vector();
    /**
     * Set together with rec by setRecord: user is DefaultDB.toUser(rec), and both are null for a
     * zone chat.
     */
    protected String user;
    protected Object[] rec;
    private ChatHandler chatHandler;
    public static final String TITLE = "Chat";
    /**
     * Set when joinZone creates a viewer and cleared by the next joinZone call that asks to
     * activate, which activates the zone only while this is set.
     */
    boolean joining;
    /**
     * Prefix used as the subject when building handler strings for instant messages
     * (makeHandlerString appends the protocol name).
     */
    public static final String IM_TYPE = "text/x-";
    public static final String VIDEO_TYPE = "video/x-";
    public static final String AUDIO_TYPE = "audio/x-";
    private static final int MAX_LENGTH = 15;
    /**
     * Position matters: actions[i] is built from actionNames[i], and the code elsewhere refers to
     * actions[16] (Send), actions[17], actions[18], actions[19] and actionNames[2], [3], [17] by
     * index, so both arrays must be reordered together.
     */
    static String[] actionNames = {
        "Private Chat with Peer",
        "Send Peer a File",
        "Block",
        "Eject",
        "Eject and Ban",
        "Lift Ban",
        "Copy to...",
        "Font",
        "Smaller",
        "Normal",
        "Larger",
        "Bold",
        "Italic",
        "Color",
        "Background",
        "URL",
        "Send",
        "Instant Message",
        "Audio Message",
        "Video Message",
        "Cycle View",
        "Set Nickname",
        "Invite",
    };
    /**
     * Static, so enabling or disabling an entry (Send above all) affects every ChatTab at once.
     */
    static Action[] actions = {
        new AnyAction(actionNames[0], null, 2, true, -1) {
            public void actionPerformed(ActionEvent event) {
                // The peer is the author of the current chat row, or the selected record in a zone
                // window; when there is none, getName reports it on the status line.
                String user = ChatTab.getName(event, false);
                if (user == null) return;
                // The nick is looked up in the zone of the last active chat tab, so a nick without
                // a protocol prefix takes that zone's protocol.
                Object[] peer = ChatTab.getPeer((ChatTab) Main.ui.getLastActiveTab(1), user);
                if (peer == null) return;
                // Flag 14 of the peer record names the subprotocol; the private chat is opened in
                // the shared UI chat tab, shown and activated.
                SubChat protocol = (SubChat) DefaultProtocol.getSubprotocol(DB.getFlag(peer, 14));
                Main.ui.chatTab.joinZone(protocol, null, DefaultDB.toUser(peer), true, true);
            }
        },
        new AnyAction(actionNames[1], "%ZonesWindow/popup/peer,%ZonesWindow/popup/member", 2, true, -1) {
            public void actionPerformed(ActionEvent event) {
                String user = ChatTab.getName(event, false);
                // Opens the instant-message dialog with the file-transfer title as its subject, so
                // the user can attach files.
                if (user != null) ChatTab.startInstantMessage(ChatTab.zoneNameFor(event), user, InstantMessageDialog.FILE_TITLE);
            }
        },
        new AnyAction(actionNames[2], "%ZonesWindow/popup/peer,%ZonesWindow/popup/member", 2, true, -1) {
            public void actionPerformed(ActionEvent event) {
                String user = ChatTab.getName(event, false);
                // Marks the peer record for this user as blocked through the main protocol.
                if (user != null) Main.protocol.setPeerBlocked(Main.db.getPeer(user), true);
            }
            
            // Shown only when a user is selected, that user is not the local user, and the peer's
            // protocol leaves the Block button enabled.
            public boolean checkVisible(Tabable tabable, String zoneName, String userName) {
                return userName != null && !ChatTab.isMyUser(tabable)
                    && ChatTab.isActionEnabled(tabable, actionNames[2]);
            }
        },
        new AnyAction(actionNames[3], "%ZonesWindow/popup/member", 2, true, -1) {
            public void actionPerformed(ActionEvent event) {
                String user = ChatTab.getName(event, false);
                // Eject, Eject and Ban and Lift Ban differ only in the last two arguments passed
                // to setMemberLevel for the selected member.
                if (user != null) Main.protocol.setMemberLevel(ChatTab.zoneNameFor(event), Main.db.getPeer(user), 0, -2);
            }

            public boolean checkVisible(Tabable tabable, String zoneName, String userName) {
                // With anyLevels false, canEject shows the item only for a member whose flag 5 is
                // 0; Lift Ban passes true and is shown only for members whose flag 5 is above 0.
                return ChatTab.canEject(tabable, 1, -1, false);
            }
        },
        new AnyAction(actionNames[4], "%ZonesWindow/popup/member", 2, true, -1) {
            public void actionPerformed(ActionEvent event) {
                String user = ChatTab.getName(event, false);
                if (user != null) Main.protocol.setMemberLevel(ChatTab.zoneNameFor(event), Main.db.getPeer(user), 0, 0);
            }
            
            public boolean checkVisible(Tabable tabable, String zoneName, String userName) {
                return ChatTab.canEject(tabable, 1, -1, false);
            }
        },
        new AnyAction(actionNames[5], "%ZonesWindow/popup/member", 2, true, -1) {
            public void actionPerformed(ActionEvent event) {
                String user = ChatTab.getName(event, false);
                if (user != null) Main.protocol.setMemberLevel(ChatTab.zoneNameFor(event), Main.db.getPeer(user), -1, -1);
            }
            
            public boolean checkVisible(Tabable tabable, String zoneName, String userName) {
                return ChatTab.canEject(tabable, 1, -1, true);
            }
        },
        new ActionFactory(actionNames[6], "%ZonesWindow/popup/peer,%ZonesWindow/popup/member", 2, false, -1) {
            // Copies the record and its fields to another zone; the record is put in slot 0 and
            // the fields are shifted up by one, so two fields give a three-element array.
            public Action newAction(Tabable tabable, Object record, Object[] field, int no) {
                Object[] fieldArray;
                // Without fields, the array holds only the record.
                if (field == null) fieldArray = new Object[1];
                else {
                    fieldArray = new Object[field.length + 1];
                    System.arraycopy(field, 0, fieldArray, 1, field.length);
                }
                fieldArray[0] = record;
                return new UICopyAction("Copy Zone", tabable.getZoneName(), fieldArray, no);
            }
        },
        new OnStateAction(actionNames[7]) {
            public void actionPerformed(ActionEvent e) {
                // Opens the font dialog on the current view of the viewer in the tab that holds
                // the clicked component.
                new FontDialogue(ChatTab.getChatViewer(ChatTab.getChatTab((Component) e.getSource())).getCurrentView());
            }
        },
        new OnStateAction(actionNames[8]) {
            public void actionPerformed(ActionEvent e) {
                ChatTab chatTab = ChatTab.getChatTab((Component) e.getSource());
                Font font = chatTab.getInputFont();
                // Shrinks by two points, so 12pt becomes 10pt; the new size becomes the base font
                // for the next typed text.
                chatTab.setInputFont(font.deriveFont(font.getSize2D() - 2));
            }
        },
        new OnStateAction(actionNames[9]) {
            public void actionPerformed(ActionEvent e) {
                ChatTab chatTab = ChatTab.getChatTab((Component) e.getSource());
                // Resets the size to 12pt and keeps the family and style of the current input
                // font.
                chatTab.setInputFont(chatTab.getInputFont().deriveFont(12f));
            }
        },
        new OnStateAction(actionNames[10]) {
            public void actionPerformed(ActionEvent e) {
                ChatTab chatTab = ChatTab.getChatTab((Component) e.getSource());
                Font font = chatTab.getInputFont();
                chatTab.setInputFont(font.deriveFont(font.getSize2D() + 2));
            }
        },
        new OnStateAction(actionNames[11]) {
            public void actionPerformed(ActionEvent e) {
                Main.activated();
                ChatTab chatTab = ChatTab.getChatTab((Component) e.getSource());
                Font font = chatTab.getInputFont();
                // XOR toggles bold only: PLAIN (0) becomes BOLD (1), and BOLD|ITALIC (3) becomes
                // ITALIC (2); the Italic action toggles the other bit the same way.
                chatTab.setInputTextAttributes(font.deriveFont(font.getStyle() ^ Font.BOLD), null, null);
                chatTab.setInputFocus();
            }
        },
        new OnStateAction(actionNames[12]) {
            public void actionPerformed(ActionEvent e) {
                Main.activated();
                ChatTab chatTab = ChatTab.getChatTab((Component) e.getSource());
                Font font = chatTab.getInputFont();
                chatTab.setInputTextAttributes(font.deriveFont(font.getStyle() ^ Font.ITALIC), null, null);
                chatTab.setInputFocus();
            }
        },
        new OnStateAction(actionNames[13]) {
            public void actionPerformed(ActionEvent e) {
                Main.activated();
                ChatTab chatTab = ChatTab.getChatTab((Component) e.getSource());
                // JColorChooser returns null on Cancel, and applyAttributes turns a null colour
                // into the current base colour, so cancelling leaves the colour as it was.
                chatTab.setInputTextAttributes(null, JColorChooser.showDialog(chatTab, "Font Color", chatTab.getForeground()), null);
                chatTab.setInputFocus();
            }
        },
        new OnStateAction(actionNames[14]) {
            public void actionPerformed(ActionEvent e) {
                Main.activated();
                ChatTab chatTab = ChatTab.getChatTab((Component) e.getSource());
                // As with Color: cancelling returns null and keeps the current background.
                chatTab.setInputTextAttributes(null, null, JColorChooser.showDialog(chatTab, "Background color", chatTab.getBackground()));
                chatTab.setInputFocus();
            }
        },
        new OnStateAction(actionNames[15]) {
            public void actionPerformed(ActionEvent e) {
                ChatTab chatTab = ChatTab.getChatTab((Component) e.getSource());
                // URLDialog is modal and shows itself in its constructor, so this line returns
                // only after the user closes the dialog.
                URLDialog dialog = new URLDialog(e.getSource());
                if (!dialog.isCanceled() && chatTab != null) {
                    ChatViewer chatViewer = ChatTab.getChatViewer(chatTab);
                    // The link text is sent as the message and a URLStringMod holding the address
                    // is its only option; the input box text is not touched.
                    chatTab._sendChat(chatViewer.getZone(), chatViewer.getUser(), null, dialog.getText(),
                        new Object[] { new URLStringMod(dialog.getURL()) }, false);
                    chatTab.setInputFocus();
                }
            }
        },
        new OnStateAction(actionNames[16]) {
            public void actionPerformed(ActionEvent e) {
                // The same path as pressing Enter or Alt+S in the input box.
                ChatTab.sendChat(ChatTab.getChatTab((Component) e.getSource()));
            }
        },
        new OnStateAction(actionNames[17]) {
            public void actionPerformed(ActionEvent event) {
                String user = ChatTab.getName(event, false);
                if (user != null) ChatTab.startInstantMessage(ChatTab.zoneNameFor(event), user, actionNames[17]);
            }
        },
        new OnStateAction(actionNames[18]) {
            public void actionPerformed(ActionEvent event) {
                String userName = ChatTab.getName(event, true);
                if (userName != null)
                    AudioMessageRecording.record(ChatTab.zoneNameFor(event), userName, event.getSource());
            }
        },
        new OnStateAction(actionNames[19]) {
            public void actionPerformed(ActionEvent event) {
                VideoProfile.record((Component) event.getSource());
            }
        },
        new OnStateAction(actionNames[20]) {
            public void actionPerformed(ActionEvent event) {
                // Cycling applies only to zone views; a private conversation (a viewer with a
                // user) is left alone.
                ChatViewer view = ChatTab.getChatViewer((ChatTab)Main.ui.getLastActiveTab(1));
                if (view != null && view.getUser() == null)
                    view.cycleView();
            }
        },
        new AnyAction(actionNames[21], "%ZonesWindow/popup/peer,%ZonesWindow/popup/member", 34, true, -1) {
            public void actionPerformed(ActionEvent event) {
                AuthorDecor.setNickname(event);
            }

            public boolean checkVisible(Tabable tabable, String zoneName, String userName) {
                // Any selected user can be given a nickname, including the local user.
                return userName != null;
            }
        },
        new AnyAction(actionNames[22], "Tools", 2, false, -1) {
            public void actionPerformed(ActionEvent event) {
                // Invite adds a peer to a members zone; see addMember.
                ChatTab.addMember(event);
            }
        },
    };
    /**
     * Holds the one incoming /Chat/Friends message that arrived before that zone had a viewer;
     * showChat fills it and startChats replays it and clears the text.
     */
    String pendingText = null;
    String pendingFrom = null;
    String pendingHeader = null;
    String pendingSubject = null;
    Object[] pendingOptions = null;
    /**
     * The component at the EAST side of the input panel: a caller's panel, or the avatar when none
     * is given.
     */
    FixedComponent southPanel;
    /**
     * Head of a chain of StackedTextual objects that mirror every setText and setImage made on the
     * input.
     */
    StackedTextual stacked;
    JPanel chatPanel;
    TextAreaChatInput input;
    JScrollPane inputScroll;
    FixedPanel inputPanel;
    /**
     * Recreated by initAvatar; setPanel falls back to it when the south panel is cleared.
     */
    AvatarPanel avatarPanel;

    public ChatTab() {
        super(1, null, new JPanel(), null);
    }

    /**
     * Reuses this tab unless the UI already shows it, in which case a fresh ChatTab is made; init
     * runs once per instance because of the inited guard, while the avatar is cleared every time.
     */
    public Component newComponent(int no, GridBagLayout gridBagLayout, ActionListener listener) {
        ChatTab chat = this;

        if (Main.ui.isActive(this)) chat = new ChatTab();
        if (!chat.inited) chat.init(no, gridBagLayout, listener);

        chat.clearAvatar();
        
        chat.setVisible(true);
        
        return chat;
    }
    
    /**
     * Builds the chat panel and the input panel inside middle, and binds Alt+S to Send;
     * newComponent guards it so it runs once per instance.
     */
    protected void init(int no, GridBagLayout gridBagLayout, ActionListener listener) {
        tab = no;
        inited = true;
        chatPanel = new JPanel();
        inputPanel = new FixedPanel(-1, 78);
        inputScroll = new JScrollPane();
        input = new TextAreaChatInput();
        
        chatPanel.setLayout(borderLayout);
        chatPanel.setOpaque(false);
        GridBagConstraints gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.insets = new Insets(0, 8, 0, 0);
        gridBagConstraints1.weightx = 10f;
        gridBagConstraints1.gridwidth = 10;
        gridBagConstraints1.anchor = GridBagConstraints.WEST;
        middle.setLayout(gridBagLayout);
        gridBagConstraints1.anchor = GridBagConstraints.CENTER;
        gridBagConstraints1.insets = new Insets(0, 8, 0, 0);
        gridBagConstraints1.weightx = 1f;
        gridBagConstraints1.weighty = 19f;
        gridBagConstraints1.gridwidth = 10;
        gridBagConstraints1.gridheight = 19;
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 0;
        gridBagConstraints1.ipadx = 0;
        
        // Size the chat panel from the screen size, with a minimum of 760x560
        Dimension d = getToolkit().getScreenSize();
        // Takes 80 percent of the screen, with a floor: a 1024x768 screen gives 819x614, and an
        // 800x600 screen gives 640x480, which is raised to 760x560.
        int h = d.width * 8 / 10;
        int v = d.height * 8 / 10;
        if (h < 760) h = 760;
        if (v < 560) v = 560;
        
        // Add the chat panel
        chatPanel.setSize(h / 2, v * 6 / 10);
        gridBagConstraints1.weightx = 5;
        gridBagConstraints1.fill = GridBagConstraints.BOTH;
        gridBagConstraints1.insets = new Insets(0, 8, 0, 8);
        // REMAINDER makes the chat panel the last cell of its row in middle.
        gridBagConstraints1.gridwidth = GridBagConstraints.REMAINDER; //end row
        middle.add(chatPanel, gridBagConstraints1);

        gridBagConstraints1.ipadx = 0;
        gridBagConstraints1.insets = new Insets(0, 8, 0, 0);
        gridBagConstraints1.weightx = 1;
        gridBagConstraints1.weighty = 1;
        gridBagConstraints1.gridwidth = 1;
        gridBagConstraints1.gridheight = 1;
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 19;
        gridBagConstraints1.ipady = 10;
        gridBagConstraints1.fill = GridBagConstraints.HORIZONTAL;

        middle.setOpaque(false);

        // The chat input box
        inputScroll.setViewportView(input);
        // The input panel is 78 pixels high with a width of -1; TextAreaChatInput.setSize widens
        // the input to its parent, so the width shown is at least the viewport's.
        input.setSize(inputPanel.getFixedSize());
        inputScroll.setVerticalScrollBarPolicy(
            JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
        inputScroll.setHorizontalScrollBarPolicy(
            JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        inputPanel.setLayout(new BorderLayout());
        inputPanel.add(inputScroll, BorderLayout.CENTER);

        Main.painter.init(TITLE, this, null, middle, inputPanel);
        
        // The input overrides setForeground and setBackground to change only its base colours,
        // which applyAttributes uses for text typed next.
        input.setForeground(Color.black);
        input.setBackground(Color.white);
    
        // Add keyboard bindings
        new KeyboardBindings(this).bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_S, KeyEvent.ALT_MASK, false), actions[16]);
    }

    /**
     * Walks the component tree depth first from the last child and sets each OvalButton whose
     * action is an AnyAction visible or hidden with that action's checkVisible for this tab's zone
     * and user.
     */
    public void checkVisibleActions(JComponent component) {
        for (int i = component.getComponentCount() - 1; i >= 0; i--) {
            // A child that is not a JComponent throws ClassCastException here, so it and its
            // subtree are skipped.
            try {
                JComponent child = (JComponent)component.getComponent(i);
                checkVisibleActions(child);
                if (child instanceof OvalButton) {
                    Action action = (Action)((OvalButton)child).getAction();
                    if (action instanceof AnyAction) {
                        child.setVisible(((AnyAction)action).checkVisible(this, getZoneName(), user));
                    }
                }
            }
            catch (Exception e) {}
        }
    }
    
    public void setInputFocus() {
        input.requestFocus();
    }

    public void setDefaultFocus() {
        // The focus request runs on a separate thread, so this method returns at once; the alert
        // for this zone and viewer user is deleted right away.
        new Thread() {
            public void run() {
                setInputFocus();
            }
        }.start();
        // Needs a viewer in chatPanel: getChatViewer reads its first component.
        Main.ui.deleteAlert(zone, getChatViewer(this).getUser());
    }

    public Action[] getActions() {
        return actions;
    }

    /**
     * Uses shtml flag 1, which dispatchInstantMessage treats as an outgoing message (status 0
     * sends it), with no view, so the row is -1 and the UI's chat options are used.
     */
    private static void startInstantMessage(String zoneName, String userName, String subject) {
        ChatTab.showInstantMessage(zoneName, userName, null,
            getChatHandler(zoneName, userName, IM_TYPE).newMessageDataOutput(), null, null, null, 1, subject);
    }

    /**
     * Called by the Send action, Alt+S and Enter; a null tab (source outside any ChatTab) does
     * nothing.
     */
    private static void sendChat(ChatTab tab) {
        if (tab == null) return;

        String text = tab.input.getText();

        // Get the text modifiers
        StringMod[] mods = tab.input.getTextModifiers();
        
        // Messages are capped at 1024 characters: a 1500-character entry sends its first 1024.
        if (text.length() > 1024)
            text = text.substring(0, 1024);

        // _sendChat drops empty text when no UI chat handler is set, but lets a handler see it.
        boolean isEmpty = text.length() == 0;
        ChatViewer chatViewer = getChatViewer(tab);
        
        // Add the options, text formatting, etc.
        Object[] options = tab.getChatOptions();
        // Chat options come first, then the input's modifiers: two options and three modifiers
        // give a five-element array with the modifiers at slots 2 to 4.
        if (options == null) options = mods;
        else {
            int ol = options.length;
            int ml = mods.length;
            options = pexit.util.Util.setLength(options, ol + ml);
            System.arraycopy(mods, 0, options, ol, ml);
        }
        tab._sendChat(chatViewer.getZone(), chatViewer.getUser(), null, text, options, isEmpty);

        tab.setInputFocus();
    }

    /**
     * True only when the tab's zone is neither null nor /Chat/Friends, the local privilege (flag
     * 8) is at least 7, a user other than the local one is selected, that member's flag 5 matches
     * anyLevels, and the peer's protocol enables the Eject label.
     */
    private static boolean canEject(Tabable tabable, int prot, int flags, boolean anyLevels) {
        // Every caller in the document passes prot as 1.
        if (prot <= 0) return false;
        
        String zoneName = tabable.getZoneName();
        if (zoneName == null || zoneName.equals("/Chat/Friends") ||
            DB.getFlag(Main.db.getZone(zoneName), 8) < 7) return false;
        
        int cond = 0;
        // Tab number 0 is treated as a zone popup, so the name comes from the selected record and
        // not from the chat view.
        String userName = getName(tabable.getTabNo() == 0, true);
        if (userName != null) {
            if (DefaultProtocol.isMyUser(userName)) return false;
            Object[] record = Main.db.getMember(zoneName, userName, false);
            // cond stays 0 when the user is not a member of the zone, which hides the item.
            if (record != null) cond = anyLevels ? (DB.getFlag(record, 5) > 0 ? 1 : 0) : (DB.getFlag(record, 5) == 0 ? 1 : 0);
        }
        
        // All three moderation actions check the Eject label, not their own.
        return isActionEnabled(tabable, actionNames[3]) && userName != null && cond != 0;
    }
    
    private static boolean isMyUser(Tabable tabable) {
        return DefaultProtocol.isMyUser(getName(tabable.getTabNo() == 0, true));
    }
    
    /**
     * Asks the peer's protocol whether a button label is enabled; defaults to true when no user is
     * selected, there is no peer, or the protocol is null, and gives false when the protocol is
     * not a SubChat.
     */
    private static boolean isActionEnabled(Tabable tabable, String label) {
        String userName = getName(tabable.getTabNo() == 0, true);
        if (userName != null) {
            Object[] peer = Main.db.getPeer(userName, false, false, false);
            if (peer != null) {
                SubChat protocol = null;
                
                try {
                    protocol = (SubChat)DefaultProtocol.getSubprotocol(DB.getFlag(peer, 14));
                }
                catch (ClassCastException cce) {
                    return false;
                }
                
                if (protocol != null) return protocol.isButtonEnabled(label);
            }
        }
        
        return true;
    }

    private static String zoneNameFor(ActionEvent event) {
        return zoneNameFor(Main.ui.isZonePopup(event));
    }

    /**
     * For a zone popup, the name is field 3 of the zone record the UI reports as zone 0; otherwise
     * it is the zone of the last active chat tab.
     */
    private static String zoneNameFor(boolean isZone) {
        return isZone ? (String)Main.db.getZone(Main.ui.getZoneName(0))[3] : Main.ui.getLastActiveTab(1).getZoneName();
    }
    
    /**
     * Resolves the nick to a peer record in that zone's protocol and returns its user string.
     */
    private static String toPeerUser(String zoneName, String nick) {
        return DefaultDB.toUser(getPeer(zoneName, nick));
    }
    
    public static String getName(ActionEvent event, boolean noErrors) {
        return getName(Main.ui.isZonePopup(event), noErrors);
    }

    /**
     * Tries the author of the current chat row first, then the record selected in the last active
     * window; returns null when none yields a user.
     */
    public static String getName(boolean isZone, boolean noErrors) {
        // Outside a zone popup, use the author of the current row in the chat view
        try {
            if (!isZone) {
                ChatView view = Main.ui.getChatViewer().getCurrentView();
                String user = view.getAuthorName(view.getCurrentRow());
                // An empty author or the local user's own name is refused; noErrors suppresses the
                // status message.
                if (user.length() == 0 || user.equals(Main.getMyself(3))) {
                    if (!noErrors) Main.status(2, "Not a valid peer");
                    return null;
                }
                else return toPeerUser(zoneNameFor(isZone), user);
            }
        } catch (Exception e) {
        }

        LastActive lastActive = Main.ui.getLastActive(-1);

        // Otherwise use the record selected in the last active window
        if (lastActive instanceof ZoneFrame) {
            // a zone node's record is no peer (its flags read as another protocol's peer)
            Object[] record = Main.ui.getSelectedRecord();
            // Only peer-oriented layouts give a user; a record in any other layout is ignored.
            if (record != null && Main.db.getLayout((Zone)record[0]).isPeerOriented()) return DefaultDB.toUser(record);
        }
        else if (lastActive instanceof Tabable) {
            EditList editList = ((Tabable)lastActive).getEditList();
            // No edit list or no selected row (-1) means no user.
            if (editList == null) return null;
            int no = editList.getSelectedRow();
            if (no == -1) return null;
            Object[] record = editList.getRecord(no);
            Layout layout = Main.db.getLayout((Zone)record[0]);

            if (layout.isPeerOriented()) return DefaultDB.toUser(record);
            else if (layout.isUserOriented()) return (String)record[7];
        }

        return null;
    }

    /**
     * Uses the zone of the tab's viewer, which is null for a direct private chat.
     */
    private static Object[] getPeer(ChatTab chatTab, String nick) {
        return getPeer(getChatViewer(chatTab).getZone(), nick);
    }
    
    /**
     * Finds a peer record for a nick; the protocol comes from the nick's prefix, else from the
     * zone's flag 9, else from the current chat view when there is no zone.
     */
    private static Object[] getPeer(String zoneName, String nick) {
        String[] names = DefaultDB.splitUser(nick);

        // Without a protocol prefix in the nick, take the protocol from the
        // zone, or from the current chat view if there is no zone.
        int prot;
        if (names[0] == null || names[0].length() <= 0)
            prot = zoneName == null ? Main.ui.getChatViewer().getSubProtocolNo() :
                DB.getFlag(Main.db.getZone(zoneName), 9);
        else prot = DefaultProtocol.getSubprotocolNo(1, names[0]);

        // A nick containing '/' is looked up by its second and third split parts; any other nick
        // is looked up whole.
        return nick.indexOf('/') >= 0 ? Main.db.getPeer(prot, names[1], names[2]) :
            Main.db.getPeer(prot, nick, null);
    }

    /**
     * Adds a peer to a members zone, after picking the peer from the active tab and the zone from
     * a chooser; the result or error is shown on the status line.
     */
    private static void addMember(ActionEvent event) {
        Tabable active = null;
        Object[] peer = null;
        Object[] zone = null;
        SubChat protocol = null;
        
        // First see if the last tab used was chat.
        if (Main.ui.isSingleWindow()) active = (Tabable)Main.ui.getTopComponent();
        else active = Main.ui.getLastActiveTab(-1);
        
        // From the chat tab, the peer is the selected author; otherwise it is
        // the record selected in the zone chooser.
        if (active instanceof ChatTab) {
            String nick = getName(event, false);
            if (nick != null) peer = getPeer((ChatTab)active, nick);
        }
        else peer = Main.ui.getZoneChooser().getRecord();

        if (peer == null)
            return;
        // A peer whose protocol is not a SubChat ends the action silently.
        try {
            protocol = (SubChat) DefaultProtocol.getSubprotocol(DB.getFlag(peer, 14));
        }
        catch (Exception e) {
            return;
        }

        // Called from the zone popup: let the user choose the members list
        if ((event.getSource() instanceof JMenuItem) && (((JMenuItem)event.getSource()).getParent() instanceof ZonePopup)) {
            // The chooser window is 200x400, placed beside the current window: a window at x=300,
            // y=100, 600x800 puts it at x=100, y=300; a window at x=150 with width 600 puts it at
            // x=750.
            Rectangle bounds = Main.ui.getWindow((Component)active, false).getBounds();

            // Put the chooser beside the current window
            if (bounds.x > 200) bounds.x -= 200;
            else bounds.x += bounds.width;
            
            bounds.y += (bounds.height - 400) / 2;
            bounds.width = 200;
            bounds.height = 400;

            String zoneName = ZoneChooser.choose(event.getSource(),
                protocol.getChatZone(peer), "Choose a Members List", bounds, true, true);
            
            // Cancelling the popup chooser ends the action.
            if (zoneName == null) return;
            
            zone = Main.db.getZone(zoneName);
        }
                
        // Reached when not invoked from the zone popup, or when the chosen name had no zone
        // record; a second chooser opens without bounds.
        if (zone == null) {
            zone = Main.db.getZone(ZoneChooser.choose(event.getSource(),
                protocol.getChatZone(peer)));
            if (zone == null) return;
        }
        
        // tryAddMember returns null on success, else a message that is shown as the error.
        String err = Main.db.tryAddMember(zone, peer, 8);

        if (err == null) Main.status(3, "Added");
        else Main.status(2, err);
    }

    /**
     * Walks up the parent chain from c; returns null when no ChatTab encloses it or c is null.
     */
    public static ChatTab getChatTab(Component c) {
        while (c != null) {
            if (c instanceof ChatTab)
                return (ChatTab)c;
            c = c.getParent();
        }
        return null;
    }
  
    /**
     * The input's getFont returns its base font, which is the style for the next typed text, not
     * for the selection.
     */
    private Font getInputFont() {
        return input.getFont();
    }
    
    private void setInputFont(Font f) {
        // as Bold and Italic do: the size goes to the style of the next typed text (getFont)
        input.applyAttributes(f, null, null);
    }

    /**
     * Sends nothing while Send is disabled, when the text is empty and no UI chat handler exists,
     * or when a group zone gets a message with no user.
     */
    private void _sendChat(String zoneName, String userName, String subject,
            String messageText, Object[] options, boolean isEmpty) {
        Main.activated();

        if (!actions[16].isEnabled()) return; // Are we enabled?
        
        ChatHandler chatHandler = Main.ui.getChatHandler();
        
        // With a handler present, empty messages are still passed on and the handler decides.
        if (chatHandler == null && isEmpty) return; // No message text?
        
        // Group zones only allow private messages
        if (zoneName != null && Main.db.isGroupZone(Main.db.getZone(zoneName))) {
            if (userName == null || userName.length() <= 0) {
                Main.status(1, "Only private messages in this zone");
                return;
            }
        }
        
        // Flag 1 marks a private message (a user is set) and 0 a zone message; the handler gets id
        // -1L while the UI tab path gets id 1.
        if (chatHandler != null)
            chatHandler.sendChat(userName != null ? 1 : 0, zoneName, userName, subject,
                messageText, null, options, true, -1L);
        else Main.ui.chatTab.sendChat(userName != null ? 1 : 0, zoneName, userName, subject,
            messageText, options, true, 1);
    }

    /**
     * Runs each time the tab joins a component hierarchy, so a reused tab shows the current peer's
     * title and avatar, or the zone's avatar when no peer is set.
     */
    public void addNotify() {
        super.addNotify();
        
        // This is called when the component is added to the hierarchy
        if (rec != null) setRecord(rec);
        else Profile.loadAvatar(getZoneName(), null, this);
    }

    /**
     * On Windows the layout's preferred size is used; elsewhere it is the current size widened by
     * the left and right insets.
     */
    public Dimension getPreferredSize() {
        // Outside Windows, use the current size widened by the insets
        return Main.onOS("win") ? (super.getPreferredSize()) :
            (new Dimension(getSize().width + getInsets().right + getInsets().left, getSize().height));
    }

    /**
     * Clears status field 4.
     */
    public void refresh() { Main.status(4, ""); }

    /**
     * Restarts saved chat zones: table 6 is queried with the one field condition shown, and each
     * zone with a usable subprotocol is started if owned or rejoined otherwise.
     */
    void startChats() { // Start the chat zones
        QueryField[] fields = {
            new QueryField(8, 49, new Byte((byte) 0))
        };
        Vector v = Main.db.query(6, fields);
        int n = v.size();
        
        for (int i = 0; i < n; ++i) {
            Object[] zone = (Object[])v.elementAt(i);
            SubChat protocol = null;

            // Skip chat zones that no longer have a protocol:
            if (!(zone[9] instanceof String)) {
                try {
                    protocol = (SubChat)DefaultProtocol.getSubprotocol(
                        DB.getFlag(zone, 9));
                }
                catch (Exception e) {}

                if (protocol != null) {
                    int privilege = DB.getFlag(zone, 8);
                    // A privilege of 7 or more means the local user owns the zone, so the protocol
                    // starts it; ownership is taken only when startChat succeeds.
                    if (privilege >= 7) {
                        if (protocol.startChat((String)zone[3], null))
                            Main.db.takeOwnership(zone, protocol);
                        // A message kept by showChat for /Chat/Friends is shown once that zone
                        // starts; text and options are cleared so it is not replayed.
                        if (pendingText != null &&
                            ((String)zone[3]).compareTo("/Chat/Friends") == 0) {
                            showChat(0, "/Chat/Friends", pendingFrom, pendingHeader,
                                null, pendingSubject, pendingText, pendingOptions, 0,
                                false, -1L);
                            pendingText = null;
                            pendingOptions = null;
                        }
                    }
                    else {
                        // The privilege is reset before joining; tryJoin sets it back only when
                        // the join succeeds, and a saved privilege of 0 makes tryJoin leave the
                        // zone.
                        DB.setFlag(zone, 8, 0);
                        tryJoin(protocol, zone, privilege);
                    }
                }
            }
        }
    }

    /**
     * Chat tabs never take added or deleted records, so both report false.
     */
    public boolean add(int tabNo, Object[] zone, Object[] match) {
        return false;
    }

    public boolean delete(int tabNo, Object[] zone) {
        return false;
    }

    public String getZoneName() {
        return zone;
    }

    public void popup(Component c, int x, int y, Action[] actions) {
        Main.ui.popup(c, x, y, actions);
    }

    /**
     * Sends a chat message to the zone or user.  When <local> is set, the
     * message is also shown in the local ChatViewer if the protocol wants it.
     */
    public void sendChat(int flags, String zoneName, String user, String subject,
            String message, Object[] options, boolean local, int id) {
        Object[] peer = null;

        if (user != null && user.length() > 0)
            peer = Main.db.getPeer(user);
            
        // Without a zone or a known peer there is no destination.
        if (zoneName == null && peer == null) return;
        Object[] zone = Main.db.getZone(zoneName);
        int prot = 0;
        
        if (flags == 0) {
            prot = zoneName != null ? DB.getFlag(zone, 9) : DB.getFlag(peer, 14);
        }
        else prot = peer != null ? DB.getFlag(peer, 14) : DB.getFlag(zone, 9);

        SubChat protocol = (SubChat)DefaultProtocol.getSubprotocol(prot);

        // Recreate the chat viewer if it has been removed
        if (local && getChatViewer(zoneName, user, false) == null)
            newChatViewer(zoneName, user, protocol);

        // Does this protocol show me my own sent messages?
        if (local && protocol.showLocal()) {
            String nick = protocol.getMyUser(prot);
            options = addParseOptions(options,
                showChat(flags, zoneName, nick != null ? nick :
                Main.getMyUser(), null, peer != null ? DefaultDB.toUser(peer) : null,
                subject, message, options,
                0, false, -1L));
        }

        int encoding = 0;
        String user1 = null;

        // Do we have a message filter:
        if (Main.chatFilter != null) {
            encoding = DefaultProtocol.CHATENCRYPTION;
            if (peer != null) user1 = (String)peer[3];
            
            if (Main.chatFilter instanceof EncodingManager)
                encoding = ((EncodingManager)Main.chatFilter).getEncoding(zoneName, user1, peer != null);
            
            Object filtered = Main.chatFilter.filter(zoneName, user1, peer != null, subject, message, options,
                encoding, true);
                
            // A non-text filter result is sent in the options
            if (!(filtered instanceof String)) {
                if (options == null) options = new Object[] { filtered };
                else {
                    options = pexit.util.Util.append(options, filtered, objectClass == null
                        ? (objectClass = classForName("java.lang.Object")) : objectClass);
                }
                message = "encrypted";
            }
        }

        // Report failures, except for zones we own
        if (!Main.protocol.send(flags, peer, null, zoneName, subject, message, 0, options,
            encoding, id) && zone != null && DB.getFlag(zone, 8) < 7)
            Main.status(2, new StringBuffer().append("Failed to send to ").append(zoneName).toString());

        // Clears the input of the last active tab of this tab type and every stacked mirror, not
        // necessarily this instance.
        setText("");
    }

    /**
     * Removes null entries from parse in place and adds each Length not yet in options; options
     * [a] with parse [null, L1, x] leaves parse as [L1, x] and returns [a, L1].
     */
    protected Object[] addParseOptions(Object[] options, Vector parse) {
        if (parse == null) return options;
        
        Vector o = pexit.util.Util.arrayToVector(options);
        boolean changed = false;
        int i = 0;
        
        while (i < parse.size()) {
            Object t = parse.elementAt(i);
            if (t == null) {
                // The index is not advanced after a removal, so consecutive nulls are all removed.
                parse.removeElementAt(i);
            }
            else {
                ++i;
                if (t instanceof Length && !o.contains(t)) {
                    o.addElement(t);
                    changed = true;
                }
            }
        }
        
        // When nothing was added, the original array is returned.
        return !changed ? options : pexit.util.Util.vectorToArray(o, objectClass ==
            null ? (objectClass = classForName("java.lang.Object")) : objectClass);
    }

    /** Handles display of a chat message.  A ChatHandler registered for the
     *  subject handles the message if there is one.
     *
     *  @param subject null if no chat text subject.
     */
    public Vector showChat(int flags, String zoneName, String from, String remoteHost,
            String to, String subject, String text, Object[] options,
            int encoding, boolean forward, long id) {
        return showChat(flags, zoneName, from, remoteHost, to, subject,
            text, options, 161,
            encoding, forward, id, isForMe(from, to), isFromMe(from, to), true);
    }
    
    /**
     * True for a public message (no recipient), or when either sender or recipient is the local
     * user for the recipient's protocol: from the local user to bob gives true.
     */
    public static boolean isForMe(String from, String to) {
        if (to == null) return true;  // Public to all
        
        boolean myMessage = false;
        int prot = DefaultDB.getProtocolNo(Main.db.getPeer(to, true, false, false));
        String user = Main.protocol.getMyUser(prot);
        
        // Falls back to the main user when the protocol has no user of its own.
        if (user == null) user = Main.getMyUser();
        if (to.equals(user) || from.equals(user)) {
            myMessage = true;
        }
        
        return myMessage;
    }
    /**
     * A message with no sender counts as from the local user.
     */
    public static boolean isFromMe(String from, String to) {
        if (from == null)  
            return true;  // No sender means the local user
            
        boolean myMessage = false;
        int prot = DefaultDB.getProtocolNo(Main.db.getPeer(from, true, false, false));
        String user = Main.protocol.getMyUser(prot);
        
        if (user == null) user = Main.getMyUser();
        if (from.equals(user)) {
            myMessage = true;
        }
        
        return myMessage;
    }   

    /**
     * Picks the viewer, joins the zone when the message is for the local user, decodes it, and
     * passes it to the subject's ChatHandler or to handle; returns the modifiers or null.
     */
    public Vector showChat(int flags, String zoneName, String from, String remoteHost,
            String to, String subject, String text, Object[] options,
            int parseFlags, int encoding, boolean forward, long id,
            boolean forMe, boolean fromMe, boolean showAlert) {
        ChatViewer view = null;
        
        // Unknown destination: use an open conversation with the sender, or the last active chat tab
        if (flags == 2) {
            view = getChatViewer(null, from, true);
            if (view != null) {
                flags = 1;
            }
            else {
                ChatTab lastActiveChatTab = Main.ui.getLastActiveChatTab(from);
                if (lastActiveChatTab != null) {
                    view = lastActiveChatTab.getChatViewer();
                    zoneName = view.getZone();

                    if (flags == 2) {
                        to = null;
                        forward = true;
                    }
                }
                if (view != null) flags = 0;
                else flags = 1;
            }
        }

        // Get the name of the other user - the one that isn't us.
        String otherUser = flags == 1 ? (fromMe ? to : from) : null;

        if (forMe) {
            SubChat protocol = null;

            if (otherUser != null && otherUser.length() > 0) {
                // The protocol comes from the other user's prefix, or from the zone's flag 9; a
                // zone message with no zone name is dropped.
                protocol = (SubChat)DefaultProtocol.getSubprotocol(1, DefaultDB.splitUser(otherUser)[0]);
            } else {
                if (zoneName == null) return null;
                protocol = (SubChat)DefaultProtocol.getSubprotocol(DB.getFlag(Main.db.getZone(zoneName), 9));
            }

            // Gets or creates the viewer without showing or activating it.
            view = joinZone(protocol, zoneName, otherUser, false, false);

            if (view == null) {
                // Keep the message until the friends zone is started
                if (zoneName.compareTo("/Chat/Friends") == 0) {
                    pendingText = text;
                    pendingFrom = from;
                    pendingHeader = remoteHost;
                    pendingSubject = subject;
                    pendingOptions = options;
                }
                return null;
            }
        }

        String tmpText = text;
        
        // Only decrypt the message if we are the desired recipient:
        if (forMe && Main.chatFilter != null) {
            // Only a message meant for the local user is passed back through the chat filter;
            // others keep their text as received.
            tmpText = (String)Main.chatFilter.filter(zoneName, from, to != null,
                subject, text, options, encoding, false);
        }

        // Handlers are keyed by subject, and a missing subject uses the empty string.
        ChatHandler chatHandler = Main.db.getChatHandler(subject == null ? "" : subject);

        // The message needs to be handled by one of our custom ChatHandlers
        if (chatHandler != null) {
            if (from != null && from.equals(Main.getMyUser())) {
                tmpText = filterText(tmpText, options);
            }
            
            return chatHandler.handle(flags, zoneName, view, from, remoteHost,
                to, subject, tmpText, options, parseFlags, encoding,
                forward, id, forMe, fromMe, showAlert);
        }

        return handle(flags, zoneName, view, from, remoteHost, to, subject,
            tmpText, options, parseFlags, encoding, forward, id,
            forMe, fromMe, showAlert);
    }

    /**
     * Parses inline formatting, alerts or pops up the viewer for incoming messages, runs the chat
     * parser, forwards the message when asked, and appends it to view; returns the modifiers used.
     */
    public static Vector handle(int flags, String zoneName, ChatViewer view,
            String from, String remoteHost, String to, String subject, String text,
            Object[] options, int parseFlags, int encoding, boolean forward, long id,
            boolean forMe, boolean fromMe, boolean showAlert) {
        // Messages neither to forward nor meant for the local user are ignored.
        if (!forward && !forMe) return null;

        // Get the name of the other user - the one that isn't us:
        String otherUser = flags == 1 ? (fromMe ? to : from) : null;
        
        if (fromMe) text = filterText(text, options);

        // Pull the font and colors out of the message options
        Font f = null;
        Color fg = null, bg = null;
        Object[] parse = parseOptions(text);

        text = (String)parse[0];
        // parse[0] is the bare text; the first Color is the foreground and a second one the
        // background.
        for (int i = 1; i < parse.length; ++i) {
            if (parse[i] instanceof Font) {
                f = (Font)parse[i];
            }
            else if (parse[i] instanceof Color) {
                if (fg == null) fg = (Color)parse[i];
                else bg = (Color)parse[i];
            }
        }

        // Alert the user that a message has been received
        if (!fromMe) {
            // an invitation to a zone (Peer.sendInvite) shows whoever sends it
            if ((Main.ui.autoPopupMessage(from) || isInvitation(options)) && to != null) {
                if (zoneName != null) Main.ui.deleteAlert(zoneName, null);
                show(view);
            }
            else if (showAlert) UserInterface.showAlert(zoneName, otherUser, from);
        }
        
        Vector modifiers = getModifiers(f, fg, bg);
        addStringMods(modifiers, options);
        
        // The parser adds its results to modifiers, and these are returned to showChat callers
        // (addParseOptions reads them).
        if (parseFlags != 0) Main.getChatParser().parseMessage(from, text, 0, text.length(), 0, modifiers, parseFlags);
        
        // Pass the message on to the peer or the other members
        if (forward) {
            // After parsing, the forwarded options are the modifiers: font, colours, the message's
            // StringMods, and whatever the parser added.
            if (parseFlags != 0) options = pexit.util.Util.vectorToArray(modifiers, objectClass == 
                null ? (objectClass = classForName("java.lang.Object")) : objectClass);

            // A private message for someone else is relayed to that peer; a public one goes to the
            // other members; a private message for the local user is not forwarded.
            if (to != null && !forMe) {
                Main.protocol.send(Main.db.getPeer(to), from, zoneName,
                    subject, text, options, encoding, 1);
            }
            else if (to == null) {
                Main.protocol.forward(from, zoneName, subject, text, options, encoding, 1);
            }
        }

        // display to the user
        view.append(from, text, modifiers, 0, 7);
        
        return modifiers;
    }
    
    // Get attributes set to null so that the input's default will be used:
    public static Vector getModifiers(Font entryFont, Color fg, Color bg) {
        Vector modifiers = new Vector();
        if (entryFont != null) modifiers.addElement(entryFont);
        if (fg != null) modifiers.addElement(fg);
        if (bg != null) modifiers.addElement(new BackColor(bg));
        return modifiers;
    }
    
    /**
     * A message is an invitation when any option is an InviteStringMod.
     */
    private static boolean isInvitation(Object[] options) {
        for (int i = 0; options != null && i < options.length; ++i)
            if (options[i] instanceof InviteStringMod) return true;
        return false;
    }

    private static void addStringMods(Vector modifiers, Object[] options) {
        // Add the string mods of the options to the modifiers
        if (options == null) return;
    
        int n = options.length;
        for (int i = 0; i < n; ++i)
            if (options[i] instanceof StringMod)
                modifiers.addElement(options[i]);
    }

    /**
     * Sends a zone's greeting to a peer who joined; any other leading character in the greeting
     * option sends nothing.
     */
    public void sendGreeting(Object[] peer, String zoneName, int level) {
        // The zone option "chatg" holds the greeting: 't' followed by text,
        // or 'm' followed by a file name.
        String greetingOption, greeting;
        greetingOption = DB.getOption(Main.db.getZone(zoneName), 18, "chatg");
        if (greetingOption != null && greetingOption.length() > 0) {
            int perla = greetingOption.charAt(0);
            String term = greetingOption.substring(1);
            String user = peer != null ? DefaultDB.toUser(peer) : null;
            int x;
            switch (perla) {
                case 't':
                    greeting = new String(term);
                    break;
                
                // 'm' names a file record; at level 4 or more it is sent through the handler for
                // the file's extension, taken with its dot ("welcome.wav" gives ".wav"), and a
                // name with no dot sends nothing.
                case 'm': {
                    Object[] record = Main.db.getRecord(1, 8, term);
                    if (level >= 4) {
                        x = term.lastIndexOf(".");
                        if (x == -1) return;
                            
                        term = new String(term.substring(x));
                        ChatHandler handler = Main.db.getChatHandler(term);

                        DBFile[] dbFiles = handler.getChatfileRecords((String)record[8]);
    
                        handler.sendChat(0, zoneName, user, (String)record[6],
                            (String)record[3], null, new Object[] { dbFiles }, false, -1L);
    
                        return;
                    }
                    else {
                        // Below level 4 only the record's text (field 3) is sent as a plain
                        // greeting.
                        greeting = (String)record[3];
                    }
                    break;
                }
                default:
                    return;
            }
    
            // Sent as a zone message (flags 0) with no local echo.
            sendChat(0, zoneName, user, null, greeting, null, false, 1);
        }
    }
    
    private static String filterText(String text, Object[] options) {
        return text;
    }
    
    /**
     * Reads a "!options!text" prefix with comma-separated ft=, fg= and bg= entries;
     * "!fg=#FF0000!hi" gives ["hi", red], while "!abc" or "x" come back whole, and "!!" gives
     * [""].
     */
    public static Object[] parseOptions(String text) {
        int p;
        if (text.length() <= 1 || text.charAt(0) != '!' ||
            (p = text.indexOf('!', 1)) <= 0) {
            return new Object[] { text };          // There is nothing to parse here
        }

        // We got options.  Parse them:
        Vector v2 = new Vector();
        String options = text.substring(1, p);
        v2.addElement(text.substring(p + 1));
        String t;

        // Font.decode takes forms such as "Serif-BOLD-14".
        if ((t = optionValue(options, "ft=")) != null)
            v2.addElement(Font.decode(t));
        if ((t = optionValue(options, "fg=")) != null) {
            try {
                // An invalid colour is skipped; if fg fails and bg succeeds, handle takes that
                // single Color as the foreground.
                v2.addElement(Color.decode(t));
            } catch (Exception e) {
            }
        }
        if ((t = optionValue(options, "bg=")) != null) {
            try {
                v2.addElement(Color.decode(t));
            } catch (Exception e) {
            }
        }

        Object[] parse = new Object[v2.size()];
        v2.copyInto(parse);
        return parse;
    }
    
    public void setChatHandler(ChatHandler chatHandler) {
        this.chatHandler = chatHandler;
    }

    public ChatHandler getChatHandler() {
        return chatHandler;
    }
    
    public void addChatOption(Object option) {
        chatOptions.addElement(option);
    }
    
    public void removeChatOption(Object option) {
        chatOptions.removeElement(option);
    }
    
    public void removeChatViewer(ChatViewer view) {
        chatViewers.removeElement(view);
    }
    
    public Object[] getChatOptions() {
        return pexit.util.Util.vectorToArray(chatOptions, objectClass == null
            ? (objectClass = classForName("java.lang.Object")) : objectClass);
    }
    
    /**
     * Replaces the option list with one built from the array, so later add and remove calls act on
     * the new list.
     */
    public void setChatOptions(Object[] options) {
        chatOptions = pexit.util.Util.arrayToVector(options);
    }
    
    public void clearChatOptions() {
        chatOptions.removeAllElements();
    }

    // Returns the value after <key> up to the next comma, or null if the key is absent
    private static String optionValue(String options, String key) {
        int p = options.indexOf(key);
        if (p < 0) return null;
        int start = p + key.length();
        int end = options.indexOf(',', start);
        return options.substring(start, end >= 0 ? end : options.length());
    }

    /**
     * Gets or creates the viewer for a zone or private user, optionally activates the zone and
     * shows the viewer; returns null when no viewer exists and none may be created.
     */
    public ChatViewer joinZone(SubChat protocol, String zoneName, String user, boolean display, boolean activate) {
        ChatViewer chatViewer;
        // a network thread and the window may join the same zone at once: one viewer is made
        synchronized (chatViewers) {
            // A private viewer is looked up by user alone, so the same peer in any zone shares one
            // viewer.
            chatViewer = getChatViewer(user != null && user.length() > 0 ? null : zoneName, user, false);
            // A new viewer is made only for no zone, /~/Public, or a zone outside "/~" that is not
            // a group zone; a null protocol also returns null.
            if (chatViewer == null && (zoneName == null || zoneName.equals("/~/Public") || !zoneName.startsWith("/~"))
                    && (zoneName == null || zoneName.equals("/~/Public") || !Main.db.isGroupZone(Main.db.getZone(zoneName)))) {
                if (protocol == null) return null;
                joining = true;
                chatViewer = newChatViewer(zoneName, user, protocol);
                chatViewer.addFocusListener(new FocusAdapter() {
                    public void focusGained(FocusEvent e) {
                        ChatTab tab = getChatTab((Component) e.getSource());
                        if (tab != null) Main.ui.setLastActive(tab);
                    }
                });
                // Opening a private chat enables Send in every tab, because actions is shared.
                if (user != null && user.length() > 0) actions[16].setEnabled(true);
            }
        }
        if (activate) {
            // Activates the zone only after a viewer was created by this or an earlier call, then
            // clears the flag.
            if (joining && zoneName != null) Main.db.activateZone(Main.db.getZone(zoneName), null, 3);
            joining = false;
        }
        if (display) show(chatViewer);
        return chatViewer;
    }

    /**
     * Brings forward the window holding view if it is showing; otherwise moves the viewer into a
     * chat tab from newComponent and opens it in a new window; returns the window, or null on any
     * exception.
     */
    public static Component show(ChatViewer view) {
        Component window = Main.ui.getWindow(view, false);
        if (window != null && window.isShowing()) {
            Main.ui.setVisible(view, true);
            return window;
        }
        try {
            ChatTab tab = (ChatTab) Main.ui.chatTab.newComponent(1, new GridBagLayout(), null);
            // The tab's chat panel holds one viewer, and getChatViewer reads it at index 0.
            tab.chatPanel.removeAll();
            tab.chatPanel.add(view);
            tab.setZoneName(view.getZone());
            String user = view.getUser();
            if (user != null && user.length() > 0) tab.setRecord(Main.db.getPeer(user));
            tab.checkVisibleActions(tab);
            return Main.ui.newWindow(view.toString(), tab);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Hides or shows every direct child except middle, so the chat stays visible while the input
     * is hidden.
     */
    public void setReadOnly(boolean readOnly) {
        int n = getComponentCount();
        for (int i = 0; i < n; i++) {
            Component component = getComponent(i);
            if (component != middle) component.setVisible(!readOnly);
        }
    }

    public boolean getJoining() {
        return joining;
    }

    public void setSendEnabled(boolean b) {
        actions[16].setEnabled(b);
    }

    public boolean isSendEnabled() {
        return actions[16].isEnabled();
    }

    /**
     * Returns 1 when joined at level, -1 when left, -2 when an owned zone was removed after
     * confirmation, and 0 when unchanged, declined or an exception was thrown.
     */
    public int tryJoin(SubOwner owner, Object[] zone, int level) {
        int result = 0;
        try {
            if (level == 0) {
                result = -1;
                if (DB.getFlag(zone, 8) >= 7) {
                    result = -2;
                    // Declining the removal returns 0 and keeps the zone.
                    if (!confirmRemove()) return 0;
                }
                leaveZone((String) zone[3], false, null);
            } else if (owner.join((String) zone[3], level)) {
                DB.setFlag(zone, 8, level);
                result = 1;
            }
        } catch (Exception e) {}
        return result;
    }

    private boolean confirmRemove() {
        return MessageBox.confirm(Main.getFrame(), "Remove Zone?", "Remove this zone?") == 0;
    }

    public void setPeerFlag(Object[] peer, int flag, int privilege) {
    }

    /**
     * Updates the member count by +1 or -1, activates owned zones for the peer, and posts an
     * "entered ... as <level>" or "left" line, except in /~/Public and /Chat/Friends.
     */
    public void setJoined(String zoneName, String userName, int privilege) {
        Object[] zone = Main.db.getZone(zoneName);

        Main.db.addZoneMember(zone, privilege > 0 ? 1 : -1);

        if (DB.getFlag(zone, 8) >= 7) {
            Object[] peer = Main.db.getPeer(userName);
            Main.db.activateZone(zone, peer, 5);
        }

        if (zoneName.equals("/~/Public") || zoneName.equals("/Chat/Friends"))
            return;

        if (privilege > 0) {
            showChat(0, zoneName, DefaultDB.toName(userName),
                null, null, null, new StringBuffer().append("entered ").append(zoneName)
                .append(" as ").append(DB.getJoinLevel(privilege)).toString(),
                null, 2, 0, false, -1L, true, true, true);
        }
        else showChat(0, zoneName, DefaultDB.toName(userName),
            null, null, null, "left", null, 2, 0, false, -1L, true, true, true);
    }
    
    /**
     * Returns the first viewer whose protocol is the same instance as the subprotocol for prot.
     */
    public ChatViewer getChatViewer(int prot) {
        SubChat protocol = (SubChat) DefaultProtocol.getSubprotocol(prot);

        for (int i = 0; i < chatViewers.size(); ++i) {
            ChatViewer chatViewer = (ChatViewer) chatViewers.elementAt(i);
            if (chatViewer.subChat == protocol) return chatViewer;
        }

        return null;
    }

    /**
     * Creates a viewer and registers it in the shared list; for a user in the protocol's direct
     * chat zone the zone is dropped, so joinZone finds it by user alone.
     */
    public ChatViewer newChatViewer(String zoneName, String user, SubChat protocol) {
        if (user != null && protocol.isDirectChatZone(zoneName)) zoneName = null;

        ChatViewer view = new ChatViewer(zoneName, user, protocol);

        // Add to vector of ChatViewer
        chatViewers.addElement(view);

        // Mark the zone as chatting
        Object[] zone = Main.db.getZone(view.getZone());
        // Marks the zone as chatting only when it has a record; leaveZone clears the mark.
        if (zone != null)
            Main.setZoneChat(((Zone)zone[1]).index, true);

        return view;
    }

    /**
     * checkVisible limits the search to viewers that are showing.
     */
    public static ChatViewer getChatViewer(String zoneName, String user, boolean checkVisible) {
        for (int i = 0, n = chatViewers.size(); i < n; ++i) {
            ChatViewer view = (ChatViewer) chatViewers.elementAt(i);
            if (view.equals(zoneName, user) && (!checkVisible || view.isShowing()))
                return view;
        }
        return null;
    }

    public ChatViewer getChatViewer() {
        return getChatViewer(this);
    }

    public Vector getChatViewers() {
        return chatViewers;
    }

    /**
     * Throws when chatPanel has no components, so callers must have placed a viewer first.
     */
    public static ChatViewer getChatViewer(ChatTab chatTab) {
        if (chatTab == null) return null;
        return (ChatViewer)chatTab.chatPanel.getComponent(0);
    }

    public Component getComponent() {
        return this;
    }

    public int getTableNo() {
        return 2;
    }

    public int getSelectionCount() {
        return getChatViewer(this).getCurrentView().getSelectionCount();
    }

    /**
     * A null zone clears the name; a zone with privilege 0 or less only sets the name; otherwise
     * it notifies chat-handler plugins, joins, places the viewer, and adds a members panel outside
     * /~/Public and /Chat/Friends.
     */
    public void setZone(Object[] zone) {
        Main.activated();
        
        if (zone == null) {
            this.zone = null;
            return;
        }

        this.zone = (String)zone[3];
        if (DB.getFlag(zone, 8) <= 0) return;

        Vector v = Main.db.getPlugins(32768L);
        for (int i = 0; i < v.size(); ++i)
            ((ChatHandler)((Object[])v.elementAt(i))[10]).setZone(zone);

        SubChat protocol = (SubChat)DefaultProtocol.getSubprotocol(DB.getFlag(zone, 9));
        ChatViewer chatViewer = joinZone(protocol, (String)zone[3], null, false, true);
        // joinZone makes no viewer for a group zone; its tab gets one of its own
        if (chatViewer == null) chatViewer = newChatViewer((String)zone[3], null, protocol);
        chatPanel.removeAll();
        chatPanel.add(chatViewer);

        Main.ui.deleteAlert(this.zone, null);

        boolean owner = DB.getFlag(zone, 8) == 7;
        initAvatar();

        checkVisibleActions(this);
        
        if (!this.zone.equals("/~/Public") && !this.zone.equals("/Chat/Friends")) {
            if (getPanel("North") == null) {
                setPanel("North", new MembersPanel(zone, 100, -1));
            }
        }
    }

    public String getName() {
        return TITLE;
    }

    /**
     * Keeps the viewer's zone in step with the tab's.
     */
    public void setZoneName(String zone) {
        this.zone = zone;

        ChatViewer chatViewer = getChatViewer();
        if (chatViewer != null) chatViewer.setZone(zone);
    }

    public String getTitle() {
        return getDescription(zone, user);
    }

    /**
     * "/Chat/Room" gives "/Chat/Room - Chat"; user bob alone gives "bob - Private Chat"; both give
     * "/Chat/Room - bob - Private Chat".
     */
    public static String getDescription(String zoneName, String userName) {
        userName = (userName != null && userName.length() > 0) ? UserInterface.userToDisplay(userName) : null;

        if (userName == null) return new StringBuffer().append(zoneName).append(" - ").append(TITLE).toString();

        return new StringBuffer().append(zoneName == null ? userName : new StringBuffer().append(zoneName).append(" - ").append(userName).toString()).append(" - Private Chat").toString();
    }

    public boolean match(Object[] zone, Object[] peer) {
        return match(this.zone, rec != null ? DefaultDB.toUser(rec) : null, (String)zone[3],
            peer != null ? DefaultDB.toUser(peer) : null);
    }
    
    /**
     * Two zone chats match when their zone names are equal or both null; a zone chat never matches
     * a private one; two private chats match when the protocol says their users match.
     */
    public static boolean match(String zoneName, String userName, String rZone, String rUser) {
        if (userName == null || rUser == null) {
            if (rUser == null && userName == null) {
                return zoneName == null ? rZone == null :
                    (rZone != null ? zoneName.equals(rZone) : false);
            }
            else {
                return false;
            }
        }

        return Main.protocol.matchUsers(userName, rUser);
    }

    /**
     * A null peer clears the user; otherwise it sets the tab title, makes a new avatar panel and
     * loads the peer's avatar into this tab.
     */
    public void setRecord(Object[] peer) {
        rec = peer;

        if (peer == null) {
            user = null;
            return;
        }
        user = DefaultDB.toUser(peer);
        Main.ui.setTabTitle(new StringBuffer().append(user).append(" - Private Chat").toString(), this);

        initAvatar();
        Profile.loadAvatar(null, user, this);
    }

    /**
     * "North" sets the viewer's side panel; "South" replaces the EAST component of the input
     * panel, falling back to the avatar when given null; other names are ignored.
     */
    public void setPanel(String panel, FixedComponent fixedComponent) {
        if (panel.equals("North"))
            getChatViewer().setSidePanel(fixedComponent);
        else if (panel.equals("South")) {
            if (inputPanel == null) return;
            if (southPanel != null) inputPanel.remove((Component)southPanel);
            southPanel = fixedComponent;
            if (southPanel == null && avatarPanel != null) southPanel = avatarPanel;
            if (southPanel != null) {
                inputPanel.add((Component)southPanel, BorderLayout.EAST);
                fitSouthPanel();
            }
        }
    }

    public FixedComponent getPanel(String panel) {
        if (panel.equals("North")) return getChatViewer().getSidePanel();
        else if (panel.equals("South")) return southPanel;

        return null;
    }

    /**
     * Makes the south panel square at the input's height: 78x78 when expanded, 28x28 when
     * collapsed.
     */
    private void fitSouthPanel() {
        Dimension d = inputPanel.getFixedSize();
        if (southPanel instanceof FixedComponent)
            southPanel.setFixedSize(new Dimension(d.height, d.height));
        else ((Component)southPanel).setSize(d.height, d.height);
    }
    
    /**
     * The new panel is not added here; receivedRecord installs it when the avatar profile arrives.
     */
    protected void initAvatar() {
        avatarPanel = new AvatarPanel(this, null, -1, -1);
        Profile.loadAvatar(getZoneName(), user, avatarPanel);
    }
    
    protected void clearAvatar() {
        avatarPanel = null;
        setPanel("South", null);
    }

    public Textual getChatInput() { return this; }

    /**
     * Writes to the last active tab of this tab type, which may differ from this instance, and to
     * the stacked mirrors.
     */
    public void setText(String text) {
        ChatTab tab = (ChatTab)Main.ui.getLastActiveTab(this.tab);
        if (tab != null) {
            tab.input.setText(text);
            if (stacked != null) stacked.setText(text);
        }
    }
    
    public void setImage(String pattern, Image image) {
        ChatTab tab = (ChatTab)Main.ui.getLastActiveTab(this.tab);
        if (tab != null) {
            tab.input.setImage(pattern, image);
            if (stacked != null) stacked.setImage(pattern, image);
        }
    }

    public String getText() {
        return ((ChatTab)Main.ui.getLastActiveTab(tab)).input.getText();
    }

    public void reactivated() {
        setChatEnabled(true);
    }
    
    public void setChatEnabled(boolean b) {
        if (input.isEnabled() != b) input.setEnabled(b);
    }
    
    public boolean isChatEnabled() {
        return input.isEnabled();
    }
    
    /**
     * Adds the new textual at the end of the chain.
     */
    public void stack(StackedTextual stacked) {
        if (this.stacked == null) this.stacked = stacked;
        else this.stacked.stack(stacked);
    }
    
    public void unstack(StackedTextual stacked) {
        if (this.stacked == null) return;
        // Removing the head promotes the next element; other elements are removed further down the
        // chain.
        if (this.stacked.equals(stacked)) this.stacked = this.stacked.getStacked();
        else this.stacked.unstack(stacked);
    }
    
    public StackedTextual getStacked() {
        return stacked;
    }
    
    public void setInputTextAttributes(Font f, Color fg, Color bg) {
        input.applyAttributes(f, fg, bg);
    }
    
    /**
     * Needs avatarPanel, which initAvatar sets; a profile with no image in field 13 changes
     * nothing.
     */
    public void updateAvatar() {
        Object[] profile = Profile.getProfile(null, user);
        
        if (profile == null)
            return;

        ConstructableImage icon = (ConstructableImage)profile[13];
        if (icon == null) return;
        avatarPanel.setImage(icon.image, icon.width, icon.height);

        Main.ui.setWindowIcon(this, icon);
    }
    
    public void receivedRecord(Object[] req, Object[] peerRecord) {
        ConstructableImage icon = (ConstructableImage)peerRecord[13];
        if (icon != null) Main.ui.setWindowIcon(this, icon);
    }

    /**
     * Shows an instant message as a button in the view: options[0] is the text, the first Font is
     * the font, and the first and second Colors are foreground and background.
     */
    public static ShowMessageButton addInstantMessage(ChatViewer view,
            String from,  String otherUser, Object[] options, boolean clearText,
            Action editAction, String subject, int shtmlFlags) {
        Font f = null;
        Color fg = null, bg = null;
        String text = null;

        if (options.length > 0) {
            text = (String) options[0];
        }

        for (int i = 1; i < options.length; ++i) {
            if (options[i] instanceof Font) {
                f = (Font) options[i];
            }
            else if (options[i] instanceof Color) {
                if (fg == null) fg = (Color) options[i];
                else bg = (Color) options[i];
            }
        }
        if (text == null) text = "";

        new Str(text, "\n");

        Vector modifiers = getModifiers(f, fg, bg);
        ShowMessageButton messageButton = new ShowMessageButton(from, otherUser, subject, text, options,
            editAction, clearText, shtmlFlags);
        messageButton.setFont(f);
        messageButton.setForeground(fg);
        messageButton.setBackground(bg);
        // The button is attached as a modifier spanning the whole text, so it replaces that text
        // in the view.
        modifiers.addElement(new AnyStringMod(text.length(), messageButton));

        view.append(otherUser, text, modifiers, 161, 7);
        
        return messageButton;
    }
    
    public static int showInstantMessage(String zoneName, String user, boolean isPrivate,
            String subject, MessageData data, Object[] options, Object[] peer, int shtmlFlags, String subj) {
        // A private viewer is keyed by user; otherwise the zone viewer is used, and with no viewer
        // the dialog gets no view.
        ChatViewer chatViewer = getChatViewer(zoneName, isPrivate ? user : null, false);
        return showInstantMessage(zoneName, user, subject, data, options,
            peer, chatViewer != null ? chatViewer.getCurrentView() : null, shtmlFlags, subj);
    }
    
    public static int showInstantMessage(String zoneName, String user,
            String subject, MessageData data, Object[] options, Object[] peer, ChatView view, int shtmlFlags, String subj) {
        // Without options the UI's current chat options are used.
        if (options == null)
            options = Main.ui.getChatOptions();

        int row = -1;
        if (view != null)
            row = view.getCurrentRow();

        InstantMessageDialogArguments arguments = new InstantMessageDialogArguments(zoneName, user,
            subject, data, options, peer, view, row, shtmlFlags, subj, -1L);

        new InstantMessageDialog(arguments);

        return 0;
    }

    /**
     * Bit 1 of shtmlFlags marks an outgoing dialog: status 0 sends it and status 1 cancels the
     * output; without that bit, status 0 opens a reply dialog.
     */
    public static int dispatchInstantMessage(InstantMessageDialog dialog, String zoneName,
            String user, String subject, MessageData data, Object[] options,
            Vector attachments, int shtmlFlags) {
        int status = dialog.getStatus();

        if ((shtmlFlags & 1) != 0) {
            MessageDataOutput mdo = (MessageDataOutput)data;

            switch (status) {
                case 0:
                    sendDialogMessage(dialog, zoneName, mdo);
                    break;

                case 1:
                    mdo.cancel();
                    break;

                default:
                    break;
            }
        }

        else if (status == 0) {
            MessageDataOutput mdo = Main.db.getChatHandler(makeHandlerString(IM_TYPE,
                zoneName, user)).newMessageDataOutput();
            mdo.setQuoteSource(data.getFileName());
            InstantMessageDialogArguments arguments = new InstantMessageDialogArguments(
                zoneName, user, toReplySubject(subject), mdo, Main.ui.getChatOptions(),
                null, null, -1, (shtmlFlags & ~4) | 1,
                dialog.getTitle(), data.getID());
            new InstantMessageDialog(arguments);
        }

        return status;
    }

    /**
     * Sends a composed instant message: a dialog with a destination is private, else it goes to
     * the zone; attachments become DBFile records.
     */
    private static void sendDialogMessage(InstantMessageDialog dialog, String zoneName, MessageDataOutput mdo) {
        Object[] peer = null;
        String subject = dialog.getSubj();
        boolean hasRecipient = false;

        if (dialog.getDest() != null) {
            peer = Main.db.getPeer(dialog.getDest());
            hasRecipient = true;
        }

        Vector attachments = dialog.getAttach();
        DBFile[] dbFiles = filesToDBF(attachments);

        // The handler string is IM_TYPE followed by the protocol name of the peer, or of the zone
        // when there is no peer.
        String handlerString = makeHandlerString(IM_TYPE, zoneName,
            peer != null ? DefaultDB.toUser(peer) : null);
        ChatHandler chatHandler = Main.db.getChatHandler(handlerString);
        if (chatHandler != null) {
            chatHandler.sendChat(hasRecipient ? 1 : 0, zoneName, hasRecipient ?
                DefaultDB.toUser(peer) : null, handlerString, subject,
                mdo, new Object[] { dbFiles }, true, dialog.getInReplyTo());
        } else {
            Main.ui.sendChat(hasRecipient ? 1 : 0, zoneName, hasRecipient ?
                DefaultDB.toUser(peer) : null, handlerString, subject,
                dbFiles, true, 1);
        }
    }

    /**
     * Wraps each path in a new "/Search/File" record with the path in field 8 and the file length
     * in field 9; a null list gives an empty array.
     */
    public static DBFile[] filesToDBF(Vector files) {
        if (files == null) return new DBFile[0];
        DBFile[] dbFiles = new DBFile[files.size()];

        for (int i = 0; i < dbFiles.length; i++) {
            Object[] record = Main.db.newRecord("/Search/File");
            record[8] = (String)files.elementAt(i);
            try {
                // File.length gives 0 for a missing file; an exception leaves field 9 unset.
                record[9] = new Long(new File((String)record[8]).length());
            }
            catch (Exception e) { }
            dbFiles[i] = new DBFile(record);
        }

        return dbFiles;
    }

    /**
     * "Hi" gives "Re: Hi"; "Re: Hi" is kept; "RE: x" gives "Re: RE: x".
     */
    private static String toReplySubject(String text) {
        if (text.length() < 4) return new StringBuffer().append("Re: ").append(text).toString();
        
        else return text.substring(0, 4).equals("Re: ") ? text : new StringBuffer().append("Re: ").append(text).toString();
    }

    /**
     * Returns the data directory, or a subdirectory that mirrors the zone path when saving is
     * turned on: the peer option "svlchat" maps to /Chat/Friends/<name>, and an owned zone needs
     * option "svchat".
     */
    public static String getDir(String zoneName, String user) {
        if (zoneName == null && user == null) return Main.getData();
        Object[] z = null;
        if (user != null) {
            Object[] peerRecord = Main.db.getPeer(user);
            if (peerRecord != null && DB.getOption(peerRecord, 20, "svlchat") != null) {
                zoneName = new StringBuffer().append("/Chat/Friends/").append((DefaultDB.splitUser(user))[1]).toString();
                z = Main.db.getZone(zoneName);
            }
        } else {
            z = Main.db.getZone(zoneName);
            if (DB.getFlag(z, 8) < 7 ||
                DB.getOption(z, 18, "svchat") == null)
                z = null;
        }

        String path = Main.getData();

        if (z != null)
            path = new StringBuffer().append(path).append(zoneName.substring(1).replace('/', File.separatorChar)).append(File.separator).toString();

        return path;
    }

    /**
     * Reads leading tokens of the form "<<name>>" as attachment paths under srcDir; the first
     * other token rewinds the Str so the caller reads the message from there.
     */
    public static Vector getAttachments(Str msgStr, String srcDir) {
        Vector attachments = new Vector();
        String fileNameStr;
        int tbak = 0, fbak = 0;

        while ((fileNameStr = msgStr.getToken()) != null) {
            // A token must be longer than four characters and start with "<<"; "<<a>>" gives "a".
            if (fileNameStr.length() <= 4 ||
                fileNameStr.charAt(0) != '<' ||
                fileNameStr.charAt(1) != '<') {
                msgStr.to = tbak;
                msgStr.fr = fbak;
                break;
            }
        
            fileNameStr = new StringBuffer().append(srcDir).append(fileNameStr.substring(2,
                fileNameStr.length() - 2)).toString();

            if (fileNameStr.length() == 0) break;

            attachments.addElement(fileNameStr);
            // The positions after each accepted token are kept, so the rewind lands just after the
            // last attachment.
            tbak = msgStr.to;
            fbak = msgStr.fr;
        }

        return attachments;
    }
    
    public static void setIMEnabled(boolean b) {
        actions[17].setEnabled(b);
    }

    public static void setAudioEnabled(boolean b) {
        actions[18].setEnabled(b);
    }
    
    public static void setVideoEnabled(boolean b) {
        actions[19].setEnabled(b);
    }
    
    static ChatHandler getChatHandler(String subject) {
        return getChatHandler(Main.ui.getChatViewer(), subject);
    }
    
    static ChatHandler getChatHandler(ChatViewer view, String subject) {
        if (view == null)
            return null;

        return getChatHandler(view.getZone(), view.getUser(), subject);
    }
    
    static ChatHandler getChatHandler(String zone, String user, String subject) {
        return Main.db.getChatHandler(makeHandlerString(subject, zone, user));
    }
    
    /**
     * Builds subject plus protocol name: the local user's own messages use index 0, a peer uses
     * its protocol number, a zone uses the zone's; returns null without a subject, or without both
     * zone and user.
     */
    public static String makeHandlerString(String subject, String zone, String user) {
        if (subject == null || (zone == null && user == null))
            return null;
        
        int id;
        if (user != null)
            id = user.equals(Main.getMyUser()) ? 0 :
                DefaultDB.getProtocolNo(Main.db.getPeer(user, false, false, false));
        else
            id = Main.db.getZoneProtocolNo(zone);
        
        DefaultProtocol.getSubprotocolNames(-1);
        return new StringBuffer().append(subject).append(DefaultProtocol.getSubprotocolNames(-1)[id]).toString();
    }

    // Returns whether the tab may close; for zone chats the user may be asked
    // whether to leave or destroy the zone.
    public boolean okClose() {
        ChatViewer viewer = getChatViewer(this);
        if (viewer == null) return true;
        
        if (viewer.getUser() != null) return true;

        Object[] zone = Main.db.getZone(viewer.getZone());
        if (zone == null) return true;
        
        int flags = DB.getFlag(zone, 8);
        if (flags <= 0) return true;
        
        if (Main.db.isGroupZone(zone) || "/Chat/Friends".equals(zone[3])) return true;
        
        if (Main.db.isTempZone(zone)) {
            boolean b = MessageBox.confirm(Main.ui.getBestFrame(this), "Closing Connection", "This will close the connection with this chat zone.") == 0;
            // Confirming forces removal of the temporary zone.
            if (b) leaveZone((String)zone[3], true, null);
            return b;
        }
        
        String title, prompt, confirmText;
        if (flags < 7) {
            title = "Close Connection?";
            prompt = "Do you wish to close the connection with this chat zone or just hide the window?";
            confirmText = "Close Connection";
        }
        else {
            title = "Destroy Chat Zone?";
            prompt = "You own this chat zone. Do you wish to destroy this chat zone or just hide the window?";
            confirmText = "Destroy Chat Zone";
        }
        
        int result = MessageBox.confirm(Main.ui.getBestFrame(this),
            title, prompt, new String[] { confirmText, "Hide Window", "Cancel" });
            
        // 0 leaves or destroys the zone, 1 only hides; Cancel (2) or closing the box keeps the tab
        // open.
        switch (result) {
            // Only hide the window:
            case 1:
                return true;
                
            // Leave or destroy the zone:
            case 0:
                leaveZone((String)zone[3], false, null);
                return true;
        }
        
        // Did not answer or hit the Cancel button:
        return false;
    }
    
    /**
     * Leaves a zone.  Without <results> the chat viewer is removed, otherwise
     * the results are appended to it.  If the zone is owned or <force> is set,
     * the zone record is removed when allowed.  Returns the zone's chat viewer.
     */
    public ChatViewer leaveZone(String zone, boolean force, String results) {
        // Remove the viewer (right panel)
        ChatViewer chatViewerDocument = getChatViewer(zone, null, false);
        Object[] za = Main.db.getZone(zone);

        if (chatViewerDocument != null) {
            ChatTab tab = ChatTab.getChatTab(chatViewerDocument);
            // With results, the viewer stays and shows them, and its input is disabled; without
            // results, the viewer is removed from the list, the zone is unmarked as chatting, and
            // its tab is removed from the UI.
            if (results == null) {
                chatPanel.remove(chatViewerDocument);
                chatViewers.removeElement(chatViewerDocument);
                // Needs the zone record to exist.
                Main.setZoneChat(((Zone) za[1]).index, false);
                Main.ui.remove(tab);
            }
            else {
                chatViewerDocument.append(results, 2);
                if (tab != null) {
                    tab.setChatEnabled(false);
                    if (Main.ui.getLastActive(-1) == tab) {
                        Main.ui.setLastActive(tab);
                    }
                }
            }
        }

        // Remove the database record (left panel)
        int privilege = DB.getFlag(za, 8);
        boolean owner = privilege >= 7;
        SubChat protocol = (SubChat)DefaultProtocol.getSubprotocol(DB.getFlag(za, 9));
        if (owner || force) {
            // A non-null message names why the zone can't be removed, and stops the removal here.
            String message = ChatTab.okToRemove(zone);
            if (message != null) {
                Main.status(2, new StringBuffer().append("Can't remove ").append(zone).append(" - ").append(message).toString());
                return chatViewerDocument;
            }

            boolean goodProt = true;
            Subprotocol[] p = DefaultProtocol.getZoneMemberProtocols(zone);
            // with no other member listed (an IRC channel keeps my own level in the zone, not as a
            // member), the zone's own protocol is told
            if (p.length == 0 && protocol != null) p = new Subprotocol[] { protocol };
            for (int i = 0; i < p.length; ++i) {
                protocol = (SubChat)p[i];
                // Owners delete the zone through each protocol, others leave with level 0; a
                // refusal marks the removal as failed but the other protocols are still tried.
                if (owner) {
                    if (!protocol.delete(zone)) {
                        Main.status(2, new StringBuffer().append("Can't remove ").append(zone).append(" - disallowed by protocol").toString());
                        goodProt = false;
                        continue;
                    }
                } else if (!protocol.join(zone, 0)) {
                    Main.status(2, new StringBuffer().append("Can't leave ").append(zone).append(" - disallowed by protocol").toString());
                    goodProt = false;
                    continue;
                }

                addPeersToZone(zone, protocol);
            }

            if (goodProt) {  // Only remove zone if join/delete succeeded
                // The record is deleted under the database lock and then removed from the zone
                // chooser.
                synchronized (Main.db) {
                    Main.db.deleteRecord(6, 3, zone);
                }
                Main.ui.getZoneChooser().delete(6, za, null);
            }
            
            return chatViewerDocument;
        }

        // A non-owner who is not forcing leaves the zone, refreshes its member list and resets the
        // privilege to 0 while keeping the record.
        if (protocol != null) protocol.join(zone, 0);  // We don't do anything on failure
        
        Main.db.getMembers(zone, 0, true);

        DB.setFlag(za, 8, 0);

        return chatViewerDocument;
    }

    /**
     * Registers each of the protocol's peers as a member of the zone.
     */
    private void addPeersToZone(String zone, SubChat protocol) {
        // Look up every peer of the protocol as a member of the zone
        Vector vb = Main.db.getPeers(DefaultProtocol.getSubprotocolNo(protocol), 0, false);
        for (int b = 0, bl = vb.size(); b < bl; ++b) {
            Main.db.getMember(Zone.newZone(zone), DefaultDB.toUser((Object[]) vb.elementAt(b)), true);
        }
    }
    
    /** Checks whether the zone may be removed.<p>
      *
      * @return A message about why the zone could not be removed, or null if
      *         it can.<p>
      */
    public static String okToRemove(String zone) {
        Object[] zn = Main.db.getZone(zone);
        
        if (zn == null) return "No such zone.";

        // Only zones with bit 0x40000000 set and without the "-d" (no delete) option count as
        // removable.
        if ((((Number) zn[1]).intValue() & 0x40000000) != 0 && DB.getOption(zn, 18, "-d") == null) {
            // Cannot remove zones with records:
            if (Util.intValue(zn[7]) > 0) return "Zone has records.";
            
            // Cannot remove zones with children:
            if (((Relatives)zn[11]).children != null && ((Relatives)zn[11]).children.length > 0)
                return "Zone has children.";
            
            return null;
        }
        else {
            return "Zone is permanent.";
        }
    }
    
    /**
     * Uses the last active chat tab, not necessarily this one.
     */
    public SubChat getChatProtocol() {
        ChatViewer view = getChatViewer((ChatTab)Main.ui.getLastActiveTab(1));
        return view.subChat;
    }
    
    /** This class is the popup for a URL in the text area. */
    protected static class URLDialog extends JDialog {
        protected JTextField tURL;
        protected JTextField tText;
        protected boolean canceled = false;
        
        public URLDialog(Object source) {
            super(Main.ui.getBestFrame(source), "Send URL", true);
            init(source);
        }
        
        protected void init(Object source) {
            Container cp = getContentPane();
            setVisible(false);
            // A null layout places each label, field and button at the fixed bounds set below.
            cp.setLayout(null);
            setSize(350, 165);
            Main.ui.bestLocation(this, source);
            
            JLabel label = new JLabel("Link address:");
            label.setBounds(20, 20, 100, 25);
            cp.add(label);
            
            tURL = new JTextField();
            tURL.setBounds(100, 20, 230, 25);
            cp.add(tURL);
            
            label = new JLabel("Link text:");
            label.setBounds(20, 60, 100, 25);
            cp.add(label);
            
            tText = new JTextField();
            tText.setBounds(100, 60, 230, 25);
            cp.add(tText);
            
            JButton button = new JButton("Send");
            button.setBounds(140, 100, 90, 25);
            cp.add(button);
            button.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    close();
                }
            });
            
            button = new JButton("Cancel");
            button.setBounds(240, 100, 90, 25);
            cp.add(button);
            button.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    canceled = true;
                    close();
                }
            });
            
            // Closing the window counts as Cancel.
            addWindowListener(new WindowAdapter() {
                public void windowClosing(WindowEvent e) {
                    canceled = true;
                    close();
                }
            });
            
            setVisible(true);
        }
        
        /**
         * Only hides the dialog, so its fields can still be read.
         */
        protected void close() {
            setVisible(false);
            Main.ui.lastWindowToTop();
        }
        
        public boolean isCanceled() {
            return canceled;
        }
        
        public String getURL() {
            return tURL.getText();
        }
        
        public String getText() {
            return tText.getText();
        }
    }

    /** The chat input box, a text pane that can hold formatted text and images. */
    protected class TextAreaChatInput extends JTextPane implements Textual {
        boolean expanded = true;
        Font baseFont = new Font("SansSerif", Font.PLAIN, 12);
        Color baseForeground = Color.black;
        Color baseBackground = Color.white;

        Style pictureStyle = null;

        public TextAreaChatInput() {
            super();

            // Clicking the collapsed input expands it
            addMouseListener(new MouseAdapter() {
                public void mouseClicked(MouseEvent e) {
                    if (!expanded) setMode(true);
                }
            });

            // Enter sends the message
            addKeyListener(new KeyAdapter() {
                // Enter without Ctrl or Alt sends; the event is consumed so the text pane's own
                // Enter handling does not add a line break.
                public void keyPressed(KeyEvent e) {
                    if (!e.isConsumed() && !e.isControlDown() && !e.isAltDown() && e.getKeyChar() == '\n') {
                        e.consume();
                        ChatTab.sendChat(ChatTab.this);
                    }
                }
            });

            setFont(baseFont);
            // Images are inserted with this style; getText finds them by the "icon" element name
            // that StyleConstants.setIcon sets.
            pictureStyle = addStyle("icon", StyleContext.getDefaultStyleContext().getStyle("default"));
            applyAttributes(baseFont, baseForeground, baseBackground);
        }

        // Switches between the expanded and the collapsed (single line) input
        void setMode(boolean t) {
            expanded = t;

            Dimension d = inputPanel.getFixedSize();

            if (!expanded) {
                d.height = 28;
                inputScroll.setVerticalScrollBarPolicy(
                JScrollPane.VERTICAL_SCROLLBAR_NEVER);
                input.setText("");
            }
            else {
                d.height = 78;
                inputScroll.setVerticalScrollBarPolicy(
                JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
            }

            inputPanel.setFixedSize(d);
            fitSouthPanel();
            ChatTab.this.invalidate();
            ChatTab.this.validate();
        }

        /**
         * When collapsed, the pane keeps its own width so the single line scrolls instead of
         * wrapping.
         */
        public boolean getScrollableTracksViewportWidth() {
            // When the input line is collapsed, don't stretch to size (no wrapping)
            return expanded ? super.getScrollableTracksViewportWidth() : false;
        }

        /**
         * Never narrower than the parent: with a parent 500 wide, setSize(300, h) gives 500.
         */
        public void setSize(int w, int h) {
            Component parent = getParent();
            if (parent != null) w = Math.max(parent.getWidth(), w);
            super.setSize(w, h);
        }

        /**
         * Resetting the attributes after replacing the text makes new typing use the base style.
         */
        public void setText(String t) {
            super.setText(t);
            applyAttributes(baseFont, baseForeground, baseBackground);
        }
        
        /**
         * Appends one space with the icon and its pattern, then restores the base style for text
         * typed next.
         */
        public void setImage(String pattern, Image image) {
            StyleConstants.setIcon(pictureStyle, new ImageIcon(image));
            pictureStyle.addAttribute("pattern", pattern);
            
            Document doc = getDocument();
            try {
                doc.insertString(doc.getLength(), " ", pictureStyle);
            }
            catch (Exception e) {}

            applyAttributes(baseFont, baseForeground, baseBackground);
        }
        
        /**
         * Turns each image into its text pattern; n counts the extra characters already inserted,
         * so with ":)" at offsets 3 and 7 the second is replaced at 8.
         */
        public String getText() {
            String s = super.getText();
            ElementIterator iterator = new ElementIterator(getStyledDocument());
            Element e = null;
            int n = 0;

            // Replace each image with its pattern
            while ((e = iterator.next()) != null) {
                if (e.getName().equals("icon")) {
                    String a = (String)e.getAttributes().getAttribute("pattern");
                    int p = e.getStartOffset() + n;
                    s = Str.replace(s, p, p + 1, a);
                    n += a.length() - 1;
                }
            }
            
            return s;
        }
        
        /**
         * Null arguments keep the base values; with no selection the attributes apply to text
         * typed next and become the new base, and with a selection only the selection changes; any
         * exception is ignored.
         */
        private void applyAttributes(Font f, Color fg, Color bg) {
            try {
                // Missing attributes default to the base values
                if (f == null) f = baseFont;
                if (fg == null) fg = baseForeground;
                if (bg == null) bg = baseBackground;

                SimpleAttributeSet attrs = new SimpleAttributeSet();
                StyleConstants.setBold(attrs, f.isBold());
                StyleConstants.setItalic(attrs, f.isItalic());
                StyleConstants.setFontSize(attrs, f.getSize());
                StyleConstants.setFontFamily(attrs, f.getName());
                StyleConstants.setForeground(attrs, fg);
                StyleConstants.setBackground(attrs, bg);
                setCharacterAttributes(attrs, false);

                // If nothing is selected, default the next character to be the same value
                if (getSelectedText() == null) {
                    baseFont = f;
                    baseForeground = fg;
                    baseBackground = bg;
                }
            }
            catch (Exception e) {}
        }
        
        public Font getFont() {
            return baseFont;
        }
        
        public void setForeground(Color color) {
            baseForeground = color;
        }
        
        public Color getForeground() {
            return baseForeground;
        }
        
        public void setBackground(Color color) {
            baseBackground = color;
        }
        
        public Color getBackground() {
            return baseBackground;
        }
        
        /**
         * Walks the content elements and emits a font, foreground or background modifier at each
         * element's start offset when the value differs from the element before; the first always
         * starts at offset 0.
         */
        public StringMod[] getTextModifiers() {
            Vector v = new Vector();
            ElementIterator iterator = new ElementIterator(getStyledDocument());
            Element e = null;
            int se = 0;
            Font font = baseFont, newFont, oldFont = null;
            Color fg = baseForeground, newFg, oldFg = null, bg = baseForeground, newBg, oldBg = null;
            boolean first = true;

            // Add a modifier wherever the font or colors of the content change
            while ((e = iterator.next()) != null) {
                if (e.getName().equals("content")) {
                    // "ab" plain then "cd" bold in one colour gives font modifiers at 0 and 2 and
                    // colour modifiers only at 0.
                    se = first ? 0 : e.getStartOffset();
                    first = false;
                    // Skip empty elements
                    if (se == e.getEndOffset()) continue;

                    AttributeSet attr = e.getAttributes();

                    newFont = null;

                    try {
                        boolean bold = ((Boolean)
                            attr.getAttribute(StyleConstants.FontConstants.Bold)).booleanValue();
                        boolean italic = ((Boolean)
                            attr.getAttribute(StyleConstants.FontConstants.Italic)).booleanValue();
                        String family = (String)
                            attr.getAttribute(StyleConstants.FontFamily);
                        int size = ((Number)
                            attr.getAttribute(StyleConstants.FontSize)).intValue();
                        newFont = new Font(family, (bold ? Font.BOLD : 0) | (italic? Font.ITALIC : 0), size);
                    }
                    catch (Exception ex) {}

                    if (newFont != null && !newFont.equals(oldFont))
                        v.addElement(new FontStringMod(se, newFont));

                    oldFont = newFont;

                    newFg = (Color)
                        attr.getAttribute(StyleConstants.ColorConstants.Foreground);

                    if (newFg != null && !newFg.equals(oldFg))
                        v.addElement(new ColorStringMod(se, newFg));

                    oldFg = newFg;

                    newBg = (Color)
                        attr.getAttribute(StyleConstants.ColorConstants.Background);

                    if (newBg != null && !newBg.equals(oldBg))
                        v.addElement(new BackColorStringMod(se, new BackColor(newBg)));

                    oldBg = newBg;
                }
            }

            return (StringMod[])pexit.util.Util.vectorToArray(v, stringModClass == null
                ? (stringModClass = classForName("pexit.StringMod"))
                : stringModClass);
        }
    }

    /**
     * Class objects loaded on first use through classForName and cached for the vectorToArray
     * calls.
     */
    static Class objectClass, stringModClass;
    
    /**
     * A missing class is rethrown as NoClassDefFoundError.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        }
        catch (ClassNotFoundException cnfe) {
            throw new NoClassDefFoundError(cnfe.getMessage());
        }
    }

/**
 * Button that shows the peer's or zone's avatar; receivedRecord fills it when a profile arrives
 * and installs it beside the input.
 */
static class AvatarPanel extends FixedButton implements RecordCallback {

	Image image;

	int width, height;

	private final ChatTab chatTab;

	public AvatarPanel(ChatTab tab, Image image, int width, int height) {
		
		super(0, 0);
		chatTab = tab;
		setImage(image, width, height);
		addActionListener(new ChatTab$29(this));
	}

	/**
	 * Stores the image and its size, then refreshes the icon and repaints the parent.
	 */
	public void setImage(Image value, int w, int h) {

		image = value;
		width = w;
		height = h;

		updateIcon();

		Component c = getParent();

		if (c != null)

			c.repaint();
	}

	public Image getImage() {

		return image;
	}

	/**
	 * Field 13 of the profile holds the avatar; a profile with no image changes nothing.
	 */
	public void receivedRecord(Object[] key, Object[] record) {

		ConstructableImage ci = (ConstructableImage) record[13];

		if (ci != null && ci.getImage() != null) {

			setImage(
				ci.getImage(),
				ci.getWidth(),
				ci.getHeight());

			// Starts at 78x78; setPanel then calls fitSouthPanel, which sizes it to the input's
			// height.
			setFixedSize(new Dimension(78, 78));

			int k, c = chatTab.inputPanel.getComponentCount();

			// backwards, so removing a component does not shift the ones still to be checked
			for (k = c - 1; k >= 0; k--) {

				if (chatTab.inputPanel.getComponent(k) instanceof AvatarPanel) {

					chatTab.inputPanel.remove(k);
				}
			}

			// Re-setting the current south panel puts it back at EAST, or the avatar when none is
			// set, after any earlier avatar was removed.
			chatTab.setPanel(BorderLayout.SOUTH, chatTab.southPanel);

			chatTab.invalidate();
			chatTab.validate();
		}
	}

	public void setFixedSize(Dimension d) {

		super.setFixedSize(d);
		updateIcon();
	}

	/**
	 * Shows the image, scaled down when the button is small.
	 */
	private void updateIcon() {

		if (image == null)

			return;

		// At 28 pixels (the collapsed input) the image is scaled to 28x28; any other size shows it
		// unscaled.
		if (dim.width == 28) {

			setIcon(new ImageIcon(Main.ui.getScaledImage(image, width, height, 28, 28).getImage()));

		} else

			setIcon(new ImageIcon(image));
	}

	static ChatTab getChatTab(AvatarPanel panel) {

		return panel.chatTab;
	}
}
}
