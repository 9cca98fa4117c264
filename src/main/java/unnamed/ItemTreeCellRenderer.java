/*
 * Draws document-tree rows with the default Swing look, then swaps the icon by node kind. ItemNode
 * rows get an icon chosen by their item type, and SignerNode rows get a signing icon. Other nodes
 * keep the icon the default renderer chose.
 */
package unnamed;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

//
// Renderer of tree nodes.
//
public final class ItemTreeCellRenderer extends DefaultTreeCellRenderer {
    //~ Methods --------------------------------------------------------------------------------------------------------

    //
    // Getter of cell renderer component.
    //
    @Override
    public final Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row,
            boolean hasFocus) {
        // The superclass sets text, colours and the default icon and returns itself, which is a
        // JLabel, so the cast holds and only the icon needs changing.
        Component comp = super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
        JLabel label = (JLabel) comp;

        if (value != null) {
            if (value instanceof ItemNode) {
                ItemNode node = (ItemNode) value;

                // There is no case for tfNone, so such items keep the default icon.
                switch (node.getType()) {
                    case tfAttoPrinc:
                        label.setIcon(CourtFilingUtils.loadImageIcon("images/format-text-bold-5.png"));

                        break;

                    case tfDatiAtto:
                        label.setIcon(CourtFilingUtils.loadImageIcon("images/tag.png"));

                        break;

                    case tfAttach:
                        label.setIcon(CourtFilingUtils.loadImageIcon("images/attach(16).png"));

                        break;
                }
            } 
            
            else if (value instanceof SignerNode) {
                label.setIcon(CourtFilingUtils.loadImageIcon("images/document-sign-2.png"));
            }
        }

        return comp;
    }
}
