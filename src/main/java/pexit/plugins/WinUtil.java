/*
 * Provides a Windows tray icon and taskbar flashing by calling native methods on an inner Canvas
 * subclass. load() creates the single shared WinUtilNative in nativeUtil and loads JAWT and
 * WinUtil.dll, so it must run before the other methods, which all go through nativeUtil. loaded()
 * shows the tray icon with a fallback icon file and a two-item menu, and shutdown() frees the
 * image and removes the icon. flash() runs on its own thread: it adds a fresh canvas to the frame
 * as the flashing target and removes it on the event thread afterwards.
 */
package pexit.plugins;

import java.awt.Canvas;
import java.awt.Component;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import pexit.DefaultPlugin;
import pexit.Main;

public class WinUtil extends DefaultPlugin implements pexit.WinUtil
{
    public final static String TITLE = "WinUtil";

    private int image; // HICON

    private String title;

    private String[] items;

    private int defaultItem = -1;

    private Window window = null;

    /**
     * Static and set by load(); the static helpers loadImage and freeImage, and every tray call,
     * go through this one instance.
     */
    private static WinUtilNative nativeUtil;

    // Plugin interface methods.
    public boolean load()
    {
        // The shared instance is created before the library is loaded; its constructor only sets a
        // field and makes no native call.
        nativeUtil = new WinUtilNative();
        return initialize();
    }

    /** Loads the native library. Used by Windows only.
     * @return true if the libraries were found and loaded for this operating
     * system.
     */
    static boolean initialize()
    {
        if(Main.onOS("win"))
        {
            try
            {
                // Main.loadJawt() runs before WinUtil.dll is loaded; an UnsatisfiedLinkError from
                // either is printed and false is returned, just as on any other system.
                Main.loadJawt();
                System.load(Main.home + "\\plugins\\WinUtil.dll");
                return true;
            }
            catch(UnsatisfiedLinkError e)
            {
                e.printStackTrace();
            }
        }
        return false;
    }

    // Initialized, show systray icon.
    public void loaded()
    {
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

    public void showIcon(String[] pictures, String title, String[] items, int defaultItem)
    {
        /* loop till one image loads */
        for(int i = 0; i < pictures.length; i++)
        {
            // The first path whose load does not give -1 wins; if every load fails, image is -1,
            // and an empty array leaves image unchanged.
            if((image = loadImage(pictures[i])) != -1)
                break;
        }
        this.defaultItem = defaultItem;
        this.title = title;
        this.items = items;
        show();
    }

    /** Load an image to be used in the tray icon. */
    static int loadImage(String path)
    {
        try
        {
            return nativeUtil.loadImage(path);
        }
        catch(UnsatisfiedLinkError e)
        {
            return -1;
        }
    }

    /** Free a previously loaded image. */
    static void freeImage(int image)
    {
        try
        {
            nativeUtil.freeImage(image);
        }
        catch(UnsatisfiedLinkError e)
        {
        }
    }

    void show()
    {
        try
        {
            nativeUtil.initSystemTrayIcon(image, title, items, defaultItem);
        }
        catch(UnsatisfiedLinkError e)
        {
        }
    }

    void update(int image, String title)
    {
        this.image = image;
        this.title = title;
        try
        {
            nativeUtil.initSystemTrayIcon(image, title, items, defaultItem);
        }
        catch(UnsatisfiedLinkError e)
        {
        }
    }

    protected void finalize()
    {
        nativeUtil.uninitSystemTrayIcon();
    }

    public void flashInTaskBar(Frame frame)
    {
        // Flashes 20 times 150 ms apart, so for about 3 seconds unless the frame is activated
        // sooner.
        flash(frame, 150, 20);
    }

    /**
     * Flashes the frame in the taskbar until it is activated or the count
     * runs out.
     * @param frame the frame.
     * @param delay the time between flashes in ms.
     * @param count the number of times to flash.
     */
    public void flash(final Frame frame, final int delay, final int count)
    {
        new Thread(new Runnable()
        {
            // Set by the window listener when the frame is activated; the loop checks it before
            // each flash.
            boolean end = false;

            public void run()
            {
                try
                {
                    WindowAdapter listener = new WindowAdapter()
                    {
                        public void windowActivated(WindowEvent e)
                        {
                            end = true;
                        }
                    };

                    frame.addWindowListener(listener);
                    // The native canvas is added to the frame so the flashing targets it.
                    final WinUtilNative stNative = new WinUtilNative();

                    // A JFrame takes children through its content pane, while a plain Frame takes
                    // the canvas directly; the same choice is repeated when the canvas is removed.
                    if(frame instanceof JFrame)
                        ((JFrame) frame).getContentPane().add(stNative);
                    else
                        frame.add(stNative);
                    // Each pass turns flashing on for the canvas and waits delay ms; with count 0
                    // no pass runs, but flashing is still turned off after the loop.
                    for(int i = 0; i < count && !end; i++)
                    {
                        nativeUtil.flashInTaskBar(stNative, true);
                        Thread.sleep(delay);
                    }
                    nativeUtil.flashInTaskBar(stNative, false);
                    // This has to go on in the main event thread.
                    SwingUtilities.invokeLater(new Runnable()
                    {
                        public void run()
                        {
                            frame.removeWindowListener(listener);
                            if(frame instanceof JFrame)
                                ((JFrame) frame).getContentPane().remove(stNative);
                            else
                                frame.remove(stNative);
                        }
                    });
                }
                catch(Exception ex)
                {
                }
            }
        }).start();
    }

    /**
     * Canvas subclass that carries the native methods and, as a heavyweight component, can also be
     * placed in a frame as the flashing target.
     */
    class WinUtilNative extends Canvas
    {
        static final int SEL_SHOW = 0;

        static final int SEL_EXIT = 1;

        private int handler;

        WinUtilNative()
        {
            handler = 0;
        }

        // Called with the index of the chosen tray menu item.
        public void fireClicked(int index)
        {
            // Index 0 calls Main.gotWakeup; index 1 starts the shutdown on a new thread, so this
            // call returns at once; any other index does nothing.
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
                    break;
                default:
            }
        }

        /**
         * Calls on one instance are serialized by its lock; flash passes its own canvas only as
         * the target argument, while the calls still run on nativeUtil.
         */
        synchronized native void uninitSystemTrayIcon() throws UnsatisfiedLinkError;

        synchronized native void initSystemTrayIcon(int image, String title, String[] items,
                                                    int defaultItem) throws UnsatisfiedLinkError;

        synchronized native void hideSystemTrayIcon() throws UnsatisfiedLinkError;

        synchronized native void freeImage(int image) throws UnsatisfiedLinkError;

        synchronized native int loadImage(String path) throws UnsatisfiedLinkError;

        synchronized native int loadImageFromResource(int resource) throws UnsatisfiedLinkError;

        /** Flash the frame in the taskbar. */
        synchronized native void flashInTaskBar(Component frame, boolean flash);
    }
}
