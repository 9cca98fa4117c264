package unnamed;

import app.ui.EmptyTreeModel;

//
// Model for tree of roles.
//
public final class RoleTreeModel extends EmptyTreeModel {
    //~ Instance fields ------------------------------------------------------------------------------------------------

    private RoleTree root = null;

    //~ Constructors ---------------------------------------------------------------------------------------------------

    public RoleTreeModel(String roleFilter, String subjectFilter) {
        // If building fails, the error is shown and root stays null, so getRoot returns null.
        try {
            root = new RoleTree(roleFilter, subjectFilter);
        } catch (Throwable t) {
            CourtFilingUtils.showError(t);
        }
    }

    //~ Methods --------------------------------------------------------------------------------------------------------

    //
    // Getter of child of specified parent.
    //
    public final Object getChild(Object parent, int index) {
        // The casts assume every node passed in belongs to this model's RoleNode hierarchy.
        RoleNode node = (RoleNode) parent;

        return node.getChild(index);
    }

    //
    // Count of children of specified parent.
    //
    public final int getChildCount(Object parent) {
        RoleNode node = (RoleNode) parent;

        return node.getChildCount();
    }

    //
    // Index of child in specified parent.
    //
    @Override
    public final int getIndexOfChild(Object parent, Object child) {
        RoleNode node = (RoleNode) parent;

        // Children are matched by identity, not equals; the result is -1 when the child is not
        // found.
        for (int i = 0; i < node.getChildCount(); i++)
            if (node.getChild(i) == child)
                return i;

        return -1;
    }

    //
    // Getter of root.
    //
    public final Object getRoot() {
        return root;
    }

    //
    // Check whether specified node is leaf.
    //
    @Override
    public final boolean isLeaf(Object node) {
        // Only object-level nodes are leaves; a role or subject without children still reports as
        // non-leaf.
        if (((RoleNode) node).getNodeType() == NodeType.trOggetto)
            return true;

        return false;
    }
}
