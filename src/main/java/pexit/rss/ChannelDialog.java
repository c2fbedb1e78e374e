package pexit.rss;

import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import pexit.DefaultDB;
import pexit.EnhancedPanel;
import pexit.Hyperlink;
import pexit.Main;
import pexit.OKCancel;
import pexit.StartWizard;
import pexit.Util;
import pexit.Zone;
import pexit.util.MessageBox;
import pexit.util.Str;

/** This window allows the user to enter a new RSS data feed.
 *  He/she needs to enter a name and a URL address for the feed.
 *  This encompasses everything that is needed to contact the
 *  feed source and extract news from the downloaded RSS feed. */
public class ChannelDialog extends JPanel
{
    // ---------------------------------------------------------------
    // APPLICATION COMPONENTS
    // ---------------------------------------------------------------
    StartWizard wiz;
    EnhancedPanel tComments;

    /** Display this dialog when adding a new RSS feed. */
    public static Window newChannelDialog(Object source) {
        JDialog dlg = new JDialog(Main.ui.getBestFrame(source), "Add an RSS Data Feed");
        dlg.setSize(500, 340);
        dlg.getContentPane().add(new ChannelDialog(null));
        Main.ui.bestLocation(dlg, source);
        return dlg;
    }


    /** Create a dialog to enter a new RSS feed.
	 *  OK creates an empty RSS feed and chat window. */
    public ChannelDialog(StartWizard wiz) {
        this.wiz = wiz;
        tComments = new EnhancedPanel() {
            public boolean isFocusTraversable() {
                return false;
            }
        };
        // ---------------------------------------------------------------
        // USER INTERFACE COMPONENTS
        // ---------------------------------------------------------------
        setLayout(null);
        setSize(500,340);
        add(tName);
        tName.setBounds(180,192,300,26);
        JLabel1.setText("Name of Feed:");
        add(JLabel1);
        JLabel1.setBounds(24,192,156,26);
        JLabel2.setText("URL of Feed:");
        add(JLabel2);
        JLabel2.setBounds(24,228,108,26);
        add(tURL);
        tURL.setBounds(180,228,300,26);
        bPrev.setText("< Back");
        add(bPrev);
        bPrev.setBounds(180+24,264+12,80,26);
        bOK.setText("OK");
        add(bOK);
        bOK.setBounds(180+120,264+12,80,26);
        bCancel.setText("Cancel");
        add(bCancel);
        bCancel.setBounds(180+216,264+12,80,26);
        add(tComments);
        tComments.setBounds(24,12,456,168);

        // ---------------------------------------------------------------
        // APPLICATION INITIALIZATION CODE
        // ---------------------------------------------------------------
        if (wiz == null)
            bPrev.setVisible(false);
        else
            bOK.setLabel("Next >");
         // See what other sites are registered.
        Vector sites = Main.db.getPeers(Client.PROTOCOLNO, 9, false);
        // This repeats the BOTH text instead of using the constant.
        tComments.append("You must enter both a name for the feed and the URL address of the data stream.");
        if (sites.size() > 0) {
            tComments.append("You can search for feeds at the following web sites:");
            tComments.append("");
            int i;
            int n = sites.size();
            for (i=0; i<n; i++) {
                Object[] site = (Object[])sites.elementAt(i);
                String url = (String)site[4];
                Hyperlink h = new Hyperlink(url, url);
                tComments.append(h);
            }
        }
        tComments.append("");
        tComments.append("To receive a feed, select the feed name under /Chat/Chatrooms/Rss and click the Chat button.");
        // ---------------------------------------------------------------
        // EVENT HANDLING CODE
        // ---------------------------------------------------------------
        bPrev.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                wiz.gotoPrevious();
            }
        });
        bOK.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (save()) {
                    // The dialog hides itself when opened standalone; inside the wizard, success
                    // jumps to the wizard's end.
                    if (wiz==null)
                        Main.ui.getWindow(ChannelDialog.this,false).setVisible(false);
                    else
                        wiz.gotoEnd();
                }
            }
        });
        bCancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (wiz==null)
                        Main.ui.getWindow(ChannelDialog.this,false).setVisible(false);
                else
                    wiz.doCancel();
         }
        });
        // The OKCancel listener on both text fields lets Enter and Escape trigger the OK and
        // Cancel buttons.
        OKCancel okc = new OKCancel(bOK, bCancel);
        tName.addKeyListener(okc);
        tURL.addKeyListener(okc);
     }

    public Dimension getPreferredSize() {
        return new Dimension(500,300);
    }

    public Dimension getMinimumSize() {
        return new Dimension(500,300);
    }

    /** When the user hits OK on the channel feed dialog,
     *  this method checks the name and the URL.
     *  If they are valid, then we create a new channel
     *  record and its chat window. */
    private boolean save() {
        String peerName = tName.getText().trim();
        String url = tURL.getText().trim();
        // Both fields are trimmed first, so input of only spaces counts as empty.
        if (peerName.length()==0 || url.length()==0) {
            MessageBox.error("You must enter both a name for the feed and the URL address of the data stream.");
            return false;
        }
        // The name cannot contain slash, colon, period or space; DefaultDB user strings and
        // userToDisplay split on slashes, so a slash in the name would break that split.
        if (Str.indexOf(peerName, "/:. ",0) >= 0) {
            MessageBox.error("The name may not contain spaces, colons, periods or slashes.");
            return false;
        }
        // If an object already exists under this name, complain.
        if (Main.db.getPeer(Client.PROTOCOLNO, peerName, null, false, false, false) != null) {
            MessageBox.error("That name is already in use.");
            return false;
        }

        // Create the feed record and start a chat window for it.
        Object[] rec = Client.newPeer(peerName, url);
        // The return value of fixURL is discarded, so the record keeps the URL as the user typed
        // it.
        Util.fixURL(url);
        // The new peer is added to the RSS zone with the same level arguments used at plugin load,
        // so it appears under the zone at once.
        Main.db.addMember((Zone)Client.rssZone[1], DefaultDB.toUser(rec), 4, 4, false);
        Main.ui.newChatWindow(Client.rssZone, rec); // creates the chat window.
        return true;
    }

    JTextField tName = new JTextField();
    JLabel JLabel1 = new JLabel();
    JLabel JLabel2 = new JLabel();
    JTextField tURL = new JTextField();
    JButton bPrev = new JButton();
    JButton bOK = new JButton();
    JButton bCancel = new JButton();
    private final static String BOTH = "You must enter both a name for the feed and the URL address of the data stream.";
 }
