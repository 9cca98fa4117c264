package unnamed;

import javax.swing.tree.DefaultMutableTreeNode;

//
// A node in the tree.
//
public final class LabelNode extends DefaultMutableTreeNode {
    //~ Instance fields ------------------------------------------------------------------------------------------------

    private String text = null;

    //~ Constructors ---------------------------------------------------------------------------------------------------

    public LabelNode(String text) {
        // The label is kept apart from the user object, which the no-arg super constructor leaves
        // null.
        this.text = text;
    }

    //~ Methods --------------------------------------------------------------------------------------------------------

    //
    // Getter of user object string.
    //
    @Override
    public final String toString() {
        // JTree draws this string as the node label. It is null if built with null.
        return text;
    }
}
