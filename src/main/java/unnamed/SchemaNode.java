/*
 * Builds one node of a Swing tree read from a schema, carrying its own SchemaAnnotation plus lists
 * of attribute annotations and content groups. copyNode duplicates a node with those annotations,
 * passing every copy through one identity map so an annotation reached from several lists becomes
 * a single copy owned by the new node.
 */
package unnamed;

import java.util.IdentityHashMap;
import java.util.Vector;

import javax.swing.tree.DefaultMutableTreeNode;

import org.xml.sax.Locator;

// Nodo dell'albero costruito dallo schema: elemento, gruppo o campo testo, con i suoi attributi e valori.
public class SchemaNode extends DefaultMutableTreeNode {
    public SchemaAnnotation annotation = new SchemaAnnotation();
    public NodeKind nodeKind;
    public TypeKind typeKind = TypeKind.teNone;
    public String localName;
    public String namespace;
    public String documentation;
    public String typeName;
    public String typeNamespace;
    public String fileName;
    public String defaultPath;
    public String valueSummary;
    public int minOccurs = 1;
    public int maxOccurs = 1;
    public boolean nillable;
    public boolean mixed;
    public boolean abstractType;
    public boolean abstractElement;
    public Object userData;
    public Vector nestedModels;
    public Vector attributes;
    public Vector allAttributes;
    public Vector particleGroups;
    private SchemaTreeModel model;

    public SchemaNode(String name, Locator locator) {
        super(name);
        // Back reference so code holding only the annotation can reach its node; copies get it
        // reset by copyAnnotation.
        annotation.owner = this;
        if (locator != null)
            fileName = locator.getSystemId();
    }

    public SchemaTreeModel getModel() {
        return model;
    }

    public void setModel(SchemaTreeModel model) {
        this.model = model;
    }

    // copia il nodo con valori e attributi propri, mantenendo il riferimento al nodo originale (userData)
    public SchemaNode copyNode(boolean asRoot) {
        // DefaultMutableTreeNode.clone is shallow and drops parent and children, so the copy
        // starts detached while sharing every other field, including the model reference.
        SchemaNode copy = (SchemaNode) clone();
        // Shared by all the copy calls below: if the node's own annotation also appears in
        // attributes or allAttributes, all three places end up pointing at the same copy.
        IdentityHashMap<Object, Object> copies = new IdentityHashMap<>();
        copy.annotation = copyAnnotation(annotation, copy, copies);
        copy.attributes = copyList(attributes, copy, copies);
        copy.allAttributes = copyList(allAttributes, copy, copies);
        copy.particleGroups = copyList(particleGroups, copy, copies);
        // Nested models get only a new Vector of the same elements, and are dropped entirely when
        // the copy is to be a root.
        copy.nestedModels = asRoot || nestedModels == null ? null : new Vector(nestedModels);
        return copy;
    }

    private static Vector copyList(Vector list, SchemaNode owner, IdentityHashMap<Object, Object> copies) {
        if (list == null)
            return null;
        Vector result = new Vector();
        for (Object item : list) {
            // Groups are rebuilt recursively; any other element must be a SchemaAnnotation or the
            // cast fails.
            if (item instanceof ContentGroup) {
                ContentGroup group = new ContentGroup();
                group.items = copyList(((ContentGroup) item).items, owner, copies);
                group.subGroups = copyList(((ContentGroup) item).subGroups, owner, copies);
                result.add(group);
            } else
                result.add(copyAnnotation((SchemaAnnotation) item, owner, copies));
        }
        return result;
    }

    private static SchemaAnnotation copyAnnotation(SchemaAnnotation source, SchemaNode owner, IdentityHashMap<Object, Object> copies) {
        SchemaAnnotation copy = (SchemaAnnotation) copies.get(source);
        if (copy == null) {
            try {
                copy = (SchemaAnnotation) source.clone();
            } catch (CloneNotSupportedException e) {
                throw new SchemaError(e.toString());
            }
            copy.owner = owner;
            copies.put(source, copy);
        }
        return copy;
    }
}
