/*
 * Shows and manages a Windows system tray icon through native methods. load() loads SystemTray.dll
 * from the plugins folder, and does so only on Windows. loaded() then keeps the first icon file
 * that loads and shows the icon with a two-item menu, and shutdown() frees that image and removes
 * the icon. Every native call except nativeDisable is wrapped, so a library that fails to link
 * makes the call do nothing or return -1.
 */
package pexit.plugins;

import java.awt.Window;

import pexit.DefaultPlugin;
import pexit.Main;

public class SystemTrayIcon extends DefaultPlugin
{
    public static final int SEL_SHOW = 0;

    public static final int SEL_EXIT = 1;

    /**
     * Handle of the loaded icon, or -1 when loadImage could not reach the native side.
     */
    private int image; // HICON

    private String title;

    private String[] items;

    private int defaultItem = -1;

    private int handler = 0;

    Window window = null;

    /** Loads the system tray library. Used by Windows only.
     * @return true if the library was found and loaded for this operating
     * system.
     */
    public static boolean initialize()
    {
        // On other systems nothing is loaded and false is returned; a library that fails to link
        // also yields false, and the error is dropped.
        if(Main.onOS("win"))
        {
            try
            {
                System.load(Main.home + "\\plugins\\SystemTray.dll");
                return true;
            }
            catch(UnsatisfiedLinkError e)
            {
            }
        }
        return false;
    }

    public void showIcon(String[] pictures, String title, String[] items, int defaultItem)
    {
        /* loop till one image loads */
        for(int i = 0; i < pictures.length; i++)
        {
            // Each path is tried in order, and the first one whose load does not give -1 is kept;
            // if all fail, image ends as -1, and with an empty array it keeps its old value.
            if((image = loadImage(pictures[i])) != -1)
                break;
        }
        this.defaultItem = defaultItem;
        this.title = title;
        this.items = items;
        show();
    }

    // Plugin interface methods.
    public boolean load()
    {
        return initialize();
    }

    // Initialized, show systray icon.
    public void loaded()
    {
        // The second icon file is a fallback in case the first cannot be loaded; menu index 0 is
        // Show and 1 is Exit, matching fireClicked, and 0 is passed as defaultItem.
        showIcon(new String[]
                {
                        Main.home + "pexit.ico", Main.home + "tpexit.ico"
                }, "Pexit!", new String[]
                {
                        "Show Pexit!", "Exit and Shutdown"
                }, 0);
    }

    public void shutdown()
    {
        freeImage(image);
        finalize();
    }

    /** Load an image to be used in the tray icon. */
    public static int loadImage(String path)
    {
        try
        {
            return nativeLoadImage(path);
        }
        catch(UnsatisfiedLinkError e)
        {
            return -1;
        }
    }

    /** Free a previously loaded image. */
    public static void freeImage(int image)
    {
        try
        {
            nativeFreeImage(image);
        }
        catch(UnsatisfiedLinkError e)
        {
        }
    }

    public void show()
    {
        try
        {
            nativeEnable(image, title, items, defaultItem);
        }
        catch(UnsatisfiedLinkError e)
        {
        }
    }

    public void hide()
    {
        try
        {
            nativeHide();
        }
        catch(UnsatisfiedLinkError e)
        {
        }
    }

    public void update(int image, String title)
    {
        // The new image and title are stored and re-sent together with the existing menu items and
        // default item.
        this.image = image;
        this.title = title;
        try
        {
            nativeEnable(image, title, items, defaultItem);
        }
        catch(UnsatisfiedLinkError e)
        {
        }
    }

    protected void finalize()
    {
        nativeDisable();
    }

    // Called with the index of the chosen tray menu item.
    public void fireClicked(int index)
    {
        // Index 0 calls Main.gotWakeup; index 1 runs the shutdown on a new thread, so this call
        // returns without waiting for it; any other index is ignored.
        switch (index)
        {
            case 0:
                Main.gotWakeup();
                break;
            case 1:
                new Thread()
                {
                    public void run()
                    {
                        Main.getMain().shutdown(true);
                    }
                }.start();
            default:
        }
    }

    protected void destroyWindow()
    {
        window.setVisible(false);
        Main.getFrame().remove(window);
    }

    /**
     * Instance natives lock this object and static ones lock the class, so calls of each kind are
     * serialized.
     */
    private synchronized native void nativeDisable()
            throws UnsatisfiedLinkError;

    private synchronized native void nativeEnable(int image, String title,
                                                  String[] items, int defaultItem) throws UnsatisfiedLinkError;

    private static synchronized native void nativeFreeImage(int image)
            throws UnsatisfiedLinkError;

    private static synchronized native int nativeLoadImage(String path)
            throws UnsatisfiedLinkError;

    private static synchronized native int nativeLoadImageFromResource(int resource)
            throws UnsatisfiedLinkError;

    private synchronized native void nativeHide() throws UnsatisfiedLinkError;

    private static synchronized native void nativeLoadMenuItems(
            String classPathDirectory) throws UnsatisfiedLinkError;
}
