/*
 * Shows a modal dialog that collects search filters: a minimum connection speed, a maximum ping
 * time, a response limit and whether to include super- and sub-zones. The constructor lays out the
 * widgets at fixed positions and then shows the dialog, which blocks until OK, Cancel or closing
 * hides it. The caller then reads the getters. The cancelled flag, set by Cancel or by declining
 * changes on close, makes every getter return -1 or false. getQuery turns the speed and ping
 * choices into zero to two QueryField filters.
 */
package pexit;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

/*
 * SearchOptions takes search options.
 */
public class SearchOptions extends JDialog {
	/**
	 * cancelled is checked first by every getter. changed is set by accepted keystrokes or a combo
	 * selection change, and handleClose only asks about changes when it is set.
	 */
	boolean cancelled, changed;
	/**
	 * Keeps defaultAddNotify from adding the insets a second time if addNotify runs again.
	 */
	boolean insetsApplied = false;
	JComboBox connectionSpeed;
	JLabel connectionLabel = new JLabel(), pingLabel = new JLabel();
	JTextField pingField = new JTextField();
	JLabel maxResponsesLabel = new JLabel();
	JTextField maxResponsesField = new JTextField();
	JCheckBox superZonesBox = new JCheckBox();
	JCheckBox subZonesBox = new JCheckBox();
	JButton okButton = new JButton();
	JButton cancelButton = new JButton();

