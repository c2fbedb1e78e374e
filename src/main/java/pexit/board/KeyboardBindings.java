/*
 * Binds keystrokes to Swing actions on one component, putting each binding into all three of its
 * focus-condition input maps at once, keyed by the action's NAME in its action map. The
 * constructor captures the component's current maps. Binding and unbinding edit those captured
 * maps. disableBindings installs empty maps and enableBindings puts the captured ones back, so
 * bindings changed while disabled take effect only after enableBindings.
 */
package pexit.board;

import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.ComponentInputMap;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.KeyStroke;

public class KeyboardBindings
{
	// We have to have all three types of InputMaps.
	InputMap[] inputMaps = new InputMap[3];
	
	ActionMap actionMap = null;
	
	JComponent component;

	public KeyboardBindings( JComponent component )
	{
		this.component = component;
		
		inputMaps[0] = component.getInputMap( JComponent.WHEN_FOCUSED );
		inputMaps[1] = component.getInputMap( JComponent.WHEN_IN_FOCUSED_WINDOW );
		inputMaps[2] = component.getInputMap( JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT );
		
		actionMap = component.getActionMap();
	}
	
	public void bindKey( String key, Action action )
	{
		KeyStroke keystroke = KeyStroke.getKeyStroke( key );
		bindKey( keystroke, action );
	}
	
	public void bindKey( KeyStroke keystroke, Action action )
	{
		// The action's NAME is the action-map key, so two actions with the same name replace each
		// other's entry.
		String name = (String)action.getValue( Action.NAME );
		
		inputMaps[0].put( keystroke, name );
		inputMaps[1].put( keystroke, name );
		inputMaps[2].put( keystroke, name );
		
		actionMap.put( name, action );
	}
	
	public void unbindKey( String key )
	{
		KeyStroke keystroke = KeyStroke.getKeyStroke( key );
		unbindKey( keystroke );
	}
	
	public void unbindKey( KeyStroke keystroke )
	{
		// This reads the name from the WHEN_FOCUSED map before the lines below overwrite it with
		// "none".
		actionMap.remove( inputMaps[0].get( keystroke ) );
		
		// Mapping to "none", a key with no action, shadows any binding a parent input map would
		// supply, which removing the entry would not.
		inputMaps[0].put( keystroke, "none" );
		inputMaps[1].put( keystroke, "none" );
		inputMaps[2].put( keystroke, "none" );
	}
	
	public void disableBindings()
	{
		component.setInputMap( JComponent.WHEN_FOCUSED, new InputMap() );
		// WHEN_IN_FOCUSED_WINDOW needs a ComponentInputMap tied to this same component, or Swing
		// rejects it with an IllegalArgumentException.
		component.setInputMap( JComponent.WHEN_IN_FOCUSED_WINDOW, new ComponentInputMap(component) );
		component.setInputMap( JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, new InputMap() );
		
		component.setActionMap( new ActionMap() );
	}
	
	public void enableBindings()
	{		
		component.setInputMap( JComponent.WHEN_FOCUSED, inputMaps[0] );
		component.setInputMap( JComponent.WHEN_IN_FOCUSED_WINDOW, inputMaps[1] );
		component.setInputMap( JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, inputMaps[2] );
		
		component.setActionMap( actionMap );
	}
}
