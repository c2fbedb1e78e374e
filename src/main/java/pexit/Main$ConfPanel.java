/*
 * Setup panel with one tab for each chat protocol of every chat sub-protocol that reports itself
 * unconfigured, plus a Done button that hides the panel through Main. Tabs are built once in the
 * constructor; select switches to a named tab, and close clears Main's stored panel before hiding
 * it.
 */
package pexit;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

import pexit.util.Str;

class Main$ConfPanel
    extends JPanel
{
    JTabbedPane					tabs;

    public Main$ConfPanel()
    {
        setLayout(new BorderLayout());
        tabs = new JTabbedPane();
        add(tabs);

        JPanel doneBar = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        AbstractButton doneButton = new JButton("Done");
        doneBar.add(doneButton);
        add(doneBar, BorderLayout.SOUTH);

        doneButton.addActionListener(new AbstractAction() {
            public void actionPerformed(ActionEvent e)
            {
                Main.accessHideConfPanel();
            }
        });

        // panelSize is the tab pane's current size less its insets, and each setup panel is given
        // this size before its configuration starts.
        Dimension panelSize = tabs.getSize();
        Insets panelInsets = tabs.getInsets();

        panelSize.width -= panelInsets.left + panelInsets.right;
        panelSize.height -= panelInsets.top + panelInsets.bottom;

        // for each unconfigured sub-chat, add a setup tab per chat protocol
        Subprotocol[] subProtocols = DefaultProtocol.getSubProtocols(1);
        // The array position p is what isConfigured receives, so order in the returned array
        // matters.
        for (int p = 0; p < subProtocols.length; p++) {
            if (!((SubChat)subProtocols[p]).isConfigured(p)) {
                String cps = ((SubChat)subProtocols[p]).getChatProtocols();
                if (cps != null) {
                    // getChatProtocols gives comma-separated names; each name becomes a tab title
                    // and is looked up as a sub-protocol number under family 3.
                    Str cpt = new Str(cps, ",");
                    String cp;
                    while ((cp = cpt.getToken()) != null) {
                        JPanel panel = new JPanel();
                        panel.setSize(panelSize);
                        int subProtocolNo = DefaultProtocol.getSubprotocolNo(3, cp);
                        ((SubChat)subProtocols[p]).startConfiguration(panel, subProtocolNo);
                        tabs.addTab(cp, panel);
                    }
                }
            }
        }
    }

    public String getTitle()
    {
        return "Setup";
    }

    public void close()
    {
        // Unlike Done, which only hides, close also clears Main's reference to this panel.
        Main.accessSetConfPanel(null);
        Main.accessHideConfPanel();
    }

    public void select(String tabName)
    {
        if (tabName != null) {
            int tabNo = tabs.indexOfTab(tabName);
            // An unknown name falls back to the first tab, while a null name leaves the selection
            // unchanged.
            tabs.setSelectedIndex(tabNo < 0 ? 0 : tabNo);
        }
    }
}
