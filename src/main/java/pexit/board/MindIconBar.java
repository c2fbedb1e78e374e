/*
 * Shows a tool bar of icon buttons for mind map boards, so a dragged icon can be dropped onto a
 * node. setDirection fills the bar from the board's icon library, with each button reporting its
 * mouse events back here. mouseDragged records the source button, and mouseReleased finds its
 * index and passes it to MindMap.dragFromIconBar, which toggles that icon on the node under the
 * drop. setDirection casts the board to MindMap, so it needs a mind map board.
 */
package pexit.board;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javax.swing.JButton;
import javax.swing.JPanel;

public class MindIconBar extends DefaultBar implements MouseListener, MouseMotionListener
{
	protected JButton[] buttons;
	
	// The button that user drag from
	JButton draggedButton = null;
		
	public String getTitle()
	{
		return( "MindIconBar" );
	}
	
	public Dimension getMaxSize()
	{
		return( null );
	}
	
	public String getPreferredPosition()
	{
		return( BorderLayout.WEST );
	}
	
	public String getTypes()
	{
		return( "mindmap,MindIconBar" );
	}
	
	public Bar newBar()
	{
		return( new MindIconBar() );
	}
	
	public int getVersion()
	{
		return( 33619968 );
	}
	
	public MindIconBar()
	{
		setUI( new CustomToolBarUI() );
	}
		
	public void setBoard( Board board )
	{
		super.setBoard( board );
		
		// Only mind map boards get the toolbar UI installed again.
		if ( !( board instanceof MindMap ) )
			return;
		
		setUI( new CustomToolBarUI() );
	}
	
	public void mouseClicked( MouseEvent e )
	{
	}
	
	public void mousePressed( MouseEvent e )
	{
	}
	
	public void mouseReleased( MouseEvent e )
	{
		// Only do something if the button is being dragged from
		if ( draggedButton == null )
			return;
	
		if ( !( board instanceof MindMap ) )
			return;
		
		// Check which button user dragged from
		int index = 0;
		// This is a linear search by identity. If the button is not found, index ends equal to
		// buttons.length.
		for ( int length = buttons.length; index < length && buttons[index] != draggedButton; ++index );
		( (MindMap)board ).dragFromIconBar( e, index );
		// Clearing this makes a later release without a drag do nothing.
		draggedButton = null;
	}

	public void mouseEntered( MouseEvent e )
	{
	}
	
	public void mouseExited( MouseEvent e )
	{
	}
	
	public void mouseMoved( MouseEvent e )
	{
	}

	public void mouseDragged( MouseEvent e )
	{
		// The source is always a button, since these listeners are only added to buttons in
		// setDirection.
		draggedButton = (JButton)e.getSource();
	}

	public void setDirection( int direction )
	{
		// This drops the previous grid panel so that repeated calls don't stack panels.
		removeAll();
			
		IconLibrary lib = ( (MindMap)board ).getIconLibrary();
		
		// Add the icon buttons
		int length = lib.getIconCount();
		// For example, 25 icons give 25/10+1 = 3 rows, with GridLayout working out 9 columns. Any
		// other direction gives 3 columns instead. An empty library still gives 1.
		int rows = length / 10 + 1;
		
		JPanel panel = new JPanel();
		
		GridLayout grid = ( direction == 0 ) ? new GridLayout( rows, 0 ) : new GridLayout( 0, rows );
		panel.setLayout( grid );		
		add( panel );
		
		buttons = new JButton[length];
		
		for ( int i = 0; i < length; ++i )
		{
			buttons[i] = new JButton( lib.getIcon( i ) );
			buttons[i].addMouseListener( this );
			buttons[i].addMouseMotionListener( this );
			panel.add( buttons[i] );
		}
	}
}
