/*
 * Runs a multi-step Swing wizard that steers the user to chatting, sharing and scanning files,
 * advertising, searching or a plugin-supplied feature. The constructor builds every card with
 * absolute positioning, registers each one under a name in a CardLayout and wires all button
 * listeners. Navigation goes through gotoCard, which accepts "card/next" names: it shows the first
 * part and stores the second in subCard, which a later Next button reads. Cards also hand data to
 * one another through the fields zoneValueLabel, editPanel, subChat, chatProtocol and peerUser, so
 * a card's Next only works after the card that fills these has run. Database and window work is
 * delegated to Main.db and Main.ui.
 */
package pexit;

import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

import pexit.util.MessageBox;
import pexit.util.Str;

/**
 * Implements the Start Wizard. */
public class StartWizard extends JPanel implements LastActive {


/**
 * Card names as passed to gotoCard. A name with a slash shows the card before the slash and makes
 * the part after it the target of that card's Next button.
 */
public static final String START = "pStart";
public static final String CHAT = "pChatT";
/**
 * Shows the file type card, and its Next then moves on to the directory card "pFileD".
 */
public static final String FILES = "pFileT/pFileD";
public static final String CLASSIFIED = "pThingsZ/pSelfR";
public static final String PERSONALS = "pSelfT/pSelfR";
/**
 * Reuses the file type card but makes Next lead to the search entry card; gotoCard turns the
 * trailing "E" into "S" when isAlone() is true, giving "pFindS".
 */
public static final String FINDFILES = "pFileT/pFindE";
public static final String FINDCLASSIFIED = "pThingsZ/pFindE";
public static final String FINDPERSONALS = "pSelfT/pFindE";
public static final String OTHER = "pOther";
/**
 * Shows the protocol card "pChatO" (letter O) with subCard "pChatT". Passing this constant also
 * resets chatProtocol and fills the protocol combo.
 */
public static final String INITPROTOCOLS = "pChatO/pChatT";


/**
 * Holds every card; CardLayout.next and previous follow the order in which the constructor adds
 * the cards and wrap at either end.
 */
private CardLayout cardLayout;
/**
 * Parent frame for the message boxes shown after a file scan and after a rejected zone choice.
 */
Frame ownerFrame;
/**
 * Target of the Next button on the file type, classified zone and self type cards; set only by
 * gotoCard from the part after the slash, and left unchanged by names without one.
 */
String subCard;
String pendingZone;
/**
 * Protocol picked on the protocol card, reused by the protocol configuration card's Next; cleared
 * each time INITPROTOCOLS is shown.
 */
String chatProtocol;
/**
 * User id of the peer last saved from the Add a Friend dialog (see MyPeerDetails.save); read by
 * the peer card's Next and cleared by Try More.
 */
String peerUser = null;
/**
 * Chat part chosen on the protocol card; chooseChatTarget reads it, so that card's Next must run
 * before the protocol configuration card's Next.
 */
private SubChat subChat;

// set to true after addNotify() is called the first time
boolean sizeAdjusted = false;

/**
 * Size reported by getPreferredSize and getMinimumSize; larger than the 600x360 given by setSize
 * in the constructor, so the button row at y=372 fits.
 */
public static final int WIDTH = 640;
public static final int HEIGHT = 440;

/** activity counter used to find the most recently used tab */
protected int lastActive = -1;

JPanel startPanel = new JPanel();
JRadioButton inviteFriendRadio = new JRadioButton();
JRadioButton chatRadio = new JRadioButton();
ButtonGroup startGroup = new ButtonGroup();
JRadioButton filesRadio = new JRadioButton();
JLabel featuresLabel = new JLabel();
JLabel chattingLabel = new JLabel();
JLabel organizeLabel = new JLabel();
JLabel findLabel = new JLabel();
JRadioButton goodsRadio = new JRadioButton();
JRadioButton personalRadio = new JRadioButton();
JRadioButton findFilesRadio = new JRadioButton();
JRadioButton findGoodsRadio = new JRadioButton();
JRadioButton findPeopleRadio = new JRadioButton();
JRadioButton findGamesRadio = new JRadioButton();
JButton startNextButton = new JButton();
JButton startCancelButton = new JButton();
JLabel moreFeaturesLabel = new JLabel();
JRadioButton otherFeaturesRadio = new JRadioButton();
JPanel fileTypePanel = new JPanel();
JLabel fileTypeLabel = new JLabel();
JRadioButton audioRadio = new JRadioButton();
ButtonGroup fileTypeGroup = new ButtonGroup();
JRadioButton videoRadio = new JRadioButton();
JRadioButton imageRadio = new JRadioButton();
JRadioButton textRadio = new JRadioButton();
JRadioButton otherFilesRadio = new JRadioButton();
JButton fileTypeBackButton = new JButton();
JButton fileTypeNextButton = new JButton();
JButton fileTypeCancelButton = new JButton();
JPanel fileDirPanel = new JPanel();
JTextField directoryField = new JTextField();
JButton browseButton = new JButton();
JButton fileDirBackButton = new JButton();
JButton fileDirNextButton = new JButton();
JButton fileDirCancelButton = new JButton();
JLabel fileDirLabel = new JLabel();
JLabel fileDirInfoLabel = new JLabel();
JPanel fileSuffixPanel = new JPanel();
JLabel suffixPromptLabel = new JLabel();
JTextField suffixField = new JTextField();
JButton suffixBackButton = new JButton();
JButton suffixNextButton = new JButton();
JButton suffixCancelButton = new JButton();
JLabel suffixLabel = new JLabel();
JPanel fileZonePanel = new JPanel();
JLabel fileZoneLabel = new JLabel();
JLabel zoneLabel = new JLabel();
JLabel zoneValueLabel = new JLabel();
JButton changeZoneButton = new JButton();
JButton fileZoneBackButton = new JButton();
JButton fileZoneNextButton = new JButton();
JButton fileZoneCancelButton = new JButton();
JPanel fileZoneTreePanel = new JPanel();
JPanel fileDefaultsPanel = new JPanel();
JPanel fileDefaultsListPanel = new JPanel();
JButton enterDefaultsButton = new JButton();
JButton fileDefaultsBackButton = new JButton();
JButton scanFilesButton = new JButton();
JButton fileDefaultsCancelButton = new JButton();
JLabel fileDefaultsLabel = new JLabel();
JPanel chatTypePanel = new JPanel();
JLabel chatTypeLabel = new JLabel();
JRadioButton privateChatRadio = new JRadioButton();
ButtonGroup chatTypeGroup = new ButtonGroup();
JRadioButton makeChatZoneRadio = new JRadioButton();
JRadioButton otherProtocolChatRadio = new JRadioButton();
JButton chatTypeBackButton = new JButton();
JButton chatTypeNextButton = new JButton();
JButton chatTypeCancelButton = new JButton();
JPanel peerPanel = new JPanel();
JLabel peerLabel = new JLabel();
JPanel peerListPanel = new JPanel();
JButton addFriendButton = new JButton();
JButton peerBackButton = new JButton();
JButton peerNextButton = new JButton();
JButton peerCancelButton = new JButton();
JPanel chatZonePanel = new JPanel();
JButton createZoneButton = new JButton();
JLabel chatZoneLabel = new JLabel();
JPanel chatZoneListPanel = new JPanel();
JButton chatZoneBackButton = new JButton();
JButton chatZoneNextButton = new JButton();
JButton chatZoneCancelButton = new JButton();
JLabel chatZoneValueLabel = new JLabel();
JLabel chatZoneZoneLabel = new JLabel();
JPanel everyonePanel = new JPanel();
JLabel everyoneLabel = new JLabel();
JPanel everyoneListPanel = new JPanel();
JButton everyoneBackButton = new JButton();
JButton everyoneNextButton = new JButton();
JButton everyoneCancelButton = new JButton();
JPanel protocolPanel = new JPanel();
JLabel protocolLabel = new JLabel();
JPanel protocolListPanel = new JPanel();
JComboBox<String> protocolCombo = new JComboBox<>();
JButton protocolBackButton = new JButton();
JButton protocolNextButton = new JButton();
JButton protocolCancelButton = new JButton();
JPanel protocolConfigPanel = new JPanel();
JLabel protocolConfigLabel = new JLabel();
JPanel protocolConfigListPanel = new JPanel();
JButton protocolConfigBackButton = new JButton();
JButton protocolConfigNextButton = new JButton();
JButton protocolConfigCancelButton = new JButton();
JPanel chatOStartPanel = new JPanel();
JLabel chatOStartLabel = new JLabel();
JPanel chatOStartListPanel = new JPanel();
JButton chatOStartBackButton = new JButton();
JButton chatOStartNextButton = new JButton();
JButton chatOStartCancelButton = new JButton();
JPanel gameEPanel = new JPanel();
JLabel gameELabel = new JLabel();
JPanel gameEListPanel = new JPanel();
JComboBox<String> gameCombo = new JComboBox<>();
JButton gameEBackButton = new JButton();
JButton gameENextButton = new JButton();
JButton gameECancelButton = new JButton();
JPanel gameSPanel = new JPanel();
JLabel gameSLabel = new JLabel();
JPanel gameSListPanel = new JPanel();
JButton gameSBackButton = new JButton();
JButton gameSNextButton = new JButton();
JButton gameSCancelButton = new JButton();
JPanel thingsZPanel = new JPanel();
JLabel thingsZLabel = new JLabel();
JLabel thingsZoneLabel = new JLabel();
JLabel thingsZoneValueLabel = new JLabel();
JButton thingsChangeZoneButton = new JButton();
JButton thingsBackButton = new JButton();
JButton thingsNextButton = new JButton();
JButton thingsCancelButton = new JButton();
JPanel thingsListPanel = new JPanel();
JPanel selfTPanel = new JPanel();
JLabel selfTLabel = new JLabel();
JRadioButton interestsRadio = new JRadioButton();
ButtonGroup selfTGroup = new ButtonGroup();
JRadioButton friendshipRadio = new JRadioButton();
JRadioButton romanceRadio = new JRadioButton();
JRadioButton resumeRadio = new JRadioButton();
JRadioButton helpWantedRadio = new JRadioButton();
JButton selfTBackButton = new JButton();
JButton selfTNextButton = new JButton();
JButton selfTCancelButton = new JButton();
JPanel selfRPanel = new JPanel();
JLabel selfRLabel = new JLabel();
JPanel selfRListPanel = new JPanel();
JLabel selfRZoneLabel = new JLabel();
JLabel selfRZoneValueLabel = new JLabel();
JButton enterValuesButton = new JButton();
JButton selfRBackButton = new JButton();
JButton selfRNextButton = new JButton();
JButton selfRCancelButton = new JButton();
JPanel findEPanel = new JPanel();
JLabel findELabel = new JLabel();
JPanel findEListPanel = new JPanel();
JTextField findEField = new JTextField();
JButton findEBackButton = new JButton();
JButton findENextButton = new JButton();
JButton findECancelButton = new JButton();
JPanel findSPanel = new JPanel();
JLabel findSLabel = new JLabel();
JPanel findSListPanel = new JPanel();
JButton findSBackButton = new JButton();
JButton findSNextButton = new JButton();
JButton findSCancelButton = new JButton();
JPanel endPanel = new JPanel();
JLabel endLabel = new JLabel();
JPanel endListPanel = new JPanel();
JButton tryMoreButton = new JButton();
JButton finishButton = new JButton();
JPanel otherPanel = new JPanel();
JPanel pluginPanel = new JPanel();
/**
 * Record editor for the zone chosen on the file zone or classified zone card; built by those
 * cards' Next and shown by showEditDialog, so Enter Values needs it to exist first.
 */
EditPanel editPanel;
/**
 * Holds one radio button per plugin in the order getPlugins returns them; the Next button on the
 * other features card maps the selected button back to that order.
 */
ButtonGroup pluginGroup = new ButtonGroup();
JRadioButton pluginRadio = new JRadioButton();


/** Creates a new wizard showing the start card. */
public StartWizard (Frame owner) { this(owner, null); }

/**
 * Creates a new wizard, optionally starting at the given card. */
public StartWizard (Frame owner, String initCard) {
    // Each card is a null-layout JPanel whose children are placed with fixed bounds, so moving a
    // widget means changing its setBounds numbers.
    ownerFrame = owner;
    // Zero gaps, so every card fills the whole wizard area.
    cardLayout = new CardLayout(0, 0);
    setLayout(cardLayout);
    // addNotify later enlarges this size by the panel insets, once only.
    setSize(600, 360);
    setVisible(false);

// setup the main screen for the start wizard
    startPanel.setLayout(null);
    // Added first, so CardLayout.first and the catch in gotoCard both land on the start card.
    add("pStart", startPanel);
    startGroup.add(inviteFriendRadio);
    inviteFriendRadio.setLabel("Invite a friend to try Pexit");
    startPanel.add(inviteFriendRadio);
    inviteFriendRadio.setBounds(60,36,500,26);
    startGroup.add(chatRadio);
    chatRadio.setLabel("Chat with friends or make new friends.");
    startPanel.add(chatRadio);
    chatRadio.setBounds(60,84,500,26);
    filesRadio.setLabel("Organize and share your files.");
    startGroup.add(filesRadio);
    startPanel.add(filesRadio);
    filesRadio.setBounds(60,132,500,26);
    featuresLabel.setText("What Pexit can do for You");
    startPanel.add(featuresLabel);
    featuresLabel.setFont(new Font("Dialog", Font.BOLD, 14));
    featuresLabel.setBounds(24,12,200,24);
    chattingLabel.setText("Chatting");
    startPanel.add(chattingLabel);
    chattingLabel.setFont(new Font("Dialog", Font.BOLD, 14));
    chattingLabel.setBounds(36,60,456,24);
    organizeLabel.setText("Organizing, Sharing and Advertizing:");
    startPanel.add(organizeLabel);
    organizeLabel.setFont(new Font("Dialog", Font.BOLD, 14));
    organizeLabel.setBounds(36,108,456,24);
    findLabel.setText("Finding Files, Things and People");
    startPanel.add(findLabel);
    findLabel.setFont(new Font("Dialog", Font.BOLD, 14));
    findLabel.setBounds(36,204,456,24);
    goodsRadio.setLabel("Organize and advertize your goods and services.");
    startGroup.add(goodsRadio);
    startPanel.add(goodsRadio);
    goodsRadio.setBounds(60,156,500,26);
    personalRadio.setLabel("Oganize and advertize yourself.");
    startGroup.add(personalRadio);
    startPanel.add(personalRadio);
    personalRadio.setBounds(60,180,500,26);
    findFilesRadio.setLabel("Find files");
    startGroup.add(findFilesRadio);
    startPanel.add(findFilesRadio);
    findFilesRadio.setBounds(60,228,300,26);
    findGoodsRadio.setLabel("Find goods and services");
    startGroup.add(findGoodsRadio);
    startPanel.add(findGoodsRadio);
    findGoodsRadio.setBounds(60,254,300,26);
    findPeopleRadio.setLabel("Find people");
    startGroup.add(findPeopleRadio);
    startPanel.add(findPeopleRadio);
    findPeopleRadio.setBounds(60,278,300,26);
    findGamesRadio.setLabel("Find games to play on the net.");
    startGroup.add(findGamesRadio);
    startPanel.add(findGamesRadio);
    findGamesRadio.setBounds(60,302,300,26);
    startNextButton.setLabel("Next >");
    startPanel.add(startNextButton);
    startNextButton.setBounds(384,372,80,26);
    startCancelButton.setLabel("Cancel");
    startPanel.add(startCancelButton);
    startCancelButton.setBounds(492,372,84,26);
    moreFeaturesLabel.setText("More Features");
    startPanel.add(moreFeaturesLabel);
    moreFeaturesLabel.setFont(new Font("Dialog", Font.BOLD, 14));
    moreFeaturesLabel.setBounds(36,324,456,24);
    otherFeaturesRadio.setLabel("Other Pexit features");
    startGroup.add(otherFeaturesRadio);
    startPanel.add(otherFeaturesRadio);
    otherFeaturesRadio.setBounds(60,348,300,26);

// setup other button pressed screens
// FILE TYPE ---------------------------------------------------------------------
    fileTypePanel.setLayout(null);
    add("pFileT", fileTypePanel);
    fileTypePanel.setVisible(false);
    fileTypeLabel.setText("Select the File Type");
    fileTypePanel.add(fileTypeLabel);
    fileTypeLabel.setFont(new Font("Dialog", Font.BOLD, 14));
    fileTypeLabel.setBounds(24,24,456,24);
    audioRadio.setLabel("Audio files");
    fileTypeGroup.add(audioRadio);
    fileTypePanel.add(audioRadio);
    audioRadio.setBounds(48,60,500,26);
    videoRadio.setLabel("Video files");
    fileTypeGroup.add(videoRadio);
    fileTypePanel.add(videoRadio);
    videoRadio.setBounds(48,108,500,26);
    imageRadio.setLabel("Image files");
    fileTypeGroup.add(imageRadio);
    fileTypePanel.add(imageRadio);
    imageRadio.setBounds(48,156,500,26);
    textRadio.setLabel("Text files");
    fileTypeGroup.add(textRadio);
    fileTypePanel.add(textRadio);
    textRadio.setBounds(48,204,500,26);
    otherFilesRadio.setLabel("Other Files");
    fileTypeGroup.add(otherFilesRadio);
    fileTypePanel.add(otherFilesRadio);
    otherFilesRadio.setBounds(48,252,500,26);
    fileTypeBackButton.setLabel("< Back");
    fileTypePanel.add(fileTypeBackButton);
    fileTypeBackButton.setBounds(288,372,80,26);
    fileTypeNextButton.setLabel("Next >");
    fileTypePanel.add(fileTypeNextButton);
    fileTypeNextButton.setBounds(384,372,80,26);
    fileTypeCancelButton.setLabel("Cancel");
    fileTypePanel.add(fileTypeCancelButton);
    fileTypeCancelButton.setBounds(492,372,84,26);

// FILE DIR ----------------------------------------------------------------------
    fileDirPanel.setLayout(null);
    add("pFileD", fileDirPanel);
    fileDirPanel.setVisible(false);
    fileDirPanel.add(directoryField);
    directoryField.setBounds(48,180,348,26);
    browseButton.setLabel("Browse");
    fileDirPanel.add(browseButton);
    browseButton.setBounds(408,180,80,26);
    fileDirBackButton.setLabel("< Back");
    fileDirPanel.add(fileDirBackButton);
    fileDirBackButton.setBounds(288,372,80,26);
    fileDirNextButton.setLabel("Next >");
    fileDirPanel.add(fileDirNextButton);
    fileDirNextButton.setBounds(384,372,80,26);
    fileDirCancelButton.setLabel("Cancel");
    fileDirPanel.add(fileDirCancelButton);
    fileDirCancelButton.setBounds(492,372,84,26);
    fileDirLabel.setText("Select a Directory Tree");
    fileDirPanel.add(fileDirLabel);
    fileDirLabel.setFont(new Font("Dialog", Font.BOLD, 14));
    fileDirLabel.setBounds(24,24,456,24);
    fileDirInfoLabel.setText("Choose one of the directories where your files are located:");
    fileDirPanel.add(fileDirInfoLabel);
    fileDirInfoLabel.setBounds(24,60,456,24);

// FILE SUFFIX -------------------------------------------------------------------
    fileSuffixPanel.setLayout(null);
    // Card names here do not follow the field names: "pFile1" is the suffix card, "pFile2" the
    // zone card and "pFile3" the defaults card.
    add("pFile1", fileSuffixPanel);
    fileSuffixPanel.setVisible(false);
    suffixPromptLabel.setText("Enter the suffix for the files to scan:");
    fileSuffixPanel.add(suffixPromptLabel);
    suffixPromptLabel.setBounds(24,60,200,24);
    fileSuffixPanel.add(suffixField);
    suffixField.setBounds(48,180,120,26);
    suffixBackButton.setLabel("< Back");
    fileSuffixPanel.add(suffixBackButton);
    suffixBackButton.setBounds(288,372,80,26);
    suffixNextButton.setLabel("Next >");
    fileSuffixPanel.add(suffixNextButton);
    suffixNextButton.setBounds(384,372,80,26);
    suffixCancelButton.setLabel("Cancel");
    fileSuffixPanel.add(suffixCancelButton);
    suffixCancelButton.setBounds(492,372,84,26);
    suffixLabel.setText("Select a File Suffix");
    fileSuffixPanel.add(suffixLabel);
    suffixLabel.setFont(new Font("Dialog", Font.BOLD, 14));
    suffixLabel.setBounds(24,24,456,24);

// FILE ZONE ---------------------------------------------------------------------
    fileZonePanel.setLayout(null);
    add("pFile2", fileZonePanel);
    fileZonePanel.setVisible(false);
    fileZoneLabel.setText("Choose the Zone to Record These Files");
    fileZonePanel.add(fileZoneLabel);
    fileZoneLabel.setFont(new Font("Dialog", Font.BOLD, 14));
    fileZoneLabel.setBounds(24,24,456,24);
    zoneLabel.setText("Zone:");
    fileZonePanel.add(zoneLabel);
    zoneLabel.setBounds(48,276,40,26);
    fileZonePanel.add(zoneValueLabel);
    zoneValueLabel.setBounds(96,276,168,26);
    changeZoneButton.setLabel("Change Zone");
    fileZonePanel.add(changeZoneButton);
    changeZoneButton.setBounds(276,276,120,26);
    fileZoneBackButton.setLabel("< Back");
    fileZonePanel.add(fileZoneBackButton);
    fileZoneBackButton.setBounds(288,372,80,26);
    fileZoneNextButton.setLabel("Next >");
    fileZonePanel.add(fileZoneNextButton);
    fileZoneNextButton.setBounds(384,372,80,26);
    fileZoneCancelButton.setLabel("Cancel");
    fileZonePanel.add(fileZoneCancelButton);
    fileZoneCancelButton.setBounds(492,372,84,26);
    fileZoneTreePanel.setLayout(null);
    fileZonePanel.add(fileZoneTreePanel);
    fileZoneTreePanel.setBounds(24,60,552,216);

// FILE DEFAULTS -----------------------------------------------------------------
    fileDefaultsPanel.setLayout(null);
    add("pFile3", fileDefaultsPanel);
    fileDefaultsPanel.setVisible(false);
    fileDefaultsListPanel.setLayout(null);
    fileDefaultsPanel.add(fileDefaultsListPanel);
    fileDefaultsListPanel.setBounds(24,60,552,180);
    enterDefaultsButton.setLabel("Enter Default Values");
    fileDefaultsPanel.add(enterDefaultsButton);
    enterDefaultsButton.setBounds(24,252,180,26);
    fileDefaultsBackButton.setLabel("< Back");
    fileDefaultsPanel.add(fileDefaultsBackButton);
    fileDefaultsBackButton.setBounds(288,372,80,26);
    scanFilesButton.setLabel("Scan Files");
    fileDefaultsPanel.add(scanFilesButton);
    scanFilesButton.setBounds(384,372,80,26);
    fileDefaultsCancelButton.setLabel("Cancel");
    fileDefaultsPanel.add(fileDefaultsCancelButton);
    fileDefaultsCancelButton.setBounds(492,372,84,26);
    fileDefaultsLabel.setText("Enter Default Values");
    fileDefaultsPanel.add(fileDefaultsLabel);
    fileDefaultsLabel.setFont(new Font("Dialog", Font.BOLD, 14));
    fileDefaultsLabel.setBounds(24,24,456,24);

// CHAT TYPE ---------------------------------------------------------------------
    chatTypePanel.setLayout(null);
    add("pChatT", chatTypePanel);
    chatTypePanel.setVisible(false);
    chatTypeLabel.setText("Select the Type of Chat You Want");
    chatTypePanel.add(chatTypeLabel);
    chatTypeLabel.setFont(new Font("Dialog", Font.BOLD, 14));
    chatTypeLabel.setBounds(24,24,456,24);
    privateChatRadio.setLabel("Private Chat With Another Pexit User");
    chatTypeGroup.add(privateChatRadio);
    chatTypePanel.add(privateChatRadio);
    privateChatRadio.setBounds(48,60,500,26);
    makeChatZoneRadio.setLabel("Make My Own Chat Zone (Room)");
    chatTypeGroup.add(makeChatZoneRadio);
    chatTypePanel.add(makeChatZoneRadio);
    makeChatZoneRadio.setBounds(48,108,500,26);
    otherProtocolChatRadio.setLabel("Chat with unfortunate people who don't have Pexit");
    chatTypeGroup.add(otherProtocolChatRadio);
    chatTypePanel.add(otherProtocolChatRadio);
    otherProtocolChatRadio.setBounds(48,156,500,26);
    chatTypeBackButton.setLabel("< Back");
    chatTypePanel.add(chatTypeBackButton);
    chatTypeBackButton.setBounds(288,372,80,26);
    chatTypeNextButton.setLabel("Next >");
    chatTypePanel.add(chatTypeNextButton);
    chatTypeNextButton.setBounds(384,372,80,26);
    chatTypeCancelButton.setLabel("Cancel");
    chatTypePanel.add(chatTypeCancelButton);
    chatTypeCancelButton.setBounds(492,372,84,26);

// PEER LIST ---------------------------------------------------------------------
    peerPanel.setLayout(null);
    // The peer card's name ends in the digit zero; the protocol card below is "pChatO" with the
    // letter O, and gotoCard needs the exact spelling.
    add("pChat0", peerPanel);
    peerPanel.setVisible(false);
    peerLabel.setText("Add a Peer to Your Community List");
    peerPanel.add(peerLabel);
    peerLabel.setFont(new Font("Dialog", Font.BOLD, 14));
    peerLabel.setBounds(24,24,456,24);
    peerListPanel.setLayout(null);
    peerPanel.add(peerListPanel);
    peerListPanel.setBounds(24,60,552,216);
    addFriendButton.setLabel("Add a Friend");
    peerPanel.add(addFriendButton);
    addFriendButton.setBounds(48,276,120,26);
    peerBackButton.setLabel("< Back");
    peerPanel.add(peerBackButton);
    peerBackButton.setBounds(288,372,80,26);
    peerNextButton.setLabel("Next >");
    peerPanel.add(peerNextButton);
    peerNextButton.setBounds(384,372,80,26);
    peerCancelButton.setLabel("Cancel");
    peerPanel.add(peerCancelButton);
    peerCancelButton.setBounds(492,372,84,26);

// CHAT ZONE ---------------------------------------------------------------------
    chatZonePanel.setLayout(null);
    add("pChat1", chatZonePanel);
    chatZonePanel.setVisible(false);
    createZoneButton.setLabel("Create Zone");
    chatZonePanel.add(createZoneButton);
    createZoneButton.setBounds(276,276,120,26);
    chatZoneLabel.setText("Create a Chat Zone");
    chatZonePanel.add(chatZoneLabel);
    chatZoneLabel.setFont(new Font("Dialog", Font.BOLD, 14));
    chatZoneLabel.setBounds(24,24,456,24);
    chatZoneListPanel.setLayout(null);
    chatZonePanel.add(chatZoneListPanel);
    chatZoneListPanel.setBounds(24,60,552,216);
    chatZoneBackButton.setLabel("< Back");
    chatZonePanel.add(chatZoneBackButton);
    chatZoneBackButton.setBounds(288,372,80,26);
    chatZoneNextButton.setLabel("Next >");
    chatZonePanel.add(chatZoneNextButton);
    chatZoneNextButton.setBounds(384,372,80,26);
    chatZoneCancelButton.setLabel("Cancel");
    chatZonePanel.add(chatZoneCancelButton);
    chatZoneCancelButton.setBounds(492,372,84,26);
    chatZonePanel.add(chatZoneValueLabel);
    chatZoneValueLabel.setBounds(96,276,168,26);
    chatZoneZoneLabel.setText("Zone:");
    chatZonePanel.add(chatZoneZoneLabel);
    chatZoneZoneLabel.setBounds(48,276,40,26);

// CHAT EVERYONE -----------------------------------------------------------------
    everyonePanel.setLayout(null);
    add("pChat2", everyonePanel);
    everyonePanel.setVisible(false);
    everyoneLabel.setText("Chat With Everyone");
    everyonePanel.add(everyoneLabel);
    everyoneLabel.setFont(new Font("Dialog", Font.BOLD, 14));
    everyoneLabel.setBounds(24,24,456,24);
    everyoneListPanel.setLayout(null);
    everyonePanel.add(everyoneListPanel);
    everyoneListPanel.setBounds(24,60,552,264);
    everyoneBackButton.setLabel("< Back");
    everyonePanel.add(everyoneBackButton);
    everyoneBackButton.setBounds(288,372,80,26);
    everyoneNextButton.setLabel("Next >");
    everyonePanel.add(everyoneNextButton);
    everyoneNextButton.setBounds(384,372,80,26);
    everyoneCancelButton.setLabel("Cancel");
    everyonePanel.add(everyoneCancelButton);
    everyoneCancelButton.setBounds(492,372,84,26);

// PROTOCOL ----------------------------------------------------------------------
    protocolPanel.setLayout(null);
    add("pChatO", protocolPanel);
    protocolPanel.setVisible(false);
    protocolLabel.setText("Chat Using Another Protocol");
    protocolPanel.add(protocolLabel);
    protocolLabel.setFont(new Font("Dialog", Font.BOLD, 14));
    protocolLabel.setBounds(24,24,456,24);
    protocolListPanel.setLayout(null);
    protocolPanel.add(protocolListPanel);
    protocolListPanel.setBounds(24,72,552,156);
    protocolPanel.add(protocolCombo);
    protocolCombo.setBounds(48,240,250,25);
    protocolBackButton.setLabel("< Back");
    protocolPanel.add(protocolBackButton);
    protocolBackButton.setBounds(288,372,80,26);
    protocolNextButton.setLabel("Next >");
    protocolPanel.add(protocolNextButton);
    protocolNextButton.setBounds(384,372,80,26);
    protocolCancelButton.setLabel("Cancel");
    protocolPanel.add(protocolCancelButton);
    protocolCancelButton.setBounds(492,372,84,26);

// PROTOCOL CONFIG --------------------------------------------------------------
    protocolConfigPanel.setLayout(null);
    add("pChatOConf", protocolConfigPanel);
    protocolConfigPanel.setVisible(false);
    protocolConfigLabel.setText("Configure a Protocol");
    protocolConfigPanel.add(protocolConfigLabel);
    protocolConfigLabel.setFont(new Font("Dialog", Font.BOLD, 14));
    protocolConfigLabel.setBounds(24,24,456,24);
    protocolConfigListPanel.setLayout(null);
    protocolConfigPanel.add(protocolConfigListPanel);
    protocolConfigListPanel.setBounds(24,72,552,156);
    protocolConfigBackButton.setLabel("< Back");
    protocolConfigPanel.add(protocolConfigBackButton);
    protocolConfigBackButton.setBounds(288,372,80,26);
    protocolConfigNextButton.setLabel("Next >");
    protocolConfigPanel.add(protocolConfigNextButton);
    protocolConfigNextButton.setBounds(384,372,80,26);
    protocolConfigCancelButton.setLabel("Cancel");
    protocolConfigPanel.add(protocolConfigCancelButton);
    protocolConfigCancelButton.setBounds(492,372,84,26);

// CHAT OTHER START -------------------------------------------------------------
    chatOStartPanel.setLayout(null);
    add("pChatOStart", chatOStartPanel);
    chatOStartPanel.setVisible(false);
    chatOStartLabel.setText("Select a Zone or User to Chat With");
    chatOStartPanel.add(chatOStartLabel);
    chatOStartLabel.setFont(new Font("Dialog", Font.BOLD, 14));
    chatOStartLabel.setBounds(24,24,456,24);
    chatOStartListPanel.setLayout(null);
    chatOStartPanel.add(chatOStartListPanel);
    chatOStartListPanel.setBounds(24,72,552,156);
    chatOStartBackButton.setLabel("< Back");
    chatOStartPanel.add(chatOStartBackButton);
    chatOStartBackButton.setBounds(288,372,80,26);
    chatOStartNextButton.setLabel("Next >");
    chatOStartPanel.add(chatOStartNextButton);
    chatOStartNextButton.setBounds(384,372,80,26);
    chatOStartCancelButton.setLabel("Cancel");
    chatOStartPanel.add(chatOStartCancelButton);
    chatOStartCancelButton.setBounds(492,372,84,26);

// GAME E -----------------------------------------------------------------------
    gameEPanel.setLayout(null);
    add("pGameE", gameEPanel);
    gameEPanel.setVisible(false);
    gameELabel.setText("Find Games with Pexit");
    gameEPanel.add(gameELabel);
    gameELabel.setFont(new Font("Dialog", Font.BOLD, 14));
    gameELabel.setBounds(24,24,456,24);
    gameEListPanel.setLayout(null);
    gameEPanel.add(gameEListPanel);
    gameEListPanel.setBounds(24,60,552,264);
    gameEPanel.add(gameCombo);
    gameCombo.setBounds(48,240,220,25);
    gameEBackButton.setLabel("< Back");
    gameEPanel.add(gameEBackButton);
    gameEBackButton.setBounds(288,372,80,26);
    gameENextButton.setLabel("Next >");
    gameEPanel.add(gameENextButton);
    gameENextButton.setBounds(384,372,80,26);
    gameECancelButton.setLabel("Cancel");
    gameEPanel.add(gameECancelButton);
    gameECancelButton.setBounds(492,372,84,26);

// GAME S -----------------------------------------------------------------------
    gameSPanel.setLayout(null);
    add("pGameS", gameSPanel);
    gameSPanel.setVisible(false);
    gameSLabel.setText("Find Games with Pexit");
    gameSPanel.add(gameSLabel);
    gameSLabel.setFont(new Font("Dialog", Font.BOLD, 14));
    gameSLabel.setBounds(24,24,456,24);
    gameSListPanel.setLayout(null);
    gameSPanel.add(gameSListPanel);
    gameSListPanel.setBounds(24,60,552,264);
    gameSBackButton.setLabel("< Back");
    gameSPanel.add(gameSBackButton);
    gameSBackButton.setBounds(288,372,80,26);
    gameSNextButton.setLabel("Next >");
    gameSPanel.add(gameSNextButton);
    gameSNextButton.setBounds(384,372,80,26);
    gameSCancelButton.setLabel("Cancel");
    gameSPanel.add(gameSCancelButton);
    gameSCancelButton.setBounds(492,372,84,26);

// THINGS Z -----------------------------------------------------------------------
    thingsZPanel.setLayout(null);
    add("pThingsZ", thingsZPanel);
    thingsZPanel.setVisible(false);
    thingsZPanel.add(thingsZLabel);
    thingsZLabel.setFont(new Font("Dialog", Font.BOLD, 14));
    thingsZLabel.setBounds(24,24,456,24);
    thingsZoneLabel.setText("Zone:");
    thingsZPanel.add(thingsZoneLabel);
    thingsZoneLabel.setBounds(48,276,40,26);
    thingsZPanel.add(thingsZoneValueLabel);
    thingsZoneValueLabel.setBounds(96,276,168,26);
    thingsChangeZoneButton.setLabel("Change Zone");
    thingsZPanel.add(thingsChangeZoneButton);
    thingsChangeZoneButton.setBounds(276,276,120,26);
    thingsBackButton.setLabel("< Back");
    thingsZPanel.add(thingsBackButton);
    thingsBackButton.setBounds(288,372,80,26);
    thingsNextButton.setLabel("Next >");
    thingsZPanel.add(thingsNextButton);
    thingsNextButton.setBounds(384,372,80,26);
    thingsCancelButton.setLabel("Cancel");
    thingsZPanel.add(thingsCancelButton);
    thingsCancelButton.setBounds(492,372,84,26);
    thingsListPanel.setLayout(null);
    thingsZPanel.add(thingsListPanel);
    thingsListPanel.setBounds(24,60,552,204);

// SELF T -----------------------------------------------------------------------
    selfTPanel.setLayout(null);
    add("pSelfT", selfTPanel);
    selfTPanel.setVisible(false);
    selfTPanel.add(selfTLabel);
    selfTLabel.setFont(new Font("Dialog", Font.BOLD, 14));
    selfTLabel.setBounds(24,24,456,24);
    interestsRadio.setLabel("Interests");
    selfTGroup.add(interestsRadio);
    selfTPanel.add(interestsRadio);
    interestsRadio.setBounds(48,60,500,26);
    friendshipRadio.setLabel("Friendship Wanted");
    selfTGroup.add(friendshipRadio);
    selfTPanel.add(friendshipRadio);
    friendshipRadio.setBounds(48,96,500,26);
    romanceRadio.setLabel("Romance Wanted");
    selfTGroup.add(romanceRadio);
    selfTPanel.add(romanceRadio);
    romanceRadio.setBounds(48,132,500,26);
    resumeRadio.setLabel("Work - Resume");
    selfTGroup.add(resumeRadio);
    selfTPanel.add(resumeRadio);
    resumeRadio.setBounds(48,204,500,26);
    helpWantedRadio.setLabel("Work - Help Wanted");
    selfTGroup.add(helpWantedRadio);
    selfTPanel.add(helpWantedRadio);
    helpWantedRadio.setBounds(48,240,500,26);
    selfTBackButton.setLabel("< Back");
    selfTPanel.add(selfTBackButton);
    selfTBackButton.setBounds(288,372,80,26);
    selfTNextButton.setLabel("Next >");
    selfTPanel.add(selfTNextButton);
    selfTNextButton.setBounds(384,372,80,26);
    selfTCancelButton.setLabel("Cancel");
    selfTPanel.add(selfTCancelButton);
    selfTCancelButton.setBounds(492,372,84,26);

// SELF R -----------------------------------------------------------------------
    selfRPanel.setLayout(null);
    add("pSelfR", selfRPanel);
    selfRPanel.setVisible(false);
    selfRLabel.setText("Enter Values");
    selfRPanel.add(selfRLabel);
    selfRLabel.setFont(new Font("Dialog", Font.BOLD, 14));
    selfRLabel.setBounds(24,24,456,24);
    selfRListPanel.setLayout(null);
    selfRPanel.add(selfRListPanel);
    selfRListPanel.setBounds(24,60,552,180);
    selfRZoneLabel.setText("Zone:");
    selfRPanel.add(selfRZoneLabel);
    selfRZoneLabel.setBounds(24,204,40,26);
    selfRPanel.add(selfRZoneValueLabel);
    selfRZoneValueLabel.setBounds(72,204,168,26);
    enterValuesButton.setLabel("Enter Values");
    selfRPanel.add(enterValuesButton);
    enterValuesButton.setBounds(24,252,120,26);
    selfRBackButton.setLabel("< Back");
    selfRPanel.add(selfRBackButton);
    selfRBackButton.setBounds(288,372,80,26);
    selfRNextButton.setLabel("Next >");
    selfRPanel.add(selfRNextButton);
    selfRNextButton.setBounds(384,372,80,26);
    selfRCancelButton.setLabel("Cancel");
    selfRPanel.add(selfRCancelButton);
    selfRCancelButton.setBounds(492,372,84,26);

// FIND E -----------------------------------------------------------------------
    findEPanel.setLayout(null);
    add("pFindE", findEPanel);
    findEPanel.setVisible(false);
    findELabel.setText("Run A Search");
    findEPanel.add(findELabel);
    findELabel.setFont(new Font("Dialog", Font.BOLD, 14));
    findELabel.setBounds(24,24,456,24);
    findEListPanel.setLayout(null);
    findEPanel.add(findEListPanel);
    findEListPanel.setBounds(24,60,552,264);
    findEPanel.add(findEField);
    findEField.setBounds(48,240,220,26);
    findEBackButton.setLabel("< Back");
    findEPanel.add(findEBackButton);
    findEBackButton.setBounds(288,372,80,26);
    findENextButton.setLabel("Next >");
    findEPanel.add(findENextButton);
    findENextButton.setBounds(384,372,80,26);
    findECancelButton.setLabel("Cancel");
    findEPanel.add(findECancelButton);
    findECancelButton.setBounds(492,372,84,26);

// FIND S -----------------------------------------------------------------------
    findSPanel.setLayout(null);
    add("pFindS", findSPanel);
    findSPanel.setVisible(false);
    findSLabel.setText("Use the Search Tab");
    findSPanel.add(findSLabel);
    findSLabel.setFont(new Font("Dialog", Font.BOLD, 14));
    findSLabel.setBounds(24,24,466,24);
    findSListPanel.setLayout(null);
    findSPanel.add(findSListPanel);
    findSListPanel.setBounds(24,60,552,264);
    findSBackButton.setLabel("< Back");
    findSPanel.add(findSBackButton);
    findSBackButton.setBounds(288,372,80,26);
    findSNextButton.setLabel("Next >");
    findSPanel.add(findSNextButton);
    findSNextButton.setBounds(384,372,80,26);
    findSCancelButton.setLabel("Cancel");
    findSPanel.add(findSCancelButton);
    findSCancelButton.setBounds(492,372,84,26);

// END ----------------------------------------------------------------------
    endPanel.setLayout(null);
    add("pEnd", endPanel);
    endPanel.setVisible(false);
    endLabel.setText("More Ways to Use Pexit");
    endPanel.add(endLabel);
    endLabel.setFont(new Font("Dialog", Font.BOLD, 14));
    endLabel.setBounds(24,24,456,24);
    endListPanel.setLayout(null);
    endPanel.add(endListPanel);
    endListPanel.setBounds(24,60,552,264);
    tryMoreButton.setLabel("Try More");
    endPanel.add(tryMoreButton);
    tryMoreButton.setBounds(384,372,80,26);
    finishButton.setLabel("Finish");
    endPanel.add(finishButton);
    finishButton.setBounds(492,372,84,26);

// OTHER -----------------------------------------------------------------------
    otherPanel.setLayout(null);
    add("pOther", otherPanel);
    otherPanel.setVisible(false);
    // The same plugin mask is used in runPlugin, so radio button positions match the indices
    // runPlugin looks up as long as both calls list the plugins in the same order.
    Vector plugins = Main.db.getPlugins(17179869184L);
    // With no plugins the start card hides the More Features heading and radio, so OTHER cannot be
    // picked from the start card.
    if (plugins.size() == 0) {
        moreFeaturesLabel.setVisible(false);
        otherFeaturesRadio.setVisible(false);
    }
    else {
        pluginPanel.setLayout(new GridBagLayout());
        GridBagConstraints gb = new GridBagConstraints();
        // REMAINDER gives each radio button a row of its own, aligned west with 4/8/4/4 pixel
        // insets.
        gb.weightx = 1; gb.weighty = 1; gb.gridwidth = gb.REMAINDER;
        gb.fill = gb.NONE; gb.anchor = gb.WEST;
        gb.insets = new Insets(4, 8, 4, 4); // top, left, bottom, right
        // Element 10 of each plugin row is cast to Wizard and supplies the radio label; the radios
        // are added before anything else, so a radio's child index in pluginPanel equals its
        // plugin index.
        for (int i = 0, n = plugins.size(); i < n; i++) {
            Object[] wplugin = (Object[])plugins.elementAt(i);
            String title =((Wizard)wplugin[10]).getLabel();
            AbstractButton r = new JRadioButton(title);
            pluginGroup.add(r);
            pluginPanel.add(r, gb);
            // Preselects the first plugin, so Next on this card has a selection to work with from
            // the start.
            if (i == 0) r.setSelected(true);
        }
        // A filler label with double vertical weight takes the spare height and keeps the radios
        // at the top; the second filler, with double horizontal weight and 40 pixels of padding,
        // takes the spare width on the right.
        gb.weighty = 2; pluginPanel.add(new JLabel(""), gb);
        gb.weighty = 1; gb.gridwidth = 1; gb.gridheight = GridBagConstraints.REMAINDER;
        gb.weightx = 2; gb.anchor = gb.EAST; gb.ipadx = 40;
        pluginPanel.add(new JLabel(""), gb);
        // pluginPanel has its own bounds inside the null-layout card, and the three buttons below
        // are placed at the same fixed bottom-row positions as on the other cards.
        pluginPanel.setBounds(60, 10, 300, 350);
        otherPanel.add(pluginPanel);

        gb.weightx = 1;
        JButton backButton = new JButton("< Back");
        backButton.addActionListener(
        new ActionListener() {
            public void actionPerformed(ActionEvent e) { gotoStart(); }
        });
        backButton.setBounds(288,372,80,26);
        otherPanel.add(backButton);
        JButton nextButton = new JButton("Next >");
        nextButton.addActionListener(
        new ActionListener() {
            // Finds the selected radio, takes its child index as the plugin index and runs that
            // plugin; with no radio selected getSelectedButton returns null, indexOf gives -1 and
            // runPlugin returns without doing anything.
            public void actionPerformed(ActionEvent e) { 
                Component comp = getSelectedButton(pluginGroup);
                int n = indexOf(pluginPanel, comp);
                runPlugin(n); 
            }
        });
        nextButton.setBounds(384,372,80,26);
        otherPanel.add(nextButton);
        JButton cancelButton = new JButton("Cancel");
        gb.gridwidth = gb.REMAINDER;
        cancelButton.addActionListener(
        new ActionListener() {
            public void actionPerformed(ActionEvent e) { doCancel(); }
        });
        cancelButton.setBounds(492,372,84,26);
        otherPanel.add(cancelButton);
    }


    // install OK/cancel key handling for the cards
    new OKCancel(startNextButton, startCancelButton);
    // One OKCancel is made for each card's Next/Cancel pair; where a card has radios, text fields
    // or combos, the same instance is also added to them as a key listener so that keys typed
    // there reach it.
    OKCancel ok_cancel = new OKCancel(fileTypeNextButton, fileTypeCancelButton);
    audioRadio.addKeyListener(ok_cancel);
    videoRadio.addKeyListener(ok_cancel);
    imageRadio.addKeyListener(ok_cancel);
    textRadio.addKeyListener(ok_cancel);
    otherFilesRadio.addKeyListener(ok_cancel);
    ok_cancel = new OKCancel(fileDirNextButton, fileDirCancelButton);
    directoryField.addKeyListener(ok_cancel);
    ok_cancel = new OKCancel(suffixNextButton, suffixCancelButton);
    suffixField.addKeyListener(ok_cancel);
    new OKCancel(fileZoneNextButton, fileZoneCancelButton);
    new OKCancel(scanFilesButton, fileDefaultsCancelButton);
    ok_cancel = new OKCancel(chatTypeNextButton, chatTypeCancelButton);
    privateChatRadio.addKeyListener(ok_cancel);
    makeChatZoneRadio.addKeyListener(ok_cancel);
    otherProtocolChatRadio.addKeyListener(ok_cancel);
    new OKCancel(peerNextButton, peerCancelButton);
    new OKCancel(chatZoneNextButton, chatZoneCancelButton);
    new OKCancel(everyoneNextButton, everyoneCancelButton);
    ok_cancel = new OKCancel(protocolNextButton, protocolCancelButton);
    protocolCombo.addKeyListener(ok_cancel);
    new OKCancel(protocolConfigNextButton, protocolConfigCancelButton);
    new OKCancel(chatOStartNextButton, chatOStartCancelButton);
    ok_cancel = new OKCancel(gameENextButton, gameECancelButton);
    gameCombo.addKeyListener(ok_cancel);
    new OKCancel(gameSNextButton, gameSCancelButton);
    new OKCancel(thingsNextButton, thingsCancelButton);
    ok_cancel = new OKCancel(selfTNextButton, selfTCancelButton);
    interestsRadio.addKeyListener(ok_cancel);
    friendshipRadio.addKeyListener(ok_cancel);
    romanceRadio.addKeyListener(ok_cancel);
    resumeRadio.addKeyListener(ok_cancel);
    helpWantedRadio.addKeyListener(ok_cancel);
    new OKCancel(selfRNextButton, selfRCancelButton);
    ok_cancel = new OKCancel(findENextButton, findECancelButton);
    findEField.addKeyListener(ok_cancel);
    new OKCancel(findSNextButton, findSCancelButton);
    new OKCancel(tryMoreButton, finishButton);
    // back button panels
    ActionListener backButtonListener1 = new ActionListener() {
        public void actionPerformed(ActionEvent e) { gotoStart(); }
    };
    fileTypeBackButton.addActionListener(backButtonListener1);
    chatTypeBackButton.addActionListener(backButtonListener1);
    gameEBackButton.addActionListener(backButtonListener1);
    gameSBackButton.addActionListener(backButtonListener1);
    thingsBackButton.addActionListener(backButtonListener1);
    selfTBackButton.addActionListener(backButtonListener1);
    ActionListener exitNextListener = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            if (audioRadio.isSelected())
                Main.ui.newWindow(7, null, null);
            else if (videoRadio.isSelected())
                Main.ui.newWindow(8, null, null);
            else if (imageRadio.isSelected())
                Main.ui.newWindow(9, null, null);
            else if (textRadio.isSelected())
                Main.ui.newWindow(10, null, null);
            else if (otherFilesRadio.isSelected())
                Main.ui.newWindow(0, null, null, false);
            gotoEnd();
        }
    };
    // Back from any of the later file cards returns to the file type card through FILES, which
    // also resets subCard to "pFileD". For example, Back on the suffix card shows "pFileT", and
    // its Next then goes to the directory card.
    ActionListener backButtonListener2 = new ActionListener() {
        public void actionPerformed(ActionEvent e) { gotoCard(FILES); }
    };
    fileDirBackButton.addActionListener(backButtonListener2);
    suffixBackButton.addActionListener(backButtonListener2);
    fileZoneBackButton.addActionListener(backButtonListener2);
    fileDefaultsBackButton.addActionListener(backButtonListener2);
    ActionListener backButtonListener3 = new ActionListener() {
        public void actionPerformed(ActionEvent e) { gotoStart(); }
    };
    selfRBackButton.addActionListener(backButtonListener3);
    findEBackButton.addActionListener(backButtonListener3);
    findSBackButton.addActionListener(backButtonListener3);
    peerBackButton.addActionListener(backButtonListener3);
    chatZoneBackButton.addActionListener(backButtonListener3);
    everyoneBackButton.addActionListener(backButtonListener3);
    protocolBackButton.addActionListener(backButtonListener3);
    protocolConfigBackButton.addActionListener(backButtonListener3);
    chatOStartBackButton.addActionListener(backButtonListener3);
    // cancel buttons
    ActionListener cancelButtonListener = new ActionListener() {
        public void actionPerformed(ActionEvent e) { doCancel(); }
    };
    chatTypeCancelButton.addActionListener(cancelButtonListener);
    peerCancelButton.addActionListener(cancelButtonListener);
    chatZoneCancelButton.addActionListener(cancelButtonListener);
    everyoneCancelButton.addActionListener(cancelButtonListener);
    protocolCancelButton.addActionListener(cancelButtonListener);
    protocolConfigCancelButton.addActionListener(cancelButtonListener);
    chatOStartCancelButton.addActionListener(cancelButtonListener);
    gameECancelButton.addActionListener(cancelButtonListener);
    gameSCancelButton.addActionListener(cancelButtonListener);
    fileDirCancelButton.addActionListener(cancelButtonListener);
    fileTypeCancelButton.addActionListener(cancelButtonListener);
    fileZoneCancelButton.addActionListener(cancelButtonListener);
    suffixCancelButton.addActionListener(cancelButtonListener);
    fileDefaultsCancelButton.addActionListener(cancelButtonListener);
    thingsCancelButton.addActionListener(cancelButtonListener);
    selfTCancelButton.addActionListener(cancelButtonListener);
    selfRCancelButton.addActionListener(cancelButtonListener);
    findECancelButton.addActionListener(cancelButtonListener);
    findSCancelButton.addActionListener(cancelButtonListener);

    // These Next buttons only advance to the end card.
    ActionListener okButtonListener = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            gotoEnd();
        }
    };
    chatOStartNextButton.addActionListener(okButtonListener);
    gameSNextButton.addActionListener(okButtonListener);
    findSNextButton.addActionListener(okButtonListener);

    // Start with the chat radio selected, so pressing Next at once leads to the chat type card.
    chatRadio.setSelected(true);

