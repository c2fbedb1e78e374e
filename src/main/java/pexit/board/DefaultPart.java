/*
 * A board part that keeps its own position, size, fill and line colors, stacking depth and parent
 * link, and exposes them as numbered parameters 0 to 6, plus 8 for the parent. Changes go through
 * setParameter, which blocks re-entry, applies the value in setBasicParameter, and then either
 * reports it to the board or, for mode 1, turns the difference from the saved bounds or last color
 * into board operations. saveBounds and endReshapeOperation bracket a reshape: the first snapshot
 * stays in last_bounds until updateChangedParameters reads and clears it. The static parameter
 * table is built by initParameters and refilled with current values by getParameters.
 */
package pexit.board;

import java.awt.Color;
import java.awt.Container;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.Vector;

import pexit.Constructable;
import pexit.Main;
import pexit.Util;

public class DefaultPart extends DefaultTool implements Constructable,pexit.Comparable
{
	public static final String COPYRIGHT =
		"Copyright (C) 2000-2002 Sample Works Inc. All rights reserved.";

   /**
    * Shared by all instances and built by initParameters; each element is an Object[] whose slot 5
    * holds the current value and whose slot 8 holds an editor for the color rows.
    */
   protected static Vector parameters;
   public    Rectangle     bounds      = new Rectangle();
   /**
    * Snapshot of bounds taken when a change begins; null means no reshape is pending.
    */
   public    transient Rectangle last_bounds= null;
   public    int           background  ;
   public    int           foreground  ;
   /**
    * One slot for both colors, so only the color replaced by the latest background or foreground
    * change is kept as the old value for undo.
    */
   protected transient int last_color   ;
   public    int           depth       ;
   /**
    * A value of -1 means no parent, and updateParentLink then does nothing.
    */
   public    int        		   parentID = -1;
   /**
    * Guard for setParameter; while it is true, nested calls return null without doing anything.
    */
   protected transient boolean   setting     ;
   /**
    * When true, changedBounds pushes manual bound changes into the parameters.
    */
   protected transient boolean   updatingParameters;

   public boolean load()
   {
      initParameters();
      return false;
   }


   public void initialize(boolean built)
   {
      super.mode = -1;
      init(bounds.x, bounds.y, bounds.width, bounds.height, built);
   }



   public void init(int x, int y, int width, int height, boolean built)
   {
      // Only a newly built part gets a fresh id from the board; a loaded part keeps its stored id
      // and re-registers with its parent instead.
      if (built) {
         super.id = super.board.nextID();
      }

      super.init(x, y, width, height, built);

      if (built) {
         super.start.x = x;
         super.start.y = y;
      } else {
				updateParentLink(true);
			}
   }

   public void setSelected(boolean selected)
   {
      // If the border is missing or is not a SelectionBorder, the failure is swallowed so focus
      // and repaint still happen.
      try {
         ((SelectionBorder) super.component.getBorder()).setSelected(selected);
      } catch (Exception e) {}
      super.component.requestFocus();
      super.component.repaint();
   }

   protected void defaultSetBackground(Color bg)
   {
      try {
         // The old color is kept so updateChangedParameters can record it as the undo value.
         last_color = background;
         background = DefaultBoard.getRGB(bg);
      } catch (Exception e) {}
   }

   protected void defaultSetForeground(Color fg)
   {
      try {
         last_color = foreground;
         foreground = DefaultBoard.getRGB(fg);
      } catch (Exception e) {}
   }

   protected void defaultSetBounds(int x, int y, int width, int height)
   {
      // Only the first call of a reshape takes the snapshot, so a drag made of many steps keeps
      // the bounds it started from until endReshapeOperation clears them.
      if (last_bounds == null) {
         saveBounds();
      }
      bounds.x     = x;
      bounds.y     = y;
      bounds.width = width;
      bounds.height= height;

      changedBounds(x, y, width, height);
   }

   /**
    * this function is for the user manually changing the bounds of the part
    */
   protected void changedBounds(int x, int y, int width, int height)
   {
      // Only coordinates that differ from the component's current bounds are pushed, each with
      // mode 0, which leaves setBasicParameter unchanged and just reports the value to the board.
      if (updatingParameters) {
         Rectangle bnds = super.component.getBounds();
         if (x != bnds.x) {
            setParameter(0, new Integer(x), 0);
         }
         if (y != bnds.y) {
            setParameter(1, new Integer(y), 0);
         }
         if (width != bnds.width) {
            setParameter(2, new Integer(width), 0);
         }
         if (height != bnds.height) {
            setParameter(3, new Integer(height), 0);
         }
      }
   }

