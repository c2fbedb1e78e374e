/*
 * Plugin contract for the main window: tab selection and labels, an ad panel, single-window mode,
 * per-component visibility, preferences and activation.
 */
package pexit;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;

public interface MainFrame
    extends Plugin
{
    int getTabNo();
    void setTabNo(int tabno);
    String getTabLabel(int tabno);
    Container getAdPanel();

    boolean isInited();
    void setSingleWindow(boolean which);
    Component[] getTabs();
    void setVisible(Component component, boolean show);
    void doPreferences(String name, Rectangle bounds);
    Component getTopComponent();
    void activate();
}
