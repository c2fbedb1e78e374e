/*
 * Shows the progress of one file transfer as a tab: the other party, the file, status, percent and
 * rate, time left and a progress bar, with Play, Pause, Cancel and Hide buttons. A transfer is
 * identified by direction and row; each button that acts on the transfer looks up its copier
 * through DefaultProtocol with that pair, and match uses the same pair to tie records to the
 * panel. Setters update the labels as the transfer advances, and setting the status to Finished
 * removes the tab. newComponent hands out this panel, or a fresh one when this one is busy or
 * already shown, and builds the layout once.
 */
package pexit;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

import pexit.util.MessageBox;

public class TransferPanel extends BaseTab
    implements Tabable, ProgressComponent {

    public static final String TITLE = "Transfer";

    /**
     * direction 0 is a download, any other value a send; row picks out the copier together with
     * it.
     */
    int direction, row;
    /**
     * True while init builds the layout, so newComponent creates a new panel instead of reusing
     * this one.
     */
    boolean busy;
    boolean autoRemove = true;

    private static final String[] BUTTON_NAMES = {
	"Play/Show",
	"Pause",
	"Cancel",
        "Hide"
        };
    /**
     * Button actions in the order of BUTTON_NAMES, matched to the buttons by index in init.
     */
    Action[] actions = {
        new AnyAction(BUTTON_NAMES[0])
        {
                public void actionPerformed(ActionEvent e)
                {
                Copier copier;
                // direction 0 is a download
                if(direction == 0 &&
                   (copier =
                    DefaultProtocol.getCopier
                    (0, row)) != null) {
                    // Playing needs a handler for the file type; without one, or for a send, the
                    // status reads Could not play.
                    Handler handler = copier.getHandler();
                    if(handler != null) {
                        handler.handle(copier, -1L, true, null);
                        Main.status(3, "Playing");
                        return;
                    }
                }
                Main.status(3, "Could not play");
            }
        },

        new AnyAction(BUTTON_NAMES[1])
        {
                // The label holds the toggle state: from Pause, setRunning(..., false) pauses and
                // the label becomes Resume; the next press resumes and restores Pause.
                String label = "Pause";
                public void actionPerformed(ActionEvent e)
                {
                boolean toPause = label.equals("Pause");
                DefaultProtocol.setRunning
                    (direction, row, !toPause);
                label = toPause ? "Resume" : "Pause";
                putValue("Name", label);
            }
        },

        new AnyAction(BUTTON_NAMES[2])
        {
                public void actionPerformed(ActionEvent e)
                {
                cancel();
            }
        },

        new AnyAction(BUTTON_NAMES[3])
        {
                public void actionPerformed(ActionEvent e)
                {
                // The panel is looked up from the tab that holds the pressed button, and nothing
                // happens if none is found.
                TransferPanel panel =
                    (TransferPanel) Main.ui.
                    getTab((Component) e.getSource());
                if(panel != null)
                    panel.dismiss();
            }
        },
    };

    JLabel fromLabel, toLabel;
    JLabel file = new JLabel(), user = new JLabel(),
        percent = new JLabel(), rate = new JLabel(),
        status = new JLabel(), timeLeft = new JLabel();
    TextPlus progress = new TextPlus();
    JButton playButton, pauseButton, cancelButton, hideButton;

    /**
     * Reuses this panel unless it is being built or is already shown; init runs only on a panel
     * whose tab is still -1.
     */
    public Component newComponent(int tabNo, GridBagLayout gb,
				  ActionListener listener) {
	TransferPanel comp = this;
	synchronized(this) {
	    if(busy || Main.ui.isActive(this))
		comp = new TransferPanel();
	}
        if(comp.tab == -1)
            comp.init(tabNo, gb, listener);
	comp.setVisible(true);
	return comp;
    }

    /**
     * Drops the top area and fills middle with label and value rows: each label uses RELATIVE
     * width and its value REMAINDER, which ends the row.
     */
    protected synchronized void init(int tabNo, GridBagLayout gb,
				     ActionListener listener) {
        busy = true;
        setVisible(false);
        tab = tabNo;

        remove(top);
	top = null;

	GridBagConstraints constraints = new GridBagConstraints();
        constraints.weightx = 1.0;
	constraints.weighty = 1.0;
	constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.insets = new Insets(0, 4, 0, 4);

        middle.setLayout(gb);
        fromLabel = new JLabel("Saving From: ", JLabel.RIGHT);
        constraints.gridwidth = GridBagConstraints.RELATIVE;
        constraints.anchor = GridBagConstraints.EAST;
        middle.add(fromLabel, constraints);
        constraints.gridwidth = GridBagConstraints.REMAINDER;
        constraints.anchor = GridBagConstraints.WEST;
        middle.add(user, constraints);
        toLabel = new JLabel("Saving To: ", JLabel.RIGHT);
        constraints.gridwidth = GridBagConstraints.RELATIVE;
        constraints.anchor = GridBagConstraints.EAST;
        middle.add(toLabel, constraints);
	constraints.gridwidth = GridBagConstraints.REMAINDER;
        constraints.anchor = GridBagConstraints.WEST;
	middle.add(file, constraints);

        JLabel label = new JLabel("Status: ", JLabel.RIGHT);
	constraints.gridwidth = GridBagConstraints.RELATIVE;
        constraints.anchor = GridBagConstraints.EAST;
	middle.add(label, constraints);
	constraints.gridwidth = GridBagConstraints.REMAINDER;
        constraints.anchor = GridBagConstraints.WEST;
	middle.add(status, constraints);

        // The blank label keeps the percent and rate row aligned with the value column.
        label = new JLabel(" ", JLabel.RIGHT);
	constraints.gridwidth = GridBagConstraints.RELATIVE;
        constraints.anchor = GridBagConstraints.EAST;
	middle.add(label, constraints);

        JPanel temp = new JPanel();
        ((FlowLayout)temp.getLayout()).setAlignment
            (FlowLayout.LEFT);
        temp.add(percent);
        temp.add(rate);
	constraints.gridwidth = GridBagConstraints.REMAINDER;
        constraints.anchor = GridBagConstraints.WEST;
	middle.add(temp, constraints);

	label = new JLabel("Time Left: ", JLabel.RIGHT);
	constraints.gridwidth = GridBagConstraints.RELATIVE;
        constraints.anchor = GridBagConstraints.EAST;
	middle.add(label, constraints);
	constraints.gridwidth = GridBagConstraints.REMAINDER;
        constraints.anchor = GridBagConstraints.WEST;
	middle.add(timeLeft, constraints);

        label = new JLabel("Progress: ", JLabel.RIGHT);
	constraints.gridwidth = GridBagConstraints.RELATIVE;
        constraints.anchor = GridBagConstraints.EAST;
	middle.add(label, constraints);
 	constraints.gridwidth = GridBagConstraints.REMAINDER;
        constraints.anchor = GridBagConstraints.WEST;
	middle.add(progress, constraints);

        playButton = new FixedButton
		    (actions[0], 100, 26, 60);
	bottom.add(playButton);
	pauseButton = new FixedButton
		    (actions[1], 100, 26, 60);
	bottom.add(pauseButton);
	cancelButton = new FixedButton
		    (actions[2], 100, 26, 60);
	bottom.add(cancelButton);
        hideButton = new FixedButton
		    (actions[3], 100, 26, 60);
	bottom.add(hideButton);

	Main.painter.
	    init(TITLE, this, null,
		 middle, bottom);
        busy = false;

	setMinimumSize(new Dimension(432, 190));
    }

    /**
     * Titles use the file label's current text, and an unchanged direction returns at once. For
     * sends, the from and to labels swap meaning.
     */
    public void setDirection(int direction) {
        if(direction == this.direction)
            return;
        this.direction = direction;
        String which = file.getText();
        if(direction == 0) {
            setTitle("Saving " + which);
            fromLabel.setText("Saving From:");
            toLabel.setText("Saving To:");
        } else {
            setTitle("Sending " + which);
            fromLabel.setText("Sending To:");
            toLabel.setText("Sending From:");
        }
    }

    public void setRow(int row) {
        this.row = row;
    }

    public void setFile(String which) {
	file.setText(which);
        setDirection(direction);
    }

    void setTitle(String title) {
        Main.ui.setTabTitle(title, this);
    }

    public void setUser(String who) {
	user.setText(who);
    }

    /**
     * Only a positive size installs a ProgressBar; setProgress casts the drawing to ProgressBar,
     * so it needs this call first.
     */
    public void setFileSize(long size) {
        if(size > 0)
            progress.setDrawing(new ProgressBar(size));
    }

    public void setProgress(long now) {
        if(progress != null) {
            ((ProgressBar) progress.
             draw).
                setProgress(now);
	    progress.repaint();
        }
    }

    /**
     * A Finished status removes the panel from the UI; cancel and dismiss both rely on this.
     */
    public void setStatus(String text) {
	status.setText(text);
        if(getStatus().equals("Finished"))
            Main.ui.remove(this);
    }

    public String getStatus() {
        return status.getText();
    }

    public void setPercent(String text) {
	percent.setText(text);
    }

    public void setRate(String text) {
	// Prefixed with " at " because it sits right after the percent label in the same row.
	rate.setText(" at " + text);
    }

    public void setTimeLeft(String text) {
	timeLeft.setText(text);
    }

    /**
     * direction, user and file are ignored; the returned bar of size max is not attached to this
     * panel.
     */
    public ProgressBar trackTransfer(int direction, String user,
                                            String file, int max) {
        return newProgressBar(null, user, file, max);
    }

    private ProgressBar newProgressBar(EditList list,
                                       String user, String file,
                                       int max) {
        return new ProgressBar(max);
    }

    /**
     * Counts copiers in both directions, 0 and 1, and shows the sum through Main.status at level
     * 4.
     */
    public void refresh() {
        Main.status(4, (DefaultProtocol.countCopiers(0)+
                        DefaultProtocol.countCopiers(1)) +
                    " transfer(s)");
    }

    public int getTableNo() {
	return 4;
    }

    public void setZone(Object[] record) {
        zone = (String) record[3];
    }

    /**
     * Keys are [direction, row]; a null key or any other length never matches. The key {0, 5}
     * matches a download panel at row 5.
     */
    public boolean match(Object[] record, Object[] key) {
        return key == null || key.length != 2 ? false : 
            ((Number) key[0]).intValue() == direction &&
            ((Number) key[1]).intValue() == row;
    }

    public String getName() {
	return TITLE;
    }

    public String getTitle() {
	return TITLE;
    }

    /**
     * Marks the panel Finished, which removes it, then stops the copier by setting Stopped,
     * verbosity 0 and removing it. If no copier is found, the UI is told to drop its entry
     * instead.
     */
    private void cancel() {
        status.setVisible(false);
        setStatus("Finished");
        Copier copier = DefaultProtocol.getCopier(direction, row);
        if(copier == null)
            Main.ui.removeCopier(direction, row);
        else {
            copier.setStatus("Stopped");
            copier.setVerbosity(0);
            copier.remove();
        }
    }

    private void dismiss() {
        status.setVisible(false);
        setStatus("Finished");
        Main.ui.remove(this);
    }

    /**
     * Finished panels and transfers with no copier close without asking. Otherwise choice 0,
     * Terminate, cancels the transfer; Hide leaves it running.
     */
    public void close() {
        if(getStatus().equals("Finished"))
            return;
        Copier copier = DefaultProtocol.getCopier(direction, row);
        if(copier == null)
	    return;
        if(MessageBox.
           confirm(Main.ui.getBestWindow(file), "Terminate Save?",
                   "Terminate file save\nor just hide the window?",
                   new String[] { "Terminate", "Hide" }) ==
           0)
            cancel();
    }

    public void setAutoRemove(boolean flag) {
        autoRemove = flag;
    }

    public boolean isAutoRemove() {
        return autoRemove;
    }
}
