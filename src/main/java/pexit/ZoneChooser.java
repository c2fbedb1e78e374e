/*
 * Shows zones and their records (files, peers, members, playlist entries, links) as a lazily
 * filled tree. A node's children are read from Main.db when findTreePath walks a path or a row is
 * about to expand, and createNode picks each record's Node subclass from the orientation of its
 * zone. Database callbacks (add, replace, delete) find the affected nodes by path or by record
 * identity and edit the shared DefaultTreeModel, mostly under its lock. Actions and popup menus
 * act on the selected node through Node methods that subclasses override. The panel also hosts
 * alert buttons, History and Bookmarks submenus, colour settings and drag and drop, and choose
 * shows a non-editable chooser over the same model in a modal dialog.
 */
package pexit;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.JToolTip;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import pexit.util.MessageBox;
import pexit.util.Str;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import javax.swing.JFileChooser;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.dnd.Autoscroll;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureRecognizer;
import java.awt.dnd.DragSource;
import java.awt.dnd.DropTarget;
import javax.swing.tree.TreeModel;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.Icon;
import java.awt.dnd.DragSourceContext;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Iterator;
import java.util.List;

/**
 * Implements the plugin interfaces by delegating load, save, getAbout and toString to
 * DefaultPlugin. The configuration and parameter methods edit only the first three entries of
 * colors.
 */
