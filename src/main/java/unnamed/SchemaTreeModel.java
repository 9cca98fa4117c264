package unnamed;

import java.util.Vector;

import javax.swing.tree.DefaultTreeModel;

// Modello dell'albero dello schema: radice senza nome, contatore degli id e identity constraint letti.
public class SchemaTreeModel extends DefaultTreeModel {
    public int idCounter;
    public Vector identityConstraints;
    public SchemaTreeModel sourceModel;

    public SchemaTreeModel(SchemaNode root) {
        super(root);
    }

    /**
     * Builds an empty model whose root has no name and is marked as an element node; the root is
     * linked back to the model before it is returned.
     */
    public static SchemaTreeModel createTree() {
        SchemaNode root = new SchemaNode(null, null);
        root.nodeKind = NodeKind.tnElement;
        SchemaTreeModel model = new SchemaTreeModel(root);
        root.setModel(model);
        return model;
    }

    /**
     * Pre-increments the counter, so the first id handed out is "1".
     */
    public String nextId() {
        return String.valueOf(++idCounter);
    }
}
