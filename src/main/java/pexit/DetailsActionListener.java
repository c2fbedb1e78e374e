/*
 * Action titled Properties that opens a details window for the selected row of its tab's edit
 * list: PeerDetails for tab 5, an EditPanel otherwise. The mask 1<<tabNo (tab 3 gives 8) ties it
 * to its tab, and checkEnabled enables it only there. The no-argument constructor leaves tab null,
 * so setTab is needed before use.
 */
package pexit;

import java.awt.event.ActionEvent;

public class DetailsActionListener extends AnyAction
{
Tabable tab;

private static final String TITLE= "Properties";

public DetailsActionListener()
{
super(TITLE, null, 0);
}

public DetailsActionListener(Tabable tab)
{
super(TITLE, null, 1<<tab.getTabNo(), true, -1);
this.tab= tab;
}

public void setTab(Tabable tab)
{
this.tab= tab;

init(null, 1<<tab.getTabNo(), true, -1, null, 0);
}

public void actionPerformed(ActionEvent ev)
{
EditList eb= tab.getEditList();
int i= eb.getSelectedRow();
if (i<0)
  return;

Main.status(3, "");
Object[] rec= eb.getRecord(i);
if (tab.getTabNo() == 5)
  {
  PeerDetails pd= new PeerDetails(rec, null, i, eb);
  Main.ui.newWindow(pd.getTitle(), pd, false, Main.ui.getTopFrame());
  }
else
  Main.ui.newWindow(Main.db.recordName(rec, true, false),
      new EditPanel(1, eb.getZone(), rec, true, true, i, eb), false,
      Main.ui.getTopFrame());
}

public void checkEnabled(Tabable tab, int tabNo, int row)
{
setEnabled(tab != null && tab.getTabNo() == this.tab.getTabNo());
}
} // End of DetailsActionListener class.