public class ZoneChooser extends JPanel
    implements Paintable, Configurable, SimpleParameters, Actionable
{
// General
    private static final String TITLE = "ZonesWindow";
    /**
     * Zone name passed to the constructor, kept as given. The constructor selects it through
     * setZoneName, or selects "/" when it is null or empty.
     */
    String from;
    Vector alertQueue = new Vector();
    /**
     * Lowest membership level index that ZoneNode.changeLevel accepts for joining. With the
     * default of 0, that check never refuses.
     */
    int minLevel = 0;
    /**
     * Model behind tree. Dialogs made by choose reuse the main chooser's instance, so both views
     * show and edit the same nodes. Most structural reads and edits synchronize on it.
     */
    DefaultTreeModel treeModel;
    /**
     * Handler for ".pxp", looked up in the constructor. ZoneNode.play hands zone records to it.
     */
    Handler handler;
    /**
     * Component handed to Main.painter.init. It is the scroll pane, or, in editable mode, a
     * horizontal box holding the scroll pane and the alert strip.
     */
    Component viewComponent;
    /**
     * Vertical box of AlertButtons, created only for editable choosers. Each button's tooltip is
     * its full alert message, which findAlert and deleteAlert match on.
     */
    Container alertPanel;
// Components
    JTree tree;
    /**
     * Membership level choices from DB.joinLevels. The selected index is compared with flag 8 of
     * the selected zone record, which updateLevelCombo copies into it.
     */
    JComboBox levelCombo = new JComboBox(DB.joinLevels);
    JToolBar toolBar = new JToolBar();
    /**
     * One-row grid below the tree. It holds the level combo for editable choosers, or OK and
     * Cancel when choose builds a dialog.
     */
    JPanel buttonPanel = new JPanel(new GridLayout(1, 2));
    /**
     * Default alert icon, loaded by init. alertIcon(String) falls back to it.
     */
    javax.swing.Icon alertIcon;
// Expansion Related
    private int top;
    private int bottom;
    private int upCount;
    private int downCount;
    private JScrollPane sp;
// Inner Classes
    interface NodeCallBack
    {
        /**
         * Applied by processSelections to each selected node. The returned values are summed into
         * its result.
         */
        int call(Node node);
    }
// Action Related
    private Vector iconKeys = new Vector();	// Alert key, then its icon
    /**
     * Node type names indexed by Node.getType. loadActions maps "%ZonesWindow/popup/<name>" menu
     * entries to these positions, and CellRenderer builds icon image names from them. A plain Node
     * and a ZoneNode both report type 0.
     */
    private static final String[] popupTypes =
    {
        "zone",
        "file",
        "peer",
        "member",
        "peerfile",
        "playlist",
        "other",
        "link",
    };
    /**
     * For each type, the external actions that loadActions found for that popup. An entry stays
     * null when none were found, and addPopupActions then adds nothing.
     */
    Vector[] popupActions = new Vector[popupTypes.length];
    /**
     * Entry i labels actions[i]. createPopupMenu sets these texts on the popup items, so the two
     * arrays must stay in the same order.
     */
    private static final String[] menuLabels =
    {
        "Open",
        "Chat",
        "Play/Show",
        "Search...",
        "New...",
        "New...",
        "Zone",
        "Group",
        "Item",
        "Delete",
        "Properties",
        "Find Child Zones",
        "Helper",
        "Help",
        "Save File",
        "Add to Bookmarks",
        "Bookmarks",
        "History",
        "Invite to Pexit",
    };
    /**
     * Creates a new zone under the context node by calling Node.newZone with group false. The same
     * instance sits both in the New submenu and at actions[6].
     */
    AnyAction newZone = new AnyAction(menuLabels[6]) 	// Zone
                            {
                                void run(Object context) 	// Node Argument
                                {
                                    Node node = ((Node)context);
                                    node.newZone(ZoneChooser.this, false);
                                }
                            };
    AnyAction newGroup = new AnyAction(menuLabels[7])	// Group
                             {
                                 void run(Object context)	// Node Argument
                                 {
                                     Node node = ((Node)context);
                                     node.newZone(ZoneChooser.this, true);
                                 }
                             };
    AnyAction newItem = new AnyAction(menuLabels[8])	// Item
                            {
                                void run(Object context)	// Node Argument
                                {
                                    Node node = ((Node)context);
                                    node.add(ZoneChooser.this);
                                }
                            };
    /**
     * Tools submenu whose "ChIlDrEn" value holds one action per bookmark, newest first as
     * updateActionChildren keeps them. Its own run does nothing, because only its children act.
     */
    AnyAction bookmarks = new AnyAction(menuLabels[16], "Tools", 1, new Action[0], null, 0)
                              {
                                  void run(Object context) {}
                              };
    /**
     * Tools submenu of recently used zones. It is kept like bookmarks, but addToHistory trims it
     * to Main.ui.getMaxHistorySize.
     */
    AnyAction history = new AnyAction(menuLabels[17], "Tools", 1, new Action[0], null, 0)
                            {
                                void run(Object context) {}
                            };
    /**
     * Positions matter here. checkEnabled and createPopupMenu skip indexes 6, 7, 8, 12 and 14 by
     * number, createPopupMenu turns index 4 into the New submenu, and menuLabels is indexed the
     * same way. choose sets this array to null for dialog choosers.
     */
    Action[] actions =
    {
        new AnyAction(menuLabels[0], "File", 1, true, -1, null, 2) 	// Open [zone]
            {
                void run(Object context)	// Node Argument
                {
                    Node node = ((Node)context);
                    node.action();
                }
            },
        new AnyAction(menuLabels[1], "Tools", 1, true, -1, null, 1) 	// Chat [zone]
            {
                void run(Object context)	// Node Argument
                {
                    // A PeerNode, MemberNode included, opens a chat with its own record. Any other
                    // node joins the chat of the zone found through its nearest ZoneNode ancestor.
                    Node node = ((Node)context);
                    if (node instanceof PeerNode)	// a peer or member (an RSS feed): chat with it
                        node.chat();
                    else
                        Main.ui.joinChat(Main.db.getZone(node.getZone(true)));
                }
            },
        new AnyAction(menuLabels[2], "Tools", 1, true, -1, null, 2) 	// Play/Show [zone]
            {
                void run(Object context) 	// Node Argument
                {
                    Node node = ((Node)context);
                    node.play();
                }
            },
        new AnyAction(menuLabels[3], "Tools", 1, true, -1, null, 3)	// Search [zone]
            {
                void run(Object context)	// Node Argument
                {
                    Node node = ((Node)context);
                    node.search();
                }
            },
        new AnyAction(menuLabels[4])	// New
            {
                void run(Object context) {}
            },
        new AnyAction(menuLabels[5], "File", 1,
                      new Action[] { newZone, newGroup, newItem }, null, 1)
            {
                void run(Object context) {}
            },
        newZone,
        newGroup,
        newItem,
        new AnyAction(menuLabels[9], "Edit", 1, true, -1, null, 255) 	// Delete [records]
            {
                void run(Object context)
                {
                    // Deletes every selected node, not only the context one. Each Node subclass
                    // decides what deleting means: deleting a record, leaving a zone or removing a
                    // member.
                    TreePath[] paths = tree.getSelectionPaths();
                    for(int i = 0; i < paths.length; ++i)
                        ((Node)(paths[i].getLastPathComponent())).delete();
                }
            },
        new AnyAction(menuLabels[10], null, 1, true,
                      -1, KeyStroke.getKeyStroke(KeyEvent.VK_SLASH,
                                                 InputEvent.CTRL_MASK, true)) 	// Properties [record]
            {
                void run(Object context) 	// Node Argument
                {
                    // When several paths are selected, only the first one is edited.
                    TreePath[] paths = tree.getSelectionPaths();
                    Node node = ((Node)paths[0].getLastPathComponent());
                    node.edit(ZoneChooser.this);
                }
            },
        new AnyAction(menuLabels[11], "Edit", 1, true, -1) 	// Find Children [zone]
            {
                void run(Object context) 	// Node Argument
                {
                    TreePath[] paths = tree.getSelectionPaths();
                    // Keeping the node in found lets add expand it when child zones arrive later.
                    // The expansion here covers children that are already present.
                    found = (Node)paths[0].getLastPathComponent();
                    found.find();	// the zones found show under the node as they come
                    if (found.getChildCount() > 0)
                        tree.expandPath(paths[0]);
                }
            },
        new AnyAction(menuLabels[12]) 	// Helper
            {
                void run(Object context) 	// Node Argument
                {
                    TreePath[] paths = tree.getSelectionPaths();
                    Node node = ((Node)paths[0].getLastPathComponent());
                    // Shows the same hint dialog as expanding an empty node, using the action text
                    // "do anything useful" for the hint lookup.
                    showEmptyHint(ZoneChooser.this, node, "do anything useful");
                }
            },
        new AnyAction(menuLabels[13])	// Help
            {
                void run(Object context)
                {
                    help();
                }
            },
        new AnyAction(menuLabels[14], "%ZonesWindow/popup/peerfile", 1, true, -1)	// Save File [files]
            {
                void run(Object context)	// Node Argument
                {
                    // The context is the selected node, and its record is handed to
                    // Main.protocol.download.
                    Main.protocol.download(((Node)context).rec);
                }
            },
        new AnyAction(menuLabels[15], "Tools") 	// Add to Bookmarks
            {
                void run(Object context)
                {
                    // Bookmarks the selected node's zone path, which is column 3 of its nearest
                    // ZoneNode, not the display form.
                    addBookmark(getZoneName());
                }
            },
        bookmarks,
        history,
        new ZoneChooser$48(this, menuLabels[18], "Tools") 	// Invite
    };
    /**
     * Last parent node found by add or replace, and its path. add reuses the node while a new
     * record's parent path equals cachedParentPath, which skips another findTreePath walk.
     */
    private Node cachedParentNode;
    private Node found;	// the node of the last Find Child Zones
    private String cachedParentPath;
    /**
     * Result of findNodesFor: every node whose rec is the same array as the searched record. add
     * for table 14 reuses it while its first node still holds the target record.
     */
    private Vector matchingNodes;
    /**
     * Cursor saved by setBusy(true) and restored by setBusy(false). Calls must come in pairs,
     * because a second true overwrites the saved cursor with the wait cursor.
     */
    private Cursor savedCursor;
// Configuration
    private static final String[] configLabels =  	// Colours
        {
            "I am the zone owner",
            "I am a member of the zone",
            "I am chatting in this zone",
        };
    /**
     * Created by startConfiguration and applied by endConfiguration, which must run after it.
     */
    private Configurator configurator;
// Guru/User Stuff
    private Zone zoneOfZones;
// Transfer Related
    static DataFlavor[] flavors =
        {
            DB.RECORD_FLAVOR,
            DataFlavor.stringFlavor,
            DataFlavor.plainTextFlavor,
        };
// Rendering
    Color[] colors =
        {
            Color.red,
            Color.green.darker(),
            Color.blue,
            Color.orange,
        };
    /**
     * Label of the New > Item entry, indexed by Node.getTypeIndex. For example, a zone under
     * "/~/Playlist" has type index 5 and shows "File Record".
     */
    private static final String[] nodeLabels =
        {
            "Zone",
            "File Record",
            "Peer",
            "Peer",
            "File Record",
            "File Record",
            "Record",
            "Link",
        };
// Context-Sensitive Help
    private static final String[] helpKeys =
        {
            null,
            "File",
            "Peer",
            "Member",
            "PeerFile",
            "Playlist",
            "Record",
            "Link",
        };
    /**
     * Indexed by node type: by getType in getSelectionTabTypes and by getTypeIndex in
     * getEffectiveTabNo. Each value is a tab number and also a bit position in the selection mask.
     */
    private static final int[] tabNumbers =
        {
            0,
            2,
            5,
            5,
            6,
            3,
            2,
            2,
        };
    /**
     * Database table for each type. getEffectiveTableNo indexes it by getTypeIndex, and the drag
     * and drop listeners index it by getKind. For example, a ZoneNode's kind 6 gives table 1 as
     * the target of drops.
     */
    private static final int[] tableNumbers =
        {
            6,
            1,
            2,
            7,
            14,
            1,
            1,
            1,
        };
    /**
     * Taken from the look and feel by CellRenderer's constructor. The two fonts are derived from
     * the tree font on the first render.
     */
    private Color selectionColor;
    private Font titleFont;
    private Font labelFont;

    /**
     * Uses the defaults: title also names the initial zone, the message is "Choose a Zone",
     * placement is automatic, the answer is a zone path, and the initial node is expanded.
     */
    public static String choose(Object parent, String title)
    {
        return choose(parent, title, "Choose a Zone", null, true, true);
    }

    /**
     * Blocks until the modal dialog closes, then answers from the selection left in the dialog's
     * chooser. OK keeps the selection, while Cancel and closing the window clear it, so both of
     * those give null. With doReplace the answer is the selected node's zone path (its nearest
     * ZoneNode). Otherwise it is the path of the selected node itself, for example a file node's
     * own tree path.
     */
    public static String choose(Object parent, String title, String message, Rectangle r, boolean doReplace, boolean expand)
    {
        /*
        * Setup
        */
        ZoneChooser chooser = new ZoneChooser(title, false, Main.ui.getZoneChooser().treeModel);
        // Without actions, checkEnabled returns at once. The non-editable chooser also gets no
        // popup listener, so the actions are never needed.
        chooser.actions = null;
        // The constructor already selected the zone named by title, so this expands that node's
        // row before the dialog shows.
        if (expand)
            chooser.setExpanded(chooser.getPathName(chooser.getNode()), true);
        // init registers the panel with Main.painter and loads the actions and the alert icon. It
        // must follow construction.
        chooser.init();
        /*
        * Dialog
        */
        JDialog dialog = new JDialog(Main.getBestFrame(), true);
        dialog.setTitle(message);
        // Explicit bounds win. Otherwise the dialog gets a fixed 200 by 400 size and is placed
        // beside the main frame.
        if (r != null)
            dialog.setBounds(r);
        else
        {
            dialog.setSize(200, 400);
            Main.ui.besideFrame(dialog);
        }
        dialog.getContentPane().setLayout(new BorderLayout());
        dialog.getContentPane().add(chooser);
        AbstractButton ok = new JButton("OK");
        chooser.buttonPanel.add(ok);
        AbstractButton cancel = new JButton("Cancel");
        chooser.buttonPanel.add(cancel);
        /*
        * Wire
        */
        ok.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                dialog.setVisible(false);
            }
        });
        // Clearing the selection is how Cancel signals that nothing was chosen: getZoneName and
        // getNode then give null.
        cancel.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                chooser.tree.clearSelection();
                dialog.setVisible(false);
            }
        });
        dialog.addWindowListener(new WindowAdapter()
        {
            @Override
            public void windowClosing(WindowEvent evt)
            {
                chooser.tree.clearSelection();
                dialog.setVisible(false);
            }
        });
        /*
        * Show and wait
        */
        dialog.show();
        /*
        * Answer
        */
        if (doReplace)
            return chooser.getZoneName();
        // Reached when doReplace is false. A cleared selection gives null; otherwise the answer is
        // the full tree path of the selected node.
        Node node = chooser.getNode();
        if (node == null)
            return null;
        return chooser.getPathName(node);
    }

    /*
    * Initialization
    */
    public ZoneChooser(String zoneName)
    {
        this(zoneName, true, null);
    }

    /**
     * editable turns on drag and drop, the alert strip, the level combo and the popup menu. A null
     * model builds a new root from the "/" zone and adds the peer and playlist branches. A model
     * that is passed in is shared as it is.
     */
    private ZoneChooser(String from, boolean editable, DefaultTreeModel model)
    {
        // Various
        this.from = from;
        // Default Colours
        UIManager.put("Tree.background", Color.white);
        UIManager.put("Tree.textBackground", Color.white);
        // Components
        setOpaque(false);
        /*
        * Tree
        */
        Node root = null;
        // Sharing the model means a dialog chooser sees and changes the main chooser's nodes.
        if (model != null)
            tree = new DnDTree(model, editable);
        else
        {
            root = createNode(Main.db.getZone("/"), null);
            tree = new DnDTree(root, editable);
        }
        ToolTipManager.sharedInstance().registerComponent(tree);
        treeModel = (DefaultTreeModel)tree.getModel();
        tree.setCellRenderer(new CellRenderer());
        // A fixed 150 by 150 preferred size keeps the layout from sizing the panel to the whole
        // tree.
        viewComponent =
            sp = new JScrollPane(tree)
                 {
                     public Dimension getPreferredSize()
                     {
                         return new Dimension(150,
                                              150);
                     }
                 }
                 ;
        buttonPanel.setOpaque(false);
        add(buttonPanel);
        /*
        * Alerts
        */
        if (editable)
        {
            // The alert strip goes to the right of the tree in a horizontal box, and that box
            // replaces viewComponent as the component painted.
            alertPanel = new Box(BoxLayout.Y_AXIS);
            buttonPanel.add(levelCombo);
            levelCombo.setToolTipText("Membership Level");
            // Vertical Toolbar:
            Box treePanel = new Box(BoxLayout.X_AXIS);
            treePanel.add(viewComponent);
            treePanel.add(alertPanel);
            viewComponent = treePanel;
        }
        /*
        * Wire
        */
        if (from == null || from.length() == 0)
            from = "/";
        // Changing the combo changes the selected zone's membership. updateLevelCombo also sets
        // the stored level from code, which fires this listener, but the index then matches flag 8
        // and nothing happens.
        levelCombo.addItemListener(new ItemListener()
        {
            public void itemStateChanged(ItemEvent evt)
            {
                // Only zone nodes, and only a level other than the stored one (flag 8): re-selecting does nothing
                Node node = getNode();
                Object[] zone = Main.db.getZone(getZoneName());
                if (node instanceof ZoneNode && zone != null && levelCombo.getSelectedIndex() != DB.getFlag(zone, 8))
                    ((ZoneNode)node).changeLevel();
                // Returns focus to the tree so keyboard navigation continues after a level is
                // chosen.
                tree.requestFocus();
            }
        });
        // Expansion Listener
        tree.addTreeWillExpandListener(new TreeWillExpandListener()
        {
            // Loads the row's children, and their children, before the row opens. The new rows
            // then already know whether they have children and show expand handles to match.
            public void treeWillExpand(TreeExpansionEvent evt)
            {
                TreePath path = evt.getPath();
                prepareExpansion(evt, tree.getRowForPath(path), getPathName(path));
            }

            public void treeWillCollapse(TreeExpansionEvent evt) {}
        });
        // Stats Display Listener
        tree.addTreeSelectionListener(new TreeSelectionListener()
        {
            // The order is: mark this tab as active, show the new zone's level, then refresh which
            // actions are enabled for the new selection.
            public void valueChanged(TreeSelectionEvent evt)
            {
                selected();
                updateLevelCombo();
                checkEnabled();
            }
        });
        // Popup Listener
        if (editable && DefaultProtocol.getSubprotocolNames(3).length != 0)
            tree.addMouseListener(new MouseAdapter()
        {
            // This listener is installed only when editable and when DefaultProtocol lists at
            // least one subprotocol name for 3. The popup trigger is checked on both press and
            // release because platforms differ in which of the two carries it.
            public void mousePressed(MouseEvent evt)
            {
                if (evt.isPopupTrigger())
                {
                    popup(evt);
                }
            }

            public void mouseReleased(MouseEvent evt)
            {
                if (evt.isPopupTrigger())
                    popup(evt);
            }

            public void mouseClicked(MouseEvent evt)
            {
                // A double click runs the node's default action; a link acts through its target.
                if (evt.getClickCount() == 2)
                    action(evt);
            }
        });
        // Memory
        handler = Main.db.getHandler(".pxp");
        // Original Zone
        setZoneName(from);
        // Table Nodes
        if (model == null)
        {
            // For a new root, the "/~/Peer" and "/~/Playlist" zone records are added under it. The
            // "/Community" and "/Playlists" nodes are then filled from their records.
            add(root, Main.db.getZone("/~/Peer"));	// Peer Zones
            loadChildren(getNode("/Community"), "/Community"); 	// Peers
            add(root, Main.db.getZone("/~/Playlist"));
            loadChildren(getNode("/Playlists"), "/Playlists");	// Playlists
        }
    }

    public void init()
    {
        // Registers this panel, its view and the button panel under the title "ZonesWindow".
        Main.painter.init(TITLE, this, null, viewComponent, buttonPanel);
        // Fills popupActions from Main.ui's other actions.
        loadActions();
        alertIcon = new ImageIcon(Main.painter.getWindowImage("alert"));
    }

    /*
    * Plugin
    */
    public boolean load()
    {
        return DefaultPlugin.load(this);
    }

    public void loaded() {}

    public void save()
    {
        DefaultPlugin.save(this);
    }

    public void shutdown() {}

    /*
    * Alert Chats
    */
    private void openAlertChat(String message, Object[] record)
    {
        String name;
        int i = message.indexOf(": ");
        name = i >= 0 ? message.substring(i + 2) : message;
        String zone = null;
        i = name.indexOf(" @ ");
        if (i >= 0)
        {
            zone = name.substring(i + 3);
            name = name.substring(0, i);
        }
        if (name.startsWith("/"))
            Main.ui.newChatWindow(Main.db.getZone(name), null);
        else
            Main.ui.newChatWindow(zone == null ? null : Main.db.getZone(zone), record);
    }

    /*
    * Accessories
    */
    public void doAlert(String message)
    {
        // Finds the button by its message without removing it, then opens its chat with the
        // button's peer record and removes it. An unknown message does nothing.
        synchronized (alertPanel)
        {
            int i = findAlert(message, null, false);
            if (i < 0)
                return;
            doAlert(message, ((AlertButton)alertPanel.getComponent(i)).peer);
        }
    }

    /**
     * Opens the chat first, then removes every button with this exact message and refreshes both
     * the strip and the status count.
     */
    private void doAlert(String message, Object[] record)
    {
        String name = message.substring(message.indexOf(":") + 1).trim();
        openAlertChat(message, record);
        deleteAlert(message);
        alertPanel.repaint();
        showAlertCount();
    }

    /**
     * The text before the first ':' selects an image named "alert.<key>"; for "mail: hi" that is
     * "alert.mail". Icons that are found are cached in iconKeys as the key followed by its icon. A
     * missing image returns the default icon without caching it, so that lookup repeats next time.
     */
    private javax.swing.Icon alertIcon(String message)
    {
        int i = message.indexOf(':');
        if (i < 0)
            return alertIcon;
        String key = message.substring(0, i);
        int j = iconKeys.indexOf(key);
        if (j >= 0)
            return (Icon)iconKeys.elementAt(j + 1);
        java.awt.Image image = Main.painter.getWindowImage("alert." + key);
        if (image == null)
            return (alertIcon);
        ImageIcon icon = new ImageIcon(image);
        iconKeys.addElement(key);
        iconKeys.addElement(icon);
        return icon;
    }

    /**
     * Popup for one alert button. Chat opens the alert as a click would, and Remove drops it; both
     * act on the button's tooltip message.
     */
    private void popup(AlertButton target, MouseEvent evt)
    {
        JPopupMenu menu = new CleanPopupMenu();
        JMenuItem chat = new JMenuItem("Chat");
        chat.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                doAlert(target.getToolTipText(), target.peer);
            }
        });
        menu.add(chat);
        JMenuItem remove = new JMenuItem("Remove");
        remove.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                deleteAlert(target.getToolTipText());
            }
        });
        menu.add(remove);
        // Records for UserInterface where the popup opened, before it is shown.
        UserInterface.setLastPopupLocation(evt.getX(), evt.getY());
        menu.show(evt.getComponent(), evt.getX(), evt.getY());
    }

    /**
     * Returns false when there is no alert strip. Otherwise findAlert first deletes earlier alerts
     * with the same message or from the same user, and the new button takes the lowest position
     * removed. With nothing removed the index is -1, which appends the button at the end. A
     * repeated alert therefore replaces the old one in place.
     */
    public boolean addAlert(String message, Object[] record)
    {
        synchronized (alertPanel)
        {
            if (alertPanel != null)
            {
                int i = findAlert(message, record, true);
                alertPanel.add(new AlertButton(message, record), i);
                showAlertCount();
                // Revalidates the parent box so the strip is laid out again with the new button
                // count.
                alertPanel.getParent().invalidate();
                alertPanel.getParent().validate();
            }
            else
                return false;
        }
        return true;
    }

    public boolean deleteAlert(String message)
    {
        return findAlert(message, null, true) != -1;
    }

    /**
     * Scans from the last button to the first. A button matches when its tooltip equals message
     * or, when a record is given, when its peer's user matches the record's user by
     * Main.protocol.matchUsers. Without doDelete, the highest matching index is returned and
     * nothing changes. With doDelete, every match is removed and the lowest removed index is
     * returned, or -1 if there was none. Scanning downward keeps the indexes still to visit valid
     * while buttons are removed.
     */
    private int findAlert(String message, Object[] record, boolean doDelete)
    {
        int answer = -1;
        synchronized (alertPanel)
        {
            String user = null;
            if (record != null)
                user = DefaultDB.toUser(record);
            for(int i = alertPanel.getComponentCount() - 1; i >= 0; --i)
            {
                AlertButton component = (AlertButton)alertPanel.getComponent(i);
                if (component.getToolTipText().equals(message)
                        || (user != null)
                        && (component.peer != null)
                        && Main.protocol.matchUsers(user, DefaultDB.toUser(component.peer)))
                {
                    if (!doDelete)
                    {
                        answer = i;
                        break;
                    }
                    answer = i;
                    alertPanel.remove(i);
                }
            }
        }
        return answer;
    }

    public void deleteAlert(String message, String user)
    {
        if ((message == null || message.length() == 0) && (user == null || user.length() == 0))
            return;
        // A non-empty message takes precedence and user is then ignored. With only a user, alerts
        // are matched by their peer.
        boolean deleteMessage = (message != null && message.length() != 0);
        synchronized (alertPanel)
        {
            String candidate;
            int size = alertPanel.getComponentCount();
            for(int i = 0; i < size; ++i)
            {
                AlertButton component = (AlertButton)alertPanel.getComponent(i);
                candidate = component.getToolTipText();
                // Compares the trimmed text after the first ':' of the tooltip; for the tooltip
                // "chat: hello" that is "hello". Only the first match is removed, and the loop
                // stops at once because removing a button shifts the later indexes.
                String text = candidate.substring(candidate.indexOf(":") + 1).trim();
                if (deleteMessage)
                {
                    if (message.equals(text))
                    {
                        alertPanel.remove(i);
                        alertPanel.repaint();
                        showAlertCount();
                        break;
                    }
                }
                else
                    if (component.peer != null && Main.protocol.matchUsers(user, DefaultDB.toUser(component.peer)))
                    {
                        alertPanel.remove(i);
                        alertPanel.repaint();
                        showAlertCount();
                        break;
                    }
            }
        }
    }

    public int getAlertCount()
    {
        return alertPanel.getComponentCount();
    }

    public void showAlertCount()
    {
        // Status slot -2 shows the count, or empty text when it is zero. Its tooltip always names
        // the count.
        int count = getAlertCount();
        Main.status(-2, count == 0 ? "" : Integer.toString(count));
        Main.statusTip(-2, count + " new message alerts");
    }

    /*
    * Actions
    */
    private void loadActions()
    {
        // Each external action's "MeNu" value is a comma-separated list, and entries under
        // "%ZonesWindow/popup/" register the action for that node type. For example,
        // "%ZonesWindow/popup/peerfile/Save" loses its 19-character prefix, is cut at the next '/'
        // to "peerfile", and lands in popupActions[4]. Unknown type names are ignored, and one
        // action can join several types.
        Action[] actions_ = Main.ui.getOtherActions();
        if (actions_ == null)
            return;
        for(int j = 0; j < actions_.length; ++j)
        {
            Str st = new Str((String)actions_[j].getValue("MeNu"));
            st.delimiters = ",";
            for(String s = null; (s = st.getToken()) != null; )
            {
                if (!s.startsWith("%ZonesWindow/popup/"))
                    continue;
                s = s.substring(19); 	// Skip prefix
                int k = s.indexOf('/');
                if (k >= 0)
                    s = s.substring(0, k);
                int i = pexit.util.Util.indexOf(popupTypes, s);
                if (i < 0)
                    continue;
                if (popupActions[i] == null)
                    popupActions[i] = new Vector();
                popupActions[i].addElement(actions_[j]);
            }
        }
    }

    /**
     * Adds a separator, then this type's external actions. Those that are pexit.AnyAction have
     * their enabled state refreshed against this panel's tab and the current selection. A type
     * with no actions gets no separator.
     */
    private void addPopupActions(int nodeType, JPopupMenu menu)
    {
        Vector popupActions_ = popupActions[nodeType];
        if (popupActions_ == null)
            return;
        menu.addSeparator();
        Tabable tab = Main.ui.getTab(this);

        int selectionCount = getSelectionCount();
        int tabTypes = getSelectionTabTypes();

        int size = popupActions_.size();
        for(int i = 0; i < size; ++i)
        {
            Object action = popupActions_.elementAt(i);
            if (action instanceof pexit.AnyAction)
                ((pexit.AnyAction)action).checkEnabled(tab, selectionCount, tabTypes);
            menu.add((Action)action);
        }
    }

    /**
     * Marks this chooser's tab as the last active one. A chooser without a tab, such as one inside
     * a dialog, is skipped.
     */
    private void selected()
    {
        Tabable tab = Main.ui.getTab(this);
        if (tab == null)
            return;
        Main.ui.setLastActive(tab);
    }

    private void checkEnabled()
    {
        if (actions == null)
            return;
        for(int i = 0; i < actions.length; ++i)
        {
            // Positions 6, 7 and 8 (the New submenu entries), 12 (Helper) and 14 (Save File) keep
            // their enabled state. The rest are checked against tab 0 and the current selection.
            if (i == 8 || i == 6 || i == 7 || i == 12 || i == 14 || !(actions[i] instanceof AnyAction))
                continue;
            ((AnyAction)actions[i]).checkEnabled(Main.ui.getTab(0), getSelectionCount(), getSelectionTabTypes());
        }
    }

    public void addBookmark(String name)
    {
        // a zone the tree doesn't know yet (one found on a peer isn't kept; it shows when found
        // again) keeps its entry by its name, as in History, and the entry opens it once it shows
        updateActionChildren(bookmarks, name);
    }

    public void addToHistory(String name)
    {
        Action[] children = (Action[])history.getValue("ChIlDrEn");
        int max = Main.ui.getMaxHistorySize();
        // Trims the oldest entries (at the end) so that adding one keeps the history at most the
        // maximum size; e.g. with 10 children and a maximum of 10, removes 1.
        if (children.length >= max)
            history.putValue("ChIlDrEn", pexit.util.Util.remove(children, max - 1, children.length - max + 1));
        // The new entry, or an existing one with the same label, goes to the front.
        updateActionChildren(history, name);
    }

    // Moves the node's entry to the front of the action's submenu
    private void updateActionChildren(Action action, String zone)
    {
        // When the tree knows the zone, the entry is labelled with the node's getName, which is
        // the full path for zone nodes; otherwise it uses the given text. An entry with the same
        // label is moved rather than added twice.
        Node node = getNode(zone);
        String name = node == null ? zone : node.getName();
        Action[] children = (Action[])action.getValue("ChIlDrEn");
        Action match = null;
        int size = children.length;
        for(int i = 0; i < size; ++i)
            if (children[i].getValue("Name").equals(name))
            {
                match = children[i];
                children = (Action[])pexit.util.Util.remove(children, i, 1);
                break;
            }
        if (match == null)
            match = new AnyAction(name)
            {
                void run(Object context)
                {
                    // The new menu entry keeps this node, so it acts on the node even if the tree
                    // later changes; it goes to the node's place in the tree first. An entry made
                    // before the tree knew its zone acts on the node there once it does.
                    setZoneName(name);
                    Node known = node != null ? node : getNode(name);
                    if (known != null)
                        known.action();
                }
            };
        // Reloads the Tools menu item so the submenu shows the new order.
        action.putValue("ChIlDrEn", (Action[])pexit.util.Util.insert(children, match, 0));
        Main.ui.reloadMenuItem(0, "Tools", action);
    }

    public Vector getBookmarks()
    {
        // The zone names of the Bookmarks submenu, most recent first
        Action[] children = (Action[])bookmarks.getValue("ChIlDrEn");
        Vector names = new Vector();
        // Runs from the last child to the first, so the vector starts with the oldest entry and
        // ends with the one added most recently.
        for(int i = children.length - 1; i >= 0; --i)
            names.addElement(children[i].getValue("Name"));
        return names;
    }

    /*
    * Popup Menus
    */
    protected void popup(MouseEvent evt)
    {
        if (!evt.isPopupTrigger())
            return;
        // Nothing appears over empty space. The node under the pointer decides what the menu
        // contains.
        Node node = getNode(evt.getX(), evt.getY());
        if (node == null)
            return;
        // the menu's actions act on the selected node: select the one right-clicked
        TreePath path = new TreePath(node.getPath());
        // A node that is already part of a multi-selection keeps the whole selection, so the menu
        // actions act on all of it.
        if (!tree.isPathSelected(path))
            tree.setSelectionPath(path);
        JPopupMenu menu = createPopupMenu(node);
        UserInterface.setLastPopupLocation(evt.getX(), evt.getY());
        menu.show(evt.getComponent(), evt.getX(), evt.getY());
    }

    private Node getNode(int x, int y)
    {
        TreePath path = tree.getPathForLocation(x, y);
        return path == null ? null : (Node)path.getLastPathComponent();
    }

    /**
     * A LinkNode is replaced by the node it points to, so a double click acts on the target.
     */
    private Node getTargetNode(int x, int y)
    {
        Node node = getNode(x, y);
        if (node instanceof LinkNode)
            return ((LinkNode)node).target();
        return node;
    }

    private JPopupMenu createPopupMenu(Node node)
    {
        JPopupMenu menu = new ZoneChooser.NPopupMenu(node);
        int selectionCount = getSelectionCount();
        int tabTypes = getSelectionTabTypes();
        for(int i = 0; i < actions.length; ++i)
        {
            String name = (String)actions[i].getValue("MeNu");
            // Skips actions whose "MeNu" is set but lacks "/popup", and also the fixed positions
            // that checkEnabled skips. Actions with no "MeNu" value stay in the menu.
            if ((name != null && name.indexOf("/popup") < 0) || i == 8 || i == 6 || i == 7 || i == 12 || i == 14)
                continue;
            if (actions[i] instanceof AnyAction)
                ((AnyAction)actions[i]).checkEnabled(Main.ui.getTab(0), selectionCount, tabTypes);
            if (i == 4)	// New
            {
                // Peers (type 2), members (type 3) and links get no New submenu. For other nodes,
                // the Item entry is labelled from nodeLabels by type index, for example "File
                // Record" under a file zone.
                if (node.getType() == 2 || node.getType() == 3 || (node instanceof LinkNode))
                    continue;
                JMenu newMenu = new NSubmenu("New");
                newMenu.add(actions[6]);
                newMenu.add(actions[7]);
                int typeIndex = node.getTypeIndex();
                if (typeIndex >= 0)
                    newMenu.add(actions[8]).setText(nodeLabels[typeIndex]);
                menu.add(newMenu);
                int newSize = newMenu.getComponentCount();
                for(int j = 0; j < newSize; ++j)
                    newMenu.getComponent
                        (i);
            }
            else
                menu.add(actions[i]).setText(menuLabels[i]);
        }
        // External actions are chosen by getType, so every ZoneNode uses the "zone" list whatever
        // its type index is.
        addPopupActions(node.getType(), menu);
        return menu;
    }

    protected void action(MouseEvent evt)
    {
        Node node = getTargetNode(evt.getX(), evt.getY());
        if (node != null)
            node.action();
    }

    private JPopupMenu createSimplePopup(Node node)
    {
        JPopupMenu menu = new ZoneChooser.NPopupMenu(node);
        menu.add(actions[6]);
        menu.add(actions[7]);
        int typeIndex = node.getTypeIndex();
        if (typeIndex >= 0)
            menu.add(actions[8]).setText(nodeLabels[typeIndex]);
        return menu;
    }

    /*
    * Access
    */
    public int findRow(String name)
    {
        // An unknown name gives 0, which is also the root's row.
        synchronized (treeModel)
        {
            TreePath path = findTreePath(name);
            return path == null ? 0 : tree.getRowForPath(path);
        }
    }

    /**
     * Joins the label of each component after the root with '/'. Root, "Chat", "Lobby" gives
     * "/Chat/Lobby", and the root alone gives "/".
     */
    public String getPathName(TreePath path)
    {
        StringBuffer b = new StringBuffer("/");
        synchronized (treeModel)
        {
            for(int i = 1, count = path.getPathCount(); // Skip Root
                    i < count; ++i)
                b.append(((Node)path.getPathComponent(i)).toString()).append('/');
        }
        int len = b.length();
        if (len > 1)
            b.setLength(len - 1);	// Trailing '/'
        return b.toString();
    }

    private Object[][] getRecordsAt(String name)
    {
        // ZoneNode.getZones returns records only on its first call, so a zone's children are read
        // once and later calls give null.
        Node node = getNode(name);
        if (node == null)
            return null;
        return node.getZones();
    }

    private void findNodesFor(Object[] record)
    {
        // Replaces matchingNodes. The walk covers the whole tree and compares records by identity,
        // not by content.
        matchingNodes = new Vector();
        collectMatching((Node)((tree.getModel().getRoot())), record);
    }

    private void collectMatching(Node node, Object[] match)
    {
        // Children are visited before their parent, so deeper matches come first in matchingNodes.
        for(Enumeration e = node.children(); e.hasMoreElements(); )
            collectMatching((Node)e.nextElement(), match);
        if (node.rec == match)
            matchingNodes.addElement(node);
    }

    public Vector getChildRecords(String zone)
    {
        Vector kids = new Vector();
        DefaultMutableTreeNode node = getNode(zone);
        if (node == null)
            return null;
        for(Enumeration e = node.children(); e.hasMoreElements(); )
        {
            Node child = (Node)e.nextElement();
            // Only peer file children are counted; other kinds of child are left out.
            if (child instanceof PeerFileNode)
                kids.addElement(child.rec);
        }
        return kids;
    }

    public Vector getChildNames(String zone)
    {
        Vector kids = new Vector();
        DefaultMutableTreeNode node = getNode(zone);
        if (node == null)
            return null;
        for(Enumeration e = node.children(); e.hasMoreElements(); )
        {
            Node child = (Node)e.nextElement();
            kids.addElement(child.toString());
        }
        return kids;
    }

    public Node getChild(String zone, String name)
    {
        DefaultMutableTreeNode node = getNode(zone);
        if (node == null)
            return null;
        for(Enumeration e = node.children(); e.hasMoreElements(); )
        {
            Node child = (Node)e.nextElement();
            if (name.equals(child.toString()))
                return child;
        }
        return null;
    }

    public void refreshChildren(String zone, Object[][] records)
    {
        // Removes all current children first, then adds each record through add, which sorts and
        // filters them. Null records leave the node empty.
        deleteChildren(zone);
        Node node = getNode(zone);
        if (node == null || records == null)
            return;
        for(Object[] element : records)
        {
            add(node, element);
        }
    }

    public void deleteChildren(String zone)
    {
        DefaultMutableTreeNode node = getNode(zone);
        if (node == null)
            return;
        // The children are copied before removal, because removing them while enumerating would
        // disturb the enumeration.
        Vector kids = pexit.util.Util.enumerationToVector(node.children());
        for(int i = 0, n = kids.size(); i < n; ++i)
            delete((Node)kids.elementAt(i));
    }

    public String getPathName(int row)
    {
        synchronized (treeModel)
        {
            TreePath path = getPathForRow(row);
            return path == null ? null : getPathName(path);
        }
    }

    /*
    * Fast Access
    */
    public String getNodeName(int row)
    {
        synchronized (treeModel)
        {
            Node node = getNode(row);
            return node == null ? null : node.getName();
        }
    }

    private String getPathName(Node node)
    {
        TreePath path = getTreePath(node);
        return path == null ? null : getPathName(path);
    }

    private TreePath getPathForRow(int i)
    {
        return tree.getPathForRow(i);
    }

    private TreePath getTreePath(Node node)
    {
        return new TreePath(treeModel.getPathToRoot(node));
    }

    private TreePath findTreePath(String zone)
    {
        /*
        * Scoop Out Parents
        */
        zone = UserInterface.toDisplayZone(zone);
        // The walk starts at the root with token index 1. A child whose name itself contains '/'
        // is compared with that many tokens joined together. For example, a child named "a/b" has
        // count 1, is compared with joinTokens(nodes, level, 2), and advances level by one extra
        // step.
        String[] nodes = Str.getTokens(zone, "/");
        Node node = (Node)treeModel.getRoot();
        Vector path = new Vector();
        path.addElement(node);
        if (!zone.equals("/"))
        {
            int level = 1;
            for(int k = 0; level < nodes.length; ++level)
            {
                int j = 0;
                int childCount = node.getChildCount();
                if (childCount == 0)
                {
                    // Loads children lazily, using the prefix matched so far. For "/Chat/Lobby",
                    // the root loads with "/", and once "Chat" matches (k = 5) the Chat node loads
                    // with "/Chat".
                    loadChildren(node, zone.substring(0, k == 0 ? 1 : k));
                    childCount = node.getChildCount();
                }

                for(; j < childCount; ++j)
                {
                    Node child = (Node)(node.getChildAt(j));
                    String s = child.toString();
                    int count = Str.count(s, '/');
                    if ((count == 0 ? nodes[level] : joinTokens(nodes, level, count + 1)).equals(s))
                    {
                        path.addElement(child);
                        node = child;
                        level += count;	// Keep in sync with offset
                        break;
                    }
                }
                // k advances by the matched child name plus its separator, so it becomes the length
                // of the matched prefix used for loading deeper levels.
                if (j < childCount)
                    k += node.toString().length() + 1;
                else
                    return null;	// Doesn't exist
            }
        }
        Node[] nodeArray = (Node[])pexit.util.Util.vectorToArray(path, Node.class);
        return new TreePath(nodeArray);
    }

    private String joinTokens(String[] tokens, int start, int length)
    {
        // Asking past the end returns "", which matches no non-empty child label. For example,
        // tokens {"x", "a", "b"} with start 1 and length 2 give "a/b".
        if (start + length > tokens.length)
            return "";
        int size = start + length;
        StringBuffer b = new StringBuffer();
        for(int i = start; i < size; ++i)
            b.append(tokens[i]).append('/');
        b.setLength(b.length() - 1);
        return b.toString();
    }

    public void refreshNode(Object[] node)
    {
        // nodeChanged is sent for every node showing this record, so each copy repaints its label,
        // colour and icon.
        synchronized (treeModel)
        {
            findNodesFor(node);
            int size = matchingNodes.size();
            for(int i = 0; i < size; ++i)
                treeModel.nodeChanged((pexit.ZoneChooser.Node)matchingNodes.elementAt(i));
        }
    }

    public Node getNode(String zone)
    {
        // May load children along the path as a side effect of findTreePath.
        TreePath path = findTreePath(zone);
        return path == null ? null : (Node)path.getLastPathComponent();
    }

    private Node getNode(int row)
    {
        return (Node)getPathForRow(row).getLastPathComponent();
    }

    private Node getNode()
    {
        TreePath path = tree.getSelectionPath();
        return path == null ? null : (Node)path.getLastPathComponent();
    }

    /*
    * Usability
    */
    public void close() {}

    /*
    * Modifiers (Changes)
    */
    public void add(int table, Object[] element, Object[] target)
    {
        // Database callback. Only tables 6, 2, 7, 1 and 14 are shown, and a peer record (table 2)
        // is shown only when its flag 15 is non-zero.
        if (table != 6 && table != 2 && table != 7 && table != 1 &&
                table != 14)
            return;
        if (table == 2)
            if (DB.getFlag(element, 15) == 0)
                return;
        /*
        * Find Node
        */
        synchronized (treeModel)
        {
            String path = recParentPathName(element);
            // Table 14 records go under every node that shows target. For each such node, the
            // element goes to the node found by appending the zone name (column 3 of the element's
            // zone record) to that node's path.
            if (table == 14)
            {
                boolean found = true;
                /*
                * Find Nodes
                */
                if (matchingNodes == null || matchingNodes.size() == 0 ||
                        ((Node)matchingNodes.elementAt(0)).rec != target)
                {
                    found = false;
                    findNodesFor(target);
                }
                int totalNames = matchingNodes.size();
                for(int i = 0; i < totalNames; ++i)
                {
                    String path_ = getPathName((Node)matchingNodes.elementAt(i));
                    pexit.ZoneChooser.Node node =
                        getNode(path_ + Main.db.getZone((Zone)element[0])[3]);
                    add(node, element);
                }
                return;
            }
            /*
            * New Zone?
            */
            if (cachedParentNode == null || !path.equals(cachedParentPath))
            {
                // A parent path with no node drops the record.
                Node node = getNode(path);
                if (node == null)
                    return;
                cachedParentNode = node;
                cachedParentPath = getPathName(node);
            }
            /*
            * Add Node
            */
            Zone setZone = null;
            // For membership records, the node shows target instead, while the element's zone
            // picks the node class in createNode. The user's own record is skipped.
            if (table == 7)
            {
                setZone = (Zone)element[0];
                element = target;
                if (Main.getMyUser().equals(DefaultDB.toUser(element)))	// Local
                    return;
            }
            // Skips a record that is already under the parent. Object[] equals compares identity,
            // so only the same array counts as present.
            int totalNames = cachedParentNode.getChildCount();
            for(int k = 0; k < totalNames; ++k)
            {
                pexit.ZoneChooser.Node node = (pexit.ZoneChooser.Node)cachedParentNode.getChildAt(k);
                if (node.rec.equals(element))
                    return;
            }
            add(cachedParentNode, element, setZone);
            // Results of the last Find Child Zones open up as they arrive.
            if (cachedParentNode == found)
                tree.expandPath(getTreePath(found));
        }
    }

    public void replace(int table, Object[] element, Object[] element_)
    {
        // Only renames: for each node showing element, the sibling with the same record is
        // relabelled, and nothing is re-sorted. For table 7, the nodes are found by element, but
        // the record compared is element_.
        if (table != 6 && table != 2 && table != 7 && table != 1)
            return;
        synchronized (treeModel)
        {
            /*
            * Find Node
            */
            findNodesFor(element);
            if (table == 7)
                element = element_;
            /*
            * Toggle Path Name
            */
            int totalNames = matchingNodes.size();
            for(int i = 0; i < totalNames; ++i)
            {
                Node parent =
                    (pexit.ZoneChooser.Node)((pexit.ZoneChooser.Node)matchingNodes.elementAt(i))
                    .getParent();
                if (parent == null)
                    continue;	// Root has no parent
                String path = getPathName(parent);
                if (cachedParentNode == null || !path.equals(cachedParentPath))
                {
                    cachedParentNode = parent;
                    cachedParentPath = path;
                }
                for(int j = 0; j < cachedParentNode.getChildCount(); ++j)
                {
                    pexit.ZoneChooser.Node node =
                        (pexit.ZoneChooser.Node)cachedParentNode.getChildAt(j);
                    if (node.rec.equals(element))
                    {
                        /*
                        * Just the Name that's Changing so No Sort Required
                        */
                        node.setUserObject(Main.db.recordName(element, true, true));
                        // Repaints only when the node's path is visible in the tree.
                        if (tree.isVisible(getTreePath(node)))
                            tree.repaint();
                        break;
                    }
                }
            }
        }
    }

    private boolean add(Node parent, Object[] record)
    {
        return add(parent, record, null);
    }

    /**
     * Returns true when a node was inserted. Some nodes are not shown: zone nodes with the "-v"
     * option in column 18, peers rejected by the community filter under "/~/Peer", and a node
     * labelled "/~". Insertion keeps zone nodes first and each group sorted by sortKey. An equal
     * key within the group rejects the new node as a duplicate.
     */
    private boolean add(Node parent, Object[] record, Zone existingParentZone)
    {
        if (record == null)
            return false;
        /*
        * Create Node
        */
        DefaultMutableTreeNode node = createNode(record, existingParentZone);
        /*
        * Filter No Display
        */
        if (node instanceof ZoneNode)
        {
            if (DB.getOption(record, 18, "-v") != null)
                return false;
        }
        if (parent instanceof ZoneNode
                 && parent.rec[3].equals("/~/Peer")
                 && !((EditPeer)((CommunityTab)Main.ui.getTab(5)).getEditList()).filter(record))
            return false;
        /*
        * Place Node
        */
        boolean isHistory = false;
        String name_ = node.toString();
        if (name_.equals("/~"))
            return false;
        int totalNames = parent.getChildCount();
        String key = sortKey(name_);
        int linkIndex = 0;
        // A non-zone node skips past the leading run of zone children, so it can only land among
        // the non-zones.
        if (!(node instanceof ZoneNode))
            for(; linkIndex < totalNames && parent.getChildAt(linkIndex) instanceof ZoneNode; ++linkIndex)
                ; 	// Zone nodes stay first
        /*
        * Find Sorted Position Between Zones and Non-Zones
        */
        for(; linkIndex < totalNames; ++linkIndex)
        {
            TreeNode sibling = parent.getChildAt(linkIndex);
            int k = key.compareTo(sortKey(sibling.toString()));
            if (k == 0)
            {
                if (isHistory)
                {
                    treeModel.removeNodeFromParent((pexit.ZoneChooser.Node)sibling);
                    treeModel.insertNodeInto(node, parent, 0);
                    return true;
                }
                else
                    return false;	// No dups
            }
            // Inserts before the first sibling that sorts after the new node or, for a zone node,
            // before the first non-zone sibling. Example: with children zone "music", zone "video"
            // and file "a.txt", adding zone "news" stops at index 1. Adding zone "zoo" stops at
            // index 2, ahead of the file. Adding file "b.txt" falls through to the end.
            if (!isHistory && (k < 0 || (node instanceof ZoneNode && !(sibling instanceof ZoneNode))))
            {
                treeModel.insertNodeInto(node, parent, linkIndex);	// First Node of different group
                return true;
            }
        }
        /*
        * Didn't Find Sorted Position
        */
        treeModel.insertNodeInto(node, parent, isHistory ? 0 : totalNames);
        if (isHistory)
        {
            int extra;
            while ((extra = treeModel.getChildCount(parent)) > Main.ui.getMaxHistorySize())
                treeModel.removeNodeFromParent
                    ((pexit.ZoneChooser.Node)parent.getChildAt(extra - 1));
            return true;
        }
        return true;
    }

    /**
     * Builds the nested chain of PeerZoneNodes for the path in column 3 under a peer node. At each
     * level it reuses a child with the same sort key, or inserts a new node where the scan
     * stopped.
     */
    void addPeerPath(Node parent, Object rec[])
    {
        Node node = parent;
        String path = (String)rec[3];
        Str st = new Str(path, "/");
        int index = 0, offset = 0;
        String token = st.getToken();
        // The first token was read and dropped before the loop. An empty token also ends the loop.
        while ((token = st.getToken()) != null && token.length() > 0)
        {
            int totalChildren = node.getChildCount();
            Node lastChild = null;
            String key = sortKey(token);
            for(index = 0; index < totalChildren; ++index)
            {
                lastChild = (Node)node.getChildAt(index);
                int k = key.compareTo(sortKey(lastChild.toString()));
                if (k == 0)
                {
                    node = lastChild;
                    break;
                }
                // Stops at the first child that sorts after the token or is not a zone node, which
                // is where a new node is inserted.
                if (k < 0 || !(lastChild instanceof ZoneNode))
                    break;
            }
            // offset counts each token plus one separator, so the zone looked up is the path's
            // prefix up to the current token. For "/a/b", when the dropped first token is the
            // empty text before the leading '/', the prefixes are "/a" and then "/a/b".
            offset += token.length() + 1;
            if (node != lastChild)
            {
                Object[] zone = Main.db.getZone(path.substring(0, offset == 0 ? 1 : offset));
                lastChild = new PeerZoneNode(zone);
                treeModel.insertNodeInto(lastChild, node, index);
            }
            node = lastChild;
        }
    }