// end ---------------------------------------------------------------------------
    wordWrap(Main.getProperty("StartWizard.end"), 90, endListPanel, false);

// route initial selections
    startNextButton.addActionListener(new ActionListener() {
        // Checks the radios in a fixed order and routes to the matching card; the final else is
        // reached only when the start group has no selection. Find Games runs plugin 0, so with no
        // plugins that branch leaves the card unchanged.
        public void actionPerformed(ActionEvent e) {
            if (inviteFriendRadio.isSelected()) {
                // The zones tree's Invite action asks for the address over the window holding the
                // wizard (the main frame when the UI runs in a single window). The wizard then
                // moves to the end card.
                new ZoneChooser$48(Main.ui.getZoneChooser(), "Invite to Pexit", "Tools").actionPerformed(e);
                gotoEnd();
            }
            else if (personalRadio.isSelected())
                gotoCard(PERSONALS);
            else if (goodsRadio.isSelected())
                gotoCard(CLASSIFIED);
            else if (filesRadio.isSelected())
                gotoCard(FILES);
            else if (chatRadio.isSelected())
                gotoCard(CHAT);
            else if (findFilesRadio.isSelected())
                gotoCard(FINDFILES);
            else if (findGoodsRadio.isSelected())
                gotoCard(FINDCLASSIFIED);
            else if (findPeopleRadio.isSelected())
                gotoCard(FINDPERSONALS);
            else if (findGamesRadio.isSelected()) // route to game wizard
                runPlugin(0);
            else if (otherFeaturesRadio.isSelected()) // route to other features
                gotoCard(OTHER);
            else
                gotoEnd();
        }
    });
    // Shared by Cancel on the start card and Finish on the end card: both hide the wizard.
    ActionListener exitListener = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            setVisible(false);
            // Outside single-window mode, the wizard's window is also closed through the UI.
            if(!isEmbedded()) Main.ui.remove(StartWizard.this);
        }
    };
    startCancelButton.addActionListener(exitListener);
    finishButton.addActionListener(exitListener);
    // A wizard that runs alone offers no Cancel on its start card.
    if (isAlone()) startCancelButton.setVisible(false);

    // if try more, go back to the beginning
    tryMoreButton.addActionListener (new ActionListener() {
        // Restarts the wizard, resetting the file type to audio and forgetting the saved peer.
        // subCard is kept until the next slash name replaces it.
        public void actionPerformed(ActionEvent e) {
            audioRadio.setSelected(true);
            peerUser = null;
            gotoCard(START);
        }
    });

