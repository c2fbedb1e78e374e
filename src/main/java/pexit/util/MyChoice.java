/*
 * Wraps the choices of a MessageBox in a panel holding either a JList or a JComboBox and reports
 * the selected text.
 */
package pexit.util;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;

import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JPanel;

 class MyChoice extends JPanel
{
	public Component component;
	private final MessageBox box;

	public MyChoice(MessageBox parent, String items[], int defaultIndex)
	{
		super();
		this.box=parent;
	   setLayout(new BorderLayout());
	   // More than 20 items use a list, except where os.name contains win; a negative defaultIndex
	   // leaves nothing selected.
	   if ( items.length > 20 && !MessageBox.onOS("win")) {
	      component = new JList(items);
	      if(defaultIndex >= 0) {
	      	((JList)component).setSelectedIndex(defaultIndex);
	      }
	   } else {
	   	component = new JComboBox(items);
	   	// Only the combo box gets a key listener, so Enter there reports IDOK.
	   	component.addKeyListener(new BoxKeyListener(parent));
	      if(defaultIndex >= 0) {
	      	((JComboBox)component).setSelectedIndex(defaultIndex);
	      }
	   }
	   add(component);
	}

	/**
	 * A list asks for twice its own height; extraLines adds 8 rows to the box for it.
	 */
	public Dimension getPreferredSize()
	{
	   Dimension d = component.getPreferredSize();
	   if (component instanceof JList)
	      d.height *= 2;
	   return d;
	}

	public Dimension getMinimumSize()
	{
	   Dimension d = component.getMinimumSize();
	   if (component instanceof JList)
	      d.height *= 2;
	   return d;
	}

	public int extraLines()
	{
	   return (component instanceof JList) ? 8 : 0;
	}

	public String getSelectedItem()
	{
	   Object o = null;
	   if (component instanceof JList) {
	   	o = ((JList)component).getSelectedValue();
	   } else {
	   	o = ((JComboBox)component).getSelectedItem();
	   }
	   // Null when nothing is selected.
	   return (o != null) ? o.toString() : null;
	}
}//class MyChoice
