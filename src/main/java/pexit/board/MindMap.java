package pexit.board;

import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import pexit.ConstructableImage;
import pexit.Main;
import pexit.QueryField;
import pexit.XFileFilter;

/**
 * Board for mind maps. Nodes hang from a root that is created on initialize; dropped parts and
 * icons are routed to the MindNode beneath the pointer.
 */
public class MindMap extends DefaultBoard
{
	//***************************************************************
	//* Internal Fields
	//***************************************************************

	// Shared by all MindMaps
	protected static IconLibrary iconLibrary = null;

	// The node which is currently selected.
	protected transient MindNode current_node = null;
	
	// The root node of this mind map
	protected transient MindNode rootNode = null;

	transient AbstractAction newNodeAction;
	/** where the popup was shown, on the panel */
	transient Point popupAt;
	transient AbstractAction setImageAction;
	transient AbstractAction removeImageAction;
	transient AbstractAction detachImageAction;		// Mirrior of MindNode.detachImage
	transient JCheckBoxMenuItem quickCreateItem;
	
	// Indicate whether I'm in move mode
	transient boolean moveMode = false;
	
	// The part that is being dragged
	protected Part dragging = null;
	
	//***************************************************************
	//* API
	//***************************************************************
	
	public Part newPart( int x, int y, int width, int height )
	{
		MindMap result = new MindMap( x, y, width, height );
		// Make the bounds correct for this object
		result.setBounds( new java.awt.Rectangle( x, y, width, height ) );
		return( result );
	}
	
	public MindMap()
	{
		loadInit();
	}

	public MindMap( int x, int y, int width, int height )
	{
		super( x, y, width, height );
	}
	
	public void loadInit()
	{
		super.loadInit();
		super.type = "mindmap";
		super.types = "basic,mindmap";
	}
	
	public boolean load()
	{
		return( true );
	}
	
	public int getVersion()
	{
		return( 33619968 );
	}
	
	public IconLibrary getIconLibrary()
	{
		if ( iconLibrary == null )
			iconLibrary = new IconLibrary();
		
		return( iconLibrary );
	}

	protected void initPalette( Container parent )
	{		
	}
	
	public void initialize( Board board )
	{
		super.initialize( board );
		
		java.awt.Rectangle bounds = getBounds();
		// The root sits 50 pixels from the left and 60 above the vertical centre. This runs before
		// any parent exists, so the root becomes current.
		rootNode = createNode( new Point( 50, bounds.height / 2 - 60 ), null );
	}
	
	protected void removeAll( Component c )
	{
		// Besides the inherited listeners, the board listens to each part's component for node
		// drag and quick create.
		super.removeAll( c );
		c.removeMouseListener( this );
		c.removeMouseMotionListener( this );
	}
	
	protected void addAll( Component c )
	{
		super.addAll( c );
		c.addMouseListener( this );
		c.addMouseMotionListener( this );
	}
	
	/**
	 * Put a part on the desktop. A node without a parent is the root: a board rebuilt from its
	 * stored parts (a joiner's) learns it here.
	 */
	public void add( Part p, boolean onManager )
	{
		super.add( p, onManager );

		if ( rootNode == null && p instanceof MindNode && ( (MindNode)p ).parentID == -1 )
			rootNode = (MindNode)p;
	}

	/**
	 * Remove a component from the desktop
	 */
	public void remove( Part p, boolean log )
	{
		super.remove( p, log );
		
		// Update current node
		if ( p == current_node )
			current_node = null;
	}
	
	public void mouseDragged( MouseEvent e )
	{
		dragging = getPart( e );
	}
	
	public void mouseReleased( MouseEvent e )
	{
		// And if we are not dragging anything
		if ( dragging == null )
			return;

		Rectangle bounds = dragging.getBounds();

		// The event point is relative to the dragged part's component; adding its origin gives
		// board coordinates. This assumes the release is reported by that same component.
		Point target = new Point( e.getX() + bounds.x, e.getY() + bounds.y );

		Part p = getTarget( target );
		// Drag something into mind node
		if ( p != null && p instanceof MindNode )
		{
			( (MindNode)p ).dragInto( dragging, 0 /* Don't care */ );
			
			panel.repaint();
			dragging = null;
		}
	
		// Anyway, dragging process is finished.
		dragging = null;
	}