// files ---------------------------------------------------------------------
    wordWrap(Main.getProperty("StartWizard.filet"), 90, fileZoneTreePanel, false);
    // Preselects audio, and the directory field starts at the downloads location that Main
    // reports.
    audioRadio.setSelected(true);
    directoryField.setText(Main.getDownloads());
    fileTypeNextButton.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            // Follows the subCard set by the last slash name, e.g. "pFileD" after FILES or
            // "pFindE" after FINDFILES. A null subCard makes gotoCard fall back to the first card.
            gotoCard(subCard);
        }
    });
    fileDirNextButton.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            // An empty directory field keeps the wizard on this card; the text is not checked any
            // further.
            if (!directoryField.getText().equals(""))
                gotoCard("pFile1");
        }
    });
    suffixNextButton.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            // Likewise, an empty suffix keeps the wizard on the suffix card.
            if (!suffixField.getText().equals(""))
                gotoCard("pFile2");
        }
    });

    ActionListener fileZoneNextListener = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            // zoneValueLabel starts empty and is filled only by Change Zone, so a zone must be
            // chosen before this Next does anything.
            if (!zoneValueLabel.getText().equals("")) {
                // Enter Default Values edits a new record of the chosen zone.
                Object[] zone = Main.db.getZone(zoneValueLabel.getText());
                // A new EditPanel is built for each pass, so Enter Default Values on the next card
                // edits a new record of the zone just chosen.
                editPanel = new EditPanel(1, zone, Main.db.newRecord(zone), true, true);
                gotoCard("pFile3");
            }
        }
    };
    enterDefaultsButton.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            // Opens the editPanel built by the zone card's Next.
            showEditDialog(StartWizard.this, "Enter Default Values");
        }
    });
    fileZoneNextButton.addActionListener(fileZoneNextListener);

    scanFilesButton.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            // The scan runs on its own thread; the records are added and counted here and the
            // result is confirmed when it has finished.
            ScanDisk.scanDisk(directoryField.getText(), suffixField.getText().trim().toLowerCase(), 1,
                    Main.db.newRecord(zoneValueLabel.getText()), true, true, 0, new Scanner() {
                // Counts the records handed to handle; finished reports this count.
                int nfiles = 0;
                // Adds each record passed in to the given table.
                public void handle(int table, Object[] rec) {
                    Main.db.addRecord(table, rec, false);
                    nfiles++;
                }
                public void finished() {
            // Once the scan is done, sets the user-flag value on the chosen zone if it exists,
            // then reports the count and returns to the start card rather than the end card.
            Object[] zone = Main.db.getZone(zoneValueLabel.getText());
            if (zone != null)
                Main.db.setFlag(zone, DB.ZONE_USER_ALL, Main.db.ZONE_USER_FLAGS);
            // For example, 1 record in /tmp gives "Found and saved 1 file in directory /tmp." and
            // 3 records give "3 files".
            String confirm = new StringBuffer()
                .append("Found and saved ")
                .append(nfiles)
                .append(" file")
                .append(nfiles == 1 ? "" : "s")
                .append(" in directory ")
                .append(directoryField.getText())
                .append(".")
                .toString();
            MessageBox.message(ownerFrame, confirm);
            gotoCard(START);
                }
            }, true);
        }
    });
    browseButton.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            // The chooser opens at the directory field's current path and only accepts
            // directories; its path replaces the field text only when the user approves.
            JFileChooser chooser = new JFileChooser(directoryField.getText());
            chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            if (chooser.showOpenDialog(StartWizard.this) == JFileChooser.APPROVE_OPTION)
                directoryField.setText(chooser.getSelectedFile().getPath());
        }
    });
    ActionListener changeZoneListener = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            // Only zones under /Storage are accepted; chooseZone shows an error and returns null
            // otherwise, which leaves the label unchanged.
            String zone = chooseZone("/Storage", "/Storage");
            if (zone != null) zoneValueLabel.setText(zone);
        }
    };
    changeZoneButton.addActionListener(changeZoneListener);

