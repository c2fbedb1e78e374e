package pexit;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Rectangle;

import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * The ZoneChooser tree node renderer.
 */
class ZoneChooser$CellRenderer extends DefaultTreeCellRenderer {
    /**
     * Rows are indexed by node type, peer status or member level; columns are closed/open for
     * types and offline/away/online for alert state.
     */
    ImageIcon[][] typeIcons;
    ImageIcon[][] peerIcons;
    ImageIcon[][] memberIcons;
    private final ZoneChooser chooser;

    public ZoneChooser$CellRenderer(ZoneChooser
            chooser) {
        this.chooser = chooser;
        typeIcons = new ImageIcon[8][2];
        peerIcons = new ImageIcon[10][3];
        memberIcons = new ImageIcon[8][3];
        ZoneChooser.setBaseColor(chooser, UIManager.getColor(
                "Tree.selectionBackground"));
        for (int i = 0; i < typeIcons.length; i++) {
            // Types 2 and 3 get no icon here and stay null.
            if (i == 2 || i == 3)
                continue;
            String name = ZoneChooser.getTypeNames()[i];
            try {
                typeIcons[i][0] = new ImageIcon(
                        Main.painter.getWindowImage("node." + name + ".closed"));
            }
            catch (Exception ex) {
            }
            // A missing open image falls back to the closed one.
            typeIcons[i][1] = typeIcons[i][0];
            try {
                typeIcons[i][1] = new ImageIcon(
                        Main.painter.getWindowImage("node." + name + ".open"));
            }
            catch (Exception ex) {
            }
        }
        // Types 4 and 6 borrow the type-1 icons when their own images are absent.
        if (typeIcons[4][0] == null)
            typeIcons[4][0] = typeIcons[1][0];
        if (typeIcons[4][1] == null)
            typeIcons[4][1] = typeIcons[1][1];
        if (typeIcons[6][0] == null)
            typeIcons[6][0] = typeIcons[1][0];
        if (typeIcons[6][1] == null)
            typeIcons[6][1] = typeIcons[1][1];
        Field statuses = Main.db.getField("Status",
                DB.tables[2]);
        String names[] = statuses.values;
        String tails[] = new String[] {
            ".offline", ".away", ".online"};
        // A status with no image reuses the last image found for an earlier status in the same
        // column, or null if none has loaded yet. At most ten statuses fit the array.
        for (int i = 0; i < 3; i++) {
            ImageIcon nearest = peerIcons[0][0];
            for (int j = 0; j < names.length; j++) {
                peerIcons[j][i] = nearest;
                try {
                    peerIcons[j][i] = new ImageIcon(Main.painter.getWindowImage(
                            "node.peer." + names[j] + tails[i]));
                    nearest = peerIcons[j][i];
                }
                catch (Exception ex) {
                }
            }
        }
        Field levels = Main.db.getField("Level", DB.tables[7]);
        names = levels.values;
        // Member icons start from the peer icon of the first status, so an absent level image
        // falls back to that. At most eight levels fit.
        for (int i = 0; i < 3; i++) {
            ImageIcon nearest = peerIcons[0][i];
            for (int j = 0; j < names.length; j++) {
                memberIcons[j][i] = nearest;
                try {
                    memberIcons[j][i] = new ImageIcon(Main.painter.getWindowImage(
                            "node.member." + names[j].toLowerCase() +
                            tails[i]));
                    nearest = memberIcons[j][i];
                }
                catch (Exception ex) {
                }
            }
        }
    }

    public Component getTreeCellRendererComponent(JTree tree,
                                                  Object value,
                                                  boolean sel,
                                                  boolean expanded,
                                                  boolean leaf,
                                                  int row, boolean hasFocus) {
        // Links are drawn with their target's icon.
        ZoneChooser$Node node = (ZoneChooser$Node) value;
        if(node instanceof ZoneChooser$LinkNode) {
            node = ((ZoneChooser$LinkNode)node).target();
        }

        if (node instanceof ZoneChooser$MemberNode) {
            int level = ((ZoneChooser$MemberNode) node).level;
            int index = alertIndex(node.rec);
            setClosedIcon(memberIcons[level][index]);
            setLeafIcon(memberIcons[level][index]);
            setOpenIcon(memberIcons[level][index]);
        } else if (node instanceof ZoneChooser$PeerNode) {
            int status = DB.getFlag(node.rec, 15);
            int index = alertIndex(node.rec);
            setClosedIcon(peerIcons[status][index]);
            setLeafIcon(peerIcons[status][index]);
            setOpenIcon(peerIcons[status][index]);
        } else {
                int type = node.getType();
                setClosedIcon(typeIcons[type][0]);
                setLeafIcon(typeIcons[type][0]);
                setOpenIcon(typeIcons[type][1]);
        }
        ZoneChooser$CellRenderer v = (ZoneChooser$CellRenderer) super.getTreeCellRendererComponent(tree,
                value, sel, expanded, leaf,
                row, hasFocus);

        // Fonts are taken lazily from the tree on first render because the tree font is not known
        // before then.
        if (ZoneChooser.getTreeFont(chooser) == null) {
            ZoneChooser.setTreeFont(chooser, tree.getFont());
            ZoneChooser.setBoldFont(chooser,
                ZoneChooser.getTreeFont(chooser).deriveFont(Font.BOLD));
        }
        Color color = node.getColor();
        if (color != null) {
            // Coloured nodes use the colour as selection background when selected, else as bold
            // text, widened by 20% so bold text is not clipped.
            if (sel) {
                v.setBackgroundSelectionColor(color);
                v.setFont(ZoneChooser.getTreeFont(chooser));
            } else {
                v.setForeground(color);
                setBackgroundSelectionColor(ZoneChooser.getBackgroundColor(chooser));
                v.setFont(ZoneChooser.getBoldFont(chooser));
                Rectangle r = v.getBounds();
                r.width = r.width * 120 / 100;
                v.setBounds(r);
            }
        } else {
            v.setBackgroundSelectionColor(ZoneChooser.getBackgroundColor(chooser));
            v.setFont(ZoneChooser.getTreeFont(chooser));
        }
        v.setToolTipText(node.getToolTipText());
        return v;
    }

    /**
     * Returns 0 unless flag 17 is at least 4; otherwise status 1 maps to column 2 and any other
     * non-zero status to column 1.
     */
    private int alertIndex(Object[] rec){
        int flags=DB.getFlag(rec, 17);
        if(flags<4)
            return 0;
        int rel=Main.getAlertManager().parseStatus(null, DB.getOption(rec, 20, "doing"));
        if(rel==0)
            return 0;
        if(rel==1)
            return 2;
        else
            return 1;
    }
}
