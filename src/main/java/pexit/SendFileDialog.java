/*
 * Shows a modal dialog for choosing a file to send and typing a short description for it, with the
 * sender and recipient shown read-only. The constructor lays out the widgets, attaches the
 * handlers and shows the dialog, which blocks until Send, Cancel or closing hides it. The caller
 * then reads getFileName, which is null after Cancel, after closing or when no file was browsed,
 * and getDescription.
 */
package pexit;

import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.JTextField;

public class SendFileDialog extends JDialog {
	public String fpeer;
	public String tpeer;
	public String description;
	/**
	 * Set only by the Browse handler and cleared by Cancel and by closing the window; getFileName
	 * returns it.
	 */
	public String filename;
	JLabel toLabel = new JLabel("To:");
	JLabel fromLabel = new JLabel("From:");
	JTextField fromField = new JTextField();
	JTextField toField = new JTextField();
	JLabel fileLabel = new JLabel("File to send:");
	JTextField fileField = new JTextField();
	JButton browse = new JButton("Browse");
	JLabel descriptionLabel = new JLabel("Enter brief a description of the file that you are sending:");
	JTextArea descriptionArea = new JTextArea();
	JButton send = new JButton("Send");
	JButton cancel = new JButton("Cancel");
public SendFileDialog(Object window, String from, String to) {
	super(Main.ui.getBestFrame(window), true);
	Main.getFrame().getBounds();
	Main.ui.bestLocation(this, window);
	Container c = getContentPane();
	c.setLayout(null);
	setSize(400, 305);
	setTitle("Send a File...");
	toLabel.setBounds(20,20,30,25);
	c.add(toLabel);
	toField.setBounds(60,20,120,25);
	c.add(toField);
	// The peer names are shown for reference only and cannot be edited.
	toField.setText(to);
	toField.setEditable(false);
	fromLabel.setBounds(200,20,40,25);
	c.add(fromLabel);
	fromField.setBounds(260,20,120,25);
	c.add(fromField);
	fromField.setText(from);
	fromField.setEditable(false);
	fileLabel.setBounds(20,50,100,25);
	c.add(fileLabel);
	fileField.setBounds(20,80,270,25);
	c.add(fileField);
	browse.setBounds(300,80,80,25);
	c.add(browse);
	descriptionLabel.setBounds(20,110,360,25);
	c.add(descriptionLabel);
	descriptionArea.setBounds(20,140,340,100);
	c.add(descriptionArea);
	send.setBounds(220,250,80,25);
	c.add(send);
	cancel.setBounds(310,250,80,25);
	c.add(cancel);
	// Now set up the actions.
	browse.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent ae) {
			// Display a file selection dialog
			JFileChooser fileChooser =
						new JFileChooser(Main.getHome());
			fileChooser.setDialogTitle("Choose a File");
			// If the chooser is dismissed without approval, the earlier file choice stays in
			// place.
			if (fileChooser.showOpenDialog(Main.ui.getBestFrame(ae.getSource()))
					!= JFileChooser.APPROVE_OPTION) return;
			String filename = fileChooser.getSelectedFile()
									.getAbsolutePath();
			fileField.setText(filename);
			// Qualified because the local variable shadows the field; only this path gives
			// filename a value.
			SendFileDialog.this.filename = filename;
		}});
	send.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent ae) {
			// Send hides the dialog even when no file was chosen; the caller then gets null from
			// getFileName, and a status message asks for a file.
			setVisible(false);
			description = descriptionArea.getText();
			if (description == null) description = "";
			if (filename == null)
				Main.status(1, "Please choose a file");
		}
	});
	cancel.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent ae) {
			// A null filename is how the caller tells cancellation apart from a send.
			filename = null;
			setVisible(false);
		}
	});
	addWindowListener(new WindowAdapter() {
		public void windowClosing(WindowEvent we) {
			setVisible(false);
			filename = null;
		}});
	// Blocks here while the modal dialog is visible.
	show();
}
public String getFileName() {
	return filename;
}
public String getDescription() {
	return description;
}
}
