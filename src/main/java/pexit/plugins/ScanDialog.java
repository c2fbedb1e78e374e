/*
 * Shows a modal dialog that gathers the settings for a background file scan: a directory, a suffix
 * text such as .gif,.jpg,.jpeg, whether to include subdirectories, whether to place records by
 * suffix zone, and an optional sample record. The constructor lays out the controls, presets the
 * suffix from the zone, wires the listeners and then blocks in show() until Scan, Cancel or
 * closing hides the dialog. Afterwards the caller reads directory, which is null unless Scan
 * succeeded, plus suffix, the checkbox getters and sampleList.
 */
package pexit.plugins;

import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JTextField;

import pexit.DefaultDB;
import pexit.EditList;
import pexit.Main;
import pexit.MultiList;
import pexit.OKCancel;
import pexit.util.MessageBox;

public class ScanDialog extends JDialog
{
    String directory; /* null on cancel */

    String suffix;

    Object[] zone;

    /**
     * Set after the first inset adjustment, so a repeated addNotify does not grow the dialog
     * again.
     */
    boolean adjusted = false;

    JTextField dirField = new JTextField();

    JButton browseButton = new JButton();

    JCheckBox subdirCheck = new JCheckBox();

    JTextField suffixField = new JTextField();

    JCheckBox allZonesCheck = new JCheckBox();

    /**
     * refresh is a no-op that returns false; the ScanDisk plugin later reads the sample as this
     * list's record 0.
     */
    EditList sampleList = new EditList()
    {
        public boolean refresh(boolean force)
        {
            return false;
        }
    };

    JLabel dirLabel = new JLabel();

    JLabel suffixLabel = new JLabel();

    JButton scanButton = new JButton();

    JButton cancelButton = new JButton();

    JLabel sampleLabel = new JLabel();

    JLabel noteLabel = new JLabel();

    JButton helpButton = new JButton();

