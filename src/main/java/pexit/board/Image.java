/*
 * Implements a board part that draws a ConstructableImage scaled into its bounds. On a left-button
 * release in mode 0 the user picks a JPG or GIF file for the new part. PImage paints it through
 * paintShape, and its imageUpdate sends the part's operations once loading completes if the
 * component was built with full set. load() fills the second clipboard flavor, which
 * pasteFromClipboard uses to turn a clipboard image into a new part, while the part's own flavor
 * goes to the superclass.
 */
package pexit.board;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.ImageObserver;
import java.lang.reflect.Field;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JPanel;

import pexit.ConstructableImage;
import pexit.Main;
import pexit.XFileFilter;

public class Image extends DefaultPart implements Listed
{
    /**
     * Caches the DataFlavor class found by classForName, so after one successful lookup the
     * reflective search is not repeated.
     */
    static Class dataFlavorClass;

    public ConstructableImage image;

    /**
     * Shared by all Image parts: slot 0 is the part flavor, and slot 1 stays null until load()
     * sets it.
     */
    protected static DataFlavor[] supportedFlavors =
        { thisFlavor, null /*set in load()*/};

    public Image()
    {
        image = new ConstructableImage();
        loadInit();
    }

    public void loadInit()
    {
        super.loadInit();
        type = "image";
        types = "basic,image";
    }

    public boolean load()
    {
        // Only the first load() fills slot 1. It reads the static field DataFlavor.imageFlavor by
        // reflection and, if that fails, builds a flavor for the ConstructableImage class instead.
        if (supportedFlavors[1] == null)
        {
            try
            {
                Field field =
                    (dataFlavorClass
                        != null ? dataFlavorClass : (dataFlavorClass =
                            classForName("java.awt.datatransfer.DataFlavor")))
                        .getField(
                        "imageFlavor");
                supportedFlavors[1] = (DataFlavor)field.get(null);
            }
            catch (Exception e)
            {
                supportedFlavors[1] =
                    new DataFlavor(
                        image.getClass(),
                        image.getClass().getName());
            }
        }
        return true;
    }

    public DefaultTool newPart()
    {
        return new Image();
    }

    public JComponent newComponent(boolean full)
    {
        JComponent c = new PImage(this, full);
        c.setOpaque(false);
        // The foreground comes from the board's current parameter 5.
        c.setForeground((Color)board.getCurrentParameter(5));

        if (!full && image != null)
        {
            java.awt.Image i = image.getImage();
            image.setImage(i);
        }

        c.setBorder(new SelectionBorder());
        return c;
    }

    public void preview(Graphics g)
    {
        paintShape(g, bounds.x, bounds.y);
    }

    public void paintShape(Graphics g, int x, int y)
    {
        // Size and fill colour come from the Swing component, not from the part's bounds.
        Dimension size = component.getSize();
        Color background = component.getBackground();

        if (image != null)
        {
            // Drawing failures are ignored, leaving whatever was painted so far.
            try
            {
                java.awt.Image _image = image.getImage();
                // Opacity is judged from the part's stored background, while the fill colour
                // passed to drawImage is the component's. With inset i, a 100x50 component draws
                // the image at (100-2i)x(50-2i).
                if (DefaultBoard.isOpaque(super.background))
                {
                    g.drawImage(
                        _image,
                        x + DefaultTool.inset,
                        y + DefaultTool.inset,
                        size.width - DefaultTool.inset * 2,
                        size.height - DefaultTool.inset * 2,
                        background,
                        component);
                }
                else
                {
                    g.drawImage(
                        _image,
                        x + DefaultTool.inset,
                        y + DefaultTool.inset,
                        size.width - DefaultTool.inset * 2,
                        size.height - DefaultTool.inset * 2,
                        component);
                }
            }
            catch (Exception e)
            {
            }
        }
    }

    public void setUpdateParameters(boolean val)
    {
        if (component == null)
        {
            return;
        }

        if (val)
        {
            // Passing true first pulls parameters with setParameters(0) and then flags the
            // component as updating.
            setParameters(0);
        }
        ((PImage)component).setUpdateParameters(val);
    }

    public void setParameters(int mode)
    {
        super.setParameters(mode);
    }

    public void mouseReleased(MouseEvent e)
    {
        // Only a left-button release finishes the part.
        if ((e.getModifiers() & InputEvent.BUTTON1_MASK)
                == 0)
        {
            return;
        }

        moved(e);
        Part part = board.getCurrent();
        if (part == null || cancelCreate(part))
        {
            return;
        }

        board.setSelected(part);

        // In mode 0 the user must pick a file. Cancelling returns before the updating flag and
        // mode -1 are set, so the part keeps its current mode.
        if (mode == 0)
        {
            // The chooser starts in Main.home and shows only .jpg and .gif files.
            JFileChooser chooser = new JFileChooser(Main.home);
            XFileFilter filter = new XFileFilter();
            filter.addExtension("jpg");
            filter.addExtension("gif");
            filter.setDescription("JPG & GIF Images");
            chooser.setFileFilter(filter);

            int returnVal =
                chooser.showOpenDialog(((Part)board).getComponent());
            if (returnVal == JFileChooser.APPROVE_OPTION)
            {
                ((Image)part).image.setImage(
                    getImage(chooser.getSelectedFile().getAbsolutePath()));
            }
            else
            {
                return;
            }
        }

        ((PartComponent)part.getComponent()).setUpdateParameters(true);
        part.setMode(-1);
    }

