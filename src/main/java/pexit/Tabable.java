package pexit;

import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagLayout;
import java.awt.event.ActionListener;

/**
 * Tab panels implement this interface.
 */
public interface Tabable extends Popable, Paintable, LastActive {

  /** Called to create the component.
   * @param context the context.
   * @param layout layout manager.
   * @param listener action listener.
   */
  public Component newComponent(int context, GridBagLayout layout, ActionListener listener);

  /**
   * @return get the visual component added.
   */
  public Component getComponent();

  /**
   * @return the table number.
   */
  int getTableNo();

  /**
   * Set the font.
   */
  public void setFont(Font font);

  /**
   * Called to repaint.
   */
  public void refresh();

  /**
   * @return the zone name.
   */
  public String getZoneName();

  /**
   * Get an editable list.
   */
  public EditList getEditList();

  /**
   * Invoked after an add.
   */
  public boolean add(int what, Object[] peer, Object[] zone);

  /**
   * Invoked after a delete.
   */
  public boolean delete(int what, Object[] user);

  /**
   * Set the current selected zone.
   * @param zone to set.
   */
  public void setZone(Object[] zone);

  /**
   * Set the tab number.
   */
  public void setTabNo(int tabNo);

  /**
   * @return the tab number.
   */
  public int getTabNo();

  /**
   * Set the current selected record.
   * @param record the record.
   */
  public void setRecord(Object[] record);

  /**
   * Return whether the records match.
   */
  public boolean match(Object[] ip, Object[] remolecity);

  /**
   * Set whether to force minimal rendering of entries.
   */
  public void setMinimal(boolean on);

  /**
   * Get whether to force minimal rendering of entries.
   */
  public boolean getMinimal();

  /**
   * Set the default focus.
   */
  public void setDefaultFocus();

  /**
   * Called when reactivated.
   */
  public void reactivated();

  /**
   * Get the selection count.
   * @return the selection count or 0.
   */
  public int getSelectionCount();

  /**
   * Get the tab types of the selection.
   */
  public int getSelectionTabTypes();

  /**
   * Update the UI of the component tree.
   */
  public void updateComponentTreeUI();

  /**
   * Lets the tab refuse to close; false keeps it open.
   */
  public boolean okClose();
}
