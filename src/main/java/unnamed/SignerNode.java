/*
 * Tree node for a signer, shown as its title, followed by " - " and the subtitle when one is
 * present; ItemTreeCellRenderer gives these nodes the signing icon.
 */
package unnamed;

import javax.swing.tree.DefaultMutableTreeNode;

//
// A node of the documents tree.
//
public final class SignerNode extends DefaultMutableTreeNode {
    //~ Instance fields ------------------------------------------------------------------------------------------------

    private String title = null;
    private String subtitle = null;

    //~ Constructors ---------------------------------------------------------------------------------------------------

    public SignerNode(String title, String subtitle) {
        this.title = title;
        this.subtitle = subtitle;
    }

    //~ Methods --------------------------------------------------------------------------------------------------------

    //
    // Getter of user object string.
    //
    @Override
    public final String toString() {
        String label = title;

        // Example: title "T" with subtitle "S" gives "T - S", while a null or empty subtitle gives
        // just "T".
        if ((subtitle != null) && (subtitle.length() > 0))
            label += (" - " + subtitle);

        return label;
    }
}
