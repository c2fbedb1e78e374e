/*
 * A Swing panel that lists the stored filters by name and lets the user add, edit and delete them,
 * holding the changes in a DefaultTable until apply runs. The table starts as a copy of the
 * redirector's filters Vector, and list rows and table records are tied together by the name in
 * slot 4. New and Edit open a ChatRedirectorDialog to choose the conditions and actions. apply
 * writes every record back to Main.db and hands the table's rows to the redirector as its live
 * filters.
 */
package pexit.plugins;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JPanel;

import pexit.ConfiguratorComponent;
import pexit.DefaultTable;
import pexit.EditList;
import pexit.FixedPanel;
import pexit.Main;
import pexit.MultiList;
import pexit.QueryField;
import pexit.util.MessageBox;

class ChatRedirectorConf
    extends JPanel
    implements ConfiguratorComponent
{
    private EditList list;
    private JButton newButton;
    private JButton editButton;
    private JButton deleteButton;
    /**
     * Set by each button action. apply does nothing while it is false.
     */
    private boolean modified;
    private DefaultTable table;
    private final ChatRedirector redirector;

    public ChatRedirectorConf(ChatRedirector p) {
        super(new BorderLayout());
        redirector = p;
        // setup components
        list = new EditList();
        newButton = new JButton("New");
        editButton = new JButton("Edit");
        deleteButton = new JButton("Delete");
        table = new DefaultTable();
        list.setColumns(1);
        list.setHeading("Chat Redirection Filters",
            0);
        Container topPane = new FixedPanel(-1,200);
        topPane.setLayout(new BorderLayout());
        topPane.add(list);
        add(topPane);
        list.setInited(true);
        list.newWidths();

        // The Vector is shallow-copied, so the table can add and remove rows without changing the
        // redirector's list. List row i shows the name from slot 4 of table record i.
        table.load((Vector) p.filters.clone());
        int t = table.count();
        for(int i=0; i<t; i++) {
            Object[] arr = table.getRecord(i).clone();
            list.addRow();
            list.setValue(i,0,arr[4]);
        }

        Container buttons = new JPanel(new GridLayout(1,3,4,4));
        buttons.add(newButton);
        buttons.add(editButton);
        buttons.add(deleteButton);
        JPanel bottom = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        bottom.add(buttons);
        add(bottom,BorderLayout.SOUTH);

        newButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Asks again until the name is new or the prompt is cancelled; a cancelled dialog
                // also adds nothing.
                while(true) {
                    String name = MessageBox.ask(Main.ui.getBestWindow(e.getSource())
                        ,"Chat Redirection Filter Name","Enter a Name for this Filter","");
                    if(name == null)
                        return;
                    else if(list.findRow(0,name) == -1) {
                        ChatRedirectorDialog brd = new ChatRedirectorDialog(e.getSource(),
                            null,null);
                        brd.show();
                        if(brd.isCancelled())
                            return;
                        list.addRow();
                        int row = list.getRows()-1;
                        list.setValue(row,0,name);
                        table.addRecord(redirector.createRecord(name,brd.getSelections(),
                            brd.getActions()));
                        modified = true;
                        break;
                    } else
                        Main.status(1,"Duplicate filter name. Please" +
                            " choose another");
                }
            }
        });

         editButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                int selected = list.getSelectedRow();
                if(selected == -1)
                    Main.status(1,"Please select a row to edit");
                else {
                    String key = (String) ((MultiList) list).getValue(selected,0);
                    // Records are found by the name in slot 4, which New keeps unique.
                    Object[] arr = table.getRecord(4,key);
                    ChatRedirectorDialog brd = new ChatRedirectorDialog
                        (e.getSource(),(ChatRedirectorOperation[]) arr[7],
                            (ChatRedirectorOperation[]) arr[8]);
                    brd.show();
                    if(brd.isCancelled())
                        return;
                    selected = table.getRecordNo(4,key);
                    // The record is cloned before slots 7 and 8 are replaced, so the array that
                    // getRecord returns is not changed in place.
                    arr = table.getRecord(selected).clone();
                    arr[7] = brd.getSelections();
                    arr[8] = brd.getActions();
                    table.setRecord(selected,arr);
                    modified = true;
                }
            }
         });

        deleteButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Names are read from the list before deleteSelected removes the rows, because the
                // table is keyed by those names.
                int[] rows = ((MultiList) list).getSelectedRows();
                for(int i=0; i<rows.length; i++) {
                    String key = (String) ((MultiList) list).getValue(rows[i],0);
                    table.deleteRecord(4,key);
                }
                list.deleteSelected();
                modified = true;
            }
        });

    }

    public void addNotify() {
        super.addNotify();
    }

    /**
     * Runs the same TITLE query as loaded, with a final argument of 1, and then adds each table
     * record with slots 7 and 8 turned back into bytes by QueryField.toBytes, the reverse of
     * loaded's conversion. Each row is cloned first, so the table keeps operation arrays, which
     * getAll then gives the redirector without a reload.
     */
    public void apply() {
        if(!modified)
            return;
        QueryField[] qs = new QueryField[1];
        qs[0] = new QueryField(3,24,redirector.TITLE);
        Main.db.query(0,qs,
            -1,
            1);
        int t = table.count();
        for(int i=0; i<t; i++) {
            Object[] arr = table.getRecord(i).clone();
            arr[7] = QueryField.toBytes((ChatRedirectorOperation[])
                arr[7]);
             arr[8] = QueryField.toBytes((ChatRedirectorOperation[])
                arr[8]);
            Main.db.addRecord(0,arr);
        }
        redirector.filters = table.getAll();
    }

    public void changedValue(Object p) {

    }


}
