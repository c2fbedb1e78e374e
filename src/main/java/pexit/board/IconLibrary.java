/*
 * Loads the GIF icons named in icon_names from resources beside this class when it is built, and
 * returns them by index.
 */
package pexit.board;

import java.util.Vector;

import javax.swing.ImageIcon;

public class IconLibrary
{
    public static final String[] icon_names =
        {
        "mm_smile",
        "mm_bomb"
    };

    protected Vector icons;

    public IconLibrary()
    {
        loadIcons();
    }

    protected void loadIcons()
    {
        icons = new Vector();
        int len = icon_names.length;
        for (int i = 0; i < len; i++)
        {
            // An icon that cannot be loaded is skipped, so later icons shift down and getIconCount
            // can be below icon_names.length.
            try
            {
                icons.addElement(
                    new ImageIcon(
                        getClass().getResource(icon_names[i] + ".gif")));
            }
            catch (Exception e)
            {
            }
        }
    }

    public ImageIcon getIcon(int i)
    {
        // An index past the loaded icons returns null instead of failing.
        if (i >= icons.size())
        {
            return null;
        }
        else
        {
            return (ImageIcon)icons.elementAt(i);
        }
    }

    public int getIconCount()
    {
        return icons.size();
    }
}