	public SearchOptions(Object window) {
		super (Main.ui.getBestFrame(window), true);
		// Field 8 of the layout holds the connection speed choices.
		Field connectionField = Main.db.getLayout(DB.tableZones[2])
							.values[8];
		// If the field or its values are missing, the combo is empty, so getSelectedIndex gives -1
		// and getMinConnection gives -2, which getQuery omits.
		if (connectionField != null && connectionField.values != null)
			connectionSpeed = new JComboBox(connectionField.values);
		else connectionSpeed = new JComboBox();
		Container c = getContentPane();
		c.setLayout(null);
		// This size excludes the window insets; defaultAddNotify adds them once the insets are
		// known.
		setSize(331,235);
		setVisible(false);
		c.add(connectionSpeed);
		connectionSpeed.setBounds(216,12,100,25);
		connectionLabel.setText("Connection Speed at Least:");
		c.add(connectionLabel);
		connectionLabel.setBounds(12,12,180,24);
		pingLabel.setText("Ping Time at Most:");
		c.add(pingLabel);
		pingLabel.setBounds(12,48,180,24);
		c.add(pingField);
		pingField.setBounds(216,48,100,26);
		maxResponsesLabel.setText("Maximum Number of Responses:");
		c.add(maxResponsesLabel);
		maxResponsesLabel.setBounds(12,84,204,24);
		c.add(maxResponsesField);
		maxResponsesField.setBounds(216,84,100,26);
		superZonesBox.setLabel("Include SuperZones in queries");
		c.add(superZonesBox);
		superZonesBox.setBounds(12,120,200,26);
		subZonesBox.setLabel("Include SubZones in queries");
		subZonesBox.setSelected(true);
		c.add(subZonesBox);
		subZonesBox.setBounds(12,156,200,26);
		okButton.setLabel("OK");
		c.add(okButton);
		okButton.setBounds(132,192,84,26);
		cancelButton.setLabel("Cancel");
		c.add(cancelButton);
		cancelButton.setBounds(228,192,84,26);
		setTitle("Search Options");
		addWindowListener(new WindowAdapter() {
					public void windowClosing(WindowEvent e) {
						if (e.getSource() == SearchOptions.this)
							handleClose(e);
					}
				});
		Main.ui.bestLocation(this, window);
		setForeground(Main.ui.getForeground());
		setBackground(Main.ui.getBackground());
		// Only typed digits and control keys reach the two number fields; other typed characters
		// are consumed.
		KeyAdapter number = new KeyAdapter() {
				public void keyTyped(KeyEvent e) {
					char c = e.getKeyChar();
					// Backspace, delete and similar control characters still pass, so the fields
					// can be edited; the getters still guard parsing and return -1 on bad text.
					if (c == KeyEvent.CHAR_UNDEFINED ||
							Character.isISOControl(c) || Character.isDigit(c))
						changed = true;
					else e.consume();
				}
			};
		pingField.addKeyListener(number);
		maxResponsesField.addKeyListener(number);
		OKCancel k = new OKCancel(okButton, cancelButton);
		connectionSpeed.addKeyListener(k);
		pingField.addKeyListener(k);
		maxResponsesField.addKeyListener(k);
		superZonesBox.addKeyListener(k);
		subZonesBox.addKeyListener(k);
		// The ItemListener records user interaction with the JComboBox.
		connectionSpeed.addItemListener(new ItemListener() {
				public void itemStateChanged(ItemEvent e) {
					changed = true;
				}
			});
		okButton.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						// OK only hides the dialog; cancelled stays false, so the getters return
						// the entered values.
						setVisible(false);
					}
				});
		cancelButton.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						cancelled = true;
						setVisible(false);
					}
				});
		// A modal dialog's show blocks here until one of the handlers hides it.
		show();
	}

	public QueryField[] getQuery() {
		int cs = getMinConnection(), ping = getMaxPing();
		int size = 0;
		if (cs >= 0) size++;
		if (ping >= 0) size++;
		// When both filters are unset, an empty array is returned rather than null.
		if (size == 0) return new QueryField[] {};
		QueryField[] result = new QueryField[size];
		int i = 0;
		// For example, combo index 3 gives cs 2 and adds QueryField(11, 9, Byte 2); index 0 gives
		// -1 and adds nothing.
		if (cs >= 0)
			result[i++] = new QueryField(11, 9,
										new Byte((byte) cs));
		if (ping >= 0) // Leave out if null due to cancel.
			result[i++] = new QueryField(12, 18, new Long(ping));
		return result;
	}

	/**
	 * @return maximum number of responses, -1 for no limit
	 */
	public int getMax() {
		if (cancelled) return -1;
		String s = maxResponsesField.getText();
		// An empty field means no limit; text too large for an int also falls to -1 through the
		// catch.
		if (s.length() == 0) return -1;
		try {
			return Integer.parseInt(s);
		} catch (NumberFormatException ex) {
			return -1;
		}
	}

	/**
	 * @return the minimum connection speed
	 */
	public int getMinConnection() {
		if (cancelled) return -1;
		// The first entry stands for no preference: index 0 maps to -1, which getQuery skips, and
		// index 1 maps to 0.
		return connectionSpeed.getSelectedIndex() - 1;
		// The "constant" is to allow for null entry being 0.
	}

	/**
	 * @return the maximum ping response time, -1 for cancelled or empty
	 */
	public int getMaxPing() {
		if (cancelled) return -1;
		String s = pingField.getText();
		if (s.length() == 0) return -1;
		try {
			return Integer.parseInt(s);
		} catch (NumberFormatException ex) {
			return -1;
		}
	}

	/**
	 * @return true iff SuperZones should be included in query
	 */
	public boolean getIncludeSuperZones() {
		return cancelled ? false : superZonesBox.isSelected();
	}

	/**
	 * @return true iff SubZones should be included in query
	 */
	public boolean getIncludeSubZones() {
		return cancelled ? false : subZonesBox.isSelected();
	}

	/*
	 * Paint ourselves
	 */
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
		// Need to store our size because insets are not available until later
		Dimension d = getSize();
		// The peer is created here, and getInsets is only meaningful after that.
		super.addNotify();
		if (insetsApplied)
			return;
		Insets ins = getInsets();
		// For example, insets of 4, 4, 23 and 4 (left, right, top, bottom) grow 331x235 to
		// 339x262, so the content area keeps its designed size.
		setSize(ins.left + ins.right + d.width, ins.top + ins.bottom + d.height);
		Component[] children = getComponents();
		for(int i = 0; i <children.length;i++) {
			Point l = children[i].getLocation();
			// Each direct child of the dialog moves right and down by the insets, so one at (0,0)
			// moves to (4,23).
			l.translate(ins.left, ins.top);
			children[i].setLocation(l);
		}
		insetsApplied = true;
	}

	/*
	 * Exit our window
	 */
	void handleClose(WindowEvent e) {
		// YES keeps the edits. NO marks the dialog cancelled so the getters ignore them. Any other
		// answer returns without hiding, leaving the dialog open.
		if (changed)
			switch (Main.okChanges()) {
			case JOptionPane.YES_OPTION: break;
			case JOptionPane.NO_OPTION: cancelled = true; break;
			default: return;
			}
		setVisible(false);
	}
}