	/**
	 * Report which part the mouse event is occurred within.
	 * The MouseEvent is from the PartComponent.
	 */
	protected Part getPart( MouseEvent e )
	{
		Component c = (Component)e.getSource();
		
		try
		{
			// Climbs parents to the owning PartComponent. A null parent raises an exception, which
			// is caught below and returns null.
			while ( !( c instanceof PartComponent ) )
				c = c.getParent();
		}
		catch ( Exception x )
		{
			// Well, sometimes the leaf component might be the icon bar button, the c.getParent()
			// will be null.
			return( null );
		}

		return( ( (PartComponent)c ).getPart() );
	}

	/**
	 * Get the part which contains the given global point
	 */
	protected Part getTarget( Point p )
	{
		return( getTarget( p, MindNode.class ) );
	}

	private Part getTarget( Point p, Class type )
	{
		// Scans in list order and returns the first part of the type whose shape contains the point.
		// Overlapping parts of other types are skipped rather than blocking the search.
		int length = parts.size();

		for ( int i = 0; i < length; ++i )
		{
			Part part = (Part)parts.elementAt(i);
			PartComponent pc = (PartComponent)part.getComponent();

			if ( ((Component)pc).getBounds().contains( p.x, p.y ) )
				if ( pc.shapeContains( p.x, p.y ) ) 
				{
					// Only a part of the type can be the target
					if ( !type.isInstance( part ) )
						continue;
					else
						return( part );
				}
		}
		
		return( null );
	}

	/**
	 * Drag a given icon to p
	 */
	public void dragFromIconBar( MouseEvent e, int icon )
	{
		// First check if the mouse is still within the panel.
		JButton source = (JButton)e.getSource();
		
		// Get the rect of the panel
		Point panelXY = panel.getLocationOnScreen();

		// The drop area is the visible viewport on screen, so drops beyond the visible part are
		// ignored.
		Dimension d = scrollPane.getViewport().getSize();

		Rectangle rect = new Rectangle( scrollPane.getViewport().getLocationOnScreen(), d );
		
		// Get the real mouse XY.
		Point buttonXY = source.getLocationOnScreen();
		Point iconXY = new Point( e.getX(), e.getY() );
		// The event point is relative to the pressed button, so the button's screen origin is
		// added to get screen coordinates.
		Point mouseXY = new Point( buttonXY.x + iconXY.x, buttonXY.y + iconXY.y );

		if ( !rect.contains( mouseXY ) )
			return;
		
		// Now the mouse is within the panel, get where the icon ends up at.
		mouseXY.x -= panelXY.x;
		mouseXY.y -= panelXY.y;
		
		mouseXY = new Point( mouseXY.x, mouseXY.y );
		Part p = getTarget( mouseXY );
		
		if ( p != null && p instanceof MindNode )
			( (MindNode)p ).toggleIcon( icon );
		else
			return;
	}

	/**
	 * For a MindMap, when an Event occurs, we check to see which component
	 * that event happen on. Depends on that, generate approate event.
	 */
	public void mouseClicked( MouseEvent me )
	{	 
		// Create a node?
		if ( isQuickCreate() && current_node != null && current == null )
			createNode( new Point( me.getX(), me.getY()), current_node );
	}

	/**
	 * Create a new node in the desktop
	 * @param p Where the node will be put (in this board.)
	 * @param parent The new node's parent. If null, the root node is used; if there is no root, the new node becomes current
	 */
	protected MindNode createNode( Point p, MindNode parent )
	{
		if ( parent == null )
			parent = rootNode;

		MindNode result = new MindNode();
		result.setBoard( this );
		// New nodes are always 80 by 20 at the given point.
		result.init( p.x, p.y, 80, 20, true );

		result.setMode( -1 );
	
		if ( parent != null )
			parent.addChild( result );
		
		// Finish the creation, can be selected.
		MindNode selected = ( parent == null ) ? result : parent;

		if ( parent != null )
			result.setSelected( false );

		setCurrent( selected );
		setSelected( selected );
		
		addAll( result.getComponent() );

		// Send immediately b/c this involves other clients.
		sendOperation( new ObjectOperation( (String)getZone()[3],
			3, result.getID(), 0, result, null ), true );	
		
		return( result );
	}