// classified ----------------------------------------------------------------
    wordWrap(Main.getProperty("StartWizard.thingsz"), 90, thingsListPanel, false);
    thingsNextButton.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            // The zone label is preset to /Search/Classified by gotoCard, so this Next works
            // without Change Zone; it builds a fresh editor for that zone before moving on.
            if (!thingsZoneValueLabel.getText().equals("")) {
                // Enter Values edits a new record of the chosen zone.
                Object[] zone = Main.db.getZone(thingsZoneValueLabel.getText());
                editPanel = new EditPanel(1, zone, Main.db.newRecord(zone), true, true);
                // Moves on to "pSelfR" after CLASSIFIED, or to "pFindE"/"pFindS" after
                // FINDCLASSIFIED.
                gotoCard(subCard);
            }
        }
    });
    ActionListener thingsChangeZoneListener = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            // Restricts the zone choice to the /Search/Classified subtree.
            String zone = chooseZone("/Search/Classified", "/Search/Classified");
            if (zone != null) thingsZoneValueLabel.setText(zone);
        }
    };
    thingsChangeZoneButton.addActionListener(thingsChangeZoneListener);
// self ----------------------------------------------------------------------
    interestsRadio.setSelected(true);
    selfTNextButton.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            // Moves on to "pSelfR" after PERSONALS, or to the search entry card after
            // FINDPERSONALS.
            gotoCard(subCard);
        }
    });
    enterValuesButton.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            showEditDialog(StartWizard.this, "Enter Values");
        }
    });
    selfRNextButton.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            // Opens tab 3 on the /Storage/Info zone that matches the selected self type, then
            // shows the end card; with no self type selected only the end card is shown.
            if (interestsRadio.isSelected())
                openWindow(3, "/Storage/Info/Personal");
            else if (friendshipRadio.isSelected())
                openWindow(3, "/Storage/Info/Friendship-Wanted");
            else if (romanceRadio.isSelected())
                openWindow(3, "/Storage/Info/Romance-Wanted");
            else if (resumeRadio.isSelected())
                openWindow(3, "/Storage/Info/Resume");
            else if (helpWantedRadio.isSelected())
                openWindow(3, "/Storage/Info/Help-Wanted");
            gotoEnd();
        }
    });