    public ScanDialog(Object where, Object[] newZone)
    {
        // The true argument makes the dialog modal, which is what lets the constructor wait in
        // show() for the user's choice.
        super(Main.ui.getBestFrame(where), true);
        zone = newZone;
        Container container = getContentPane();
        // With no layout manager, each setBounds below is an absolute pixel position;
        // defaultAddNotify later shifts the dialog's children by the window insets.
        container.setLayout(null);
        setSize(620, 384);
        setVisible(false);
        container.add(dirField);
        dirField.setBounds(156, 24, 156, 26);
        browseButton.setLabel("Browse");
        container.add(browseButton);
        browseButton.setBounds(324, 24, 80, 26);
        subdirCheck.setLabel("Include Subdirectories?");
        container.add(subdirCheck);
        subdirCheck.setBounds(432, 24, 160, 26);
        suffixField.setText(".txt");
        container.add(suffixField);
        suffixField.setBounds(156, 72, 80, 26);
        allZonesCheck
                .setLabel("Create each record in the appropriate zone based on the file's suffix,");
        container.add(allZonesCheck);
        allZonesCheck.setBounds(12, 120, 400, 26);
        ((Container) sampleList).setLayout(null);
        container.add(sampleList);
        ((MultiList) sampleList).setBounds(12, 204, 600, 60);
        dirLabel.setText("Directory tree to Scan:");
        container.add(dirLabel);
        dirLabel.setBounds(12, 24, 132, 26);
        suffixLabel.setText("File Suffix:");
        container.add(suffixLabel);
        suffixLabel.setBounds(12, 72, 72, 26);
        scanButton.setLabel("Scan");
        container.add(scanButton);
        scanButton.setBounds(312, 336, 80, 26);
        cancelButton.setLabel("Cancel");
        container.add(cancelButton);
        cancelButton.setBounds(420, 336, 80, 26);
        sampleLabel.setText("or Enter a Sample Record for the Current Zone:");
        container.add(sampleLabel);
        sampleLabel.setBounds(12, 168, 400, 26);
        helpButton.setLabel("Help");
        container.add(helpButton);
        helpButton.setBounds(528, 336, 80, 26);
        setTitle("Scan For Files");
        noteLabel.setText("Note that file scanning will be performed in the background.");
        container.add(noteLabel);
        noteLabel.setBounds(12, 288, 400, 26);

        addWindowListener(new WindowAdapter()
        {
            public void windowClosing(WindowEvent winEvent)
            {
                if(winEvent.getSource() == ScanDialog.this)
                    ScanDialog.this.onClose(winEvent);
            }
        });

        // After positioning, the suffix is preset from newZone[3]: for example /Search/File/Image
        // gives .gif,.jpg,.jpeg and an unlisted zone gives .*, so newZone needs at least four
        // elements with a non-null element 3.
        Main.ui.bestLocation(this, where);
        // Set the initial state. Compute suffix.
        if(newZone[3].equals("/Search/File/Audio"))
            suffixField.setText(".mp3");
        else if(newZone[3].equals("/Search/File/Video"))
            suffixField.setText(".avi");
        else if(newZone[3].equals("/Search/File/Image"))
            suffixField.setText(".gif,.jpg,.jpeg");
        else if(newZone[3].equals("/Search/File/Text"))
            suffixField.setText(".txt");
        else
            suffixField.setText(".*");
        setTitle("Scan Files into Zone " + newZone[3]);
        sampleList.setEditable(true);
        sampleList.setTableNo(1);
        sampleList.setZone(newZone);
        sampleList.clear();
        sampleList.pressedRow(99999);

        browseButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent ev)
            {
                Cursor oldWait = getCursor();

                setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                JFileChooser chooser = new JFileChooser();

                chooser.setDialogTitle("Choose a Directory");
                chooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
                // Files may be chosen as well as directories, because choosing a file also sets
                // the suffix below.
                chooser.setSelectedFile(new File(Main.getDownloads()));
                if(chooser.showOpenDialog(ScanDialog.this) == JFileChooser.APPROVE_OPTION)
                {
                    // Search for a valid file.
                    String fileName = chooser.getSelectedFile().getAbsolutePath();

                    // Walks up the path until it names something that exists, e.g. /a/b/missing
                    // becomes /a/b; if no separator is left, the loop stops and the remaining text
                    // is used.
                    while(!new File(fileName).exists())
                    {
                        int slash = fileName.lastIndexOf(File.separatorChar);

                        if(slash < 0)
                            break;
                        fileName = fileName.substring(0, slash);
                    }
                    dirField.setText(fileName);
                    // Picking a file puts its suffix, from DefaultDB.getSuffix, in the suffix
                    // field, while the directory field keeps the file path.
                    if(new File(fileName).isFile())
                    {
                        /* Set the suffix. */
                        suffixField.setText(DefaultDB.getSuffix(fileName));
                    }
                }
                setCursor(oldWait);
            }
        });

        allZonesCheck.addItemListener(new ItemListener()
        {
            public void itemStateChanged(ItemEvent ev)
            {
                boolean state = allZonesCheck.isSelected();

                // With per-suffix zones the sample list is disabled, and the ScanDisk plugin then
                // passes no sample record.
                sampleList.setEnabled(!state);
            }
        });

        subdirCheck.setSelected(true);

        OKCancel oc = new OKCancel(scanButton, cancelButton);

        dirField.addKeyListener(oc);
        suffixField.addKeyListener(oc);
        scanButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent actionEvent)
            {
                directory = dirField.getText();
                suffix = suffixField.getText().trim();
                // A blank suffix shows an error and keeps the dialog open; directory is already
                // set by then, so a later Cancel or close relies on onClose to reset it to null.
                if(suffix.length() == 0)
                {
                    MessageBox.error(Main.ui.getBestWindow(actionEvent.getSource()),
                            "You must enter a file suffix to search for.\n" +
                                    "Use .* to match all files.");
                    return;
                }
                // Hiding the modal dialog lets the constructor's show() return with directory
                // non-null.
                ScanDialog.this.setVisible(false);
            }
        });

        cancelButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent actionEvent)
            {
                onClose(null);
            }
        });

        helpButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                Main.help("ScanDialog.html");
            }
        });

        // Blocks until a handler above hides the dialog, so the results are already set when the
        // constructor returns.
        show();
    }

    public boolean isIncludeSubdirectories()
    {
        return subdirCheck.isSelected();
    }

    public boolean isAllZones()
    {
        return allZonesCheck.isSelected();
    }

    // Paints with the default dialog painting.
    public void defaultPaint(Graphics g)
    {
        super.paint(g);
    }

    public void addNotify()
    {
        defaultAddNotify();
    }

    // Once, grows the dialog by its insets and shifts the components inside them.
    public void defaultAddNotify()
    {
        // The size is read before super.addNotify, and the insets are read after it, once the
        // native peer exists and the insets are real.
        Dimension size = getSize();

        super.addNotify();
        if(adjusted)
            return;
        Insets insets = getInsets();

        // For example, 620x384 with insets of 4 left, 4 right, 30 top and 4 bottom becomes
        // 628x418.
        setSize(insets.left + insets.right + size.width, insets.top + insets.bottom + size.height);
        Component[] comps = getComponents();

        // Each direct child of the dialog moves right and down by the left and top insets; for a
        // JDialog that child is its root pane, not the fields on the content pane.
        for(int i = 0; i < comps.length; i++)
        {
            Point p = comps[i].getLocation();

            p.translate(insets.left, insets.top);
            comps[i].setLocation(p);
        }
        adjusted = true;
    }

    void onClose(WindowEvent e)
    {
        /* Cancel. */
        directory = null;
        // directory is cleared first, so the caller sees a cancelled dialog once show() returns.
        setVisible(false);
    }
}
