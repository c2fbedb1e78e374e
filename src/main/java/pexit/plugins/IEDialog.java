/*
 * Builds a modal dialog that collects a file name and a field separator for importing into or
 * exporting from the current table. The constructor lays out fixed-position controls and wires the
 * buttons. It ends with show(), which blocks until the dialog is hidden, so callers read fileName
 * and separator only after construction returns. A null fileName then means the dialog was
 * cancelled, closed or given a blank name. importMode chooses the labels, the title and which way
 * the file-existence check runs.
 */
package pexit.plugins;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JTextField;

import pexit.DB;
import pexit.Main;
import pexit.OKCancel;
import pexit.util.MessageBox;

//----------------------------------------------------------------------------

public class IEDialog extends JDialog
{
   /**
    * Results read by the caller after show returns; fileName is null when the dialog was
    * dismissed.
    */
   String fileName, separator;
   boolean importMode;

   public IEDialog(Object object, boolean importMode, String zone)
   {
      // The true argument makes the dialog modal, which is what lets show block the constructor.
      super(Main.ui.getBestFrame(object), true);

      this.importMode = importMode;

      Container container = getContentPane();
      // With no layout manager every control is placed by the absolute bounds below, which
      // addNotify later shifts by the window insets.
      container.setLayout(null);

      setSize(385, 146);
      setVisible(false);
      container.add(fileField);
      fileField.setBounds(120, 24, 156, 26);

      separatorField.setText("|");

      container.add(separatorField);
      separatorField.setBounds(120, 72, 26, 26);

      browseButton.setLabel("Browse");
      container.add(browseButton);
      browseButton.setBounds(288, 24, 80, 26);

      fileLabel.setText("Input File Name:");
      container.add(fileLabel);
      fileLabel.setBounds(12, 24, 100, 26);

      separatorLabel.setText("Field Separator:");
      container.add(separatorLabel);
      separatorLabel.setBounds(12, 72, 100, 26);

      importButton.setLabel("Import");
      container.add(importButton);
      importButton.setBounds(192, 108, 80, 26);

      cancelButton.setLabel("Cancel");
      container.add(cancelButton);
      cancelButton.setBounds(288, 108, 80, 26);

      addWindowListener(new SymWindow(this));
      Main.ui.bestLocation(this, object);

      separatorField.setColumns(1);

      if(importMode == false)
      {
         importButton.setLabel("Export");
         
         // A zone starting with /~ is left out of the title, as is a null one.
         if(zone == 	null || zone.startsWith("/~"))
            zone = null;

         setTitle("Export to File from Table: " +
            DB.getTableName(Main.ui.getTableNo()) +
               (zone == null ? "" : " and Zone: " + zone));

         fileLabel.setText("Output File Name:");
      }
      else
         setTitle("Import from File to Table: " +
            DB.getTableName(Main.ui.getTableNo()));

      // One OKCancel instance, given both buttons, listens to keys on all three input controls.
      OKCancel listener = new OKCancel(importButton, cancelButton);
      browseButton.addKeyListener(listener);
      fileField.addKeyListener(listener);
      separatorField.addKeyListener(listener);

      browseButton.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent event)
         {
            JFileChooser fileChooser = new JFileChooser();
            fileChooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
            fileChooser.setDialogType(importMode ? JFileChooser.OPEN_DIALOG : JFileChooser.SAVE_DIALOG);
            File home = new File(Main.getHome());
            // The chooser opens on the home directory; only an approved choice replaces the text
            // in the file field.
            fileChooser.setSelectedFile(home);

            if(fileChooser.showOpenDialog(IEDialog.this) !=
                  JFileChooser.APPROVE_OPTION)
               return;
            
            fileField.setText(fileChooser.getSelectedFile().getAbsolutePath());
         }
      });

      importButton.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent event)
         {
            fileName = fileField.getText().trim();

            if(fileName.length() == 0)
            {
               dismiss(null);
               return;
            }

            File file = new File(fileName);

            // The check acts only on a mismatch: importing needs an existing file, exporting asks
            // only when the file is already there.
            if(importMode != file.exists())
            {
               if(importMode)
               {
                  MessageBox.error(Main.ui.getBestFrame(event.getSource()),
                     "File " + fileName + " does not exist");
                  return;
               }
               else
               {
                  int response = MessageBox.confirm(
                     Main.ui.getBestFrame(event.getSource()),
                        "File Exists", "File " + fileName +
                           " already exists - overwrite?",
                              new String[]{"Overwrite", "Try Again", "Cancel"});

                  // Reply 0 is Overwrite and carries on; 1 leaves the dialog open for another try;
                  // anything else dismisses it.
                  if(response != 0)
                  {
                     if(response == 1)   // try again
                        return;
                     else                // cancel or closed
                        dismiss(null);
                  }
               }
            }

            // The separator field starts as a single bar; whatever text it holds becomes the
            // separator handed back.
            separator = separatorField.getText();

            if(separator.length() == 0)
               separator = "\t";  // tab

            // Hiding ends the modal show call, so the constructor returns to its caller with both
            // results set.
            setVisible(false);
         }
      });

      cancelButton.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent event)
         {
            dismiss(null);
         }
      });

      show();
   }

   public void addNotify()
   {
      // The size is read before super.addNotify so it is the content size set in the constructor,
      // to which the insets are then added.
      Dimension size = getSize();
      super.addNotify();

      // laidOut makes the resize and shift happen once even if addNotify runs again.
      if(laidOut)
         return;

      Insets insets = getInsets();
      setSize(insets.left + insets.right + size.width,
         insets.top + insets.bottom + size.height);

      Component[] components = getComponents();

      for(int i = 0; i < components.length; i++)
      {
         Point point = components[i].getLocation();
         // Shifts each component right and down by the border widths so the absolute positions sit
         // inside the window decorations.
         point.translate(insets.left, insets.top);
         components[i].setLocation(point);
      }

      laidOut = true;
   }

   /**
    * Clearing fileName is how callers learn the dialog was cancelled; the event argument is
    * unused, so null can be passed.
    */
   void dismiss(WindowEvent dummy)
   {
      fileName = null;
      setVisible(false);
   }

   boolean laidOut = false;

   JTextField fileField = new JTextField();
   JTextField separatorField = new JTextField();
   JButton browseButton = new JButton();
   JLabel fileLabel = new JLabel();
   JLabel separatorLabel = new JLabel();
   JButton importButton = new JButton();
   JButton cancelButton = new JButton();
}
