/*
 * Runnable that, when run, adds the entry captured at construction to the chooser's history.
 */
package pexit;

class ZoneChooser$50 implements Runnable {
    private final String entry;
    private final ZoneChooser chooser;

    ZoneChooser$50(ZoneChooser
            chooser, String entry) {
        this.chooser = chooser;
        this.entry = entry;
    }

    public void run() {
        chooser.addToHistory(entry);
    }
}
