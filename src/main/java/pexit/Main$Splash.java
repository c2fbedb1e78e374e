package pexit;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.SystemColor;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import pexit.util.MessageBox;

// the startup splash whilst loading can give error feedback
class Main$Splash
    extends Frame
    implements Status
{
    private final Main main;
    StatusBar[] statusBars;


    /**
     * Returns early without showing the frame when the image archive cannot be loaded.
     */
    public Main$Splash(Main main, String imageZip)
    {
        super();
        this.main = main;
        // Two bars: the wide one shows status text, the narrow one to the east holds icons.
        statusBars = new StatusBar[]{new StatusBar(28,0.8f), new StatusBar(28,0.2f)};
        Main.accessSetStatus(this);

        Dimension screenSize = getToolkit().getScreenSize();
        Dimension size = new Dimension(278, 311);
        setBounds((screenSize.width - size.width) / 2, (screenSize.height - size.height) / 2,
                           size.width, size.height);

        int bg = SystemColor.control.getRGB();
        // A pure white system control colour is replaced by blue.
        setBackground(new Color(bg == 0xffffffff ? 0x3366cc : bg));

        setTitle("Pexit! ");

        Main.image = Main.accessGetImage(this, imageZip, this, false);
        if (Main.image == null) return;

        add(new TextPlus(Main.image), BorderLayout.CENTER);
        JPanel bars = new JPanel(new BorderLayout());
        add(bars, BorderLayout.SOUTH);
        bars.add(statusBars[0], BorderLayout.CENTER);
        bars.add(statusBars[1], BorderLayout.EAST);
        addWindowListener(new WindowAdapter() {
            // Invoked when a window is in the process of being closed.
            public void windowClosing(WindowEvent e)
            {
                if (e.getSource() == Main$Splash.this)
                    Main.main.shutdown(false);
            }
        });
        show();
    }

    /**
     * Negative severities are ignored; 2 or lower is logged and 1 or lower also shows an error
     * box, unless -I turned the boxes off (as StatusPanel does). The box is shown from the event
     * thread, as the reporting thread may hold a lock (the zone tree's) the event thread waits for.
     */
    public void setStatus(int severity, String msg)
    {
        if (severity < 0) return;
        // Severity indexes Main.logPrefixes, so it must be within that array.
        statusBars[0].setText(Main.logPrefixes[severity] + " " + msg);
        if (severity <= 2) Main.log(severity, msg);
        if (severity <= 1 && Main.isInterfaced()) SwingUtilities.invokeLater(new Runnable() {
            public void run() { MessageBox.error(Main$Splash.this, msg); }
        });
    }

    public String getStatus(int aspect)
    {
        // Aspect -3 refers to the icon bar, other negatives return an empty string.
        if (aspect == -3) return statusBars[1].getToolTipText();
        if (aspect < 0) return "";
        return statusBars[0].getToolTipText();
    }
    public void setTip(int severity, String tip)
    {
        if (severity == -3) statusBars[1].setToolTipText(tip);
    }
    public String getTip(int severity)
    {
        return getStatus(severity);
    }
    public void setIconic(int severity, String id, String tip, String key, boolean select)
    {
        if (severity == -3)
            statusBars[1].setIconic(id, tip, key, select);
    }
    public void setIcon(int aspect, Image icon, boolean select)
    {
    }
    /**
     * Takes the icons out of the bar, leaving it empty, so the caller can move them elsewhere.
     */
    public Component[] getIcons(int severity)
    {
        if (severity != -3) return new Component[0];
        Component[] icons = statusBars[1].getComponents();
        statusBars[1].removeAll();
        return icons;
    }

    public void setIcons(int severity, Component[] icons)
    {
        if (severity == -3) statusBars[1].setComponents(icons);
    }
}
