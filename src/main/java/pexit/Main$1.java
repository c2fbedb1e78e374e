/*
 * Runnable that initialises the painter, if one exists, and then the user interface.
 */
package pexit;

class Main$1
    implements Runnable
{
    public void run()
    {
        if (Main.painter != null)
            pexit.Main.painter.init();
        pexit.Main.ui.init(null);
    }
}
