package pexit;

import javax.swing.ActionMap;
import javax.swing.ComponentInputMap;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.KeyStroke;

/**
 *  A set of convenience methods for managing keyboard bindings on JComponents
 *  and direct subclasses.
 *
 *  Key bindings are layered.  If any map in a deeper layer may active a key
 *  binding, the key binding or its negation in a shallower layer will hide it.
 */

public class KeyboardBindings {
    /**
     * Index 0 holds the WHEN_FOCUSED map, 1 the WHEN_IN_FOCUSED_WINDOW map and 2 the
     * WHEN_ANCESTOR_OF_FOCUSED_COMPONENT map. enableBindings relies on this order.
     */
    protected InputMap[] imap = new InputMap[3];
    protected ActionMap amap = null;
    protected JComponent comp;
    
    //  Constructor
    
    /**
     *  Creates the key binding structure for the JComponent.
     *  
     *  @param comp		The JComponent
     */
    
    public KeyboardBindings(JComponent comp) {
        this.comp = comp;
        imap[0] = comp.getInputMap(JComponent.WHEN_FOCUSED);
        imap[1] = comp.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
        imap[2] = comp.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        amap = comp.getActionMap();
    }
    
    /**
     *  Creates the key binding structure for the JComponent sharing the
     *  input and action maps of another one.
     *  
     *  @param comp		The JComponent
     *  @param kb		A KeyboardBindings object containing the maps to share
     */
    
    public KeyboardBindings(JComponent comp, KeyboardBindings kb) {
        this.comp = comp;
        // The maps are shared, not copied, so a change made through either object affects both
        // components.
        copyFrom(kb);
        enableBindings();
    }
    
    //  Returns the array of input maps.
    
    public InputMap[] getInputMaps() { return imap; }    
    
    //  Returns the action map.
    
    public ActionMap getActionMap() { return amap; }
    
    // Binds a key, specified as a string, to an Action. 
    
    public void bindKey(String keystroke, Action action) {
        bindKey(KeyStroke.getKeyStroke(keystroke), action);
    }

    // Binds a key, specified as a KeyStroke, to an Action.  

    public void bindKey(KeyStroke keystroke, Action action) {
        // The action's NAME is the key that ties the input maps to the action map. Two actions
        // with the same name replace each other.
        String aname = (String) action.getValue(Action.NAME);
        imap[0].put(keystroke, aname);
        imap[1].put(keystroke, aname);
        imap[2].put(keystroke, aname);
        amap.put(aname, action);
    }
    
    // Unbinds a key, specified as a string, from an Action.
    
    public void unbindKey(String keystroke) {
        unbindKey(KeyStroke.getKeyStroke(keystroke));
    }

    // Unbinds a key, specified as a KeyStroke, from an Action. 

    public void unbindKey(KeyStroke keystroke) {
        // Only the focused-map binding is looked up, then the key is mapped to "none" in all three
        // layers, which hides any binding for it in a parent map.
        amap.remove(imap[0].get(keystroke));
        imap[0].put(keystroke, "none");
        imap[1].put(keystroke, "none");
        imap[2].put(keystroke, "none");
    }
    
    //  Disables all bindings defined by this class
    
    public void disableBindings() {
        // Fresh empty maps replace the bound ones. The saved maps stay in this object, so
        // enableBindings can restore them.
        comp.setInputMap(JComponent.WHEN_FOCUSED, new InputMap());
        // The WHEN_IN_FOCUSED_WINDOW map must be a ComponentInputMap tied to comp, or setInputMap
        // throws.
        comp.setInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW, new ComponentInputMap(comp));
        comp.setInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, new InputMap());
        comp.setActionMap(new ActionMap());
    }
    
    //  Enables bindings defined by this class
    
    public void enableBindings() {
        comp.setInputMap(JComponent.WHEN_FOCUSED, imap[0]);
        comp.setInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW, imap[1]);
        comp.setInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, imap[2]);
        comp.setActionMap(amap);
    }

    // Takes over the maps of another KeyboardBindings.
    
    public void copyFrom(KeyboardBindings kb) {
        imap = kb.getInputMaps();
        amap = kb.getActionMap();
    }
}
