package unnamed;

//
// Node of roles tree.
//
public class RoleNode {
    //~ Instance fields ------------------------------------------------------------------------------------------------

    private String code = null;
    private String description = null;
    /**
     * The constructor overwrites these defaults; only parent stays null until setParent is called.
     */
    protected NodeType nodeType = NodeType.trRoot;
    protected RoleNode[] children = null;
    private RoleNode parent = null;

    //~ Constructors ---------------------------------------------------------------------------------------------------

    //
    // Constructor.
    //
    public RoleNode(String code, String description, NodeType nodeType, RoleNode[] children) {
        this.code = code;
        this.description = description;
        this.nodeType = nodeType;
        this.children = children;
    }

    //~ Methods --------------------------------------------------------------------------------------------------------

    //
    // Getter of node code.
    //
    public final String getCode() {
        return code;
    }

    //
    // Getter of node type.
    //
    public final NodeType getNodeType() {
        return nodeType;
    }

    //
    // Getter of children nodes.
    //
    public final RoleNode getChild(int index) {
        // Throws when children is null; getChildCount reports that case as 0, so iterate up to
        // that count.
        return children[index];
    }

    //
    // Getter of count of children nodes.
    //
    public final int getChildCount() {
        // A null children array counts as no children, as for object-level nodes.
        if (children != null)
            return children.length;

        return 0;
    }

    //
    // Setter of parent.
    //
    public final void setParent(RoleNode parent) {
        this.parent = parent;
    }

    //
    // Getter of parent.
    //
    public final RoleNode getParent() {
        return parent;
    }

    //
    // Getter of node description.
    //
    @Override
    public String toString() {
        // Code "01" and description "X" give "01 - X".
        return code + " - " + description;
    }
}
