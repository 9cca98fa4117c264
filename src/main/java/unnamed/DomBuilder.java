/*
 * Recursively mirrors a schema tree model as a DOM. Each named element node becomes a prefixed,
 * namespaced element tagged with its SchemaNode as the "esSchemaRef" user data. Other nodes add no
 * element, and their children attach to the nearest element above.
 */
package unnamed;

import javax.swing.tree.TreePath;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

// Costruisce un documento DOM che rispecchia gli elementi dello schema (per risolvere gli xpath degli identity constraint).
public class DomBuilder {
    private final SchemaTreeBuilder builder;

    public DomBuilder(SchemaTreeBuilder builder) {
        this.builder = builder;
    }

    public void walk(SchemaTreeModel tree, TreePath path, Document doc, boolean takeRefs, Element parent, int level) throws Exception {
        SchemaNode node = (SchemaNode) path.getLastPathComponent();
        Element elem = parent;
        if (node.localName != null && node.nodeKind == NodeKind.tnElement) {
            elem = doc.createElementNS(node.namespace, CourtFilingUtils.getPrefix(node.namespace) + node.localName);
            elem.setUserData("esSchemaRef", node, null);
            // The first element created with no parent becomes the document root.
            if (parent == null)
                doc.appendChild(elem);
            else
                parent.appendChild(elem);
        }
        // Children of non-element nodes such as model groups hang on the current parent, so groups
        // vanish from the DOM.
        for (int i = 0; i < tree.getChildCount(node); i++)
            walk(tree, path.pathByAddingChild(tree.getChild(node, i)), doc, takeRefs, elem, level + 1);
    }
}