   protected static void initParameters()
   {
      // Element order must match the parameter numbers 0 to 6 used by setParameter, getParameter
      // and getParameters.
      parameters = new Vector();
      parameters.addElement(Main.db.encodeParameter("BoardPart", new Byte((byte) 0), null, "X"          , null, null));
      parameters.addElement(Main.db.encodeParameter("BoardPart", new Byte((byte) 1), null, "Y"          , null, null));
      parameters.addElement(Main.db.encodeParameter("BoardPart", new Byte((byte) 2), null, "Width"      , null, null));
      parameters.addElement(Main.db.encodeParameter("BoardPart", new Byte((byte) 3), null, "Height"     , null, null));
      parameters.addElement(Main.db.encodeParameter("BoardPart", new Byte((byte) 4), null, "Fill Color" , null, null));
      parameters.addElement(Main.db.encodeParameter("BoardPart", new Byte((byte) 5), null, "Line Color" , null, null));
      parameters.addElement(Main.db.encodeParameter("BoardPart", new Byte((byte) 6), null, "Depth"      , null, null));
   }

   /**
    * @param mode  0  -  parameters are being set the first time
    *              1  -  parameters are being reset because of a selection
    *              4  -  parameters are being reset by the undolist
    */
   public void setParameters(int mode)
   {
      // Values are read from the component, not from the bounds field, so the reported values are
      // the ones on screen.
      Rectangle bnds = super.component.getBounds();
      setParameter(0, new Integer( bnds.x     ), mode);
      setParameter(1, new Integer( bnds.y     ), mode);
      setParameter(2, new Integer( bnds.width ), mode);
      setParameter(3, new Integer( bnds.height), mode);
      setParameter(4, new Integer( background ), mode);
      setParameter(5, new Integer( foreground ), mode);
      setParameter(6, new Integer( depth      ), mode);
   }

   public Vector getParameters()
   {
      Rectangle bnds = super.component.getBounds();
      setParamValue(0, new Integer( bnds.x      ));
      setParamValue(1, new Integer( bnds.y      ));
      setParamValue(2, new Integer( bnds.width  ));
      setParamValue(3, new Integer( bnds.height ));
      setParamValue(4, new Integer( background  ));
      setParamValue(5, new Integer( foreground  ));

      Object obj;
      // Each call puts a new ColorButton in slot 8 of the color rows, tied to this part and to
      // that parameter number.
      obj = parameters.elementAt(4);  ((Object[]) obj)[8] = new ColorButton(this, 4);
      obj = parameters.elementAt(5);  ((Object[]) obj)[8] = new ColorButton(this, 5);
      setParamValue(6, new Integer( depth ));

      // Has an effect only when the table holds more than seven entries; those entries are
      // cleared.
      for (int i = 7; i < parameters.size(); i++) {
         parameters.setElementAt(null, i);
      }
      return parameters;
   }

   protected void setParamValue(int param, Object value)
   {
      ((Object[]) parameters.elementAt(param))[5] = value;
   }

   public String setParameter(Object param, Object value)
   {
      // The values are compared as ints, so setting width 50 when it is already 50 returns null
      // with no work; otherwise the value is applied with mode 1.
      if(Util.intValue(getParameter(param))==Util.intValue(value))
         return null;
      else
         return setParameter(param, value, 1);
   }

	public String setParameter(Object param, Object value, int mode)
   {
      int par;
      // An Operation carries both the parameter number and the value, so its argument replaces the
      // value that was passed in.
      if (param instanceof Operation) {
         Operation op = (Operation) param;
         par = op.param;
         value = op.getArgument();
      } else {
         par = ((Number) param).intValue();
      }

      return setParameter(par, value, mode);
   }

   /**
    * mode:  0  -  parameters are being set the first time
    *        1  -  parameters are being reset because of a selection
    *        4  -  parameters are being reset by the undolist
    */
   public String setParameter(int param, Object value, int mode)
   {
      // The flag is tested and set under the lock, and it is reset in finally even when a step
      // throws.
      synchronized(this) {
         if (setting) return null;
         setting = true;
      }
      String result = null;
      try {
         // setOtherParameter is asked only about numbers that setBasicParameter does not handle,
         // and never in mode 0.
         if (!setBasicParameter(param, value, mode)) {
            if (mode != 0) {
               result = setOtherParameter(param, value, mode);
            }
         }
         // Mode 1 records undo operations instead of reporting the value; every other mode reports
         // it to the board.
         if (mode != 1) {
            super.board.updateValue(this, param, value);
         } else {
            updateChangedParameters(param);
         }
      } finally {
         setting = false;
      }
      return result;
   }