// Lower-cased name without leading non-identifier characters
    private static String sortKey(String name)
    {
        // Examples: "[Old] Jazz" gives "old] jazz". "_Music" keeps its underscore, because '_' is
        // an identifier part. A name with no identifier character at all comes back whole,
        // lower-cased.
        name = name.toLowerCase();
        char[] chars = name.toCharArray();
        int i = 0;
        for(; i < chars.length; ++i)
            if (Character.isJavaIdentifierPart(chars[i]))
                return new String(chars, i, chars.length - i);
        return name;
    }

    public boolean delete(int table, Object[] element, Object[] check)
    {
        // Zone records (table 6) are found by their own path. Other records are looked up under
        // the node of their zone; for table 7 that is the zone in column 4, with check as the
        // record shown. A child is removed only when it holds the same array.
        if (table != 6 && table != 2 && table != 7 && table != 1)
            return false;
        if (table == 6)
        {
            Node node = getNode((String)element[3]);
            if (node != null)
            {
                delete(node);
                return true;
            }
            else
                return false;
        }
        Zone zone = (Zone)element[0];
        if (table == 7)
            zone = (Zone)element[4];
        String path = (String)Main.db.getZone(zone)[3];
        Node node = getNode(path);
        if (node == null)
            return false;
        Object[] rec = null;
        if (table == 7)
            element = check;
        int k = node.getChildCount();
        for(int i = 0; i < k; ++i)
        {
            pexit.ZoneChooser.Node child = (pexit.ZoneChooser.Node)node.getChildAt(i);
            if (child.rec == element)
            {
                delete(child);
                return true;
            }
        }
        return false;
    }

    /*
    * Modifiers (Experimental)
    */
    private void setValue(int column, int row, Object value) {}

    public void setZoneName(String name)
    {
        // Nothing happens when the display form already matches the selected node's zone. Any
        // failure while finding or selecting the path is ignored.
        String displayZone = UserInterface.toDisplayZone(name);
        if (displayZone.equals(getZone(true)))
            return;
        synchronized (treeModel)
        {
            try
            {
                TreePath path = findTreePath(displayZone);
                // This reads the old selection. The selection listener refreshes the combo again
                // once the new path is selected.
                updateLevelCombo();
                tree.setSelectionPath(path);
                tree.scrollPathToVisible(path);
            }
            catch(Exception e) {}
        }
    }

    /**
     * Runs under the model lock before a row opens. The node is asked to find children once (a
     * ZoneNode asks the protocol to list them, and didFind stops a repeat). Then its children are
     * loaded, and each child's children too, so expand handles show correctly. An empty result
     * shows the expand hint.
     */
    private void prepareExpansion(Object evt, int row, String zone)
    {
        synchronized (treeModel)
        {
            Node parent = getNode(row);
            if (!parent.didFind())
                parent.find();
            loadChildren(parent, zone);
            // Leaves "/" as it is, so child paths become "/Chat" and not "//Chat".
            if (zone.length() > 1)
                zone += "/";
            int newCount = parent.getChildCount();
            for(int j = 0; j < newCount; ++j)
            {
                Node child = (Node)parent.getChildAt(j);
                loadChildren(child, zone + child.toString());
            }
            if (newCount == 0)
                showEmptyHint(evt, parent, "expand");
        }
    }

    private void loadChildren(Node parent, String name)
    {
        Object[][] records = getRecordsAt(name);
        if (records != null)
        {
            for(int element = 0; element < records.length; ++element)
            {
                // A peer node's records become nested peer zone paths instead of direct children.
                if (parent instanceof PeerNode)
                {
                    addPeerPath(parent, records[element]);
                    continue;
                }
                /*
                * Filter No Display
                */
                if (((Zone)records[element][0]).equals(zoneOfZones))
                {
                    // Only zone records are checked here: a path ending in "/~" is skipped.
                    String path = (String)records[element][3];
                    if (path.substring(path.lastIndexOf('/') + 1).equals("~"))
                        continue;
                }
                add(parent, records[element]);
            }
        }
    }

    public void setExpanded(int row, boolean doExpand)
    {
        if (doExpand)
        {
            // Children are prepared before expandRow, just as the will-expand listener does when
            // the user expands a row.
            prepareExpansion(null, row, getPathName(row));
            tree.expandRow(row);
        }
        else
            tree.collapseRow(row);
    }

    public void setExpanded(String zone, boolean doExpand)
    {
        synchronized (treeModel)
        {
            TreePath path = findTreePath(zone);
            if (path == null)
                return;
            setExpanded(tree.getRowForPath(path), doExpand);
        }
    }

    public int getSelectedRow()
    {
        if (tree.getSelectionCount() <= 0)
            return -1;
        // The smallest selected row, or -1 when nothing is selected.
        return tree.getMinSelectionRow();
    }

    public int getSelectionCount()
    {
        return tree.getSelectionCount();
    }

    public int getSelectionTabTypes()
    {
        TreePath[] paths = tree.getSelectionPaths();
        if (paths == null)
            return 0;
        int mask = 0;
        for(int i = 0; i < paths.length; ++i)
        {
            // Each selected node sets the bit of its tab number. A file (type 1, tab 2) and a peer
            // (type 2, tab 5) give 4 | 32 = 36, and a zone (tab 0) gives 1.
            mask |= 1 << tabNumbers[((Node)paths[i].getLastPathComponent()).getType()];
        }
        return mask;
    }

    public int processSelections(NodeCallBack callBack)
    {
        TreePath[] paths = tree.getSelectionPaths();
        int extra = 0;
        // Sums the callback results over the selected nodes in selection order.
        for(int i = 0; i < paths.length; ++i)
            extra += callBack.call((Node)paths[i].getLastPathComponent());
        return extra;
    }

    /*
    * Weird Tests
    */
    private boolean isRowExpanded(int row)
    {
        return tree.isExpanded(row);
    }

    private int getDepth(int row)
    {
        return getNode(row).getLevel();
    }

    /*
    * View
    */
    void updateLevelCombo()
    {
        // Flag 8 of the zone record is the stored level. With no zone selected, the combo shows
        // index 0.
        Object[] zoneRecord = Main.db.getZone(getZoneName());
        levelCombo.setSelectedIndex(
            zoneRecord == null ? 0 : DB.getFlag(zoneRecord, 8));
    }

    public void setMinLevel(int level)
    {
        minLevel = level;
    }

    private void setBusy(boolean busy)
    {
        if (busy)
        {
            savedCursor = getCursor();
            setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        }
        else
            setCursor(savedCursor);
    }

    private void delete(Node node)
    {
        // If the removed node's row was selected, the same row index is selected again afterwards,
        // and it now holds the next node. For example, removing selected row 5 selects what used
        // to be row 6.
        int row = tree.getRowForPath(getTreePath(node));
        if (!tree.isRowSelected(row))
            row = -1;
        treeModel.removeNodeFromParent(node);
        if (row >= 0)
            tree.setSelectionRow(row);
    }

    /*
    * Subclass Specific
    */
    public String getZoneName()
    {
        // The selected node's zone as stored (column 3 of its nearest ZoneNode), not the display
        // form. It is null when nothing is selected.
        return getZone(false);
    }

    private String getZone(boolean doReplaceDisplay)
    {
        Node node = getNode();
        if (node == null)
            return null;
        return node.getZone(doReplaceDisplay);
    }

    public final int getEffectiveTabNo()
    {
        Node node = getNode();
        // 0 when nothing is selected; otherwise the tab for the node's type index.
        if (node == null)
            return 0;
        return tabNumbers[node.getTypeIndex()];
    }

    public final int getEffectiveTableNo()
    {
        Node node = getNode();
        // Table 6 when nothing is selected.
        if (node == null)
            return 6;
        return tableNumbers[node.getTypeIndex()];
    }

    // Zone Names
    public boolean addZoneName(final String zone, final boolean isHistory)
    {
        // The selection change is posted to the event thread, so callers on other threads do not
        // touch the tree directly. A zone of the tree also goes to the front of History.
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                setZoneName(zone);
                // Only zones that the tree knows go into History.
                if (isHistory && getNode(zone) != null)
                    addToHistory(zone);
            }
        });
        return true;
    }

    public void removeZoneName(String zone) {}

    public Vector getRecentZones()
    {
        // The zone names of the History submenu, most recent first, as Main.loadZoneNames reads them
        Action[] children = (Action[])history.getValue("ChIlDrEn");
        Vector names = new Vector();
        for(int i = 0; i < children.length; ++i)
            names.addElement(children[i].getValue("Name"));
        return names;
    }

    public Object[] getRecord()
    {
        // Expects a selection, and returns the record of the first selected node.
        return ((Node)tree.getSelectionPath().getLastPathComponent()).rec;
    }

    public boolean isCancelled()
    {
        return false;
    }

    /*
    * Persistence
    */
    public String getTitle()
    {
        return TITLE;
    }

    public Action[] getActions()
    {
        return actions;
    }

    public int getVersion()
    {
        return 0x02020000;
    }

    public void call(String method, Object in) {}

    /*
    * Information
    */
    public Component getAbout()
    {
        return DefaultPlugin.getAbout(this);
    }

    /*
    * Stack
    */
    public boolean stack(Plugin plugin)
    {
        return false;
    }

    /*
    * Configurable
    */
    public String toString()
    {
        return DefaultPlugin.toString(this);
    }

    public void startConfiguration(Container panel)
    {
        // Builds one configuration record per label: column 4 holds its index and column 8 a
        // ColorButton for colors[index]. The Configurator edits these records.
        Vector records = new Vector();
        for(int index = 0; index < configLabels.length; ++index)
        {
            Object[] element = Main.db.newRecord(Integer.MIN_VALUE);
            element[3] = TITLE;
            element[6] = configLabels[index];
            element[4] = new Byte((byte)index);
            element[8] = new ColorButton(colors[index], index);
            records.addElement(element);
        }
        configurator = new Configurator(panel, records, this);
    }

    public boolean endConfiguration()
    {
        // Applies the edited values; startConfiguration must have run first.
        return configurator.applySimple();
    }

    /*
    * Parameters
    */
    public String setParameter(Object index, Object value)
    {
        // Only the low byte of index counts, and only slots 0 to 2 can be set, so index 0x101
        // writes colors[1]. A value that is not a Color is turned into one through Util.intValue.
        int ix = ((Number)index).intValue() & 0xFF;
        if (ix >= 0 && ix <= 2)
            if (value == null)
                colors[ix] = null;
            else
                colors[ix] = value instanceof Color ? (Color)value : new Color(Util.intValue(value));
        return null;
    }

    public Object getParameter(Object index)
    {
        int ix = ((Number)index).intValue() & 0xFF;
        // Reads the same three slots. Slot 3 and any other index answer null.
        if (ix >= 0 && ix <= 2)
            return colors[ix];
        return null;
    }

    public String[] getChoices(Object index)
    {
        return null;
    }

    /*
    * Helpers
    */
    static Object[][] append(Object[][] records, Vector added)
    {
        // Returns records unchanged when nothing is added, and the vector as an array when records
        // is null. For example, 2 records and 3 added give a 5-element array with the added rows
        // at indexes 2 to 4.
        if (added == null || added.size() == 0)
            return records;
        if (records == null)
            return (Object[][])pexit.util.Util.vectorToArray(added);
        int count = records.length;
        int addCount = added.size();
        records = (Object[][])pexit.util.Util.setLength(records, records.length + addCount);
        for(int i = 0; i < addCount; ++i)
            records[count + i] = (Object[])added.elementAt(i);
        return records;
    }

    /*
    * Tree Model (Working Location)
    */