	/**
	 * Make a new image node in the desktop
	 */
	Image createImage( ConstructableImage img, Rectangle r, boolean enableAdjust )
	{
		Image result = new Image();
		result.setBoard( this );
		result.image = img;
		result.init( r.x, r.y, r.width, r.height, true );
		result.setMode( -1 );
	
		// Finish the creation
		setCurrent( result );
		setSelected( result );
		addAll( result.getComponent() );
		
		// Need to send current to top.
		if ( enableAdjust )
		{
			// toTopOrBottom(false) runs before the depth is read, so the operation carries the
			// updated depth.
			toTopOrBottom( false );
			
			// Send immediately b/c this involves other clients.
			sendOperation( new IntegerOperation( (String)getZone()[3],
				2, result.getID(), 6, result.depth, 0 /* Don't care */ ), true );	
		}
	
		return( result );
	}
	
	static void toTopOrBottomOf( MindMap mm )
	{
		mm.toTopOrBottom( false );
	}
	
	public void setCurrent( Part current )
	{		
		// If the current is a MindNode, then set current_node as well.
		if ( current instanceof MindNode )
			current_node = (MindNode)current;
		else
			// Otherwise clear current_node when a normal part with a valid id is selected.
			if ( current != null && current.getID() != -1 )
				current_node = null;

		super.setCurrent( current );
	}
	
	protected void initActions()
	{
		super.initActions();
		
		newNodeAction = new AbstractAction( "New Node" )
		{
			public void actionPerformed( ActionEvent e )
			{
				Point popupPoint = getPopupPoint();
				hidePopup( e.getSource() );
				createNode( popupPoint, current_node );
			}
		};
		newNodeAction.setEnabled( true );
		
		setImageAction = new AbstractAction( "Set Image" )
		{
			public void actionPerformed( ActionEvent e )
			{
				Point popupPoint = getPopupPoint();
				hidePopup( e.getSource() );
				setImage( popupPoint, true );
			}
		};
		setImageAction.setEnabled( true );

		removeImageAction = new AbstractAction( "Remove Image" )
		{
			public void actionPerformed( ActionEvent e )
			{
				Point popupPoint = getPopupPoint();
				hidePopup( e.getSource() );
				setImage( popupPoint, false );
			}
		};
		removeImageAction.setEnabled( true );
		
		detachImageAction = new AbstractAction( "Detach Image" )
		{
			public void actionPerformed( ActionEvent e )
			{
				Point popupPoint = getPopupPoint();
				hidePopup( e.getSource() );
				detachImage( popupPoint );
			}
		};
		detachImageAction.setEnabled( true );
	}

	/**
	 * Put the mind map into move mode
	 */
	public void initMoveMode()
	{
		moveMode = true;
		MouseAdapter ma = new MouseAdapter()
		{
			public void mouseReleased( MouseEvent e )
			{
				moveMode = false;
			
				// Restore all the listeners
				Cursor c = Cursor.getPredefinedCursor( Cursor.DEFAULT_CURSOR );

				panel.removeMouseListener( this );
				panel.setCursor( c );

				for ( int i = 0, length = parts.size(); i < length; ++i )
				{
					Component com = ( (Part)parts.elementAt(i) ).getComponent();
					com.removeMouseListener( this );
					com.setCursor( c );
				}
			}
		};
	
		Cursor c = Cursor.getPredefinedCursor( Cursor.HAND_CURSOR );

		panel.addMouseListener( ma );
		panel.setCursor( c );
		
		for ( int i = 0, length = parts.size(); i < length; ++i )
		{
			Component com = ( (Part)parts.elementAt(i) ).getComponent();
			com.addMouseListener( ma );
			com.setCursor( c );
		}
	}
	
	public boolean isMoveMode()
	{
		return( moveMode );
	}
	
