package pexit;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.BitSet;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import pexit.util.MessageBox;
import pexit.util.Str;

/**
 * The Configurator is a generic component that shows configuration parameters on the screen
 * and lets the user edit them. Flexible parameters are shown in an editable list, simple ones
 * as a form of labels and fields.
 * <p>
 * A heading string of the form "col1!col2" is split at the "!" into two bold headings placed
 * above the labels and the fields.
 * <p>
 * The fields of a parameter record used here are
 * <table border>
 *<tr><th> # </th><th> Field </th></tr>
 *<tr>   <td>4</td> <td>ID</td>  </tr>
 *<tr>   <td>5</td> <td>Value (String, Number or Boolean)</td>  </tr>
 *<tr>   <td>6</td> <td>Label</td>  </tr>
 *<tr>   <td>7</td> <td>Minimum value</td>  </tr>
 *<tr>   <td>8</td> <td>Maximum value, or a custom component</td>  </tr>
 *<tr>   <td>9</td> <td>Display flag</td>  </tr>
 * </table>
 */
public class Configurator
		implements
			LastActive {
	// the vector of parameters
	private Vector records;
	@SuppressWarnings("all")
	private Hashtable keys;
	private SimpleParameters parameters;
	private int lineCount;
	private JPanel panel;
	
	private EditList list = new EditList();

	private BitSet changed = new BitSet();
	private byte[] types;

	protected int lastActive = -1;

	public Configurator(Container parent, Vector records,
			SimpleParameters parameters) {
		this(parent, records, parameters, null, true);
	}

	@SuppressWarnings("all")
	public Configurator(Container parent, Vector records,
			SimpleParameters parameters, String headings, boolean canEnter) {
		this.parameters = parameters;
		this.records = records;

		if (parameters instanceof FlexParameters) {
			setupFlex(parent, headings, canEnter);
		} else {
			setupSimple(parent, headings);
		}
	} // constructor

	private void setupFlex(Container parent, String headings, boolean canDelete) {
		Dimension bSize = new Dimension(80, 26);
		int indent = 4;
		Dimension size = parent.getSize();
		size.width -= 2 * indent;
		size.height -= 2 * indent;
		parent.setLayout(new BorderLayout());
		list = new EditList();
		list.setBounds(indent, indent, size.width - 2 * indent, size.height
				- bSize.height - indent * 3); // make a hole at the bottom
		parent.add(list);
		Container southPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		parent.add(southPanel, BorderLayout.SOUTH);

		if (canDelete) {
			JButton addB = new JButton("Add");
			addB.setBounds(size.width - 3 * (bSize.width + indent), size.height
					- bSize.height - indent, bSize.width, bSize.height);
			southPanel.add(addB);
			JButton remB = new JButton("Remove");
			remB.setBounds(size.width - 2 * (bSize.width + indent),
					size.height - bSize.height - indent, bSize.width,
					bSize.height);
			southPanel.add(remB);
			addB.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent evt) {
					if (((FlexParameters) parameters).addRow(list))
						Main.status(3, "Blank row added");
				}
			});
			remB.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent evt) {
					int r = list.getSelectedRow();
					if (r < 0) {
						MessageBox.error(Main.ui.getBestWindow(evt.getSource()), "Please choose a row to remove");
						return;
					} // if no row is selected
					list.deleteRow(r);
					Main.status(3, "Removed");
				} // actionPerformed()
			});
		} // if allowed to add and remove items

		JButton applyB = new JButton("Apply");
		applyB.setBounds(size.width - (bSize.width + indent), size.height
				- bSize.height - indent, bSize.width, bSize.height);
		southPanel.add(applyB);

		// add the values to the list
		types = new byte[1]; // one type for all rows
		Object[] tmpItem = ((FlexParameters) parameters).newParameter();
		String elements = (String) tmpItem[6];
		// Without headings in the blank parameter, "Name!Value" is used; a single heading gets
		// "Value" appended as the second column.
		if (elements == null || elements.length() == 0)
			elements = headings == null ? "Name!Value" : headings;

		if (elements.indexOf('!') < 0)
			elements = elements + "!Value";

		list.setZone(Main.db.getZone(((Number) tmpItem[0]).intValue()));
		list.setEditable(true);
		Str labels = new Str(elements, "!");
		String nextLabel;
		// Column 0 holds the ID and is never shown; each heading token maps to the next column,
		// and an empty token hides its column.
		list.setVisible(0, false); // ID is always invisible
		int col = 1;
		while ((nextLabel = labels.getToken()) != null) {
			if (nextLabel.length() == 0)
				list.setVisible(col, false);
			else {
				list.setEditable(col, true);
				list.setHeading(nextLabel, col);
			} // else set button heading
			col++;
		} // while there are more labels
		// go over rest, make them invisible
		int cCount = list.getColumns();
		while (col < cCount)
			list.setVisible(col++, false);
		list.newWidths(); // update list headings

		types[0] = typeOf(tmpItem[5]);
		list.setList(records);

		applyB.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent a) {
				applyFlex();
			}
		}); // applyB
	} // setupFlex()

	public boolean applyFlex() {
		boolean result = true;

		list.updator.cleanup();
		// now find the to-be-deleted records
		Object[] noGood;
		// 67108864 marks deleted rows; each is removed from the database and from orig before
		// changes are applied, so later row indexes refer to the surviving list.
		int row = list.updator.findEdit(67108864, 0, -1);
		while (row >= 0) {
			noGood = (Object[]) ((EditOperation) list.updator.changes
					.elementAt(row)).value;
			Main.db.deleteRecord(0, noGood);
			list.orig.removeElement(noGood);
			row = list.updator.findEdit(67108864, row + 1, -1);
		} // check for each deletion

		// now do the changes and additions
		noGood = null; // will contain old values
		String err;
		int flags;
		int r = list.getRows();
		for (row = 0; row < r; row++) {
			Object[] tmp = list.getRecord(row);
			flags = list.updator.rowFlag(row);
			// 33554432 marks a new row and 100663296 a changed one; other rows are left untouched.
			if ((flags == 33554432 || flags == 100663296)) {
				if (flags == 100663296)
					noGood = (Object[]) list.orig.elementAt(row);
				else if (list.isDefault(row))
					continue;

				// set the ID of new rows and of rows whose ID changed
				if (flags == 33554432
						|| noGood[4].equals(tmp[4]) == false) {
					err = ((FlexParameters) parameters).setID(tmp[4]);
					if (err != null) {
						// The error text is written into column 1 of the row so the user sees it
						// in place; the row is not saved.
						list.setValue(row, 1, err);
						result = false;
						continue;
					} // if didn't set ID
				} // ID changed

				// now check the value
				err = validateAndSet(list, types[0], tmp, (String) tmp[5],
						null, null);
				if (err != null) {
					list.setValue(row, 2, err);
					result = false;
				} else {
					if (flags == 100663296) {
						// The old record is deleted before the new one is added so the database
						// never holds both versions.
						Main.db.deleteRecord(0, noGood);
						list.orig.setElementAt(tmp, row);
					} // if delete old version
					else
						list.orig.addElement(tmp);
					Main.db.addRecord(0, tmp);
				} // else if no error
			} // if row is new or changed
		} // for each row in list

		// Turning recording off and on again resets the change log, so the next Apply starts with
		// no pending edits.
		list.updator.setRecording(false);
		list.updator.setRecording(true);

		return result;
	} // applyFlex()

	private void setupSimple(Container parent, String headings) {
		GridBagLayout layout = new GridBagLayout();
		GridBagConstraints c = new GridBagConstraints();
		parent.setLayout(layout);
		panel = new JPanel(layout);
		Component scroll = new JScrollPane(panel);
		scroll.setBounds(parent.getBounds());

		c.weightx = 1.0;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.BOTH;
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.insets = new java.awt.Insets(2, 2, 2, 2);
		c.anchor = GridBagConstraints.NORTHWEST;
		layout.setConstraints(scroll, c);
		parent.add(scroll);
		c.fill = GridBagConstraints.NONE;
		c.weightx = 0.0;
		c.weighty = 0.0;
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.anchor = GridBagConstraints.SOUTHEAST;

		if (parameters instanceof InstantParameters == false) {
			AbstractButton applyB = new JButton("Apply");
			layout.setConstraints(applyB, c);
			parent.add(applyB);
			applyB.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					applySimple();
				}
			}); // applyB
		} // if not auto-updated

		c.weighty = 0.0;
		c.ipadx = 0;
		c.anchor = GridBagConstraints.WEST;
		String tmp;

		KeyAdapter numChange = new KeyAdapter() {
			@Override
			public void keyTyped(KeyEvent e) {
				char c = e.getKeyChar();
				if (Character.isDigit(c) || Character.isISOControl(c))
					return;
				e.consume();
			}
		};

		ItemListener itemManager = new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent evt) {
				Component comp = (Component) evt.getSource();
				componentChanged(comp, getKey(comp));
			}
		};

		ChangeListener changeManager = new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				final Component rpt = (Component) e.getSource();
				componentChanged(rpt, getKey(rpt));
			}
		};

		ActionListener actionManager = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				final Component rpt = (Component) e.getSource();
				componentChanged(rpt, getKey(rpt));
			}
		};

		java.awt.event.FocusAdapter focusManager = new java.awt.event.FocusAdapter() {
			@Override
			public void focusLost(java.awt.event.FocusEvent ev) {
				Component rpt = (Component) ev.getSource();
				componentChanged(rpt, getKey(rpt));
			}
		};
		c.fill = GridBagConstraints.BOTH;
		if (headings != null) {
			int divider = headings.indexOf('!');
			c.gridwidth = 1;
			c.weightx = 2.0;
			Font font = Main.getFrame().getFont();
			if (font != null)
				font = new Font(font.getName(), Font.BOLD, font.getSize());
			JComponent hl = new JLabel(
					divider < 0 ? headings : headings.substring(0, divider));
			if (font != null)
				hl.setFont(font);
			panel.add(hl, c);
			if (divider >= 0) {
				c.gridwidth = GridBagConstraints.REMAINDER;
				c.weightx = 1.0;
				hl = new JLabel(headings.substring(divider + 1));
				if (font != null)
					hl.setFont(font);
				panel.add(hl, c);
			} // if there is a second heading
		} // if there was a heading at the top

		if (parameters instanceof InstantParameters) {
			keys = new Hashtable();
		} // if need to keep track of parameter IDs

		int n = records.size();
		types = new byte[n];
		JLabel lab;
		boolean doLabel; // instead of field
		for (int i = 0; i < n; i++) {
			Object[] item = (Object[]) records.elementAt(i);
			if (item == null)
				continue; // in case of blanks

			int flags = DB.getFlag(item, 9);
			// hidden parameters are not shown
			if (flags == 1)
				continue; // skip this one

			tmp = (String) item[6];
			if (tmp == null)
				tmp = "";
			types[i] = typeOf(item[5]);

			int count = Str.count(tmp, '\n') + 1; // number of items in label
			lineCount += count + 1; // number of lines + 1
			int lPos = 0; // position of last newline
			int lastNL = tmp.length();
			c.gridwidth = 1;
			// The second condition lets an empty label run the loop once, so the parameter still
			// gets its field.
			while (lPos < lastNL || (lPos == 0 && lastNL == 0)) {
				// add multiple rows for newlines inside label
				c.gridwidth = GridBagConstraints.RELATIVE;
				c.weightx = 2.0;
				int nNL = tmp.indexOf('\n', lPos);
				if (nNL < 0)
					nNL = lastNL;
				// An empty label adds no JLabel, so the field sits alone in that row.
				if (lastNL > 0) {
					lab = new JLabel(tmp.substring(lPos, nNL));
					panel.add(lab, c);
				}
				// Only the first line of a multi-line label gets the field at its right; later
				// lines are labels only.
				doLabel = lPos != 0;

				lPos = nNL + 1;
				if (doLabel)
					continue; // don't display extra fields

				// place field at right of first line
				try {
					c.gridwidth = GridBagConstraints.REMAINDER;
					c.weightx = 1;
					Component keyBox;
					// A Component in slot 8 replaces the built-in editor; slot 8 then holds no
					// maximum.
					if (item.length > 8 && item[8] instanceof Component)
						keyBox = (Component) item[8];
					else if (types[i] == -1) {
						keyBox = new JCheckBox("",
								item[5] == null
										? false
										: ((Boolean) item[5]).booleanValue());
						((JCheckBox) keyBox).addChangeListener(changeManager);
					} // if check box
					else {
						String[] choices = null;
						// Only byte-typed values can be shown as a choice list, with the byte used
						// as the selected index.
						if (types[i] == 1)
							choices = parameters.getChoices(item[4]);
						if (choices != null) {
							keyBox = new JComboBox();
							for (int n1 = 0; n1 < choices.length; n1++)
								((JComboBox) keyBox).addItem(choices[n1]);
							if (item[5] != null)
								((JComboBox) keyBox)
										.setSelectedIndex(Util.intValue(item[5]));
							((JComboBox) keyBox).addItemListener(itemManager);
						} // if there's a list
						else {
							keyBox = new JTextField(
									item[5] == null ? "" : item[5].toString());
							// Numeric text fields drop any typed character other than digits and
							// control keys, so a minus sign or decimal point cannot be typed.
							if (item[5] instanceof Number)
								((JTextField) keyBox).addKeyListener(numChange);
							((JTextField) keyBox).addActionListener(actionManager);
							((JTextField) keyBox).addFocusListener(focusManager);
						} // not a list
					} // not a check box
					// Flag 2 shows the parameter but disables its editor.
					if (flags == 2)
						keyBox.setEnabled(false);
					// Instant parameters map each editor to its parameter ID so listener events
					// can save straight away.
					if (parameters instanceof InstantParameters) {
						keys.put(keyBox, item[4]);
					} // if need to keep track of parameter IDs
					panel.add(keyBox, c);
				} // try
				catch (Exception ex) {
				} // catch
			} // while there are more tags
		} // append new labels

		// The empty label takes all remaining vertical space, pushing the fields to the top.
		JLabel summoner = new JLabel(""); // for background
		c.weighty = 1.0;
		c.fill = GridBagConstraints.BOTH;
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.gridheight = GridBagConstraints.REMAINDER;
		layout.setConstraints(summoner, c);
		panel.add(summoner);
	} // setupSimple

	/**
	 * Returns null for non-instant parameters, which tells componentChanged to mark the field
	 * instead of saving.
	 */
	private Object getKey(Component comp) {
		if (parameters instanceof InstantParameters == false)
			return null;
		return keys.get(comp);
	}

	/**
	 * Type codes: 0 string, 1 byte, 2 other integer, 3 double, -1 boolean; unknown types are
	 * treated as strings.
	 */
	private byte typeOf(Object obj) {
		byte out;
		if (obj instanceof String)
			out = 0;
		else if (obj instanceof Byte)
			out = 1;
		else if (obj instanceof Double)
			out = 3;
		else if (obj instanceof Number)
			out = 2;
		else if (obj instanceof Boolean)
			out = -1;
		else
			out = 0;
		return out;
	} // typeOf(Object)

	public boolean applySimple() {
		String err;
		boolean result = true;
		Component[] c = panel.getComponents();
		int textI = 0; // keeps track of text index
		for (int i = 0; i < c.length; i++) {
			// Labels and other plain components are skipped without advancing textI, while
			// ConfiguratorComponents advance it so their record slot is consumed.
			if (c[i] instanceof JTextField == false && c[i] instanceof JCheckBox == false
					&& c[i] instanceof JComboBox == false) {
				if (c[i] instanceof ConfiguratorComponent) {
					((ConfiguratorComponent) c[i]).apply();
					textI++;
				} // if using a custom component
				continue;
			} // if not interesting
			// changed is indexed by the count of fields and custom components seen so far, not by
			// panel position; recordIndex maps this count to the record index.
			if (changed.get(textI)) {
				Number num = null;
				String str = null;
				Boolean bool = null;
				if (c[i] instanceof JTextField)
					str = ((JTextField) c[i]).getText();
				else if (c[i] instanceof JComboBox)
					num = new Byte(
							(byte) ((JComboBox) c[i]).getSelectedIndex());
				else
					bool = new Boolean(((JCheckBox) c[i]).isSelected());
				// textI counts shown fields; recordIndex skips hidden and null records to find
				// the matching record.
				int rec = recordIndex(textI);
				Object[] item = (Object[]) records.elementAt(rec);
				err = validateAndSet(panel, types[rec], item, str, num, bool);
				if (err != null) {
					if (c[i] instanceof JTextField)
						((JTextField) c[i]).setText(err);
					Main.db.setParameter(item);
					result = false;
				} // if error occurred
				changed.clear(textI);
			} // if text field has changed
			textI++;
		} // update panel components
		return result;
	} // applySimple()

	private int recordIndex(int textI) {
		int left = textI;
		for (int i = 0; i < records.size(); i++) {
			Object[] item = (Object[]) records.elementAt(i);
			if (item == null || DB.getFlag(item, 9) == 1)
				continue;
			if (left-- == 0)
				return i;
		}
		return textI;
	} // recordIndex(int)

	private String validateAndSet(Object comp, byte t, Object[] item, String str,
			Number num, Boolean bool) {
		Object val = null;
		long parsed;
		switch (t) {
		case -1 :
			val = bool;
			break;
		case 0 :
			val = str;
			break;
		case 1 :
		case 2 :
			// ensure this is a byte or short integer
			parsed = (num != null ? num.longValue() : Util.longValue(str));
			try {
				if (parsed < ((Number) item[7]).longValue()) {
					str = item[7].toString();
					MessageBox.error(Main.ui.getBestWindow(comp),
							item[6] + "\n"
									+ "must be at least " + str);
					// Breaking here leaves val null, so nothing is set and the message text is
					// returned as the error.
					break; // too small
				}

				if (parsed > ((Number) item[8]).longValue()) {
					str = item[8].toString();
					MessageBox.error(Main.ui.getBestWindow(comp),
							item[6] + "\n" + "must be at most " + str);
					break; // too large
				}
			} catch (Exception ex) {
			} // catch
			// For bytes the cast keeps only the low 8 bits, so a value of 300 with no range set is
			// stored as 44.
			val = t == 1 ? (Object) new Byte((byte) parsed) : (Object) new Long(parsed);
			break;

		case 3 :
			double dve = Util.doubleValue(str);
			try {
				if (dve < ((Double) item[7]).doubleValue()) {
					str = item[7].toString();
					MessageBox.error(Main.ui.getBestWindow(comp),
							item[6] + "\n"
									+ "must be at least " + str);
					break; // too small
				}

				if (dve > ((Double) item[8]).doubleValue()) {
					str = item[8].toString();
					MessageBox.error(Main.ui.getBestWindow(comp),
							item[6] + "\n" + "must be at most " + str);
					break; // too large
				}
			} catch (Exception ex) {
			} // catch
			val = new Double(dve);
			break;
		} // switch

		if (val != null) {
			// The parameter object may refuse the value; item[5] is updated only when it returns
			// no error.
			str = parameters.setParameter(item[4], val);
			if (str == null)
				item[5] = val;
		}
		return str;
	} // validateAndSet()

	/**
	 * A non-null id means instant parameters, saved at once; otherwise the field is only marked
	 * changed until Apply.
	 */
	void componentChanged(Component comp, Object id) {
		if (id != null) {
			Object val = null;
			if (comp instanceof JTextField)
				val = ((JTextField) comp).getText();
			else if (comp instanceof JComboBox)
				val = new Byte((byte) ((JComboBox) comp).getSelectedIndex());
			else if (comp instanceof JCheckBox)
				val = new Boolean(((JCheckBox) comp).isSelected());
			parameters.setParameter(id, val);
		} // if auto-updated
		else {
			Component[] c = panel.getComponents();
			int textI = 0; // keeps track of text index
			for (int i = 0; i < c.length; i++) {
				// This walk must count components the same way as applySimple, or the changed bit
				// lands on the wrong record.
				if (c[i] instanceof JTextField == false && c[i] instanceof JComboBox == false
						&& c[i] instanceof JCheckBox == false) {
					if (c[i] instanceof ConfiguratorComponent) {
						textI++;
					} // if using a custom component
					continue;
				} // if not interesting
				if (c[i] == comp) {
					changed.set(textI);
					break;
				} // if we've found the field
				textI++;
			} // while there are more components to check
		} // else not auto-updated
	} // componentChanged(Component, Object)

	public void updateValue(int n, Object newVal) {
		Component[] c = panel.getComponents();
		int textI = 0, i = 0; // keeps track of text index
		while (i < c.length) {
			// Every non-label component, including the Apply button if present in the panel,
			// counts toward n; labels from multi-line text are skipped.
			if (c[i] instanceof JLabel == false && textI++ == n)
				break;
			i++;
		} // while not found yet
		if (i >= c.length)
			return;

		// A Component replaces the editor at the same position, keeping the grid order.
		if (newVal instanceof Component) {
			panel.remove(i);
			panel.add((Component) newVal, i);
		} else {
			if (c[i] instanceof ConfiguratorComponent) {
				((ConfiguratorComponent) c[i]).changedValue(newVal);
			} // if using a custom component
			else if (c[i] instanceof JTextField)
				((JTextField) c[i]).setText(newVal.toString());
			else if (c[i] instanceof JComboBox) {
				if (newVal instanceof Number)
					((JComboBox) c[i])
							.setSelectedIndex(((Number) newVal).intValue());
				else
					((JComboBox) c[i]).setSelectedItem(newVal.toString());
			} else if (c[i] instanceof JCheckBox)
				((JCheckBox) c[i]).setSelected(Util.booleanValue(newVal));
			else if (c[i] instanceof JButton)
				((JButton) c[i]).setLabel(newVal.toString());
			c[i].repaint();
		} // only one component gets updated
	} // updateValue(int, Object)

	static boolean endConfiguration(Vector records) {
		return true;
	} // endConfiguration(Vector)

	public void setLastActive(int li) {
		lastActive = li;
	}

	public int getLastActive() {
		return lastActive;
	}

	static EditList listOf(Configurator cfg) {
		return cfg.list;
	}

	static SimpleParameters parametersOf(Configurator cfg) {
		return cfg.parameters;
	}

	static Object keyOf(Configurator cfg, Component comp) {
		return cfg.getKey(comp);
	}
} // Configurator
