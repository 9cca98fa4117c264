/*
 * Supplies a standard Swing tree model built on a LabelNode root, so the documents tree starts
 * from a plain text label.
 */
package unnamed;

import javax.swing.tree.DefaultTreeModel;

//
// Default tree model for documents.
//
public final class DocumentTreeModel extends DefaultTreeModel {
    //~ Constructors ---------------------------------------------------------------------------------------------------

    public DocumentTreeModel(LabelNode root) {
        super(root);
    }
}