// Assume record is non-link (no fixed path)
    public String recParentPathName(Object[] record)
    {
        // A zone record's parent is its path without the last element: "/a/b" gives "/a", and "/"
        // stays "/". Other records go under their zone's path, except records of the membership
        // table, which go under the zone in column 4.
        Zone zone = (Zone)record[0];
        String parent;
        if (zone.equals(zoneOfZones))
        {
            String path = (String)record[3];
            if (path.length() <= 1)
                parent = path;
            else
                parent = path.substring(0, path.lastIndexOf('/')); 	// Strip name
        }
        else
        {
            parent = (String)Main.db.getZone(zone)[3];
            if (parent.equals(DB.getTableZone(7)))
                parent = (String)Main.db.getZone((Zone)record[4])[3];
        }
        return parent;
    }

    /*
    * CRUD At Node
    */
    private Object[] newGroup(Object parent, String path, String name)
    {
        // Answers null, after showing an error message, when the protocol cannot create group
        // zones.
        Object[] answer = Main.db.newGroupZone(Main.db.getZone(path), name);
        if (answer == null)
            MessageBox.error(Main.ui.getBestWindow(parent), "This protocol cannot create a group zone");
        return answer;
    }

    /*
    * Tree UI
    */
    private Node createNode(Object[] record, Zone targetParent)
    {
        // zoneOfZones is created on first use. Records in that zone are zone records and get
        // ZoneNodes.
        if (zoneOfZones == null)
            zoneOfZones = Zone.newZone("/~/Zone");
        // A one-element record holds a target Node and becomes a link.
        if (record.length == 1)
            return new LinkNode(record);
        // The parent zone decides the node class. A given targetParent, used for membership
        // records, overrides the record's own zone in column 0.
        Zone childParent = targetParent == null ? (Zone)record[0] : targetParent;
        if (childParent.equals(zoneOfZones))
            return new ZoneNode(record);
        Object[] zoneRecord = Main.db.getZone(childParent);
        Node node;
        if (Main.db.isFileOriented(zoneRecord))
        {
            // In a file zone, column 7 names the owner. Null or the local user makes a FileNode;
            // anyone else makes a PeerFileNode.
            if (record[7] == null || record[7].equals(Main.getMyUser())) 	// Local
                node = new FileNode(record);
            else
                node = new PeerFileNode(record); 	// Peer
        }
        else if (Main.db.isMemberOriented(zoneRecord))
            node = new MemberNode(record);
        else if (Main.db.isPeerOriented(zoneRecord))	// Peers zone
            node = new PeerNode(record);
        else if (Main.db.isPlaylistOriented(zoneRecord))
            node = new PlaylistNode(record);
        else
            node = new Node(record);
        return node;
    }

    private String getHint(Object parent, Node node, String action)
    {
        String itemName = null;
        String key = null;
        try
        {
            key = helpKey(node);
        }
        catch(Exception e)
        {
            key = "misc";
        }
        String hint = null;
        while (true)
        {
            hint = Main.getProperty("hint." + key + "/" + action);
            if (hint != null)
                break;
            hint = Main.getProperty("hint." + key + "/*");
            if (hint != null || !key.startsWith("zone-"))
                break;
            key = "zone";
        }
        /*
        * Custom Messages
        */
        if (hint == null)
            hint = Main.getProperty("hint.*/" + action);
        if (hint == null)
            hint = "Can't " + action;
        return hint;
    }

    /**
     * Offers choices based on the node's name: first an exact "/Chat/Friends", then the prefixes
     * "/Chat/Chatrooms", "/Search/File" and "/Search", in that order, because "/Search" also
     * covers "/Search/File". The last button is Cancel and does nothing. Other names get a plain
     * message.
     */
    private void showEmptyHint(final Object popup, final Node node, String action)
    {
        String hint;
        String item = null;
        try
        {
            item = helpKey(node);
        }
        catch(Exception e)
        {
            item = "misc";
        }
        hint = getHint(popup, node, action);
        /*
        * Response
        */
        String nodeName = node.getName();
        Frame owner = Main.ui.getBestFrame(popup);
        if (nodeName.equals("/Chat/Friends"))
        {
            switch (MessageBox.confirm(owner, "No Friends", hint, new String[]
        {
            "Add a Friend", "Connect to a Service", "Cancel",
        }))
            {
            case 0: // Add Friend
                openPeerDetails(popup, "/Chat/Friends");
                break;
            case 1:
                Main.newWizard("pChatO/pChatT");
                break;
            }
        }
        else if (nodeName.startsWith("/Chat/Chatrooms"))
        {
            switch (MessageBox.confirm(owner, "No Chat Rooms", hint, new String[]
        {
            "Create a Chat Room", "Connect to a Service", "Cancel",
        }))
            {
            case 0: // Add Chat Room
                node.newZone(popup, false);
                break;
            case 1:
                Main.newWizard("pChatO/pChatT");
                break;
            }
        }
        else if (nodeName.startsWith("/Search/File"))
        {
            switch (MessageBox.confirm(owner, "No Files", hint, new String[]
        {
            "Scan For Files", "Search For Files", "Cancel",
        }))
            {
            case 0:	// Scan For Files
                try
                {
                    // Selects the node first so the scan plugin, found from its record in table 9,
                    // works on it. Any failure is ignored.
                    tree.setSelectionPath(getTreePath(node));
                    Plugin plugin =
                        (Plugin)(Main.db.getRecord(9, 3,
                                                   "pexit.plugins.ScanDisk")[10]);
                    plugin.call(null, popup);
                }
                catch(Exception e)
                {
                }
                break;
            case 1:
                node.search();
                break;
            }
        }
        else if (nodeName.startsWith("/Search"))
        {
            switch (MessageBox.confirm(owner, "No Records", hint, new String[]
        {
            "Create a Record", "Search For Records", "Cancel",
        }))
            {
            case 0:
                node.add(popup);
                break;
            case 1:
                node.search();
                break;
            }
        }
        else
            MessageBox.message(owner, "Can't " + action, hint);
    }

    /*
    * Help
    */
    public void help()
    {
        // Opens "node-<key>.html" for the selected node. It falls back to the window's page when
        // helpKey fails, for example when nothing is selected.
        try
        {
            Main.help("node-" + helpKey(getNode()) + ".html");
        }
        catch(Exception e)
        {
            Main.help("ZonesWindow.html");
        }
    }

    private String helpKey(Node node)
    {
        if (node instanceof ZoneNode)
        {
            // A zone node gets "zone-" plus the first path element, after some prefixes are
            // stripped. "/Chat/Chatrooms/Jazz" gives "zone-Chatrooms", "/Chat/Friends" gives
            // "zone-Chat", "/Search/File/x" gives "zone-File", "/Search" stays "zone-Search", and
            // "/Music/Rock" gives "zone-Music".
            String name_ = getPathName(node);
            if (name_.startsWith("/Chat/Chatrooms"))
                name_ = "/Chat/Chatrooms".substring("/Chat".length());
            else if (name_.startsWith("/Chat"))
                name_ = "/Chat";
            else if (name_.startsWith("/Search") && !name_.equals("/Search"))
                name_ = name_.substring("/Search".length());
            int offset;
            return "zone-" + name_.substring(1, (offset = name_.indexOf('/', 1)) >= 0 ?
                                             offset : name_.length());
        }
        else
            return helpKeys[node.getTypeIndex()];
    }

    private void openPeerDetails(Object opener, String zone)
    {
        PeerDetails peerPlugin = new PeerDetails(null, zone);
        Main.ui.newWindow(peerPlugin);
    }

    /*
    * Subordinate Classes
    */
    /**
     * Base of the chooser's actions; run() gets the node selected when the action fires.
     */
    abstract class AnyAction extends pexit.AnyAction
    {
        AnyAction(String name) { super(name); }
        AnyAction(String name, String menu) { super(name, menu); }
        AnyAction(String name, String menu, int tbl, Action[] actions, KeyStroke keyStroke, int flags) { super(name, menu, tbl, actions, keyStroke, flags); }
        AnyAction(String name, String menu, int tbl, boolean includePopup, int index) { super(name, menu, tbl, includePopup, index); }
        AnyAction(String name, String menu, int tbl, boolean includePopup, int index, KeyStroke keyStroke) { super(name, menu, tbl, includePopup, index, keyStroke); }
        AnyAction(String name, String menu, int tbl, boolean includePopup, int index, KeyStroke keyStroke, int flags) { super(name, menu, tbl, includePopup, index, keyStroke, flags); }

        public void actionPerformed(ActionEvent e)
        {
            // Runs with the selected node, which is null when nothing is selected.
            run(getNode());
        }

        abstract void run(Object context);
    }

    // Access for the alert button listeners.
    static void showAlert(ZoneChooser chooser, String message, Object[] record)
    {
        chooser.doAlert(message, record);
    }

    static void showAlertPopup(ZoneChooser chooser, AlertButton target, MouseEvent evt)
    {
        chooser.popup(target, evt);
    }

    protected class CleanPopupMenu extends JPopupMenu
    {
        protected CleanPopupMenu()
        {
            super();
        }

        public void addNotify()	 // Removes leading tooltips from the parent first
        {
            try
            {
                Container components = getParent();
                // Any exception here, such as a missing parent or an empty container, is ignored,
                // and the menu is still shown.
                for(; components.getComponent(0) instanceof JToolTip; )
                    components.remove(0);
            }
            catch(Exception e) {}
            super.addNotify();
        }
    }

    protected class NPopupMenu extends ZoneChooser.CleanPopupMenu
        implements ZonePopup
    {
        /**
         * The node this menu was built for.
         */
        Node node;

        public NPopupMenu(Node node)
        {
            super();
            this.node = node;
        }
    }

    protected class NSubmenu extends JMenu
    {
        public NSubmenu(String s)
        {
            super(s);
        }

        public void addNotify() // Removes leading tooltips from the grandparent first
        {
            try
            {
                Container components = getParent().getParent();
                for(; components.getComponent(0) instanceof JToolTip; )
                    components.remove(0);
            }
            catch(Exception e) {}
            super.addNotify();
        }
    }

