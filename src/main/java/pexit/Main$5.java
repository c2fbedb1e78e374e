package pexit;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class Main$5 extends WindowAdapter
{
    // Invoked when a window is in the process of being closed.
    public void windowClosing(WindowEvent e)
    {
        // Hides the window first, then passes null on to Main.
        Main.accessWizardWindow().setVisible(false);
        Main.accessSetWizardWindow(null);
    }
}