	/**
	 * Returns the top left corner of the popup menu, relative to the panel
	 */
	Point getPopupPoint()
	{
		Point popupPoint = null;
		
		try
		{
			// Walks up from the popup to its window to get a screen location. If no window is
			// found, a null parent throws and the catch leaves popupPoint null.
			Component c = mPopup;
			for ( ;; )
			{
				if ( c instanceof Window )
				{
					popupPoint = c.getLocation();
					break;
				}
				
				c = c.getParent();
			}
		}
		catch ( Exception x )
		{
		}
		
		// the popup is hidden by the time its item acts: the point it was shown at
		if ( popupPoint == null )
			return( popupAt != null ? new Point( popupAt ) : new Point( 0, 0 ) ); 
		
		// Convert to a local point
		Point spxy = panel.getLocationOnScreen();
		// Converts to panel coordinates so getTarget and createNode get board points.
		popupPoint.x -= spxy.x;
		popupPoint.y -= spxy.y;
		
		return( popupPoint );
	}
	
	public void showPopup( Component c, int x, int y )
	{
		popupAt = SwingUtilities.convertPoint( c, x, y, panel );
		super.showPopup( c, x, y );
	}

	protected void initPopupMenu()
	{
		super.initPopupMenu();
		
		// Setup new node
		mPopup.addSeparator();
		mPopup.add( newNodeAction );
		mPopup.add( setImageAction );
		mPopup.add( removeImageAction );
		mPopup.add( detachImageAction );
	}
	
	protected void initMenu()
	{
		super.initMenu();
		// Add quick create menu item
		quickCreateItem = new JCheckBoxMenuItem( "Quick Create" );
		mTools.add( quickCreateItem );
	}
	
	boolean isQuickCreate()
	{
		// Requires initMenu to have run first; otherwise quickCreateItem is null.
		return( quickCreateItem.getState() );
	}

	void setImage( Point p, boolean set /* else remove */ )
	{
		ConstructableImage img = null;
		
		// Removal passes a null image to the node.
		if ( set )
		{
			img = chooseImageFile();
			if ( img == null )
				return;
		}
		
		((MindNode)resolveNodeTarget( getNodeOrImageTarget( p ) ) ).setImage( img );
		
		panel.invalidate();
		panel.validate();
	}
	
	private Part getNodeOrImageTarget( Point p )
	{
		Part node = getTarget( p );
		return( node != null ? node : getTarget( p, Image.class ) );
	}

	void detachImage( Point p )
	{
		((MindNode)resolveNodeTarget( getTarget( p ) ) ).detachImage( 0 /* Don't care */ );
	}
	
	Part resolveNodeTarget( Part target )
	{
		// If what's underneath the part is image, well, we want to see if
		// it has a parent which is a real mind node. In that case, user
		// probably want to set to that node.
		if ( target instanceof Image )
		{
			int pid = target.getParentID();
			
			if ( pid != -1 )
			{
				Part parent = DefaultManager.getPart( this, pid );
				if ( parent instanceof MindNode )
					target = (MindNode)parent;
			}
		}
		else
			if ( !( target instanceof MindNode ) )
				target = rootNode;
		
		return( target );
	}
	
	ConstructableImage chooseImageFile()
	{
		JFileChooser fileChooser = new JFileChooser( Main.home );        // Set default directory
		XFileFilter filter = new XFileFilter();
		
		filter.addExtension( "jpg" );
		filter.addExtension( "gif" );
		filter.setDescription( "JPG & GIF Images" );
		
		fileChooser.setFileFilter( filter );

		final int result = fileChooser.showOpenDialog( getComponent() );
	
		if ( result != JFileChooser.APPROVE_OPTION )
			return( null );

		// Get the absolute path of the image file.
		String path = new StringBuffer().append( fileChooser.getCurrentDirectory() )
										.append( File.separator )
										.append( fileChooser.getSelectedFile().getName() )
										.toString();

		return( new ConstructableImage( path ) );
	}
	
	public static MindNode getNode( Board mindmap, int id )
	{
		Object[] zone = mindmap.getZone();
		
		// Well what I do is to query the database to get the object with the given
		// id.
		QueryField[] q =
		{
			new QueryField( 0, 28, zone[1] ),
			new QueryField( 1, 24, new Long( id ) ),
		};
	
		// Returns only the first match; element 5 of that row is the node itself.
		Vector result = Main.db.query( 11, q, 1 );
	
		if ( result.size() == 0 )
			return( null );
		else
			return( (MindNode)((Object[])result.elementAt(0))[5] );
	}
}