/**
**	Superclass for all nodes in the Zone Chooser tree.
**/
class Node extends DefaultMutableTreeNode implements Transferable
{
	Node(Object [] pRecord) { this(ZoneChooser.this, pRecord); }
	/**
	 * The node's record. Subclasses read its columns, and findNodesFor and the callbacks compare
	 * it by identity.
	 */
	Object [] rec;
	/**
	 * Table passed to Main.db.deleteRecord by delete: 1 here, 6 for zones and 2 for peers.
	 */
	int table;
	/**
	 * Set by getZones on its first call, so later calls return null.
	 */
	boolean zonesLoaded;
	private final ZoneChooser chooser;

	public Node(ZoneChooser chooser, Object [] pRecord)
	{
		this.chooser = chooser;
		table = 1;
		rec = pRecord;
		// The label comes from Main.db.recordName, and so do toString and this node's component in
		// getPathName.
		setUserObject(Main.db.recordName(rec, true, true));
	}

	void draw()
	{
	}

	void open()
	{
		recent();
	}

	/**
	 * Picks a handler by node kind and hands it the zone name and a record. Playlists use the
	 * suffix of column 3, local files the suffix of column 8, and anything else the zone name. A
	 * peer file that is not yet stored locally is downloaded instead, and the download itself is
	 * given to its handler.
	 */
	void play()
	{
		recent();
		String zone = (String)Main.db.getZone((Zone)rec[0])[3];
		Object [] handle = rec;
		Handler player;
		// The instanceof checks start from the most specific class, because playlists and peer
		// files are also FileNodes.
		if(this instanceof PlaylistNode) {
			if(rec[3]==null) return;
			player = Main.db.getHandler(DefaultDB.getSuffix((String)rec[3]));
		} else if(this instanceof PeerFileNode) {
			Object [] peer = Main.db.getPeer((String)rec[7]);
			// Local path of the peer's file, derived from column 8 together with the peer's trust
			// and flag 14.
			String local = DefaultProtocol.toLocal((String)rec[8], DefaultProtocol.getTrust(peer),
																							DB.getFlag(peer, 14));
			if(!(new File(local)).exists()) {
				Copier c = Main.protocol.download(rec);
				if(c==null) {
					Main.status(2, "Play file failed ");
					return;
				}
				player = c.getHandler();
				if(player!=null)
					player.handle(c, -1, true, null);
				else
					Main.status(2, "Saving, but cannot play that file type");
				return;
			} else {
				QueryField [] qf = { new QueryField(8, 24, local) };
				Vector v = Main.db.query(1, qf, 1);
				// Exactly one library record with that local path replaces the peer record as the
				// one played. None, or several, keep the peer record.
				if(v.size()==1) {
					handle = (Object [])v.elementAt(0);
				}
				player = Main.db.getHandler(DefaultDB.getSuffix((String)rec[8]));
			}
		} else if(this instanceof FileNode) {
			if(rec[8]==null) return;
			player = Main.db.getHandler(DefaultDB.getSuffix((String)rec[8]));
		}
		else {
			// Any other node asks for the handler of its zone's name.
			player = Main.db.getHandler(zone);
		}
		if(player!=null) {
			Main.status(3, "Starting to play");
			player.handle(zone, handle, true, null);
		} else {
			Main.status(3, "No player for that file type.  Check your Preferences.");
		}
	}