   /**
    * A string returned here is passed back to the caller of setParameter.
    */
   public String setOtherParameter(int param, Object value, int mode)
   {
      return null;
   }


   /**
    * mode :
    * 0 - parameters are being set the first time
    * 1 - parameters are being reset because of a selection
    * 4 - parameters are being reset by the undolist
    */
   public boolean setBasicParameter(int param, Object value, int mode)
   {
      // A Color becomes a packed RGB int; any other value goes through Util.intValue.
      int par = (value instanceof Color) ? DefaultBoard.getRGB((Color) value) : Util.intValue(value);

      // Mode 0 changes nothing yet still reports the parameter as handled.
      if (mode != 0) {
         if (mode == 1) {
            // The snapshot lets updateChangedParameters compare the old bounds with the new ones.
            saveBounds();
         }
         switch (param) {
            case  0:  bounds.x        = par;                     break;
            case  1:  bounds.y        = par;                     break;
            case  2:  bounds.width    = par;                     break;
            case  3:  bounds.height   = par;                     break;
            // Zero clears the stored color and keeps the old one in last_color; the component's
            // color stays as it is.
            case  4:  if (par != 0) {
                         super.component.setBackground( (value instanceof Color) ? (Color) value : new Color(par));
                      } else {
                         last_color    = background;
                         background = 0;
                      }
                      super.component.repaint();                   break;
            case  5:  if (par != 0) {
                         super.component.setForeground( (value instanceof Color) ? (Color) value : new Color(par));
                      } else {
                         last_color    = foreground;
                         foreground = 0;
                      }
                      super.component.repaint();                   break;
            // Undo mode only stores the depth. Otherwise the component is re-added at index par,
            // clamped to the last index: with 3 components, a par of 5 becomes 2.
            case  6:  if (mode != 4) {
                         Container cont = super.component.getParent();
                         int count = cont.getComponentCount();
                         if (par >= count) {
                            par = count - 1;
                         }
                         cont.add(super.component, par);
                         super.board.calculateDepths();

                         // Mode 2 reorders without sending; other modes send the new depth with
                         // the old one as its previous value.
                         if (mode != 2) {
                            super.board.sendOperation(new IntegerOperation((String) super.board.getZone()[3], 2, ((DefaultTool) this).getID(), 6, par, depth), true);
                         }
                      }
                      // Stored after the operation is built, so that operation still carried the
                      // previous depth.
                      depth = par;                               break;
            // Parameter 8 has no row in the table but moves the part to another parent.
            case  8:  if (par != parentID) {
										setParentID(par);
						 }
								       			     break;
            // Returning false tells setParameter to try setOtherParameter.
            default:  return false;
         }
         // Runs after every handled case, including color, depth and parent changes.
         super.component.setBounds(bounds);
      }
      return true;
   }

   public Object getParameter(Object param)
   {
      switch (Util.intValue(param)) {
         case  0:  return new Integer(bounds.x);
         case  1:  return new Integer(bounds.y);
         case  2:  return new Integer(bounds.width);
         case  3:  return new Integer(bounds.height);
         // A color that DefaultBoard.isOpaque rejects reads back as null.
         case  4:  return DefaultBoard.isOpaque(background) ? new Integer(background) : null;
         case  5:  return DefaultBoard.isOpaque(foreground) ? new Integer(foreground) : null;
         case  6:  return new Integer(depth);
         default:  return null;
      }
   }

   public String[] getChoices(Object param)
   {
     return null;
   }

	public void sending() {}


	// Orders parts by their depth.
	public int compareTo(Object obj){
 		// Reads the other part's depth through parameter 6, so any Part can be compared.
 		int depth2 = Util.intValue(((Part)obj).getParameter(new Integer(6)));
 		if(depth == depth2) return 0;
 		if(depth < depth2)  return -1;
 		return 1;
	}

   public boolean updateChangedParameters(int param)
   {
      return updateChangedParameters(param, null);
   }

