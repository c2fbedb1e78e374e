/*
 * Shows a picker dialog in which the built-in emoticon picture, drawn at twice its preferred size,
 * sits above a four-column grid of custom emoticons and an "Add Custom" button. Clicking an
 * emoticon passes its prefix and image to the chat input through Main.ui.getChatInput().setImage.
 * One static instance is kept in sd: showDialog replaces it when the parent frame changes and
 * otherwise runs init again, and reinit rebuilds it only while it is visible. init empties the
 * content pane first, so it can be called again on the same dialog.
 */
package pexit;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JDialog;

class SmilieDialog extends JDialog {
    DefaultChatParser parser;

    public SmilieDialog(Dialog d, DefaultChatParser p) {
        super(d);
        parser = p;
        init();
    }

    public SmilieDialog(Frame f, DefaultChatParser p) {
        super(f);
        parser = p;
        init();
    }

    public void init() {
        setTitle("Click on an Emoticon");
        setResizable(false);
        Container c = getContentPane();
        // Clearing the pane lets init run again without stacking a second picture, grid and button
        // onto the old ones.
        c.removeAll();
        c.setLayout(null);
        TextPlus sliePicture = new TextPlus(parser.smilies);
        c.add(sliePicture);
        Dimension dmImageSize = sliePicture.getPreferredSize();
        Dimension dmDialogSize = new Dimension();
        int cy = 0;
        Insets in = getInsets();

        // Fallback width is grid columns times cell width, doubled, plus 4 pixels per side;
        // fallback height adds 23 for the title area and 4 at the bottom.
        if (dmImageSize.width <= 0 || dmImageSize.height <= 0 ||
            in.top <= 0) {
            // The picture size or the insets are not known yet; use fixed estimates.
            dmImageSize.width  = DefaultChatParser.smilieGrid.width * DefaultChatParser.smilieSize.width * 2;
            dmDialogSize.width = dmImageSize.width + 4 + 4;
            dmImageSize.height = DefaultChatParser.smilieGrid.height * DefaultChatParser.smilieSize.height * 2;
            dmDialogSize.height = dmImageSize.height + 23 + 4;
        } else {
            // The picture is shown at double scale, and the real insets are added around it to
            // size the dialog.
            dmImageSize.width *= 2;
            dmImageSize.height *= 2;
            dmDialogSize.width = dmImageSize.width + in.left + in.right;
            dmDialogSize.height = dmImageSize.height + in.top + in.bottom;
        }

        // cy tracks the y position where the next block of components starts.
        cy += dmImageSize.height;
        sliePicture.setBounds(0, 0, dmImageSize.width, dmImageSize.height);

        int extraSmilieRows = initCustomEmoticons();
        if(extraSmilieRows > 0) {
            // Each custom row is 16 pixels at double scale, so 32 pixels; two rows add 64.
            int extraPixels = extraSmilieRows*16*2;
            dmDialogSize.height += extraPixels;
            cy += extraPixels;
        }
        
        JButton addCustomButton = new JButton("Add Custom");
        // The button spans the picture width and sits under the custom rows, adding 25 pixels of
        // height.
        addCustomButton.setBounds(0, cy, dmImageSize.width, 25);
        c.add(addCustomButton);
        addCustomButton.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent e) {
              CustomEmoticonDialog.showDialog(parser);
          }
        });
        
        dmDialogSize.height += 25;

        setSize(dmDialogSize);
        
        invalidate();
        validate();

        sliePicture.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                Point pt = e.getPoint();
                Dimension dm = ((Component)e.getSource()).getSize();

                // Pixel coordinates become grid cells by dividing by the cell size; with a
                // 320-pixel width and 10 columns, x=70 falls in column 2.
                pt.x /= (dm.width / DefaultChatParser.smilieGrid.width);
                pt.y /= (dm.height / DefaultChatParser.smilieGrid.height);

                // Cells are numbered row by row, so row 1, column 2 of a 10-wide grid is cell 12.
                int i = pt.y * DefaultChatParser.smilieGrid.width + pt.x, idx;

                // Searches for the map whose type equals the clicked cell number.
                for (idx = 0; idx < parser.smilieMaps.length; ++idx) {
                    if (i == parser.smilieMaps[idx].type)
                        break;
                }
                if (i >= parser.smilieMaps.length) {
                    int unused = 0;
                }
                Main.ui.getChatInput().setImage(
                    parser.smilieMaps[idx].prefix,
                    parser.smilieMaps[idx].getImage(Color.white));
            }
        });

        // Closing only hides the dialog, so the shared static instance can be shown again.
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent we) {
                setVisible(false);
            }
        });
    }
    
    /**
     * Adds one 32-pixel component per custom emoticon and returns how many grid rows they use.
     */
    private int initCustomEmoticons() {
        final int numCustomSmilies = parser.customSmilieMaps.length;
        if(numCustomSmilies == 0)
            return 0;
        
        final int cols = 4;
        
        Container c = getContentPane();
        int cy = 3;
        // Starting cx at cols-1 makes the first increment wrap, so the first icon opens row 4 at
        // column 0; with 5 icons, cy ends at 5 and the method returns 2.
        int cx = cols - 1;
        // One listener serves every icon; it reads the map from the clicked component.
        MouseAdapter ma = new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                DefaultChatParser.CustomSmilieMap csmap = ((CustomSmilieTextPlus)e.getSource()).getSmilieMap();
                Main.ui.getChatInput().setImage(csmap.prefix, csmap.getImage());
            }
        };
        
        for(int i = 0; i < numCustomSmilies; i++) {
            cx++;
            if(cx == cols) {
                cy++;
                cx = 0;
            }
            CustomSmilieTextPlus cstxt = new CustomSmilieTextPlus(parser.customSmilieMaps[i].getImage(), parser.customSmilieMaps[i]);
            cstxt.setSize(16,16);
            cstxt.addMouseListener(ma);
            // These bounds replace the 16x16 size set just before, giving a 32x32 cell at double
            // scale.
            cstxt.setBounds(cx*16*2, cy*16*2, 32, 32);
            c.add(cstxt);
        }
        
        return cy - 3;
    }

    /**
     * Picture component that also carries the custom map it shows, so the click handler can find
     * it.
     */
    class CustomSmilieTextPlus extends TextPlus {
        DefaultChatParser.CustomSmilieMap csmap;
        
        public CustomSmilieTextPlus(Image image, DefaultChatParser.CustomSmilieMap csmap) {
            super(image);
            this.csmap = csmap;
        }
        
        public DefaultChatParser.CustomSmilieMap getSmilieMap() {return csmap;}
    }
    
    private static SmilieDialog sd = null;

    static void showDialog(Object c, DefaultChatParser p) {
        Frame f = Main.ui.getBestFrame(c);
        // A dialog owned by another frame is hidden and dropped, and a new one is built for the
        // current frame.
        if (sd != null && sd.getParent() != f) {
            sd.setVisible(false);
            sd = null;
        }
        if (sd == null)
            sd = new SmilieDialog(f, p);
        else
            sd.init();

        Main.ui.bestLocation(sd, c);
        sd.show();
    }

    static void reinit() {
        // A hidden dialog is skipped here; showDialog rebuilds it the next time it is opened.
        if (sd != null && sd.isVisible())
            sd.init();
    }
}
