/*
 * Lists the members of one zone in a three-column EditList, each row with an avatar. The
 * constructor sets up the list and loads the existing members for the admin in params[3]. After
 * that, table notices reach actionPerformed and add or remove rows. Each added member starts an
 * avatar load that comes back through receivedRecord. An AvatarImageObserver then puts the scaled
 * image into column 0 once its size is known.
 */
package pexit;

import java.awt.BorderLayout;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.ImageObserver;
import java.util.Vector;

/**
 * This is a panel for viewing the members of a zone, each shown with
 * an avatar.
 */
public class MembersPanel extends FixedPanel implements RecordCallback, ActionListener, Listable
{
  Zone zone;
  EditList list = new EditList();

  public MembersPanel(Object[] params, int width, int height)
  {
    super(width, height);
    zone = (Zone)params[1];
    // Table notices delivered here arrive at actionPerformed as TableEvents.
    Main.ui.addTableListener(7, "/~/Member", this);
    setLayout(new BorderLayout());
    list.setSize(100, 300);
    add(list, BorderLayout.CENTER);
    try
    {
      list.setColumns(3);

			// center all three columns
			list.getFormatInfo(0).align = 1;
			list.getFormatInfo(1).align = 1;
			list.getFormatInfo(2).align = 1;

      list.setEditable(false);
      list.setWidth(0, 25);
      list.setWidth(1, 75);
      list.setVisible(2, false);
      list.setInited(true);
      list.adjustHeadings();
      list.setRowHeight(32);
      list.setHeadingVisible(false);
      list.addActionListener (
        new ActionListener() 
        {
          public void actionPerformed (ActionEvent e) 
          {
            showSelectedProfile ();
          }
        }
      );
    }
    catch (Exception e) { }
    // This runs only after the list is configured. Members loaded here are skipped by addMember
    // when a later table notice names them again.
    loadMembers((String)params[3]);
  }

  private void showSelectedProfile()
  {
    int i = list.getSelectedRow();
    // Slot 5 holds the full user id that addRecord stored.
    Object[] data = list.getRecord(i);
    Profile.showProfilePanel (null, (String)data[5]);
  }

  public void actionPerformed(ActionEvent e)
  {
    int id = e.getID();
    Object[] data = ((TableEvent)e).rec;
    // Records for other zones are ignored, so only this panel's zone changes the list.
    if (!zone.equals(data[4]))
			return;
    String who = (String)data[3];

    if (id == 1) // record added
      addMember(who);
    else if (id == 2) // record removed
      removeMember(who);
  }

  private synchronized void loadMembers(String admin)
  {
    Vector members = Main.db.getMembers(admin, 3, false);
    int i, n = members.size();
    for (i=0;i<n;i++)
      addMember((String)((Object[])members.elementAt(i))[3]);
  }

  public synchronized void addMember(String id)
  {
    // a member the list already shows (read at creation, then its table notice) is not added again
    if (id == null || indexOfUser(id) >= 0)
      return;
    addRecord(null, id);
    Profile.loadAvatar(null, id, this);
  }

  public synchronized void removeMember(String id)
  {
    if (id == null)
      return;
    int i = indexOfUser(id);
    // a member the list doesn't show (one not yet joined when it was read) has no row to remove
    if (i >= 0)
      list.removeRow(i);
  }

  public void receivedRecord(Object[] request, Object[] rec)
  {
    // Without an image there is nothing to show, and the row keeps an empty avatar cell.
    if (rec[13] == null
     || ((ConstructableImage)rec[13]).getImage() == null)
      return;
    final Image avatar = ((ConstructableImage)rec[13]).getImage();
    final String user = (String)rec[7];
    new AvatarImageObserver(avatar, user);
  }

  private void addRecord(Image img, String id)
  {
    Object[] data = new Object[6];
    if (img != null)
      data[3] = new ConstructableImage(img);
    // Slot 4 is the second part of the split id. Slot 5 keeps the whole id, which indexOfUser and
    // getUserName match against.
    data[4] = DefaultDB.splitUser(id)[1];
    data[5] = id;
    list.setRecord(-1, data);
  }

  private int indexOfUser(String user)
  {
    int i, n = list.getRows();
    // This is a linear scan by full id. It returns -1 when the user has no row.
    for (i=0;i<n;i++)
      if (list.getRecord(i)[5].equals(user))
        return i;
    return -1;
  }

  public EditList getEditList()
  {
    return list;
  }

  public String getUserName (int row)
  {
    Object[] data = list.getRecord(row);
    if (data == null)
      return null;
    return (String)data[5];
  }

  /**
   * Puts a member's avatar, scaled to the row height, into the list once
   * the image has loaded.
   */
  class AvatarImageObserver implements ImageObserver
  {
    private String user;

    public AvatarImageObserver(Image avatar, String user)
    {
      this.user = user;
      // A width of -1 means the size isn't known yet. This object is then registered for later
      // imageUpdate calls.
      int w = avatar.getWidth(this);
      if (w == -1)
        return; // not loaded yet, imageUpdate will follow
      scaleAvatar(avatar, w, avatar.getHeight(this));
    }

    public boolean imageUpdate(Image img, int infoflags, int x, int y, int w,
			int h)
    {
      if ((infoflags&ALLBITS) == 0 && (infoflags&FRAMEBITS) == 0)
      {
        // Returning true keeps updates coming until a whole image or frame is ready. Returning
        // false ends them after scaling.
        return true;
      }
      scaleAvatar(img, w, h);
      return false;
    }

    private void scaleAvatar(Image img, int w, int h)
    {
      ConstructableImage ci =
      Main.ui.getScaledImage(img, w, h, list.getRowHeight(), list.getRowHeight());
      // The row is looked up again when scaling, since rows may have moved or been removed while
      // the image loaded.
      int i = indexOfUser(user);
      if (i != -1)
      {
        list.setValue(i, 0, ci);
      }
    }
  }
}