	/**
	**	Start chatting with this record when its zone is user oriented.
	**/
	void chat()
	{
		recent();
		Object [] zone = Main.db.getZone((Zone)rec[0]);
		if(Main.db.isUserOriented(zone)) {
			Object [] peer = rec;
			String path = ((Node)getParent()).getZone(false);
			// In personal zones, column 7 names the peer and the chat uses that peer's record. An
			// empty name only reports an invalid record.
			if(Main.db.isPersonalOriented(zone)) {
				String name = (String)rec[7];
				if(name==null || name.length()<=0) {
					Main.status(1, "Invalid peer record");
					return;
				}
				peer = Main.db.getPeer(0, name, null);
			}
			Main.ui.newChatWindow(Main.db.getZone(path), peer);
		}
	}

	/**
	 * By default nothing happens. Subclasses open, chat, edit or select instead.
	 */
	void action()
	{
	}

	void onSelect()
	{
	}

	/**
	**	Searches for the selected record as the query argument.
	**/
	void search()
	{
		recent();
		// Opens window 4 on the node's zone, with this record as the query.
		Main.ui.newWindow(4, Main.db.getZone(getZone(false)), rec, true);
	}

	/**
	**	Returns the prefix for the zone containing this node.
	**/
	String getZone(boolean record)
	{
		String zone = (String)getZoneNode().rec[3];

		if(record)
			return UserInterface.toDisplayZone(zone);
		return zone;
	}

	Node getZoneNode()
	{
		// Climbs to the nearest ZoneNode, which is this node itself when it is one.
		Node node = this;

		while(!(node instanceof ZoneNode)) {
			node = (Node)node.getParent();
		}
		return node;
	}

	String getName()
	{
		return toString();
	}

	void newZone(Object invoker, boolean group)
	{
		String zone = getZone(true);
		if(group) {
			String gname = MessageBox.ask(Main.ui.getBestWindow(invoker), "Enter Group Name", "Enter a name for this group:", "");
			if(gname==null) return;
			// Names containing '/', ':' or '.' are refused.
			if(Str.indexOf(gname, "/:.", 0)>=0) {
				MessageBox.error(Main.ui.getBestWindow(this), "Group names may not contain \"/\". \":\" or \".\"");
				return;
			}
			chooser.newGroup(invoker, zone, gname);
			return;
		} else {
			// Under "/~/Public" nothing is created. Under "/Chat/Friends" a zone is created only
			// after the first button of the warning. Elsewhere a ZoneChanger is built at once,
			// with null for an empty zone.
			if(!zone.equals("/~/Public") && (!zone.equals("/Chat/Friends") ||
						MessageBox.confirm(Main.ui.getBestWindow(invoker), "Private Zone", "A zone created under "+
										 zone+" will not be visible to other users.")==0))
				new ZoneChanger(invoker, null, zone.length()==0 ? null : zone, null);
		}
	}

	void add(Object invoker)
	{
		recent();
		// Kind 1 adds a library record, kind 2 opens blank peer details, kind 3 opens peer details
		// for this zone, and kind 5 opens a file chooser. Other kinds, zones included, open a new
		// record editor for the zone.
		switch(getKind()) {
			case 1:
				addRecord(invoker);
				break;
			case 2:
				chooser.openPeerDetails(invoker, null);
				break;
			case 3:
				chooser.openPeerDetails(invoker, getZone(false));
				break;
			case 5:
				addFile(invoker);
				break;
			default:
				editNew(invoker);
		}
	}

	private void addRecord(Object invoker)
	{
		Object [] record = Main.ui.libraryTab.newRecord(getZone(false));
		if(record==null) return;
		Main.db.addRecord(1, record);
	}

	private void addFile(Object invoker)
	{
		// Starts in the downloads folder, and cancelling adds nothing. The new record's column 3
		// holds the chosen file's absolute path.
		JFileChooser jfc = new JFileChooser(Main.getDownloads());
		if(jfc.showOpenDialog(chooser)!=JFileChooser.APPROVE_OPTION) return;
		String path = jfc.getSelectedFile().getAbsolutePath();
		Object [] fr = Main.db.newRecord(getZone(false));
		fr[3] = path;
		Main.db.addRecord(1, fr);
	}

	private void editNew(Object invoker)
	{
		Main.ui.newWindow(chooser.toString(), new EditPanel(1, Main.db.getZone(getZone(false)), null, true, true));
	}

	boolean didFind()
	{
		// A plain node reports no finished search, so every expansion calls find, which only
		// records the node in History.
		return false;
	}

	void find()
	{
		recent();
	}

	/**
	**	Looks up all zones this item is a member of.
	**/
	Object [][] getZones()
	{
		return null;
	}

	void delete()
	{
		Main.db.deleteRecord(table, rec);
	}

	void edit(Object invoker)
	{
		recent();
		String title = EditPanel.getTitle(rec);
		// An open window with the record's title is shown again instead of opening a second
		// editor.
		Component w = Main.ui.getWindow(title, false);
		if(w!=null) {
			w.show();
			return;
		}
		Main.ui.newWindow(Main.db.recordName(rec, true, false), new EditPanel(1, Main.db.getZone(getZone(false)), rec, true, true));
	}

	int getType()
	{
		return 0;
	}

	/** Index of the per-type tables (labels, tabs, tables); a zone node's is that of its records. */
	int getTypeIndex()
	{
		return getType();
	}

	int getKind()
	{
		return 6;
	}

	boolean supports(int type)
	{
		// Operations 0 and 11 are refused for plain nodes; subclasses override this.
		switch(type) {
			case 0 :
			case 11 :
				return false;
		}
		return true;
	}

	protected void recent()
	{
		// Puts this node's path, in display form, into History through addZoneName. That call also
		// selects the path, later, on the event thread.
		chooser.addZoneName(UserInterface.toDisplayZone(chooser.getPathName(this)), true);
	}

  /* Transfer */
  public Color getColor()
  {
    return null; // null leaves the standard color
  }

  public DataFlavor[] getTransferDataFlavors()
  {
    return ZoneChooser.flavors;
  }

  public Object getTransferData(DataFlavor flavor)
    throws UnsupportedFlavorException, IOException
  {
    // evaluate the criteria in the order we want to present the options
    if (flavor.equals(ZoneChooser.flavors[0]))
      return rec;
    else if (flavor.equals(ZoneChooser.flavors[1]))
      return getUserObject();
    else if (flavor.equals(ZoneChooser.flavors[1]))
      return new ByteArrayInputStream(((String)getUserObject()).getBytes(
                                                               "Unicode"));
    throw new UnsupportedFlavorException(flavor);
  }

  public boolean isDataFlavorSupported(DataFlavor flavor)
  {
    // Every flavor listed in ZoneChooser.flavors is reported as supported.
    int max = ZoneChooser.flavors.length;
    for (int i = 0; i < max; i++) {
      if (flavor.equals(ZoneChooser.flavors[i]))
          return true;
    }
    return false;
  }

	public String getToolTipText()
	{
		return null;
	}

	static void addRecord(Node node, Object invoker)
	{
		// Lets subclasses call the private add methods on another node, such as their parent.
		node.addRecord(invoker);
	}

	static void addFile(Node node, Object invoker)
	{
		node.addFile(invoker);
	}
}

/**
 * A zone record, kept in table 6. Deleting it leaves the zone rather than deleting the record.
 */
class ZoneNode extends Node {
	ZoneNode(Object[] record) { this(ZoneChooser.this, record); }

    public ZoneNode(ZoneChooser chooser, Object[] record) {
        super(chooser, record);
        this.chooser = chooser;
       	table = 6;
    }

    void open() {
        recent();
        Zone zone = (Zone)rec[0];
        String zoneName = (String)rec[3];
		// The window kind follows the path: peer zones open kind 5, playlists open kind 3, and
		// anything else opens kind 2.
		if (zoneName.startsWith("/~/Peer")) Main.ui.newWindow(5, rec, null);
        else if (zoneName.startsWith("/~/Playlist")) Main.ui.newWindow(3, rec, null);
        else Main.ui.newWindow(2, rec, null);
    }

    /** Open (menu, double click, bookmark) shows the zone in its window. */
    void action() {
        open();
    }

    /**
     * Play/Show on a zone: the playlist player plays its entries (Node.play would hand the zone
     * record to a file's player).
     */
    void play() {
		recent();
        chooser.handler.handle("/~/Zone", rec, true, null);
    }
	
	/**
	 * Applies the level chosen in the combo. Levels below minLevel are refused, except 0, which
	 * leaves the zone; 0 is refused when the level is already 0. With minLevel 2, moving from 0 to
	 * 1 is refused, but moving from 3 to 0 proceeds. Level 7 is ownership, and moving into or out
	 * of it, other than to 0, is refused. Otherwise the zone's SubOwner subprotocol (flag 9) is
	 * tried.
	 */
	void changeLevel() {
		int lev1 = chooser.levelCombo.getSelectedIndex();
		int lev0 = DB.getFlag(rec, 8);
			
        if (lev1 < chooser.minLevel &&
                (lev1 != 0 || lev0 == lev1)) {
            Main.status(1, "Please choose at least level " + DB.joinLevels[chooser.minLevel] +
            		" to join this zone" + (lev0 == 0 ? "" : "\nor Nonmember to leave this zone."));
            return;
        }

        if (lev0 != lev1) {
            // ownership can neither be given up nor taken here
            if ((lev0 == 7) != (lev1 == 7) && lev1 != 0) {
                Main.status(1, "Cannot change ownership");
                chooser.updateLevelCombo();
                return;
            }
            Subprotocol sub = DefaultProtocol.getSubprotocol(
                DB.getFlag(rec, 9));
            if (sub instanceof SubOwner) {
                SubOwner sub2 = (SubOwner)sub;
                int result = Main.ui.tryJoin(sub2, rec, lev1);
				String zoneName = getZone(true);
				// Result 1 opens the zone window. Result -2 selects the parent zone and then, like
				// -1, removes any open zone window.
				switch (result) {
					case 1:
						// open the zone window
						Main.ui.newWindow(1, rec, null);
						break;
					case -2:
						// i > 1 means the parent is not the root: "/a/b" selects "/a", while "/a"
						// selects nothing.
						int i = zoneName.lastIndexOf('/');
						if (i > 1) chooser.setZoneName(zoneName.substring(0, i)); 
						// falls through
				    case -1:
						Component comp = Main.ui.findComponent(1, rec, null, true);
						if (comp != null) Main.ui.remove(comp);
						break;
				}
                // The combo is reset from the stored level, so a refused or failed change shows
                // the old level again.
                chooser.updateLevelCombo();
            }
        }
	}
	
	void joinChat() {
		Main.ui.joinChat(rec);
	}
	
    /** A zone's properties are edited in the zone dialog. */
    void edit(Object invoker) {
        changeZone(invoker);
    }

    void changeZone(Object source) {
        recent();
        String oldZone = (String)rec[3];
        new ZoneChanger(source, oldZone, null, null);
		draw();
		chooser.updateLevelCombo();
    }

    /**
     * Bit 1 of the Relatives flags in column 11. find sets it, so each zone asks for its children
     * only once.
     */
    boolean didFind() {
        return (((Relatives)rec[11]).flags & 1) != 0;
    }

	void find() {
		recent();
		((Relatives)rec[11]).flags |= 1;
		Main.status(3, "Finding child zones...");
		// A zone without a subprotocol is listed directly. With one, it must be a SubOwner, and
		// any exception is ignored.
		if (rec[9] == null) {
			DefaultProtocol.list(rec);
			return;
		}
		try {
			SubOwner sub = (SubOwner)DefaultProtocol.getSubprotocol(
					DB.getFlag(rec, 9));
			DefaultProtocol.list(sub, rec);
		} catch (Exception e) {}
	}

    /**
     * Returns children only on the first call, starting with the child zones from column 11. Peer
     * zones then add the filtered peers. Other zones add their members, except the local user, and
     * then the records of table 1 in the zone of column 1. add sorts them later.
     */
    Object[][] getZones() {
        if (zonesLoaded == true) return null;
        zonesLoaded = true;
        Object[][] children = null;
        Relatives rels = (Relatives)rec[11];
        if (rels != null && rels.children != null && rels.children.length > 0) {
            children = rels.children;
		}
		Object[][] kids2;
        if (((String)rec[3]).startsWith("/~/Peer")) {
            kids2 = ZoneChooser.append(children, getPeers());
        } else {
			kids2 = ZoneChooser.append(ZoneChooser.append(children, getMembers((String)rec[3], 0)),
				Main.db.query(1, ((Zone)rec[1]), false, false, -1, 0, null));
        }
        return kids2;
    }

    private Vector getPeers() {
		CommunityTab ctab = (CommunityTab)Main.ui.getTab(5);
		// The community tab is initialized on every call before its filtered peer list is read.
		GridBagLayout layout = new GridBagLayout();
		ctab.init(5, layout, null);
		EditPeer editPeer = (EditPeer)ctab.getEditList();
		return editPeer.getFiltered();
	}
	
	private Vector getMembers(String zoneName, int criteria) {
		Vector list = Main.db.getMembers(zoneName, criteria, false);
		int i;
		String myself = Main.getMyUser();
		// Stepping i back after a removal keeps the next element from being skipped.
		for (i = 0; i < list.size(); ++i)
			if (((String)((Object[])list.elementAt(i))[3]).equals(myself))
				list.removeElementAt(i--);
		return list;
	}

    boolean isAllowed(int action) {
        switch (action) {
			case 0:
        	case 2:
			case 3:
				if (DB.getOption(rec, 18, "-o") != null) return false;
				break;
        	case 1:
				if (DB.getOption(rec, 18, "-c") != null) return false;
				if (DB.getFlag(rec, 8) >= 3) return true;
				if (!((Zone)rec[1]).isUserZone() && Main.db.okToJoin(Main.myself, rec, 3, 0) != null) return false;
				break;
        	case 9:
				return ChatTab.okToRemove((String)rec[3]) == null;
		}
        return true;
    }

    void delete() {
        // Deleting a zone node leaves the zone through Main.ui instead of deleting its record.
        String zoneName = (String)rec[3];
		Main.ui.leaveZone(zoneName, true);
    }
	
	/**
	 * The "/Chat/Chatrooms" test is covered by the "/Chat" test below, which returns the same
	 * type. A zone node's own type stays 0 (its popup is the zone popup).
	 */
	int getTypeIndex() {
		// For example, "/~/Peer/x" gives 2, so its New > Item entry reads "Peer". An unmatched
		// path gives 6.
		Zone zone = (Zone)rec[0];
		String zoneName = (String)rec[3];
		if (zoneName.startsWith("/Search/File")) return 1;
        if (zoneName.startsWith("/~/Peer")) return 2;
        if (zoneName.startsWith("/Chat/Chatrooms")) return 3;
        if (zoneName.startsWith("/Chat")) return 3;
		if (zoneName.startsWith("/~/Playlist")) return 5;
		return 6;
	}

    /**
     * A zone always shows an expand handle, and the drop listener accepts it even when it is
     * empty.
     */
    public boolean isLeaf() { return false; }