// protocols -----------------------------------------------------------------
    privateChatRadio.setSelected(true);
    chatTypeNextButton.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            // Private chat goes to the peer card "pChat0", a new zone to "pChat1", and another
            // protocol to "pChatO", the protocol card.
            if (privateChatRadio.isSelected())
                gotoCard("pChat0");
            else if (makeChatZoneRadio.isSelected()) // route to create zone
                gotoCard("pChat1");
            else if (otherProtocolChatRadio.isSelected()) // route to select other protocol
                gotoCard(INITPROTOCOLS);
        }
    });
// chat ----------------------------------------------------------------------

    // peers
    ActionListener createZoneListener = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            // The text of chatZoneValueLabel becomes the zone owner; createZone turns empty text
            // into a null owner and returns null unless the zone was joined, in which case the
            // card stays as it is.
            String newZone = createZone(chatZoneValueLabel.getText());
            if (newZone != null) {
                openWindow(4, newZone);
                Main.ui.newChatWindow(Main.db.getZone(newZone), null);
                gotoEnd();
            }
        }
    };
    createZoneButton.addActionListener(createZoneListener);
    // end peer

    addFriendButton.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            Frame frame = Main.ui.getBestFrame(StartWizard.this);
            // In single-window mode, or when Main.isZoneOwner() is false, the details window opens
            // through the plain newWindow call; otherwise it opens against the best frame with a
            // wait cursor shown while it is built.
            if (isEmbedded() || !Main.isZoneOwner())
                Main.ui.newWindow(new MyPeerDetails(null));
            else {
                // The frame's cursor is restored after newWindow returns.
                Cursor oldCursor = frame.getCursor();
                frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                PeerDetails details = new MyPeerDetails(null);
                Main.ui.newWindow(details.getTitle(), details, false, frame);
                frame.setCursor(oldCursor);
            }
        }
    });
    ActionListener peerNextListener = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            String user = null;
            // Only the peer card's Next reads peerUser, which MyPeerDetails.save fills; for any
            // other source, or before a friend has been saved, user stays null and the wizard
            // stays on the card.
            if (e.getSource() == peerNextButton) {
                user = peerUser;
            }
            if (user != null) {
                Main.ui.newChatWindow(null, Main.db.getPeer(user));
                gotoEnd();
            }
        }
    };
    peerNextButton.addActionListener(peerNextListener);
    everyoneNextButton.addActionListener(peerNextListener);
    // end chat

    protocolNextButton.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            // A null combo selection (an empty combo) leaves the wizard on the protocol card.
            String protocol = (String)protocolCombo.getSelectedItem();
            if (protocol != null) {
                // get the subprotocol object or throw exception
                subChat = (SubChat)DefaultProtocol.getSubprotocol(1, protocol);
                // The configuration check uses the number that getSubprotocolNo(3, ...) gives for
                // the protocol, and it is made again after the preferences page returns.
                if (!subChat.isConfigured(DefaultProtocol.getSubprotocolNo(3, protocol))) {
                    Main.ui.doPreferences(subChat.getTitle(), null);
                    // The account is set up on the part's preferences page; until it is configured
                    // the wizard stays on the protocol card.
                    if (!subChat.isConfigured(DefaultProtocol.getSubprotocolNo(3, protocol))) protocol = null;
                }
                if (protocol != null) {
                    // Records the protocol for the configuration card's Next, which calls
                    // chooseChatTarget with the same protocol and the same subChat.
                    chatProtocol = protocol;
                    chooseChatTarget(protocol);
                }
            }
        }
    });

    protocolConfigNextButton.addActionListener(new ActionListener() {
        // Depends on subChat and chatProtocol from an earlier protocol card Next.
        public void actionPerformed(ActionEvent e) { chooseChatTarget(chatProtocol); }
    });
    chatZoneNextButton.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) { gotoEnd(); }
    });