    protected java.awt.Image getImage(String filename)
    {
        java.awt.Image _image;
        // Wraps the path in a ConstructableImage only to obtain its java.awt.Image.
        _image = new ConstructableImage(filename).getImage();
        return _image;
    }

    protected static void initParameters()
    {
        DefaultPart.initParameters();
    }

    public Vector getParameters()
    {
        // Sizes the shared parameters vector to ten slots before the superclass fills it.
        parameters.setSize(10);
        super.getParameters();
        return parameters;
    }

    public Object clone()
    {
        // A fresh Image runs loadInit, and copyTo then overwrites the copied fields.
        Image clone = new Image();
        copyTo(clone);
        return clone;
    }

    protected void copyTo(Image dest)
    {
        super.copyTo(dest);
        // The clone gets its own ConstructableImage wrapper, built from the source's image field.
        dest.image = new ConstructableImage(image.image);
    }

    public boolean isDataFlavorSupported(DataFlavor flavor)
    {
        for (int i = 0; i < supportedFlavors.length; i++)
        {
            if (flavor.equals(supportedFlavors[i]))
            {
                return true;
            }
        }
        return false;
    }

    public Part pasteFromClipboard(Board board, Transferable t)
    {
        // The part's own flavor takes precedence over the plain image flavor.
        if (t.isDataFlavorSupported(DefaultTool.thisFlavor))
        {
            return super.pasteFromClipboard(board, t);
        }
        else if (t.isDataFlavorSupported(supportedFlavors[1]))
        {
            try
            {
                Object obj = t.getTransferData(supportedFlavors[1]);
                Image p = new Image();

                // A ConstructableImage is used as it is and a plain java.awt.Image is wrapped; any
                // other object pastes nothing.
                if (obj instanceof ConstructableImage)
                {
                    p.image = (ConstructableImage)obj;
                    p.bounds.width = p.image.width;
                    p.bounds.height = p.image.height;
                }
                else if (obj instanceof java.awt.Image)
                {
                    java.awt.Image j_img = (java.awt.Image)obj;
                    p.image =
                        new ConstructableImage(
                            (java.awt.Image)obj
                        );
                    p.bounds.width = j_img.getWidth(p.image);
                    p.bounds.height = j_img.getHeight(p.image);
                }
                else
                {
                    return null;
                }

                // The pasted part sits at the origin with depth 0. It takes the board's current
                // colours as RGB values: parameter 5 as foreground and parameter 4 as background.
                p.bounds.x = 0;
                p.bounds.y = 0;
                p.depth = 0;
                p.foreground =
                    DefaultBoard.getRGB(
                        (Color)board.getCurrentParameter(5));
                p.background =
                    DefaultBoard.getRGB(
                        (Color)board.getCurrentParameter(4));
                paste(board, p);
                return p;
            }
            catch (Exception e)
            {
                // Any failure during transfer or paste returns null.
                return null;
            }
        }
        return null;
    }

    public ConstructableImage getConstructableImage()
    {
        return image;
    }

    static class PImage extends JPanel implements PartComponent
    {
        /**
         * Set from newComponent's full flag; it decides whether a finished load sends the part's
         * operations.
         */
        boolean sendOnUpdate;

        private final Image owner;

        public PImage(final Image owner, boolean sendOnUpdate)
        {
            this.owner = owner;
            this.sendOnUpdate = sendOnUpdate;
        }

        public Part getPart()
        {
            return owner;
        }

        public void setUpdateParameters(boolean val)
        {
            owner.updatingParameters = val;
        }

        public void setBounds(int x, int y, int width, int height)
        {
            // Updates the owner's stored bounds before the panel itself moves.
            owner.defaultSetBounds(x, y, width, height);
            super.setBounds(x, y, width, height);
        }

        public void paintComponent(Graphics g)
        {
            super.paintComponent(g);
            // Paints at 0,0 because the graphics are already relative to this panel.
            owner.paintShape(g, 0, 0);
        }

        public void setBackground(Color background)
        {
            // JPanel construction can call setBackground before owner is assigned, hence the null
            // check.
            if (owner != null)
            {
                owner.defaultSetBackground(background);
            }
            super.setBackground(background);
        }

        public boolean shapeContains(int x, int y)
        {
            return true;
        }

        public boolean imageUpdate(java.awt.Image img, int flags, int x, int y,
                int w, int h)
        {
            // Returning true keeps updates coming until all bits or a complete frame arrive; after
            // the optional send and repaint, returning false stops them.
            if ((flags & ImageObserver.ALLBITS) == 0
                && (flags & ImageObserver.FRAMEBITS) == 0)
            {
                return true; // wait for image
            }

            if (sendOnUpdate)
            {
                DefaultPart.sendOperations(owner, 0);
            }
            if (isVisible())
            {
                // Repaints at once with this panel's graphics, then repaints the whole board.
                paint(getGraphics());
                ((DefaultBoard)owner.board).repaint();
            }
            return false;
        }
    }

    static Class classForName(String name)
    {
        try
        {
            return Class.forName(name);
        }
        catch (ClassNotFoundException e)
        {
            // Turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError, so
            // callers need no throws clause.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