    /**
     * Colours are chosen in priority order: colors[2] for a zone with an open window, colors[0]
     * for owner level 7, colors[3] for the "online" option, then colors[1] for any membership.
     * Null keeps the renderer's default. A member zone with its window open therefore shows
     * colors[2].
     */
    public Color getColor() {
		boolean joined =
			Main.ui.findComponent(1, rec, null, true) != null;
		int level = DB.getFlag(rec, 8);
		return
			joined ? chooser.colors[2] :
			level == 7 ? chooser.colors[0] : 
			DB.getOption(rec, 18, "online") != null ? 
				chooser.colors[3] :
			level > 0 ? chooser.colors[1] :
			null;
    }

    /**
     * The full zone path, so bookmarks and hints see the whole path.
     */
    String getName() {
        return ((String)rec[3]);
    }
	
    public String getToolTipText() { 
        // The tooltip is column 5 of the zone record.
        return (String)rec[5];
    }

	private final ZoneChooser chooser;

}

/**
 * A node which is a link to another node.
 */
class LinkNode extends Node {
	LinkNode(Object[] record) { this(ZoneChooser.this, record); }
    private final ZoneChooser chooser;

    public LinkNode(ZoneChooser
            chooser, Object[] record) {
        super(chooser, record);
        this.chooser = chooser;
        // The record's single element is the target node, and the label is that node's tree path.
        setUserObject(chooser
                .getPathName((Node) record[0]));
    }

    void draw() {
        target().draw();
    }

    void open() {
        target().open();
    }

    void edit(Object invoker) {
        target().edit(invoker);
    }

    void refresh() {
        target().draw();
    }

    void updateLevel() {
        target().draw();
    }

    void search() {
        target().search();
    }

    void newZone(Object param, boolean flag) {
        throw new Error();
    }

    void addItem(Object param) {
        throw new Error();
    }

    /**
     * Operation 9 is always allowed, operations 4, 6, 7, 8 and 11 never are, and the rest follow
     * the target.
     */
    boolean supports(int operation) {
        if (operation == 9)
            return true;
        if (operation == 4 || operation == 6 || operation == 7 ||
            operation == 8 || operation == 11)
            return false;
        return target().supports(operation);
    }

    void action() {
        // Selects the target in the tree rather than opening it.
        chooser.setZoneName(chooser.getPathName(target()));
    }

    int getType() {
        return target().getType();
    }

    int getTypeIndex() {
        return target().getTypeIndex();
    }

    int getKind() {
        return target().getKind();
    }

    boolean didFind() {throw new Error(); }

    void reload() {throw new Error(); }

    Object[][] getChildren() {
        return null;
    }

    void delete() {
        // Removes only this link from the tree; the target and its record stay.
        chooser.delete(this);
    }

    void setRecordValue(Object newRecord) {
        target().setUserObject(newRecord);
    }

    public Color getColor() {
        return target().getColor();
    }

    /**
     * Delegates the transfer data to the linked node.
     */
    public Object getTransferData(DataFlavor f) throws
            UnsupportedFlavorException, IOException {
            return target().getTransferData(f);
    }

    Node target() {
        return (Node) rec[0];
    }

    /**
     * Return the node tool-tip.
     */
    public String getToolTipText() {
        return target().getToolTipText();
    }
}

/**
 * Node for a file entry.
 */
class FileNode extends Node {
	FileNode(Object[] record) { this(ZoneChooser.this, record); }
    private final ZoneChooser chooser;

    public FileNode(ZoneChooser
            chooser, Object[] record) {
        super(chooser, record);
        this.chooser = chooser;
    }

    void addItem(Object param) {
        recent();
        Node.addRecord((Node) getParent(), param);
    }

    /**
     * Refuses operations 0, 1, 3, 6 and 11. So action's check of supports(2) holds for file, peer
     * file and playlist nodes, and a double click opens the editor.
     */
    boolean supports(int operation) {
        if (operation == 0 || operation == 1 ||
            operation == 11 || operation == 6 ||
            operation == 3)
            return false;
        return true;
    }

    void action() {
        if (supports(2))
            edit(chooser);
    }

    int getType() {
        // Type equals kind, so peer files also report 4 and playlist entries 5 as their types.
        return getKind();
    }

    int getKind() {
        return 1;
    }

    /**
     * Return the node tool-tip.
     */
    public String getToolTipText() {
        // Tooltip is column 4 of the record when it is a String (a file's Description; a
        // playlist item's column 4 is its Timeout, a number or a date, and gives none).
        return rec[4] instanceof String ? (String) rec[4] : null;
    }
}

/**
**  A file shared by a peer, represented by a subclass of File Node
**  to support peer-only features.
**/
class PeerFileNode extends FileNode
{
	PeerFileNode(Object [] record) { this(ZoneChooser.this, record); }
	public PeerFileNode(ZoneChooser chooser, Object [] record)
	{
		super(chooser, record);
	}

	int getKind()
	{
		// Kind 4 selects tableNumbers[4], which is table 14.
		return 4;
	}
}

/**
 * This extends peer to mask up the difference between peer
 * and member records.
 */
class MemberNode extends PeerNode {
	MemberNode(Object[] record) { this(ZoneChooser.this, record); }
    int level;
    private final ZoneChooser chooser;

    public MemberNode(ZoneChooser
            chooser, Object[] record) {
        // A record from a member-oriented zone is replaced by the peer record named in its column
        // 3, so the node shows the peer. The level comes from flag 5 of the original record.
        super(chooser, Main.db.isMemberOriented
              (Main.db.getZone((Zone) record[0])) ?
              Main.db.getPeer((String) record[3]) : record);
        this.chooser = chooser;
        level = DB.getFlag(record, 5);
    }

    void delete() {
        String home = ((Node) getParent()).getZone(false);
        Object[] zone = Main.db.getZone(home);
        // Stops when the protocol refuses. Otherwise the peer record is deleted only when
        // getMember then returns null.
        if (!Main.protocol.deleteMember(zone, rec))
            return; // failed to remove
        Object[] res = Main.db.getMember(
                home, DefaultDB.toUser(rec), true);
        if (res == null)
            Main.db.deleteRecord(table, rec);
    }

    int getKind() {
        return 3;
    }
}

/**
**	A peer record in the tree.
**	The default action on it is to chat.
**/
class PeerNode extends Node
{
	PeerNode(Object [] record) { this(ZoneChooser.this, record); }
	private final ZoneChooser chooser;

	public PeerNode(ZoneChooser chooser, Object [] record)
	{
		super(chooser, record);
		this.chooser = chooser;
		// Peers are kept in table 2, which delete uses.
		table = 2;
	}

	void chat()
	{
		recent();
		String path = ((Node)getParent()).getZone(false);
		Main.ui.newChatWindow(Main.db.getZone(path), rec);
	}

	void action()
	{
		// Chat needs operation 1: peer status flag 15 must be below 8, column 14 must not be text,
		// and flag 14 must name a SubChat subprotocol.
		if(supports(1))
			chat();
	}

	void add(Object invoker)
	{
		recent();
		Node parentNode = (Node)getParent();
		chooser.openPeerDetails(invoker, parentNode.getKind()==3 ? parentNode.getZone(false) : null);
	}

	void delete()
	{
		// A peer that is a member of any zone is not deleted, and the status names its first
		// membership.
		Vector v = Main.db.getMembers(DefaultDB.toUser(rec));
		if(v.size()>0) {
			Object [] first = (Object [])v.elementAt(0);
			Main.status(1, "Cannot delete "+first[3]+", the peer is a member of zone "+Main.db.getZone((Number)first[4])[3]);
			return;
		}
		Main.db.deleteRecord(table, rec);
	}

	/**
	**	Looks up all zones this item is shared with.
	**/
	Object [][] getZones()
	{
		if(zonesLoaded) return null;
		zonesLoaded = true;
		// Each set bit i of flag 8 names a zone, Zone.toEncoded(i). Unknown zones are skipped, and
		// null is returned when none remain.
		int zoneSize = DB.getFlagBitSize(rec, 8);
		if(zoneSize==0) return null;
		Vector v = new Vector();
		for(int i=0; i<zoneSize; i++) {
			if(DB.getFlagBit(rec, 8, i)) {
				Object [] r = Main.db.getZone(Zone.toEncoded(i));
				if(r==null) continue;
				v.addElement(r);
			}
		}
		if(v.size()==0) return null;
		return (Object [][])pexit.util.Util.vectorToArray(v);
	}

	boolean supports(int type)
	{
		switch(type) {
			case 1 :
				return (DB.getFlag(rec, 15)<8) && !(rec[14] instanceof String) &&
								(DefaultProtocol.getSubprotocol(DB.getFlag(rec, 14)) instanceof SubChat);
			case 0 :
			case 2 :
			case 11 :
			case 6 :
			case 3 :
				return false;
		}
		return true;
	}

	void edit(Object invoker)
	{
		recent();
		String title = PeerDetails.getTitle(rec);
		Component w = Main.ui.getWindow(title, false);
		if(w!=null) {
			w.show();
			return;
		}
		// Member nodes (type 3) pass their zone to PeerDetails, while plain peers pass null.
		Main.ui.newWindow(new PeerDetails(rec, getType()==3 ? getZone(false) : null));
	}

	int getType()
	{
		return getKind();
	}

	int getKind()
	{
		return 2;
	}

	String getName()
	{
		// Converts the label to user form for bookmarks and hints.
		return DefaultProtocol.displayToUser(toString());
	}

	public String getToolTipText()
	{
		return (String)rec[5];
	}
}

class PlaylistNode extends FileNode
{
	PlaylistNode(Object [] record) { this(ZoneChooser.this, record); }
	public PlaylistNode(ZoneChooser chooser, Object [] record)
	{
		super(chooser, record);
	}

	void add(Object invoker)
	{
		recent();
		// Adding to a playlist entry adds a chosen file to its parent's zone.
		Node.addFile((Node)getParent(), invoker);
	}

	int getKind()
	{
		return 5;
	}
}

/**
 * A zone found on a peer, shown under that peer's PeerNode, which open and find climb to. Its
 * children come only from added records, because getZones answers null, and delete does nothing.
 */
class PeerZoneNode extends ZoneNode
{
	PeerZoneNode(Object [] record) { this(ZoneChooser.this, record); }
	/**
	 * Set by find and kept only in memory.
	 */
	private boolean found;

	public PeerZoneNode(ZoneChooser chooser, Object [] record)
	{
		super(chooser, record);
	}

	/** Open (menu, double click) shows the peer's zone in the HotZone window, as ZoneNode's does. */
	void action()
	{
		open();
	}

	void open()
	{
		recent();
		TreeNode node = getParent();
		while(!(node instanceof PeerNode))
			node = node.getParent();
		// Opens window kind 6 with this zone record and the owning peer's record.
		Main.ui.newWindow(6, rec, ((Node)node).rec);
	}

	void edit(Object invoker)
	{
		recent();
	}

	boolean didFind()
	{
		return found;
	}

	void find()
	{
		recent();
		found = true;
		TreeNode node = getParent();
		while(!(node instanceof PeerNode))
			node = node.getParent();
		// Asks Main.ui to query the owning peer for this zone.
		Main.ui.queryPeer(((Node)node).rec, rec);
	}

	Object [][] getZones()
	{
		return null;
	}

	boolean supports(int type)
	{
		// Refuses operations 1, 2, 3, 6, 8, 9, 10 and 11.
		switch(type) {
			case 1 :
			case 2 :
			case 9 :
			case 10 :
			case 6 :
			case 8 :
			case 11 :
			case 3 :
				return false;
		}
		return true;
	}

	void delete()
	{
	}

	int getKind()
	{
		return 6;
	}
}

/**
 * Tree with optional drag and drop and multi-line tooltips. Its autoscroll is driven by the
 * chooser's top, bottom, upCount and downCount.
 */
class DnDTree extends JTree implements Autoscroll {
	DnDTree(TreeModel model, boolean dnd) { this(ZoneChooser.this, model, dnd); }
	DnDTree(Node root, boolean dnd) { this(ZoneChooser.this, root, dnd); }
    private Insets autoscrollInsets;
    private final ZoneChooser chooser;

    /**
     * Create the tree with a model, optionally with drag and drop.
     */
    public DnDTree(ZoneChooser
            chooser, TreeModel model, boolean dnd) {
        super(model);
        this.chooser = chooser;
        if (dnd)
            installDnD();
    }

    /**
     * Create the tree with a root, optionally with drag and drop.
     */
    public DnDTree(ZoneChooser
            chooser, Node root, boolean dnd) {
        super(root);
        this.chooser = chooser;
        if (dnd)
            installDnD();
    }

    /**
     * Add a DragSource and Droptarget
     */
    private void installDnD() {
        DragSource ds = DragSource.getDefaultDragSource();
        DragGestureRecognizer dgr = ds.createDefaultDragGestureRecognizer(this,
                DnDConstants.ACTION_COPY_OR_MOVE, new TreeDragGestureListener());
        // Creating the DropTarget attaches it to this tree, so the object does not need to be
        // kept.
        DropTarget dt = new DropTarget(this, new TreeDropTargetListener(chooser));
    }

    public Insets getAutoscrollInsets() {
        return autoscrollInsets;
    }

    /**
     * Recomputes the visible band from the tree's offset and the viewport height, then scrolls to
     * a row recorded by dragEnter. For example, a tree at y -300 in a 200-pixel viewport gives top
     * 310 and bottom 490. A cursor above 310 shows row upCount, and one below 490 shows row
     * downCount.
     */
    public void autoscroll(Point cursorLocn) {
        chooser.top = Math.abs(getLocation().y)+10;
        chooser.bottom = chooser.top+
                getParent().getHeight()-20;
        if (cursorLocn.y < chooser.top) {
            int ll = chooser.upCount;
            int ur = chooser.downCount;
            scrollRowToVisible(ll);
        } else if (cursorLocn.y > chooser.bottom) {
            int ll = chooser.downCount;
            int ur = chooser.upCount;
            scrollRowToVisible(ll);
        }
    }

    public JToolTip createToolTip() {
        return new JMultiLineToolTip();
    }

    static Insets setAutoscrollInsets(DnDTree tree, Insets insets) {
        tree.autoscrollInsets = insets;
        return insets;
    }
}

/**
 * The ZoneChooser tree node renderer.
 */
class CellRenderer extends DefaultTreeCellRenderer {
	CellRenderer() { this(ZoneChooser.this); }
    /**
     * Icons by type, closed and open, taken from the images "node.<type>.closed" and
     * "node.<type>.open".
     */
    ImageIcon[][] typeIcons;
    ImageIcon[][] peerIcons;
    ImageIcon[][] memberIcons;
    private final ZoneChooser chooser;

