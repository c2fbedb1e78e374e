/*
 * Runnable that shows the main frame, sets the alert and connections status icons from the
 * painter, then opens and refreshes the friends chat tab.
 */
package pexit;

class Main$2
    implements Runnable
{
    public void run()
    {
        pexit.Main.getFrame().show();
        pexit.Main.accessStatus().setIcon(-2, pexit.Main.painter.getWindowImage("alert"), false);
        pexit.Main.accessStatus().setIcon(-1, pexit.Main.painter.getWindowImage("connections"), false);
        pexit.Main.ui.newWindow(1, pexit.Main.db.getZone("/Chat/Friends"), null);
        pexit.Main.ui.refreshTab(1);
    }
}