// find ----------------------------------------------------------------------
    wordWrap(Main.getProperty("StartWizard.finde"), 90, findEListPanel, false);
    wordWrap(Main.getProperty("StartWizard.finds"), 90, findSListPanel, false);
    findENextButton.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            // Empty search text keeps the card. Otherwise the text is placed between quotes in a
            // Name-contains clause, e.g. text abc gives (Name contains "abc"), and the base zone
            // follows the start radio that is still selected.
            if (!findEField.getText().equals("")) {
                if (findFilesRadio.isSelected())
                    runSearch("/Storage",
                        "(Name contains \"" + findEField.getText() + "\")");
                else if (findGoodsRadio.isSelected())
                    runSearch("/Search/Classified",
                        "(Name contains \"" + findEField.getText() + "\")");
                else if (findPeopleRadio.isSelected())
                    runSearch("/Storage",
                        "(Name contains \"" + findEField.getText() + "\")");
                gotoEnd();
            }
        }
    });
// games ---------------------------------------------------------------------
    wordWrap(Main.getProperty("StartWizard.gamee"), 90, gameEListPanel, false);
    wordWrap(Main.getProperty("StartWizard.games"), 90, gameSListPanel, false);
    gameENextButton.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            // Plugin 0 runs only when the game combo has a selection; the end card is shown either
            // way.
            if (gameCombo.getSelectedItem() != null)
                runPlugin(0);
            gotoEnd();
        }
    });
    // Shows the start card first, so an initCard that cannot be shown still leaves a valid card
    // visible.
    cardLayout.show(this, START);
    // initCard may use the "card/next" form, just like any other gotoCard argument.
    if (initCard != null) gotoCard(initCard);
    show();
}