    public CellRenderer(ZoneChooser
            chooser) {
        this.chooser = chooser;
        typeIcons = new ImageIcon[8][2];
        // Peer icons are indexed by status and then alert index, member icons by level and then
        // alert index. The alert index, 0, 1 or 2, comes from alertIndex.
        peerIcons = new ImageIcon[10][3];
        memberIcons = new ImageIcon[8][3];
        chooser.selectionColor = UIManager.getColor(
                "Tree.selectionBackground");
        for (int i = 0; i < typeIcons.length; i++) {
            // Peer and member types are skipped here; their icons come from peerIcons and
            // memberIcons.
            if (i == 2 || i == 3)
                continue;
            String name = ZoneChooser.popupTypes[i];
            try {
                typeIcons[i][0] = new ImageIcon(
                        Main.painter.getWindowImage("node." + name + ".closed"));
            }
            catch (Exception ex) {
            }
            // The open icon falls back to the closed image when no open image loads.
            typeIcons[i][1] = typeIcons[i][0];
            try {
                typeIcons[i][1] = new ImageIcon(
                        Main.painter.getWindowImage("node." + name + ".open"));
            }
            catch (Exception ex) {
            }
        }
        // Peer files and other records reuse the file icons when their own images are missing.
        if (typeIcons[4][0] == null)
            typeIcons[4][0] = typeIcons[1][0];
        if (typeIcons[4][1] == null)
            typeIcons[4][1] = typeIcons[1][1];
        if (typeIcons[6][0] == null)
            typeIcons[6][0] = typeIcons[1][0];
        if (typeIcons[6][1] == null)
            typeIcons[6][1] = typeIcons[1][1];
        Field statuses = Main.db.getField("Status",
                DB.tableZones[2]);
        String names[] = statuses.values;
        String tails[] = new String[] {
            ".offline", ".away", ".online"};
        for (int i = 0; i < 3; i++) {
            // A status with no image reuses the last icon loaded before it in the same column. The
            // first fallback is peerIcons[0][0].
            ImageIcon nearest = peerIcons[0][0];
            for (int j = 0; j < names.length; j++) {
                peerIcons[j][i] = nearest;
                try {
                    peerIcons[j][i] = new ImageIcon(Main.painter.getWindowImage(
                            "node.peer." + names[j] + tails[i]));
                    nearest = peerIcons[j][i];
                }
                catch (Exception ex) {
                }
            }
        }
        Field levels = Main.db.getField("Level", DB.tableZones[7]);
        names = levels.values;
        for (int i = 0; i < 3; i++) {
            // Member icons are named after the lower-cased level names. They fall back the same
            // way, starting from the peer icon for the first status.
            ImageIcon nearest = peerIcons[0][i];
            for (int j = 0; j < names.length; j++) {
                memberIcons[j][i] = nearest;
                try {
                    memberIcons[j][i] = new ImageIcon(Main.painter.getWindowImage(
                            "node.member." + names[j].toLowerCase() +
                            tails[i]));
                    nearest = memberIcons[j][i];
                }
                catch (Exception ex) {
                }
            }
        }
    }

    public Component getTreeCellRendererComponent(JTree tree,
                                                  Object value,
                                                  boolean sel,
                                                  boolean expanded,
                                                  boolean leaf,
                                                  int row, boolean hasFocus) {
        // A link is drawn with its target's icon, colour and tooltip.
        Node node = (Node) value;
        if(node instanceof LinkNode) {
            node = ((LinkNode)node).target();
        }

        if (node instanceof MemberNode) {
            int level = ((MemberNode) node).level;
            int index = alertIndex(node.rec);
            setClosedIcon(memberIcons[level][index]);
            setLeafIcon(memberIcons[level][index]);
            setOpenIcon(memberIcons[level][index]);
        } else if (node instanceof PeerNode) {
            int status = DB.getFlag(node.rec, 15);
            int index = alertIndex(node.rec);
            setClosedIcon(peerIcons[status][index]);
            setLeafIcon(peerIcons[status][index]);
            setOpenIcon(peerIcons[status][index]);
        } else {
                // Other nodes use the closed icon for leaves and closed rows, and the open icon
                // for expanded rows.
                int type = node.getType();
                setClosedIcon(typeIcons[type][0]);
                setLeafIcon(typeIcons[type][0]);
                setOpenIcon(typeIcons[type][1]);
        }
        // The icons are set before the superclass call, which applies them to the label.
        CellRenderer v = (CellRenderer) super.getTreeCellRendererComponent(tree,
                value, sel, expanded, leaf,
                row, hasFocus);

        if (chooser.labelFont == null) {
            chooser.labelFont = tree.getFont();
            chooser.titleFont =
                chooser.labelFont.deriveFont(Font.BOLD);
        }
        Color color = node.getColor();
        if (color != null) {
            // A coloured node that is selected uses its colour as the selection background. When
            // unselected, it uses the colour for bold text and is widened by a fifth so the bold
            // text fits: a width of 100 becomes 120.
            if (sel) {
                v.setBackgroundSelectionColor(color);
                v.setFont(chooser.labelFont);
            } else {
                v.setForeground(color);
                setBackgroundSelectionColor(chooser.selectionColor);
                v.setFont(chooser.titleFont);
                Rectangle r = v.getBounds();
                r.width = r.width * 120 / 100;
                v.setBounds(r);
            }
        } else {
            // Uncoloured nodes use the look-and-feel selection background and the plain font.
            v.setBackgroundSelectionColor(chooser.selectionColor);
            v.setFont(chooser.labelFont);
        }
        v.setToolTipText(node.getToolTipText());
        return v;
    }

    /**
     * Flag 17 below 4 means no alert, which is index 0. Otherwise the "doing" option in column 20
     * is parsed: 0 gives index 0, 1 gives index 2, and any other value gives index 1.
     */
    private int alertIndex(Object[] rec){
        int flags=DB.getFlag(rec, 17);
        if(flags<4)
            return 0;
        int rel=Main.getAlertManager().parseStatus(null, DB.getOption(rec, 20, "doing"));
        if(rel==0)
            return 0;
        if(rel==1)
            return 2;
        else
            return 1;
    }
}

class AlertButton extends JButton {
	AlertButton(String name, Object[] peer) { this(ZoneChooser.this, name, peer); }
    Object[] peer;
    private final ZoneChooser chooser;

    public AlertButton(ZoneChooser
            chooser, String name, Object[] peer) {
        // The icon follows the message prefix through alertIcon, and the tooltip is the message
        // that findAlert matches on.
        super(chooser.alertIcon(name));
        this.chooser = chooser;
        this.peer = peer;
        addActionListener(new ZoneChooser$10(this, peer));
        addMouseListener(new ZoneChooser$11(this));
        setToolTipText(name);
    }

    public Dimension getPreferredSize() {
        Icon i = getIcon();
        Dimension dim = new Dimension(i.getIconWidth(), i.getIconHeight());
        // An icon with no width gets a 20 by 20 button.
        if (dim.width <= 0) {
            dim.width = 20;
            dim.height = 20;
        }
        return dim;
    }

    public Dimension getMinimumSize() {
        return getPreferredSize();
    }

    static ZoneChooser getChooser(AlertButton button) {
        return button.chooser;
    }
}

/**
 * A button to change one of the tree text colors.
 */
class ColorButton extends JButton implements
        ConfiguratorComponent{
	ColorButton(Color initial, int index) { this(ZoneChooser.this, initial, index); }
    int index;
    private final ZoneChooser chooser;

    public ColorButton(ZoneChooser
            chooser, Color initial, int index) {
        super("Change Color");
        this.chooser = chooser;
        this.index = index;
        setForeground(initial);
        setBackground(Color.white);
        addActionListener(new ZoneChooser$51(this));
    }

    /**
     * Stores the colour as a "ZonesWindow" parameter under its byte index, and updates the
     * chooser's colour at once.
     */
    public void apply() {
        Color c = getForeground();
        Main.db.setParameter("ZonesWindow", new Byte((byte)index),
                c);
        chooser.colors[index] = c;
    }

    public void changedValue(Object param){}
}

static class MyDragSourceListener implements DragSourceListener {
    /**
     * Acts only after a successful move, removing the source record from its table, which is found
     * by tableNumbers[getKind]. Peers (table 2) are never removed, and table 6 records are removed
     * only from user zones. Members are handled through getMember with the member's zone, instead
     * of a record delete.
     */
    public void dragDropEnd(DragSourceDropEvent e) {
        if (!e.getDropSuccess() ||
            e.getDropAction() != DnDConstants.ACTION_MOVE)
            return;
        DragSourceContext context = e.getDragSourceContext();
        // get transferable from context
        Transferable t = context.getTransferable();
        if (!(t instanceof Node))
            return;
        Node source = (Node) t;
        int id = ZoneChooser.tableNumbers[source.getKind()];
        Object rec[] = source.rec;
        if (id == 2)
            return;
        if (id == 6) {
            if (!((Zone) rec[1]).isUserZone())
                return;
        }
        // delete if moved to
        if (source instanceof MemberNode) {
            String zone = source.getZone(false);
            Main.db.getMember(
                    zone, DefaultDB.toUser(rec), true);
        } else {
            Main.db.deleteRecord(id, rec);
        }
    }

    /**
     * Copy is preferred over move when both are possible. When neither is possible, the no-drop
     * cursor shows.
     */
    public void dragEnter(DragSourceDragEvent e) {
        DragSourceContext context = e.getDragSourceContext();
        //intersection of the users selected action, and the source and target actions
        int myaction = e.getDropAction();
        if ( (myaction & DnDConstants.ACTION_COPY) != 0) {
            context.setCursor(DragSource.DefaultCopyDrop);
        } else if ( (myaction & DnDConstants.ACTION_MOVE) != 0) {
            context.setCursor(DragSource.DefaultMoveDrop);
        } else {
            context.setCursor(DragSource.DefaultCopyNoDrop);
        }
    }

    public void dragOver(DragSourceDragEvent e) {
    }

    public void dragExit(DragSourceEvent e) {
    }

    public void dropActionChanged(DragSourceDragEvent e) {
    }
}

/*
** Drag-source code
*/

static class TreeDragGestureListener implements DragGestureListener
{
	private TreeDragGestureListener()
	{
	}

	public void dragGestureRecognized(DragGestureEvent event)
	{
		JTree tree = (JTree)event.getComponent();
		TreePath path = tree.getSelectionPath();
		if (path == null) return;

		Node selection = (Node)path.getLastPathComponent();
		// Zone and peer file nodes cannot be dragged. The first selected node is itself the
		// Transferable.
		if(selection instanceof ZoneNode || selection instanceof PeerFileNode) {
			Main.status(2, "Cannot drag");
			return;
		}
		event.startDrag(DragSource.DefaultCopyDrop, selection,
									new MyDragSourceListener());
	}

	TreeDragGestureListener(ZoneChooser$1 marker)
	{
		this();
	}
}

/*
** Drop-target code
*/
static class TreeDropTargetListener implements DropTargetListener
{
	private final ZoneChooser this$0;

	private TreeDropTargetListener(ZoneChooser chooser)
	{
		this$0 = chooser;
	}

	public void dragEnter(DropTargetDragEvent event)
	{
		// Records the visible band and the rows nearest its edges for DnDTree.autoscroll, with
		// insets 10 pixels inside the band.
		this$0.top = Math.abs(this$0.getLocation().y);
		this$0.bottom = this$0.top + this$0.getParent().getHeight();
		this$0.upCount = this$0.tree.getClosestRowForLocation(0, this$0.top);
		this$0.downCount = this$0.tree.getClosestRowForLocation(0, this$0.bottom);
		DnDTree.setAutoscrollInsets((DnDTree)this$0.tree,
			new Insets(this$0.top + 10, 0, this$0.bottom - 10,
			this$0.getWidth()));
	}

	public void dragExit(DropTargetEvent event)
	{
	}

	public void dragOver(DropTargetDragEvent event)
	{
	}

	public void dropActionChanged(DropTargetDragEvent event)
	{
	}

	/**
	 * Accepts drops only on non-leaf nodes. Formats are tried in order: records, then a string,
	 * then plain text (one entry per line), then a file list (one entry per absolute path).
	 * Anything else, including a drop on a node that is not a ZoneNode, fails with a "Can't drop"
	 * status.
	 */
	public synchronized void drop(DropTargetDropEvent event)
	{
		// Get drop location info.
		Point loc = event.getLocation();
		TreePath path = this$0.tree.getPathForLocation(loc.x, loc.y);

		Object obj = path == null ? null : path.getLastPathComponent();
		if (obj == null || !(obj instanceof TreeNode)) {
			Main.status(2, "Can't drop on a leaf");
			event.rejectDrop();
			return;
		}
		TreeNode node = (TreeNode)obj;
		// Other nodes count as leaves until they have children, while a zone node never does.
		if (node.isLeaf()) {
			Main.status(2, "Can't drop on a leaf");
			event.rejectDrop();
			return;
		}
		// ok so at this point we know we're not dropping on a leaf
		// we must determine whether we're dropping a list of records or
		// file data if the former, then the value will be passed over unchanged

		try {
			Transferable transferable = event.getTransferable();

			// our own transferrables
			if (transferable.isDataFlavorSupported(DB.RECORD_FLAVOR)) {
				// Records are copied before the drop is accepted, so a failure here completes the
				// drop as failed.
				addElement(path, (Object [])transferable.getTransferData(DB.RECORD_FLAVOR));
				event.acceptDrop(DnDConstants.ACTION_COPY_OR_MOVE);
				event.dropComplete(true);
				return;
			}

			// either a string
			if (transferable.isDataFlavorSupported(DataFlavor.stringFlavor)) {
				event.acceptDrop(DnDConstants.ACTION_COPY_OR_MOVE);
				addElement(path, (String)transferable.getTransferData(DataFlavor.stringFlavor));
				event.dropComplete(true);
				return;
			}

			// or a plain text stream or reader
			if (transferable.isDataFlavorSupported(DataFlavor.plainTextFlavor)) {
				event.acceptDrop(DnDConstants.ACTION_COPY_OR_MOVE);
				Object data = transferable.getTransferData(DataFlavor.plainTextFlavor);

				if (data instanceof java.io.InputStream) {
					InputStreamReader reader = new InputStreamReader((InputStream)data);
					BufferedReader buf = new BufferedReader(reader);
					String input;
					while ((input = buf.readLine()) != null)
						addElement(path, input);
					event.dropComplete(true);
					return;
				} else if (data instanceof java.io.Reader) {
					BufferedReader buf = new BufferedReader((Reader)data);
					String input;
					while ((input = buf.readLine()) != null)
						addElement(path, input);
					event.dropComplete(true);
					return;
				}
				else throw new IOException();
			}

			// Or a file
			if (transferable.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
				event.acceptDrop(DnDConstants.ACTION_COPY_OR_MOVE);
				List filelist = (List)transferable.getTransferData(DataFlavor.javaFileListFlavor);
				Iterator it = filelist.iterator();
				while (it.hasNext()) {
					File file = (File)it.next();
					addElement(path, file.getAbsolutePath());
				}
				event.dropComplete(true);
				return;
			}
		} catch (IOException io) {
			// The drop may be accepted already, so it is completed as failed, not rejected.
			Main.status(2, "Can't drop");
			event.dropComplete(false);
			return;
		} catch (UnsupportedFlavorException ufe) {
			Main.status(2, "Can't drop");
			event.dropComplete(false);
			return;
		}
		Main.status(2, "Can't drop");
		event.rejectDrop();
	}

	/* Associate a copy of the object with a zone context path */
	private void addElement(TreePath path, Object [] obj) throws IOException
	{
		// Only zone nodes take drops. A ZoneNode's kind 6 gives table 1 from tableNumbers, and
		// copyTo answers an error text or null.
		Node node = (Node)path.getLastPathComponent();

		if(!(node instanceof ZoneNode))
			throw new IOException();

		Object [] zone = node.rec;
		int type = ZoneChooser.tableNumbers[node.getKind()];

		String err = Main.db.copyTo(obj, type, zone);
		if(err==null)
			Main.status(3, "Added");
		else
			Main.status(2, err);
	}

	/* Associate a typed item with a zone context path,
		if an appropriate type can be found for the path */
	private void addElement(TreePath path, String obj) throws IOException
	{
		// Applies the same checks to text entries, such as dropped file paths or lines of dropped
		// text.
		Node node = (Node)path.getLastPathComponent();

		if(!(node instanceof ZoneNode))
			throw new IOException();

		Object [] zone = node.rec;
		int type = ZoneChooser.tableNumbers[node.getKind()];

		String err = Main.db.copyTo(obj, type, zone);
		if(err==null)
			Main.status(3, "Added");
		else
			Main.status(2, err);
	}

	TreeDropTargetListener(ZoneChooser chooser, ZoneChooser$1 marker)
	{
		this(chooser);
	}
}
}
