package pexit;

public class DefaultDB extends DB implements Plugin {
    public boolean load() { return true; }
    public void loaded() {}
    public void save() {}
    public void shutdown() {}
    public String getTitle() { return "DB"; }
    public int getVersion() { return 0; }
    public void call(String m, Object p) {}
    public java.awt.Component getAbout() { return null; }
    public boolean stack(Plugin p) { return false; }
}
