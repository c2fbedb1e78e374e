/*
 * Edits the custom emoticons held by a DefaultChatParser. The list shows each parser entry's
 * picture and pattern. Browse loads an image into a 32x32 preview through imageUpdate, Add writes
 * the previewed image and typed pattern to both parser and list, and Remove deletes the selected
 * row from both. One shared instance is created through showDialog and cleared on Close.
 */
package pexit;

import java.awt.Container;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.ImageObserver;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import pexit.util.MessageBox;

/**
 * Dialog to add, modify and remove custom emoticons.
 */
class CustomEmoticonDialog extends JDialog implements ImageObserver {
  // --- CONSTRUCTORS

  public CustomEmoticonDialog(DefaultChatParser parser) {
    // init builds and shows the dialog and initList reads the parser, so the parser must be stored
    // first.
    super(Main.getBestFrame());
    this.parser = parser;
    init();
  }
  // --- INSTANCE

  protected void init() {
    setTitle("Edit Custom Emoticons");
    setSize(300,380);
    Container cp = getContentPane();
    // With no layout manager, every component below is placed with absolute bounds inside the
    // 300x380 window.
    cp.setLayout(null);
    // --- list
    list.setBounds(10,20,150,300);
    cp.add(list);
    // --- emoticon
    JLabel l = new JLabel("Emoticon: ");
    l.setBounds(180,20,80,25);
    cp.add(l);
    // --- picture
    previewPanel.setBounds(214,49,32,32);
    cp.add(previewPanel);
    // The preview has absolute bounds inside its own 32x32 panel, so imageUpdate can center a
    // smaller image by moving it.
    previewPanel.setLayout(null);
    // --- preview
    preview.setBounds(0,0,32,32);
    previewPanel.add(preview);
    // --- browse
    browseButton.setBounds(180,90,100,25);
    cp.add(browseButton);
    // --- pattern
    l = new JLabel("Pattern: ");
    l.setBounds(180,125,80,25);
    cp.add(l);
    // --- pattern field
    patternField.setBounds(180,150,100,20);
    cp.add(patternField);
    // --- add
    addButton.setBounds(180,215,100,25);
    cp.add(addButton);
    // --- remove
    removeButton.setBounds(180,255,100,25);
    cp.add(removeButton);
    // --- close
    closeButton.setBounds(180,295,100,25);
    cp.add(closeButton);
    // --- listeners

    browseButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        browseEmoticon();
      }
    });

    addButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        addEmoticon();
      }
    });

    removeButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        removeEmoticon();
      }
    });

    closeButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // Closing hides the dialog and drops the shared instance, so the next showDialog builds a
        // new dialog and reloads the list from the parser.
        SmilieDialog.reinit();
        setVisible(false);
        setInstance(null);
      }
    });

    // --- init list

    try {
      // The empty catch below swallows any exception from setting up or filling the list, and the
      // dialog is still shown.
      list.setColumns(2);
      // --- formats and data
      for (int i=0; i<2; i++)
        list.getFormatInfo(i).align = 1;
      // --- headings
      list.setHeadings(new String[] { "Emoticon", "Pattern" });
      list.setEditable(false);
      list.setWidth(0,75);
      list.setWidth(1,75);
      // --- init
      list.setInited(true);
      list.adjustHeadings();
      // Rows are 32 pixels high, the same size as the preview pictures.
      list.setRowHeight(32);
      // --- populate previous emoticons
      initList();
    } catch (Exception e) { } // ignore

    // --- show

    Main.ui.bestLocation(this,Main.getBestFrame());
    show();
  }

  /**
   * Load emoticon definitions in the parser onto the list.
   */
  protected void initList() {
    list.clear();
    // Rows are added in parser order with index -1, each showing getImage(null) next to the
    // entry's prefix as its pattern.
    int l = parser.customSmilieMaps.length;
    for (int i=0; i<l; i++)
      setRecord(-1,parser.customSmilieMaps[i].getImage(null),
    		parser.customSmilieMaps[i].prefix);
  }

  /**
   * Browse an image file for a new emoticon picture.
   */
  protected void browseEmoticon() {
    // The chooser starts in Main.home and lists directories plus files whose suffix is .gif, .jpg
    // or .jpeg, ignoring case.
    JFileChooser chooser = new JFileChooser(Main.home);

    chooser.setFileFilter(new javax.swing.filechooser.FileFilter() {
      public boolean accept(File f) {
        if (f.isDirectory()) return true;
        String ext = DefaultDB.getSuffix(f.getName()).toLowerCase();
        if (ext == null) return false;
        return ext.equals(".gif") || ext.equals(".jpg") || ext.equals(".jpeg");
      }
      public String getDescription() {
        return "GIF Images";
      }
    });

    chooser.setDialogTitle("Choose Emoticon");
    // Cancelling leaves the current preview unchanged.
    if (chooser.showOpenDialog(this)!=JFileChooser.APPROVE_OPTION) return;
    Image img = Main.getImage(chooser.getSelectedFile().getAbsolutePath(),
    		                  this, false);
    // Querying the width starts loading with this dialog as observer, so imageUpdate runs as the
    // image arrives.
    img.getWidth(this); // trigger imageUpdate
  }

  /**
   * Callback for image status. We update the preview once the image or a
   * frame of it is complete.
   */
  public boolean imageUpdate(Image img, int info, int x, int y, int w, int h) {
    // Partial loads are skipped. Returning true keeps notifications coming until the whole image
    // (ALLBITS) or a full frame (FRAMEBITS) is ready.
    if ( ((info & ImageObserver.ALLBITS)==0) && ((info &
    		                                ImageObserver.FRAMEBITS)==0))
      return true;

    ConstructableImage newImage;

    newImage=Main.ui.getScaledImage(img,w,h,32,32);
    int _w=newImage.getWidth();
    int _h=newImage.getHeight();
    // Centers the scaled image in the 32x32 panel. For example, a 32x20 result is placed at (0,6).
    preview.setBounds((32-_w)/2,(32-_h)/2,_w,_h);
    preview.setImage(newImage.getImage());
    previewPanel.repaint();

    // Returning false tells the image producer that this observer needs no further updates.
    return false;
  }

  /**
   * Add an emoticon to the list and parser if it has a good pattern.
   */
  protected void addEmoticon() {
    Image i = preview.getImage();
    if (i==null) {
      Main.status(1,"Please choose an emoticon picture.");
      return;
    } // if

    String pattern = patternField.getText();
    if (pattern==null || pattern.length()==0) {
      Main.status(1,"Please enter a pattern for this emoticon.");
      return;
    }

    // replace an existing emoticon with the same pattern if confirmed
    int ix = parser.findCustomSmilie(pattern);
    // ix is the parser index of an emoticon with the same pattern, or -1 when the pattern is new.
    if (ix!=-1) {
      String[] repl = { "Replace", "Cancel" };

      // Choosing Cancel, the second option, returns without touching parser or list.
      if (MessageBox.ask(Main.getBestFrame(),"Duplicate pattern",
      		             "There is already an emoticon with that pattern. "+
      		             "Are you sure you wish to replace it?",repl,0).
      		             equals(repl[1])) return;

      parser.editCustomSmilieMap(i,pattern);
      
    } else
      parser.addCustomSmilieMap(i,pattern,true);
    
    // ix is -1 for a new pattern, as in initList, or the parser index found above for a
    // replacement. The list row used therefore follows the parser's order.
    setRecord(ix,i,pattern);
    
    // cleanup
    preview.setImage(null); preview.repaint();
    // The preview and pattern are cleared, so the next Add needs a new Browse and pattern.
    patternField.setText("");
  }

  /**
   * Remove a emoticon from the parser list and the list.
   */
  protected void removeEmoticon() {
    int row = list.getSelectedRow();
    if (row<0) {
      Main.status(1,
    		"Please select an emoticon to remove from the list.");
      return;
    }

    // remove from list and parser

    removeRecord(row);
  }

  private void setRecord(int ix, Image i, String pattern) {
    Object[] r = new Object[5];
    r[3] = new ConstructableImage(i);
    r[4] = pattern;
    list.setRecord(ix,r);
  }

  private void removeRecord(int ix) {
    // The record is read before its row is removed, because its pattern at index 4 is the key for
    // deleting the parser entry.
    Object[] rc = list.getRecord(ix);
    list.removeRow(ix);
    parser.removeCustomSmilieMap((String)rc[4]);
  }
  // --- PROPERTIES
  EditList list = new EditList(); // custom emoticon list, each record holds
                                  // the picture at index 3 and the pattern
                                  // at index 4.

  JButton addButton = new JButton("Add");
  JPanel previewPanel = new JPanel();
  TextPlus preview = new TextPlus(null);
  JButton browseButton = new JButton("Browse...");
  JTextField patternField = new JTextField();
  JButton removeButton = new JButton("Remove");
  JButton closeButton = new JButton("Close");
  /**
   * Parser holding the custom emoticons.
   */
  DefaultChatParser parser;

  // --- STATIC
  private static CustomEmoticonDialog instance = null;

  /**
   * The first call builds the dialog, and init shows it. Later calls only make the existing dialog
   * visible again, keeping its list and original parser.
   */
  static void showDialog(DefaultChatParser parser) {
    if (instance==null)
      instance = new CustomEmoticonDialog(parser);
    else
      instance.setVisible(true);
  }
  static CustomEmoticonDialog setInstance(CustomEmoticonDialog instance) {
    return CustomEmoticonDialog.instance = instance;
  }
}
