/*
 * Modal dialog that either creates a child zone under a parent or edits an existing zone,
 * depending on whether the constructor gets a null name. The constructor places three tabs of
 * controls at fixed bounds, loads the zone row (an Object array from Main.db) into them, wires
 * listeners that set the shared changed flag, and then shows the dialog. save writes the controls
 * back into that same array and lets each ZoneExtender save its options. It then asks the zone's
 * SubOwner protocol to create or change the zone, records the result in the database and hides the
 * dialog. onCancel and a refused creation call relinkRecords(true); a successful creation calls
 * relinkRecords(false), which repoints matching records at the new zone.
 */
package pexit;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

import pexit.util.MessageBox;
import pexit.util.Str;

public class ZoneChanger extends JDialog { 

  //constructor called with sub zone parent
  //                        zone name
  public ZoneChanger(Object source, String name, String parent, String layout) { 
    // Owned by the frame Main.ui picks for source. A null name means create a child of parent,
    // where a null parent means the root "/". A non-null layout overrides the zone's own value in
    // the Records Look Like Zone field.
    super(Main.ui.getBestFrame(source), true);

    // Kept apart from name because save overwrites name with the full path, while relinkRecords
    // still queries by the value passed in here.
    this.originalName = name;
    this.source = source;
    this.name = name;
    this.parent = parent;
    this.layout = layout;

    ///Create container for components
    Container contentPane = getContentPane();
    // With no layout manager every component relies on its setBounds; defaultAddNotify later
    // shifts them all by the window insets.
    contentPane.setLayout(null);
    
    //Set default settings
    setSize(620,470);
    setVisible(false);

    //Construct components
    mainPanel.setBounds(8,8,606,412);
    mainPanel.setLayout(new BorderLayout(0,0));
    contentPane.add(mainPanel);
    mainPanel.add("Center", tabs);
    propertiesPanel.setLayout(null);
    propertiesPanel.setBounds(12,33,582,368);
    tabs.addTab("Properties", propertiesPanel);
    propertiesPanel.add(nameField);
    nameField.setBounds(180,12,156,26);
    propertiesPanel.add(descriptionField);
    descriptionField.setBounds(180,48,396,26);
    propertiesPanel.add(parentField);
    parentField.setBounds(180,84,156,26);
    nameLabel.setText("Name:");
    propertiesPanel.add(nameLabel);
    nameLabel.setBounds(12,12,84,24);
    descriptionLabel.setText("Description:");
    propertiesPanel.add(descriptionLabel);
    descriptionLabel.setBounds(12,48,84,24);
    parentLabel.setText("Parent:");
    propertiesPanel.add(parentLabel);
    parentLabel.setBounds(12,84,84,24);
    currentStatusLabel.setText("Current Status");
    propertiesPanel.add(currentStatusLabel);
    currentStatusLabel.setFont(new Font("Dialog", Font.BOLD, 12));
    currentStatusLabel.setBounds(12,132,160,24);
    memberCountLabel.setText("Number of Members:");
    propertiesPanel.add(memberCountLabel);
    memberCountLabel.setBounds(12,168,156,24);
    recordCountLabel.setText("My Number of Records:");
    propertiesPanel.add(recordCountLabel);
    recordCountLabel.setBounds(12,204,156,24);
    propertiesPanel.add(memberCountField);
    memberCountField.setBounds(180,168,156,26);
    propertiesPanel.add(recordCountField);
    recordCountField.setBounds(180,204,156,26);
    propertiesPanel.add(membershipLevelCombo);
    membershipLevelCombo.setBounds(180,240,156,25);
    membershipLevelLabel.setText("My Membership Level:");
    propertiesPanel.add(membershipLevelLabel);
    membershipLevelLabel.setBounds(12,240,156,24);
    advancedPanel.setLayout(null);
    advancedPanel.setBounds(12,33,582,368);
    advancedPanel.setVisible(false);
    tabs.addTab("Advanced", advancedPanel);
    advancedPanel.add(protocolCombo);
    protocolCombo.setBounds(168,12,80,25);
    allowSubZonesCheck.setLabel("Allow SubZones");
    advancedPanel.add(allowSubZonesCheck);
    allowSubZonesCheck.setBounds(344,12,120,26);
    protocolLabel.setText("Protocol:");
    advancedPanel.add(protocolLabel);
    protocolLabel.setBounds(12,12,84,24);
    maxMembersLabel.setText("Maximum Members:");
    advancedPanel.add(maxMembersLabel);
    maxMembersLabel.setBounds(12,204,120,24);
    minStatusLabel.setText("Minimum Status Level:");
    advancedPanel.add(minStatusLabel);
    minStatusLabel.setBounds(12,276,156,24);
    restrictionsLabel.setText("Restrictions on Membership");
    advancedPanel.add(restrictionsLabel);
    restrictionsLabel.setFont(new Font("Dialog", Font.BOLD, 12));
    restrictionsLabel.setBounds(12,168,160,24);
    advancedPanel.add(minStatusCombo);
    minStatusCombo.setBounds(168,48,156,25);
    advancedPanel.add(recordsLikeField);
    recordsLikeField.setBounds(168,84,156,26);
    recordsLikeBrowse.setLabel("Browse");
    advancedPanel.add(recordsLikeBrowse);
    recordsLikeBrowse.setBounds(344,84,80,26);
    advancedPanel.add(queryPeersCombo);
    queryPeersCombo.setBounds(168,120,156,25);
    noMaxCheck.setLabel("No Maximum, or:");
    advancedPanel.add(noMaxCheck);
    noMaxCheck.setBounds(168,204,156,26);
    advancedPanel.add(maxMembersField);
    maxMembersField.setBounds(344,204,156,26);
    memberListBrowse.setLabel("Browse");
    advancedPanel.add(memberListBrowse);
    memberListBrowse.setBounds(168,240,80,26);
    verifyMembersCheck.setLabel("Verify Members at Registrar");
    advancedPanel.add(verifyMembersCheck);
    verifyMembersCheck.setBounds(344,240,180,26);
    advancedPanel.add(statusCombo);
    statusCombo.setBounds(168,276,156,25);
    mustBeMemberLabel.setText("Must be Member of Zone:");
    advancedPanel.add(mustBeMemberLabel);
    mustBeMemberLabel.setBounds(12,312,156,24);
    noRestrictionCheck.setLabel("No Restriction, or:");
    advancedPanel.add(noRestrictionCheck);
    noRestrictionCheck.setBounds(168,312,156,26);
    advancedPanel.add(mustBeMemberField);
    mustBeMemberField.setBounds(344,312,156,26);
    mustBeMemberBrowse.setLabel("Browse");
    advancedPanel.add(mustBeMemberBrowse);
    mustBeMemberBrowse.setBounds(504,312,80,26);
    noMaxLevelCheck.setLabel("No Restriction, or:");
    advancedPanel.add(noMaxLevelCheck);
    noMaxLevelCheck.setBounds(168,348,156,26);
    advancedPanel.add(maxLevelCombo);
    maxLevelCombo.setBounds(344,348,156,25);
    maxLevelLabel.setText("Maximum Member Level:");
    advancedPanel.add(maxLevelLabel);
    maxLevelLabel.setBounds(12,348,156,24);
    filesLabel.setText("Files Accessible By:");
    advancedPanel.add(filesLabel);
    filesLabel.setBounds(12,48,120,24);
    memberListLabel.setText("Member List:");
    advancedPanel.add(memberListLabel);
    memberListLabel.setBounds(12,240,120,24);
    recordsLikeLabel.setText("Records Look Like Zone:");
    advancedPanel.add(recordsLikeLabel);
    recordsLikeLabel.setBounds(12,84,156,24);
    queryPeersLabel.setText("Query Peers with Level:");
    advancedPanel.add(queryPeersLabel);
    queryPeersLabel.setBounds(12,120,156,24);
    extensionsPanel.setLayout(null);
    extensionsPanel.setBounds(12,33,582,368);
    extensionsPanel.setVisible(false);
    tabs.addTab("Extensions", extensionsPanel);
    // extensionsHolder uses GridBagLayout so that each extender's showOption can add its own rows,
    // and the scroll pane shows them when they exceed the tab.
    scrollPane.setBounds(0,0,600,380);
    extensionsPanel.add(scrollPane);
    extensionsHolder.setBounds(0,0,596,380);
    extensionsHolder.setLayout(new GridBagLayout());
    scrollPane.setViewportView(extensionsHolder);
    createButton.setLabel("Create");
    contentPane.add(createButton);
    createButton.setBounds(216,434,80,26);
    chatButton.setLabel("Chat");
    contentPane.add(chatButton);
    chatButton.setBounds(312,434,80,26);
    cancelButton.setLabel("Cancel");
    contentPane.add(cancelButton);
    cancelButton.setBounds(408,434,80,26);
    helpButton.setLabel("Help");
    contentPane.add(helpButton);
    helpButton.setBounds(504,434,80,26);

    setTitle("Create a New Zone");
    tabs.setSelectedIndex(0);

    //register for windows events
    ZoneChanger$SymWindow aSymWindow = new ZoneChanger$SymWindow(this);
    this.addWindowListener(aSymWindow);

    //Add components to choice lists
    pexit.util.Util.buildChoice(membershipLevelCombo, DB.joinLevels, false);
    pexit.util.Util.buildChoice(protocolCombo, DefaultProtocol.getSubprotocolNames(3), false);
    // The flag values read further down are used directly as indices into these combos, so the
    // order of each list must match the values stored in the zone.
    pexit.util.Util.buildChoice(statusCombo, Main.db.getField("Status", DB.tableZones[2]).values, false);
    pexit.util.Util.buildChoice(maxLevelCombo, Main.db.getField("Maximum Level", DB.tableZones[6]).values, false);
    pexit.util.Util.buildChoice(minStatusCombo, DB.joinLevels, false);
    pexit.util.Util.buildChoice(queryPeersCombo, DB.joinLevels, false);

    //set parent zone
    if (parent == null) parent = "/";
    else parent = UserInterface.toInternalZone(parent);
    // parent is now either "/" or in internal form; save and the member-list browse both build
    // child paths from it.
    this.parent = parent;
    parentField.setText(parent);
    parentField.setEnabled(false);
      memberCountField.setEnabled(false);
      recordCountField.setEnabled(false);
      mustBeMemberField.setEnabled(false);
      // Read-only fields; recordsLikeField and mustBeMemberField change only through their Browse
      // buttons.
      recordsLikeField.setEnabled(false);

    if (name == null) {
      //create a new zone
      zone = Main.db.newChildZone(Main.db.getZone(parent));
      // A null row means the parent refuses subzones. The constructor then returns before any
      // listener is wired or show() is called, so the dialog is never displayed.
      if (zone == null) {
        MessageBox.error(
          Main.ui.getBestWindow(source),
          UserInterface.toDisplayZone(parent) + " does not allow subzones"
        );
        setVisible(false);
        return;
      }
      // Cleared so the controls below start a new zone with no member maximum and no level cap
      // (zone[12] and zone[15] are tested for null).
      zone[12] = null;
      zone[14] = null;
      zone[15] = null;
      zone[16] = null;
        // A membership level cannot be chosen for a zone that does not exist yet.
        membershipLevelCombo.setEnabled(false);
    } else {
      //edit an existing zone
      setTitle("Zone Properties");
      // Switches save to the change path instead of validating a new name.
      editing = true;
      nameField.setText(name);
      nameField.setEnabled(false);

      zone = Main.db.getZone(name);
      if (zone == null) {
        MessageBox.error(Main.ui.getBestWindow(source), name + " does not exist");
        setVisible(false);
        return;
      }

      // The parent shown is the stored name from the zone's relatives, not the parent argument
      // passed to the constructor.
      Relatives rels = (Relatives)zone[11];
      if (rels != null && rels.parent != null) {
        parentField.setText((String)rels.parent[3]);
      }

      memberCountField.setText(Long.toString(Util.longValue(zone[6])));
      recordCountField.setText(Long.toString(Util.longValue(zone[7])));

      //Only owners may change these
      if (DB.getFlag(zone, 8) < 7) {
        descriptionField.setEnabled(false);
        allowSubZonesCheck.setEnabled(false);
        noMaxCheck.setEnabled(false);
        maxMembersField.setEnabled(false);
        memberListBrowse.setEnabled(false);
        statusCombo.setEnabled(false);
        noRestrictionCheck.setEnabled(false);
        mustBeMemberBrowse.setEnabled(false);
        noMaxLevelCheck.setEnabled(false);
        maxLevelCombo.setEnabled(false);
        verifyMembersCheck.setEnabled(false);
      }

      // Protocol, file access, peer query level and layout are fixed once a zone exists; save only
      // writes protocol and layout when creating.
      createButton.setLabel("OK");
      protocolCombo.setEnabled(false);
      minStatusCombo.setEnabled(false);
      queryPeersCombo.setEnabled(false);
      recordsLikeField.setEnabled(false);
      recordsLikeBrowse.setEnabled(false);
    }

    // Assigned to the field for both paths: save writes userParent into it and the Records Like
    // browse starts from rels.parent.
    rels = (Relatives)zone[11];
    // The layout argument takes precedence over the stored zone[10] value.
    recordsLikeField.setText(layout!=null?layout:zone[10].toString());
    noRestrictionCheck.setSelected(rels.userParent == null);

    if (rels.userParent != null) {
      mustBeMemberField.setText((String)rels.userParent[3]);
    }
    mustBeMemberBrowse.setEnabled(!noRestrictionCheck.isSelected());
    
    // The "-s" option marks a zone without subzones, so the box is ticked when the option is
    // absent; save writes "" to set the option and null to clear it.
    allowSubZonesCheck.setSelected(DB.getOption(zone, 18, "-s") == null);
    verifyMembersCheck.setSelected(DB.getOption(zone, 18, "chkpeers") != null);

    // -1 stands for no maximum. For example, zone[12] = 50 leaves "No Maximum" unticked and puts
    // "50" in the field, while a null zone[12] ticks the box and disables the field.
    long maxMembers = zone[12] == null ? -1 : Util.longValue(zone[12]);
    noMaxCheck.setSelected(maxMembers < 0);
    maxMembersField.setEnabled(!noMaxCheck.isSelected());
    if (maxMembers >= 0) {
      maxMembersField.setText(Long.toString(maxMembers));
    }

    statusCombo.setSelectedIndex(DB.getFlag(zone, 14));

    // Only a presence marker (1 when zone[15] is set); the actual level comes from flag 15 below.
    int maxmemberlevel = (zone[15] != null) ? 1 : 0;
    noMaxLevelCheck.setSelected(maxmemberlevel == 0);
    if (maxmemberlevel != 0) {
      maxLevelCombo.setSelectedIndex(DB.getFlag(zone, 15));
    } else maxLevelCombo.setEnabled(false);

    // Zones carrying the "-c" option cannot be joined for chat from here.
    if (DB.getOption(zone, 18, "-c") != null) chatButton.setEnabled(false);

    minStatusCombo.setSelectedIndex(DB.getFlag(zone, 16));
    queryPeersCombo.setSelectedIndex(DB.getFlag(zone, 17));
    protocolCombo.setSelectedItem(DefaultProtocol.getSubprotocolName(
      3,
      DB.getFlag(zone, 9)
    ));
    descriptionField.setText((String)zone[5]);
    membershipLevelCombo.setSelectedIndex(DB.getFlag(zone, 8));

    // At level 7 the combo is locked; save also rejects any change into or out of level 7.
    if (DB.getFlag(zone, 8) == 7) membershipLevelCombo.setEnabled(false);

    //Create a key listener to take Ok, Cancel keyboard input
    OKCancel aOKCancel = new OKCancel(createButton,cancelButton);
    nameField.addKeyListener(aOKCancel);
    descriptionField.addKeyListener(aOKCancel);
    protocolCombo.addKeyListener(aOKCancel);
    allowSubZonesCheck.addKeyListener(aOKCancel);
    minStatusCombo.addKeyListener(aOKCancel);
    queryPeersCombo.addKeyListener(aOKCancel);
    recordsLikeBrowse.addKeyListener(aOKCancel);
    noMaxCheck.addKeyListener(aOKCancel);
    verifyMembersCheck.addKeyListener(aOKCancel);
    allowSubZonesCheck.addKeyListener(aOKCancel);
    maxMembersField.addKeyListener(aOKCancel);
    memberListBrowse.addKeyListener(aOKCancel);
    statusCombo.addKeyListener(aOKCancel);
    noRestrictionCheck.addKeyListener(aOKCancel);
    mustBeMemberBrowse.addKeyListener(aOKCancel);
    noMaxLevelCheck.addKeyListener(aOKCancel);
    maxLevelCombo.addKeyListener(aOKCancel);
    helpButton.addKeyListener(aOKCancel);

    // Keep track of changes
    KeyAdapter changeKeyListener = new KeyAdapter() {
      // Any typed key counts as a change, even if the text ends up the same.
      public void keyTyped(KeyEvent e) { changed = true; }
    };
    nameField.addKeyListener(changeKeyListener);
    descriptionField.addKeyListener(changeKeyListener);
    recordsLikeBrowse.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // The chooser opens at the parent zone's stored name.
        String res = ZoneChooser.choose(e.getSource(), (String)rels.parent[3]);
        // A null result means nothing was chosen, so the field and the changed flag stay as they
        // were.
        if (res == null) return;
        changed = true;
        recordsLikeField.setText(res);
      }
    });
    mustBeMemberBrowse.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        String res = ZoneChooser.choose(e.getSource(), mustBeMemberField.getText());
        if (res == null) return;
        changed = true;
        mustBeMemberField.setText(res);
      }
    });
    // Digits only
    maxMembersField.addKeyListener(new KeyAdapter() {
      public void keyTyped(KeyEvent e) {
        // Control characters such as backspace pass; any other non-digit keystroke is consumed.
        if (!Character.isDigit(e.getKeyChar()) && !Character.isISOControl(e.getKeyChar())) {
          e.consume();
        } else changed = true;
      }
    });
    memberListBrowse.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        String name = nameField.getText();
        if (name.equals("")) {
          MessageBox.warning(Main.ui.getBestFrame(e.getSource()), "Please enter a name for the zone first");
          return;
        }
        // A relative name is joined to parent: parent "/a" with name "b" gives "/a/b", and parent
        // "/" with name "b" gives "/b".
        if (!name.startsWith("/")) {
          String parent = ZoneChanger.this.parent;
          name = (parent.equals("/")?parent:parent+"/") + name;
        }
        Zone zone = Zone.newZone(name);
        int protocol = DefaultProtocol.getSubprotocolNo(
          3,
          (String)protocolCombo.getSelectedItem()
        );
        // The ChangeMembers instance is kept so save can call saveMembers once the zone exists;
        // the OR means a later unchanged member dialog cannot clear the flag.
        changed |= (members = new ChangeMembers(e.getSource(), zone, name, protocol)).isChanged();
      }
    });

    // Register change listener
    ItemListener itemListener = new ItemListener() {
      public void  itemStateChanged(ItemEvent e) {
        changed = true;
      }
    };
    // Registered only after the initial selections are loaded, so loading the zone does not mark
    // the dialog changed.
    protocolCombo.addItemListener(itemListener);
    minStatusCombo.addItemListener(itemListener);
    queryPeersCombo.addItemListener(itemListener);
    allowSubZonesCheck.addItemListener(itemListener);
    statusCombo.addItemListener(itemListener);
    membershipLevelCombo.addItemListener(itemListener);
    maxLevelCombo.addItemListener(itemListener);
    verifyMembersCheck.addItemListener(itemListener);
    noMaxCheck.addItemListener(new ItemListener() {
      public void  itemStateChanged(ItemEvent e) {
        changed = true;
        // Each No-checkbox enables its paired control only while the checkbox is unticked.
        maxMembersField.setEnabled(!noMaxCheck.isSelected());
      }
    });
    noRestrictionCheck.addItemListener(new ItemListener() {
      public void  itemStateChanged(ItemEvent e) {
        changed = true;
        mustBeMemberBrowse.setEnabled(!noRestrictionCheck.isSelected());
      }
    });
    noMaxLevelCheck.addItemListener(new ItemListener() {
      public void  itemStateChanged(ItemEvent e) {
        changed = true;
        maxLevelCombo.setEnabled(!noMaxLevelCheck.isSelected());
      }
    });

    // Labelled Create for a new zone and OK when editing; both paths run save.
    createButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        save();
      }
    });

    chatButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // Saves first so the zone's current settings are written before joining its chat; a save
        // that leaves the dialog open, or a create the protocol refused, joins nothing.
        save();
        if (!isVisible() && (editing || joined)) Main.ui.joinChat(zone);
      }
    });

    cancelButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        onCancel(null);
      }
    });

    helpButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // Opens the help page for this dialog.
        Main.help("ZoneChanger.html");
      }
    });

    // Each extender adds its own controls for this zone; the last argument is true when creating a
    // new zone.
    extenders = Main.getZoneExtenders();
    int size = extenders.size();
    for (int i = 0; i < size; i++) {
      ((ZoneExtender)extenders.elementAt(i)).showOption(zone, extensionsHolder, !editing);
    }
    // The filler takes the remaining rows and nearly all the vertical weight, so the extender rows
    // stay packed at the top of the holder.
    JLabel filler = new JLabel("");
    GridBagConstraints gbcons = new GridBagConstraints();
    gbcons.weightx = 1.0;
    gbcons.weighty = 1000.0;
    gbcons.fill = GridBagConstraints.BOTH;
    gbcons.gridwidth = GridBagConstraints.REMAINDER;
    gbcons.gridheight = GridBagConstraints.REMAINDER;
    extensionsHolder.add(filler, gbcons);

    // For a modal dialog this call blocks until the dialog is hidden, so callers read didJoin and
    // getZone after the constructor returns.
    show();
  }

  /**
   * True after a successful protocol.create, or after tryJoin returned 1 for a changed membership
   * level.
   */
  public boolean didJoin() {
    return joined;
  }

  /**
   * While editing, this is the name passed to the constructor; after a create attempt gets past
   * the empty-name check, it holds whatever save last assigned, up to the full path.
   */
  public String getZone() {
    return name;
  }

  /**
   * Validation failures return with the dialog still open; an unchanged edit, a finished create or
   * a finished change hides it.
   */
  void save() { // If creating a new zone then this is the place to do it
    int oldLevel = 0, newLevel = 0;

    if (editing) {
      if (changed) {
        newLevel = membershipLevelCombo.getSelectedIndex();
        oldLevel = DB.getFlag(zone, 8);
        // Only moves into or out of level 7 are rejected, unless the new level is 0. From 7 to 3:
        // (true) != (false) and 3 != 0, so the combo is reset and save stops. From 7 to 0 the
        // change is allowed.
        if ((oldLevel == 7) != (newLevel == 7) && newLevel != 0) {
          membershipLevelCombo.setSelectedIndex(oldLevel);
          Main.status(1, "Cannot change ownership");
          return;
        }
        // Non-user zones open an update here that saveUpdate closes later; user zones are instead
        // deleted and re-added after protocol.change.
        if (!((Zone)zone[1]).isUserZone()) {
          Main.db.startUpdate(6, zone);
        }
      }
    } else {
      name = nameField.getText();
      if (name.length() == 0) {
        MessageBox.error(Main.ui.getBestWindow(this), "Please enter a name");
        return;
      }
      // Rejects names containing any of the characters listed in the error message.
      if (Str.indexOf(name, "/:.", 0) >= 0) {
        MessageBox.error(Main.ui.getBestWindow(this), "Zone names may not contain \"/\". \":\" or \".\"");
        return;
      }
      // Prefixes the parent the same way as the member-list browse, e.g. "/a" and "b" give "/a/b".
      name = (parent.equals("/")?parent:parent+"/") + name;
      if (Main.db.getZone(name) != null) {
        MessageBox.error(Main.ui.getBestWindow(this), name + " already exists");
        return;
      }
      // Path, protocol and layout are written only at creation; while editing their controls are
      // disabled.
      zone[3] = name;
      zone[9] = new Byte((byte)DefaultProtocol.getSubprotocolNo(
        3,
        (String)protocolCombo.getSelectedItem()
      ));
      zone[10] = Main.db.getLayout(recordsLikeField.getText());
    }
    // -1 means no level cap and stores null; for example, index 2 stores Byte 2.
    int maxLevel = -1;
    if (!noMaxLevelCheck.isSelected()) maxLevel = maxLevelCombo.getSelectedIndex();
    zone[15] = (maxLevel == -1) ? null : new Byte((byte)maxLevel);

    // Extenders save into the row before the changed test, so their isChanged checks below can
    // compare the row they have just written.
    int size = extenders.size();
    for (int i = 0; i < size; i++) {
      ((ZoneExtender)extenders.elementAt(i)).saveOption(zone);
    }
    if (editing) {
      if (!changed) { // Didn't change main properties, but we may have extensions
        int count = extenders.size();
        for (int i = 0; i < count; i++) {
          // Stops at the first extender reporting a change; changed stays false only when none
          // does.
          changed = ((ZoneExtender)extenders.elementAt(i)).isChanged(zone);
          if (changed) break;
        }        
      }
      // Nothing changed: hide without touching the protocol or the database.
      if (!changed) {
        setVisible(false);
        return;
      }
    }

      // Runs for a new zone and for a changed edit; on both paths every owner-editable control is
      // written back into the row.
      zone[5] = descriptionField.getText();
      DB.setOption(
        zone,
        18,
        "-s",
        allowSubZonesCheck.isSelected() ? null : ""
      );
      DB.setOption(
        zone,
        18,
        "chkpeers",
        verifyMembersCheck.isSelected() ? "" : null
      );
      zone[16] = new Byte((byte)minStatusCombo.getSelectedIndex());
      zone[17] = new Byte((byte)queryPeersCombo.getSelectedIndex());
      if (!noMaxCheck.isSelected()) zone[12] = new Long(Util.longValue(maxMembersField.getText()));
      else zone[12] = null;
      zone[14] = new Byte((byte)statusCombo.getSelectedIndex());

      String userParentName;
      Object[] userParent;
      // The restriction is set only when the box is unticked, the field is non-empty and that zone
      // exists; otherwise it is cleared without a message.
      if (!noRestrictionCheck.isSelected() && 
          (userParentName = mustBeMemberField.getText()).length() != 0 &&
          (userParent = Main.db.getZone(userParentName)) != null) {
        rels.userParent = userParent;
      } else rels.userParent = null;

    SubOwner protocol = null;
    try {
      // Any exception from the lookup or the cast ends in this message and leaves the dialog open.
      protocol = (SubOwner)DefaultProtocol.getSubprotocol(DB.getFlag(zone, 9));
    } catch (Exception e) {
      MessageBox.error(Main.ui.getBestWindow(this), "This protocol cannot create a zone");
      return;
    }

    if (editing) {
      // The row is persisted only when the protocol accepts the change.
      if (protocol.change(zone)) {
        if (((Zone)zone[1]).isUserZone()) {
          Main.db.deleteRecord(6,zone, false);
          Main.db.addRecord(6,zone, false);
        } else Main.db.saveUpdate(6, zone);
      }
      // oldLevel and newLevel stay 0 unless an edit with changes read them, so a join is tried
      // only when the membership level was actually changed.
      if (oldLevel != newLevel) {
        if (Main.ui.tryJoin(protocol, zone, newLevel) == 1) {
          joined = true;
        }
      }
    } else {
      // joined doubles as the creation result, which the Chat button checks before joining.
      if (joined = protocol.create(zone)) {
        Main.db.addRecord(6,zone);
        Main.db.takeOwnership(zone, protocol);
        // Repoints the records found under the original name to the new zone.
        relinkRecords(false);
        // the members set in the Member List, now that the zone is there (the protocol invites them)
        if (members != null) members.saveMembers();
      } else relinkRecords(true);
    }

    // The last argument is 1 when editing and 0 when creating; this also runs when the protocol
    // refused a create.
    Main.db.activateZone(zone, null, editing?1:0);
    
    setVisible(false);
  }

  /**
   * undo passes 1 as the final query argument and returns without using the results. Otherwise
   * each matching record in table 7 gets record[4] = zone[1], between startUpdate and saveUpdate.
   */
  private void relinkRecords(boolean undo) { // if creating a new zone, either undo or update the records to point to the new zone
    // Find the records who belong to this new zone and update them
    QueryField[] query = new QueryField[1];
    // Matches records whose field 4 refers to the zone named by originalName.
    query[0] = new QueryField(4,28,Zone.newZone(originalName));
    Vector list = Main.db.query(7,query, -1, undo ? 1 : 0);
    if (undo) return;
    for (int i = 0, size = list.size(); i < size; i++) {
      Object[] record = (Object[])list.elementAt(i);
      Main.db.startUpdate(7, record);
      record[4] = zone[1];
      Main.db.saveUpdate(7, record);
    }    
  }

  /**
   * Set by a successful create or join; read by didJoin and by the Chat button.
   */
  boolean joined;
  /**
   * True when the constructor got a name; it selects the change path in save and onCancel.
   */
  boolean editing;
  /**
   * Set by the listeners and by the extenders' isChanged; an edit with no change closes without
   * saving.
   */
  boolean changed;
  String originalName;
  String name;
  String parent;
  String layout;
  Relatives rels;
  Vector extenders;
  ChangeMembers members;
  int index = -1;
  
  Object[] zone;
  private Object source;
  /**
   * Ensures the inset adjustment and positioning in defaultAddNotify happen only once.
   */
  boolean locationSet = false;

  public void paint(Graphics g) {
    defaultPaint(g);
  }

  public void defaultPaint(Graphics g) {
    super.paint(g);
  }

  public void addNotify() {
    defaultAddNotify();
  }

  public void defaultAddNotify() {
  	// The size is read before the peer exists, so 620x470 is the content size. With insets of left
  	// 4, right 4, top 30 and bottom 4 the window grows to 628x504.
  	Dimension d = getSize();
    super.addNotify();
    if (locationSet) return;
    
    Insets insets = getInsets();
    setSize(insets.left + insets.right + d.width, insets.top + insets.bottom + d.height);
    Main.ui.bestLocation(this, source);
    Component[] components = getComponents();
    // Each direct component of the dialog is shifted by the left and top insets so the absolute
    // bounds are measured inside the frame border.
    for (int i = 0; i < components.length; i++) {
      Point p = components[i].getLocation();
      p.translate(insets.left, insets.top);
      components[i].setLocation(p);
    }
    locationSet = true;
  }

  JPanel mainPanel = new JPanel();
  JTabbedPane tabs = new JTabbedPane();
  JPanel propertiesPanel = new JPanel();
  JTextField nameField = new JTextField();
  JTextField descriptionField = new JTextField();
  JTextField parentField = new JTextField();
  JLabel nameLabel = new JLabel();
  JLabel descriptionLabel = new JLabel();
  JLabel parentLabel = new JLabel();
  JLabel currentStatusLabel = new JLabel();
  JLabel memberCountLabel = new JLabel();
  JLabel recordCountLabel = new JLabel();
    JTextField memberCountField = new JTextField();
    JTextField recordCountField = new JTextField();
  JComboBox membershipLevelCombo = new JComboBox();
  JLabel membershipLevelLabel = new JLabel();
  JPanel extensionsPanel = new JPanel();
  JScrollPane scrollPane = new JScrollPane(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
  JPanel extensionsHolder = new JPanel();
  JPanel advancedPanel = new JPanel();
  JComboBox protocolCombo = new JComboBox();
  JCheckBox allowSubZonesCheck = new JCheckBox();
  JLabel protocolLabel = new JLabel();
  JLabel maxMembersLabel = new JLabel();
  JLabel minStatusLabel = new JLabel();
  JLabel restrictionsLabel = new JLabel();
  JComboBox minStatusCombo = new JComboBox();
    JTextField recordsLikeField = new JTextField();
  JButton recordsLikeBrowse = new JButton();
  JComboBox queryPeersCombo = new JComboBox();
  JCheckBox noMaxCheck = new JCheckBox();
  JTextField maxMembersField = new JTextField();
  JButton memberListBrowse = new JButton();
  JCheckBox verifyMembersCheck = new JCheckBox();
  JComboBox statusCombo = new JComboBox();
  JLabel mustBeMemberLabel = new JLabel();
  JCheckBox noRestrictionCheck = new JCheckBox();
  JCheckBox noMaxLevelCheck = new JCheckBox();
  JTextField mustBeMemberField = new JTextField();
  JButton mustBeMemberBrowse = new JButton();
  JComboBox maxLevelCombo = new JComboBox();
  JLabel maxLevelLabel = new JLabel();
  JLabel filesLabel = new JLabel();
  JLabel memberListLabel = new JLabel();
  JLabel recordsLikeLabel = new JLabel();
  JLabel queryPeersLabel = new JLabel();
  JButton createButton = new JButton();
  JButton chatButton = new JButton();
  JButton cancelButton = new JButton();
  JButton helpButton = new JButton();

  /**
   * Reached from the Cancel button and, through SymWindow, from the window-closing event. Each
   * extender cancels its options, and a create in progress has its records relinked with undo.
   */
  void onCancel(WindowEvent e) {
    int count = extenders.size();
    for (int i = 0; i < count; i++) {
      ((ZoneExtender)extenders.elementAt(i)).cancelOption(zone);
    }

    if (!editing) relinkRecords(true);
    setVisible(false);
  }

  void onClosed(WindowEvent e) {
  }

}
