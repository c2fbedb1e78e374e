/*
 * Lets the user pick a directory, or a file, to scan with a Swing JFileChooser opened at the
 * downloads location. The chosen absolute path is then copied into the directory field.
 */
package pexit;

import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JFileChooser;

class StartWizard$19 implements ActionListener {

    private final StartWizard this$0;

    StartWizard$19(StartWizard wizard) {
        this.this$0 = wizard;
    }

    public void actionPerformed(ActionEvent event) {
        Cursor cursor = this.this$0.getCursor();
        // Predefined cursor 3 is Cursor.WAIT_CURSOR, shown while the chooser is built; the saved
        // cursor is restored on both paths.
        this.this$0.setCursor(Cursor.getPredefinedCursor(3));
        JFileChooser chooser = new JFileChooser();
        chooser.setDialogTitle("Choose a Directory");
        // Mode 2 is JFileChooser.FILES_AND_DIRECTORIES, so a single file may be chosen as well as
        // a directory.
        chooser.setFileSelectionMode(2);
        chooser.setSelectedFile(new File(Main.getDownloads()));
        int result = chooser.showOpenDialog(this.this$0);
        // 0 is JFileChooser.APPROVE_OPTION, so a cancel or an error restores the cursor and leaves
        // both fields unchanged.
        if (result != 0) {
            this.this$0.setCursor(cursor);
            return;
        } else {
            this.this$0.setCursor(cursor);
            String path = chooser.getSelectedFile().getAbsolutePath();
            this.this$0.directoryField.setText(path);
            // When a file rather than a directory was picked, the suffix that DefaultDB.getSuffix
            // returns for it replaces the suffix field.
            if (new File(path).isFile()) {
                this.this$0.suffixField.setText(DefaultDB.getSuffix(path));
            }
            return;
        }
    }
}