   public boolean updateChangedParameters(int param, Vector vect)
   {
      boolean send_now = false;

      // With no caller vector, operations are collected here and sent at the end; with one, the
      // caller sends them.
      if (vect == null) {
         vect = new Vector();
         send_now = true;
      }

      // The snapshot is cleared even for color and depth parameters, which do not use it.
      Rectangle rect = endReshapeOperation();
		String zone = (String) super.board.getZone()[3];

      switch (param) {
         case  0:
         case  1:
         case  2:
         // Without a snapshot there is nothing to compare. Moving x from 10 to 30 with the rest
         // unchanged adds one operation on parameter 0 with 30 as the new value and 10 as the old.
         case  3:  if (rect == null) return true;
                   super.component.getCursor().getType();

                         if (bounds.x            != rect.x     ) { vect.addElement(new IntegerOperation(zone, 2, ((DefaultTool) this).getID(), 0, bounds.x     , rect.x     ));
                   } if (bounds.y            != rect.y     ) { vect.addElement(new IntegerOperation(zone, 2, ((DefaultTool) this).getID(), 1, bounds.y     , rect.y     ));
                   } if (bounds.width        != rect.width ) { vect.addElement(new IntegerOperation(zone, 2, ((DefaultTool) this).getID(), 2, bounds.width , rect.width ));
                   } if (bounds.height       != rect.height) { vect.addElement(new IntegerOperation(zone, 2, ((DefaultTool) this).getID(), 3, bounds.height, rect.height));
                   }                                                                                    break;
         // Color changes go straight to the board as an operation with the current color as the
         // new value and last_color as the old.
         case  4:  super.board.addOperation(new IntegerOperation(zone  , 2, ((DefaultTool) this).getID(), 4, background, last_color));break;
         case  5:  super.board.addOperation(new IntegerOperation(zone  , 2, ((DefaultTool) this).getID(), 5, foreground, last_color));break;
         // Depth changes were already sent by setBasicParameter.
         case  6:                                                                                                                    break;
         default:  return false;
      }

      if ((vect.size() > 0) && send_now) {
         super.board.sendOperation(vect, true);
      }

      return true;
   }

   public Object clone()
   {
      // The copy gets id and mode -1 and its own Rectangle and Point; depth and parentID are not
      // copied.
      DefaultPart part = new DefaultPart();
      copyTo(part);
      return part;
   }

   protected void copyTo(DefaultPart part)
   {
      part.mode = -1;
      part.id = -1;
      part.bounds     = new Rectangle(bounds);
      part.background = background;
      part.foreground = foreground;
      part.start = new Point(super.start);
   }

   protected static void sendOperations(Part part, int depth)
   {
      // Depth 0 drops any pending snapshot and sends the whole part as one operation; other depths
      // send only the bound changes.
      if (depth == 0) {
         part.endReshapeOperation();
         part.getBoard().sendOperation(new ObjectOperation((String) part.getBoard().getZone()[3], 3, part.getID(), 0, (Constructable) part, null), true);
      } else {
         part.updateChangedParameters(0);
      }
   }



   /**
    * Returns the bounds saved before the reshape began and clears them.
    */
    public Rectangle endReshapeOperation()
    {
       Rectangle bounds = last_bounds;
       last_bounds = null;
       return bounds;
    }

    public void saveBounds()
    {
       // Cloned so that later edits to bounds do not change the snapshot.
       last_bounds = (Rectangle) bounds.clone();
    }

	public Rectangle getBounds()
	{
		return bounds;
	}

	public void setBounds(Rectangle bnds)
	{
		// The given rectangle itself is stored, so later changes to it move this part.
		bounds = bnds;
	}

	public void setParentID(int id)
	{
		// The old parent is unlinked before the id changes, because updateParentLink looks the
		// parent up by the current parentID.
		if(parentID == id) return;

		// Remove child from old parent.
		updateParentLink(false);

		// set Parent ID, add this to new parent.
		parentID = id;
		updateParentLink(true);
	}

	void updateParentLink(boolean add)
	{
		// No parent.
		if(parentID == -1) return;

		// A parent id that the board cannot resolve is ignored.
		Part parent = DefaultManager.getPart(super.board,parentID);
		if(parent == null) return;

		// Add child.
		if(add) parent.setChild(this);

		// Remove child.
		else parent.unsetChild(this);
	}

	public int getParentID()
	{
		return parentID;
	}

}