/**
 * Focuses the first child, in the order added, that reports itself focus-traversable; on the start
 * card that is the Invite radio.
 */
private void requestFirstFocus(Container cont) {
    int ncomp = cont.getComponentCount();
    for (int i = 0; i < ncomp; i++)
        if (cont.getComponent(i).isFocusTraversable()) {
            cont.getComponent(i).requestFocus();
            break;
        }
}
/**
 * Displays the preceding card. */
public void gotoPrevious() {
    // Steps back in the order the cards were added, wrapping from the start card to the last card
    // added, then moves focus onto the new card.
    cardLayout.previous(this);
    requestFirstFocus((Container)getVisible(this));
}

/**
 * Displays the next card. */
public void gotoNext() {
    // Steps forward in the order added; the card after the last one is the start card.
    cardLayout.next(this);
    requestFirstFocus((Container)getVisible(this));
}
/**
 * Directs the wizard to the end card (see gotoEnd). */
public void doCancel() {
    // Cancel inside the wizard does not close it; it leads to the end card, or to the start card
    // when isAlone() is true.
    gotoEnd();
}
/**
 * Displays the named card. A name of the form "card/next" shows "card" and
 * remembers "next" as the card that follows it. */
public void gotoCard(String cardTitle) {
    // The branches compare references, so the card-specific setup runs only when a caller passes
    // one of these constants, not an equal string built elsewhere.
    if (cardTitle == CLASSIFIED) {
        thingsZLabel.setText("Choose the Zone to Advertize Your Goods and Services");
        // Presets the zone so that the classified card's Next works without a Change Zone step.
        thingsZoneValueLabel.setText("/Search/Classified");
        showSelfHelp();
    } else if (cardTitle == PERSONALS) {
        selfTLabel.setText("Select the Type of Information You Want to Advertize");
        showSelfHelp();
    } else if (cardTitle == FINDCLASSIFIED) {
        thingsZLabel.setText("Choose a Zone to Search for Goods and Services");
        thingsZoneValueLabel.setText("/Search/Classified");
    } else if (cardTitle == FINDPERSONALS) {
        selfTLabel.setText("Select the Type of Information You Want to Find");
    } else if (cardTitle == INITPROTOCOLS) {
        // The combo is filled only while it is empty, so the protocol names are read once; the
        // help text is rewritten each time.
        chatProtocol = null;
        String p[] = DefaultProtocol.getSubprotocolNames(1);
        // init the protocol combo panel when first needed
        if (protocolCombo.getItemCount() == 0) {
            for (int i = 1; i < p.length; i++) // skip over default protocol
                protocolCombo.addItem(p[i]);
        }
        String text = Main.getProperty("StartWizard.chatO");
        wordWrap(text, 90, protocolListPanel, false);
    }
    try {
       int loc;
       // For example, "pThingsZ/pSelfR" sets subCard to "pSelfR" and shows "pThingsZ"; a name
       // without a slash keeps the previous subCard.
       if ((loc = cardTitle.indexOf('/')) >= 0) {
            subCard = cardTitle.substring(loc+1);
            // When the wizard runs alone, a next card ending in "E" is swapped for its "S" twin,
            // e.g. "pFindE" becomes "pFindS".
            if (subCard.endsWith("E") && isAlone())
                subCard = subCard.substring(0, subCard.length()-1) + "S";
            cardTitle = cardTitle.substring(0, loc);
        }
        // An unknown name leaves the current card shown, since CardLayout.show does nothing when
        // no card has that name.
        cardLayout.show(this, cardTitle);
    }
    catch (Exception e) {
        // A null name fails at indexOf and falls back to the first card, the start card.
        cardLayout.first(this);
    }
    // getVisible finds the card just shown, since CardLayout hides every other card.
    requestFirstFocus((Container)getVisible(this));
}
/**
 * Displays the first card (calls gotoCard(START)) */
public void gotoStart() {
    gotoCard(START);
}
/**
 * Displays the end card, or the start card if the wizard runs alone. */
public void gotoEnd() {
    // With isAlone() true the wizard loops back to its start card instead of the end card.
    if (isAlone()) gotoStart();
    else gotoCard("pEnd");
}

/**
 * row is handed to the UI to pick the owner frame and position; the dialog hosts the shared
 * editPanel.
 */
private void showEditDialog(Object row, String title) {
    JDialog dialog = new JDialog(Main.ui.getBestFrame(row), title, true);
    dialog.getContentPane().add(editPanel);
    Dimension size = editPanel.getPreferredSize();
    // The dialog is made 8 pixels wider and 28 pixels taller than the panel's preferred size, to
    // leave room for the window decorations.
    dialog.setSize(size.width+8, size.height+28);
    Main.ui.bestLocation(dialog, row);
    // The dialog is modal, so this call returns only after the user closes it.
    dialog.show();
}

/**
 * Shows a zone chooser with a wait cursor and returns the chosen path only if it starts with
 * newRoot, e.g. "/Storage/Music" for root "/Storage". Any other path gives an error box and null.
 * The title argument is also passed as the chooser's starting zone.
 */
public String chooseZone(String title, String newRoot) {
    Cursor oldCursor = getCursor();
    setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    String zone = ZoneChooser.choose(StartWizard.this, title);
    // The prefix test is a plain string match, so "/StorageX" would also pass for root "/Storage".
    if (!zone.startsWith(newRoot)) {
        setCursor(oldCursor);
        MessageBox.error(ownerFrame,
            "Please choose a zone that is under " + newRoot);
        return null;
    }
    setCursor(oldCursor);
    return zone;
}

/**
 * Runs the ZoneChanger with the given owner, or with null when the owner is empty, and returns its
 * zone only if the user joined it; otherwise it returns null.
 */
public String createZone(String owner) {
    Cursor oldCursor = getCursor();
    setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    ZoneChanger zchanger = new ZoneChanger(this, null,
        (owner.length() == 0) ? null : owner, null);
    setCursor(oldCursor);
    // The cursor is restored before checking didJoin, so it comes back whatever the outcome.
    return !zchanger.didJoin() ? null : zchanger.getZone();
}

/**
 * Replaces the self-record help text, and appends the second block only when the wizard is not
 * running alone.
 */
private void showSelfHelp() {
    wordWrap(Main.getProperty("StartWizard.self"), 90, selfRListPanel, false);
    if (!isAlone()) wordWrap(Main.getProperty("StartWizard.selfe"), 90, selfRListPanel, true);
}

/**
 * Looks up the zone by path and opens the given tab number on it.
 */
private void openWindow(int toTab, String zone) {
    Main.ui.newWindow(toTab, Main.db.getZone(zone), null);
}

/**
 * Opens a new tab 4 window on the base zone, then takes tab 4 as a SearchResultsTab, sets the
 * query text and runs the search. getTab(4) must return the tab that newWindow just opened.
 */
private void runSearch(String baseZone, String where) {
    Object[] parentZone = Main.db.getZone(baseZone);
    Main.db.newRecord(parentZone);
    Main.ui.newWindow(4, Main.db.getZone(baseZone), null, true); // add new tab
    // The cast assumes tab 4 is a SearchResultsTab.
    SearchResultsTab cTab = (SearchResultsTab)Main.ui.getTab(4);
    cTab.setSearchMode(false); // result set mode
    cTab.searchField.setText(where);
    cTab.search(cTab);
}

/** Routes control to plugin registered as a wizard to handle service.
 * @param index the index of the plugin */
private void runPlugin(int index) {
    // Fetches the plugin list again with the constructor's mask, so an index from the other
    // features radios or the literal 0 picks the same entry.
    Vector plugins = Main.db.getPlugins(17179869184L);
    // An index out of range, including -1 from an unselected radio or any index with an empty
    // list, does nothing.
    if (index < 0 || index >= plugins.size()) return;
    Wizard plugin = (Wizard)(((Object[])plugins.elementAt(index))[10]);
    // The plugin gets this wizard and whether the UI is single-window.
    plugin.run(this, isEmbedded());
}

/**
 * Shows the chat target card and keeps asking for a zone or peer through a chooser placed beside
 * the wizard window until the user picks a usable one or cancels. Each rejected pick sets a
 * message that is shown above the help text on the next pass. Every exit from the loop ends on the
 * end card.
 */
private void chooseChatTarget(String protocol) {
    String wordWrap = Main.getProperty("StartWizard.chatOStart");
    gotoCard("pChatOStart");
    Object[] zone;
    String message = null;
    // For example, a window at x=500,y=100 of size 640x440 gives chooser bounds x=300, y=120,
    // 200x400. A window at x=100 puts the chooser at x=740, just right of the wizard.
    Rectangle bounds = getWindowBounds();
    if (bounds.x > 200) bounds.x -= 200; // get most of it on screen
    else bounds.x += bounds.width;
    bounds.y += (bounds.height - 400)/2;
    bounds.width = 200; bounds.height = 400;
    int sno = DefaultProtocol.getSubprotocolNo(3, protocol);
    // use the protocol's chatroom zone as the root if there is one
    Object[] chatRooms = Main.protocol.getChildZone("/Chat/Chatrooms",
        subChat);
    // Falls back to "/Chat" when the protocol has no chatroom zone; otherwise element 3 of the
    // zone row is used as the root path.
    String rootZone = (chatRooms == null) ? "/Chat" : (String)chatRooms[3];
    // Each continue returns here with a new message; only a valid pick, a cancel or a protocol
    // that is not configured leaves the loop.
    nav: while (true) {
        // The message replaces the panel contents, a blank line follows it, and the help text is
        // then appended; with no message the help text alone replaces the panel.
        if (message != null) {
            wordWrap(message, 90, chatOStartListPanel, false);
            wordWrap("", 90, chatOStartListPanel, true);
        }
        wordWrap(wordWrap, 90, chatOStartListPanel, message != null);
        chatOStartListPanel.validate();

        // Checked on every pass, so a protocol that is still not configured ends the loop after a
        // status message.
        if (!subChat.isConfigured(sno)) {
            Main.status(2, protocol+" is not configred");
            break;
        }
        String user = ZoneChooser.choose(this, rootZone,
            "Choose Chat zone/peer", bounds, false, true);
        // A null return from the chooser means the user cancelled; the wizard moves on to the end
        // card.
        if (user == null) { // no choice, cancel
            break;
        }
        else if ((zone = Main.db.getZone(user)) != null) {
            // The rootZone prefix check and the join happen only when the wizard is not alone;
            // when alone, any existing zone ends the loop without a chat window.
            if (!isAlone()) {
                if (!user.startsWith(rootZone))
                    { message="That is not a valid zone selection under "+
                      protocol + " protocol"; continue nav; }
                if (!subChat.join(user, 4))
                    { message = "Failed to join " + user + " zone"; continue nav; }
                DB.setFlag(zone, 8, 4);
                Main.ui.newChatWindow(zone, null);
            }
            break;
        } else { // check user
            // a peer is a path whose last element is <protocol>:<user>
            int col = user.indexOf(":");
            // A colon at index 0, or no colon at all, means the pick is neither a known zone nor a
            // peer path.
            if (col <= 0) {
                message = "That is not a valid zone or peer selection"; continue nav; }
            // For example, "/Chat/Foo/proto:bob" gives zone1 "bob" and protocol1
            // "/Chat/Foo/proto:", and cutting protocol1 after its last slash gives chatroom
            // "proto:bob". A pick without any slash before the colon is rejected.
            String zone1 = user.substring(col+1);
            String protocol1 = user.substring(0, col+1);
            col = protocol1.lastIndexOf("/");
            if (col < 0) { message = "That is not a valid zone or peer selection";
                continue nav; }  // toplevel peer
            String chatroom = protocol1.substring(col+1) + zone1;
            // splitUser breaks chatroom into parts; part 0 picks the sub-protocol number.
            String user1[] = DefaultDB.splitUser(chatroom);
            int sno1 = DefaultProtocol.getSubprotocolNo(1, user1[0]);
            // A chatroom without a slash is looked up as a single peer name; one with a slash is
            // looked up from split parts 1 and 2.
            Object[] peer1 = (chatroom.indexOf('/')<0) ?
                Main.db.getPeer(sno1, chatroom, null) :
                Main.db.getPeer(sno1, user1[1], user1[2]);
            if (!isAlone()) {
                Main.ui.newChatWindow(zone, peer1);
            }
            break;
        }
    }
    // Reached after every break, so the wizard leaves the chat target card whatever the outcome.
    gotoEnd();
}
/**
 * Bounds of the window that holds this wizard, as returned by the UI.
 */
private Rectangle getWindowBounds() {
    return Main.ui.getWindow(this, false).getBounds();
}

/** Returns the visible (active) card of the panel. */
public Component getVisible() { return getVisible(this); }
/** Returns the visible (active) card of the panel. */
public static Component getVisible(Container cont) {
    // Returns the first visible child, or null when none is visible; under CardLayout this is the
    // current card.
    for (int i = 0, ncomp = cont.getComponentCount(); i < ncomp; i++) {
        Component c = cont.getComponent(i);
        if (c.isVisible()) return c;
    }
    return null;
}
/** Returns the index a component within the panel. */
public int indexOf(Component component) {
    return indexOf(this, component);
}
/** Returns the index a component within the panel. */
public static int indexOf(Container cont, Component c) {
    // Compares by identity and returns -1 when c is not a direct child, including when c is null.
    for (int i = 0, ncomp = cont.getComponentCount(); i < ncomp; i++) {
        if (c == cont.getComponent(i)) return i;
    }
    return -1;
}

/**
 * Reads the size before the peer is created, then grows the panel by its insets and shifts every
 * card by the left/top inset. The sizeAdjusted flag limits this to the first call, so re-adding
 * the panel does not grow it again.
 */
public void addNotify() {
    Dimension size = getSize();
    super.addNotify();
    if (sizeAdjusted) return;
    // Adjust the size of the panel.
    Insets insets = getInsets();
    // For example, with 5-pixel insets on every side a 600x360 size becomes 610x370 and each card
    // moves by (5,5).
    setSize(insets.left + insets.right + size.width,
        insets.top + insets.bottom + size.height);

    // Shift the components to account for the size of the 'insets'.
    Component[] components = getComponents();
    for (int i = 0; i < components.length; i++) {
        Point p = components[i].getLocation();
        p.translate(insets.left, insets.top);
        components[i].setLocation(p);
    }
    sizeAdjusted = true;
}

/**
 * Displays wordWrapped text in a list panel. If "additive" is true, the
 * the panel is not cleared -- new text is added to the end of the display. */
public static void wordWrap(String text, int maxlen, JPanel panel, boolean additive) {
    // Non-additive calls clear the panel and give it a one-column grid, so each line becomes one
    // JLabel row; additive calls keep both the rows and the layout.
    if (!additive) {
        panel.removeAll();
        panel.setLayout(new GridLayout(0, 1));
    }
    int len = text.length();
    // start is the index just before the current line and npos the furthest point the line may
    // reach. For example, "ab cd\nef" with maxlen 90 stops at the newline at 5 to give "ab cd",
    // then finds no newline within 96 and adds the rest, "ef".
    for (int start = -1, npos = maxlen;; ) {
        int nLine = text.indexOf('\n', start + 1);
        if (nLine < 0 || nLine > npos) {
            if (npos >= len)
                {
                if (start < len) panel.add(new JLabel(text.substring(start + 1, len)));
                break; // finished
                }
            nLine = Str.lastIndexOf(text, " \t", npos);
        }
        // When no break point is found past start, the line is cut at exactly maxlen characters.
        if (nLine <= start) nLine = npos; // no space in line -- break anywhere
        panel.add(new JLabel(text.substring(start + 1, nLine)));
        start = nLine;
        // On a hard cut the character at npos is not whitespace, so start moves back one and that
        // character begins the next line. For example, with maxlen 4 a cut at index 4 makes the
        // next line start at index 4, not 5.
        if ((nLine == npos) && (text.charAt(npos) != ' ') &&
            (text.charAt(npos) != '\t')) start--;
        npos = start + 1 + maxlen;
    }
    // Sets the panel height to 24 pixels per row, e.g. 3 lines give a height of 72, and keeps the
    // current width.
    panel.setSize(panel.getSize().width, panel.getComponentCount()*24);
}
/** Return button of group that is selected */
public JRadioButton getSelectedButton(ButtonGroup group) {
    // Returns the first selected button in the group's order, or null when none is selected; every
    // element is assumed to be a JRadioButton.
    Enumeration e = group.getElements();
    JRadioButton b = null;
    for (int i = 0; e.hasMoreElements(); i++) {
        b = (JRadioButton)e.nextElement();
        if (b.isSelected()) break;
        b = null;
    }
    return b;
}

/**
 * Returns true if the UI runs in a single main window. */
public boolean isEmbedded() {
    // Single-window mode keeps the wizard's window open on exit, changes the Add a Friend path and
    // is passed on to plugins.
    return Main.ui.isSingleWindow();
}

/**
 * Returns false here. When true, it swaps find cards to their "S" form, sends the end card back to
 * start, hides the start card's Cancel, leaves out the extra self help text, and skips the zone
 * checks and chat windows when a chat target is picked.
 */
public boolean isAlone() {
    return false;
}

/**
 * A fixed 640x440, which getMinimumSize also returns.
 */
public Dimension getPreferredSize() {
    return new Dimension(WIDTH, HEIGHT);
}

public Dimension getMinimumSize() {
    return getPreferredSize();
}

/**
 * Calls paint directly, skipping the superclass update.
 */
public void update(Graphics g) { paint(g); }

/**
 * Stores the activity counter used to find the most recently active one.
 */
public void setLastActive(int lastActive) { this.lastActive = lastActive; }
public int getLastActive() { return lastActive; }

/**
 * Peer details dialog that, on save, hands the saved peer's user id back to this wizard for the
 * peer card's Next.
 */
protected class MyPeerDetails extends PeerDetails {
    private final StartWizard wizard;

    public MyPeerDetails(Object[] peer) {
        super(peer);
        wizard = StartWizard.this;
    }
    /**
     * Records the user id even when the superclass save reports failure, then returns that result
     * unchanged.
     */
    protected boolean save() {
        boolean ok = super.save();
        wizard.peerUser = DefaultDB.toUser(peer);
        return ok;
    }
}


}
