/*
 * Builds a Swing tree of SchemaNode objects from an XSOM schema set, and moves data between that
 * tree and XML instance documents. As a visitor, the builder keeps a cursor node that readElement
 * and readModelGroup move down and up with pushNode/popNode. Every other visit callback attaches
 * what it reads to the node under that cursor. buildTree starts from one global element, then
 * renders the tree into scratch DOM documents and runs each identity constraint's selector XPath
 * on them, so matching fields are tagged with constraint names. The static methods load an
 * instance into the tree, turning each repeated occurrence into a nested model copied from its
 * node, and write the tree back to a DOM. They also use the constraint names to hand out ids, list
 * referable key values and refuse deletion of referenced keys.
 */
package unnamed;

import com.sun.xml.xsom.XSAnnotation;
import com.sun.xml.xsom.XSAttGroupDecl;
import com.sun.xml.xsom.XSAttributeDecl;
import com.sun.xml.xsom.XSAttributeUse;
import com.sun.xml.xsom.XSComplexType;
import com.sun.xml.xsom.XSContentType;
import com.sun.xml.xsom.XSElementDecl;
import com.sun.xml.xsom.XSFacet;
import com.sun.xml.xsom.XSIdentityConstraint;
import com.sun.xml.xsom.XSListSimpleType;
import com.sun.xml.xsom.XSModelGroup;
import com.sun.xml.xsom.XSModelGroupDecl;
import com.sun.xml.xsom.XSNotation;
import com.sun.xml.xsom.XSParticle;
import com.sun.xml.xsom.XSRestrictionSimpleType;
import com.sun.xml.xsom.XSSchema;
import com.sun.xml.xsom.XSSchemaSet;
import com.sun.xml.xsom.XSSimpleType;
import com.sun.xml.xsom.XSTerm;
import com.sun.xml.xsom.XSType;
import com.sun.xml.xsom.XSUnionSimpleType;
import com.sun.xml.xsom.XSWildcard;
import com.sun.xml.xsom.XSXPath;
import com.sun.xml.xsom.XmlString;
import com.sun.xml.xsom.visitor.XSSimpleTypeVisitor;
import com.sun.xml.xsom.visitor.XSVisitor;

import java.awt.Component;
import java.io.ByteArrayInputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.swing.JOptionPane;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.relaxng.datatype.ValidationContext;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;

import app.mail.MailPart;

/// *********************************************************************************************
/// ***   classe SchemaTreeBuilder
/// ***   - implementa l'interfaccia XSVisitor che costruisce l'albero del modello
/// ***     degli elementi corrispondenti allo schema
/// *********************************************************************************************

public final class SchemaTreeBuilder implements XSSimpleTypeVisitor, XSVisitor {
    /**
     * Namespace that buildTree searches for the requested root element.
     */
    String targetNamespace = null;
    /**
     * Schema set that every lookupComponent call searches, taking the first schema whose target
     * namespace matches.
     */
    private XSSchemaSet schemaSet = null;
    /**
     * Model being built, which receives the root element, all identity constraints and, through
     * the root, the id counter.
     */
    private SchemaTreeModel tree = null;
    /**
     * Insertion cursor: a node pushed by pushNode becomes the parent of everything read until the
     * matching popNode.
     */
    private SchemaNode currentNode = null;
    /**
     * Filled from the first identity-constraint selector that carries an XPath, and left unchanged
     * by later ones.
     */
    ValidationContext validationContext = null;

    /**
     * Starts with an empty model and the cursor on its unnamed root, so the first readElement
     * hangs the schema's root element directly under it.
     */
    public SchemaTreeBuilder(String targetNamespace, XSSchemaSet schemaSet) {
        this.targetNamespace = targetNamespace;
        this.schemaSet = schemaSet;
        tree = SchemaTreeModel.createTree();
        currentNode = (SchemaNode) tree.getRoot();
    }

    /**
     * Returns the model filled by buildTree, including the constraint names that buildTree
     * attached to fields.
     */
    public final SchemaTreeModel getTree() {
        return tree;
    }

    /**
     * Adds the new node as the last child of the cursor and moves the cursor onto it, so sibling
     * declarations keep schema order. Each call must be paired with popNode, otherwise later
     * declarations nest one level too deep.
     */
    private SchemaNode pushNode(String nomeNodo, org.xml.sax.Locator locator) {
        SchemaNode node = new SchemaNode(nomeNodo, locator);
        currentNode.add(node);
        currentNode = node;
        return currentNode;
    }

    /**
     * Moves the cursor back to the parent node. Calling it once too often leaves the cursor null,
     * and the next pushNode then fails.
     */
    private void popNode() {
        currentNode = (SchemaNode) currentNode.getParent();
    }

    /**
     * Starts from the parent, so the node itself is never returned, and climbs past model-group
     * nodes to the nearest tnElement ancestor. For an element inside a sequence inside element X
     * the result is X. With no element ancestor it returns null.
     */
    public static SchemaNode getEnclosingElement(SchemaNode node) {
        SchemaNode element = node;
        while (element != null) {
            element = (SchemaNode) element.getParent();
            if (element == null)
                break;
            if (element.nodeKind == NodeKind.tnElement)
                break;
        }
        return element;
    }

    /**
     * Gives a mixed node one more text child. complexType calls it before the content is read, and
     * readElement calls it for the enclosing element after each child element. A mixed element
     * with two child elements therefore ends with three text fields, before, between and after
     * them.
     */
    private static void addMixedTextField(SchemaNode schemaNode) {
        if (schemaNode == null)
            return;
        if (!schemaNode.mixed)
            return;
        // inserisce un ulteriore campo testo intermedio
        SchemaNode testNode = new SchemaNode("campo testo intermedio", null);
        schemaNode.add(testNode);
        // The text field copies the owner's name and namespace, which lets readNodeValue find the
        // owner's DOM element for it and getFullXPath render it like an element.
        testNode.localName = schemaNode.localName;
        testNode.namespace = schemaNode.namespace;
        // The label depends on whether the owning element may repeat: any maxOccurs other than 1
        // gives the first wording.
        if (schemaNode.maxOccurs != 1)
            testNode.documentation = "eventuale descrizione";
        else
            testNode.documentation = "descrizione aggiuntiva";
        // tnMixedField is the kind that buildElement and readNodeValue check to treat this child
        // as plain text of the parent.
        testNode.nodeKind = NodeKind.tnMixedField;
        testNode.annotation.dataType = DataType.tpString;
        // Computes the field's default path now, because fields added later are never visited by
        // readElement.
        setFullPath(testNode);
    }

    /// *********************************************************************************************
    /// ***   leggiIDConstraint
    /// ***   - legge i vincoli di unicità o chiave che prevedono il campo ID valorizzato univocamente
    /// ***   - identityConstraint senza ripetizione
    /// *********************************************************************************************
    private void readIdentityConstraint(XSIdentityConstraint decl, SchemaNode immNode)
    {
        // controlla che non esista già
        if (tree.identityConstraints != null)
        {
            // Names must be unique across the whole tree, not only within one element. A second
            // constraint with an existing name raises SchemaError that names the element holding
            // the duplicate.
            for (int i = 0; i < tree.identityConstraints.size(); i++)
            {
                IdentityConstraint cNode = (IdentityConstraint) tree.identityConstraints.elementAt(i);
                // The comparison uses the declared local name only, so same-named constraints in
                // different namespaces also count as duplicates.
                if (cNode.name.equals(decl.getName()))
                {
                    // trovato identityConstraint omonimo
                    throw new SchemaError("Errore in leggiIDConstraint: IdentityConstraint " + decl.getName() + " duplicata (nodo " + immNode.localName + ")");
                }
            }
        } else
            // inizializza l'elenco
            tree.identityConstraints = new Vector<>();

        // aggiunge il nodo di identityConstraint
        IdentityConstraint cNode = new IdentityConstraint();
        // The entry is appended before its kind, name and paths are set, so a later SchemaError,
        // for example for multiple fields, leaves it in the list with those values incomplete.
        tree.identityConstraints.add(cNode);
        // Only the three XSOM categories are mapped. Any other value keeps the default kind of a
        // new IdentityConstraint.
        switch (decl.getCategory())
        {
            case XSIdentityConstraint.KEY:
                cNode.kind = IdentityConstraintKind.icKey;
                break;
            case XSIdentityConstraint.KEYREF:
                cNode.kind = IdentityConstraintKind.icKeyRef;
                break;
            case XSIdentityConstraint.UNIQUE:
                cNode.kind = IdentityConstraintKind.icUnique;
                break;
        }

        getAnnotationText(decl.getAnnotation());
        // For keyref only the referenced key's name is stored here. buildTree later matches it
        // against all collected constraints to set referencedKey, because the key may be declared
        // on an element read afterwards.
        cNode.name = decl.getName();
        // il nome del namespace dell'identityConstraint
        decl.getTargetNamespace();
        // determina il nome del vincolo referenziato dagli elementi con chiave esterna
        if (cNode.kind == IdentityConstraintKind.icKeyRef)
        {
            // riferimento a vincolo di tipo key
            cNode.referencedKeyName = decl.getReferencedKey().getName();
            decl.getReferencedKey().getTargetNamespace();
        }
        XmlString xPath;
        // The selector path is stored as written, with its prefixes. buildTree later prepends "//"
        // and resolves the prefixes through NamespaceResolver.
        if ((xPath = decl.getSelector().getXPath()) != null)
        {
            // path xPath mediante cui identificare l'elemento nel documento:
            // aggiorna il validationContext con il primo disponibile
            if (validationContext == null)
                validationContext = xPath.context;
            cNode.selectorXPath = xPath.value;
        }
        // il primo path relativo a cui riferire il field, spesso un attributo
        if (decl.getFields().size() > 0)
        {
            // Only single-field constraints are supported: two or more fields raise SchemaError,
            // and no fields leaves fieldXPath unset.
            if (decl.getFields().size() > 1)
            {
                throw new SchemaError("Errore in leggiIDConstraint: field multipli");
            }
            // A field starting with "@" names an attribute of the selected element. Any other
            // field names a child element that buildTree appends to the selector path.
            cNode.fieldXPath = decl.getFields().get(0).getXPath().value;
        }
    }

    /**
     * Renders the current schema tree into a new DOM through DomBuilder, for buildTree to run
     * XPath queries on. takeRefs is passed through unchanged, which gives buildTree two renderings
     * of the same tree.
     */
    private Document buildDocument(boolean takeRefs) {
        Document doc = null;
        try {
            doc = XmlUtils.createDocument("");
            // navigazione di schema con compilazione del documento
            DomBuilder walker = new DomBuilder(this);
            // The walk starts at the model's root with an empty parent path and level 0.
            walker.walk(tree, new TreePath((TreeNode) tree.getRoot()), doc, takeRefs, null, 0);
        } catch (Exception e) {
            // Any failure during creation or the walk comes back as SchemaError carrying the
            // original exception text, so callers see one error type.
            throw new SchemaError(e.toString());
        }
        return doc;
    }

    /// *********************************************************************************************
    /// ***   searchNodesByXPath
    /// ***   - cerca i nodi dello schema corrispondenti all'xPath nei documenti forniti
    /// *********************************************************************************************
    private SchemaNode[] searchNodesByXPath(Document document, Document taskDocument, String xPath) {
        // Stays null unless the query matches at least one node. Callers get null, never an empty
        // array.
        SchemaNode[] schemaNodes = null;

        // A null document gives null without evaluating, whatever taskDocument holds.
        if (document == null)
            return null;
        XPath navigator = XPathFactory.newInstance().newXPath();
        try {
            // Prefixes in constraint paths are resolved through NamespaceResolver built on this
            // builder, so they must be ones that resolver knows.
            navigator.setNamespaceContext(new NamespaceResolver(this));
            Object nodes = navigator.evaluate(xPath, document, XPathConstants.NODESET);
            // The second document is queried only when the first gives no match. Results are never
            // merged: a path matching in both returns only the first document's nodes.
            if (taskDocument != null && ((NodeList) nodes).getLength() == 0) {
                nodes = navigator.evaluate(xPath, taskDocument, XPathConstants.NODESET);
            }
            int nodesCount;
            // The array has one slot per DOM match, in document order.
            if ((nodesCount = ((NodeList) nodes).getLength()) > 0) {
                schemaNodes = new SchemaNode[nodesCount];
                for (int cId = 0; cId < ((NodeList) nodes).getLength(); ++cId) {
                    // Each rendered DOM node must carry its SchemaNode as user data under the key
                    // "esSchemaRef". A match without it leaves a null slot in the result.
                    schemaNodes[cId] = (SchemaNode) ((NodeList) nodes).item(cId).getUserData("esSchemaRef");
                }
            }
        } catch (XPathExpressionException xPathExpressionException) {
            // A malformed selector or field path is reported with the full path, and the build
            // stops.
            throw new SchemaError("searchNodesByXPath di " + xPath + ": xpath parser error: " + xPathExpressionException.toString());
        }
        return schemaNodes;
    }

    /**
     * Attaches a constraint name to a field's annotation. Duplicates are not filtered, so a field
     * matched twice by the same constraint holds the name twice.
     */
    private static void addConstraintName(SchemaAnnotation annotation, IdentityConstraint cNode) {
        if (annotation.constraintNames == null)
            annotation.constraintNames = new Vector<>();

        // A keyref on a field that already has a constraint name only prints a warning. The name
        // is still added, so one field can hold several constraint names.
        if (cNode.kind == IdentityConstraintKind.icKeyRef && annotation.constraintNames.size() > 0)
            System.out.println("KeyRef " + cNode.name + " non unica");
        annotation.constraintNames.add(cNode.name);
    }

    /// *********************************************************************************************
    /// ***   findAttributeByName
    /// ***   - cerca un attributo del nodo con il nome fornito
    /// *********************************************************************************************
    private static AttributeDecl findAttributeByName(SchemaNode element, String name) {
        // Linear search over the flattened attribute list, including attributes from attribute
        // groups. The first match by exact name wins, and null means none.
        if (element.allAttributes != null && element.allAttributes.size() > 0) {
            for (int idAtt = 0; idAtt < element.allAttributes.size(); ++idAtt) {
                AttributeDecl attr = (AttributeDecl) element.allAttributes.elementAt(idAtt);
                if (attr.name.equals(name))
                    return attr;
            }
        }
        return null;
    }

    /// *********************************************************************************************
    /// ***   findConstraint
    /// ***   - cerca un identityConstraint con il nome fornito
    /// *********************************************************************************************
    public static IdentityConstraint findConstraint(Vector pendingNodes, String constraintName) {
        // Returns the first constraint with this name, or null. The vector must not be null. Names
        // are unique because readIdentityConstraint rejects duplicates, so the first match is the
        // only one.
        for (int cId = 0; cId < pendingNodes.size(); ++cId) {
            IdentityConstraint elem = (IdentityConstraint) pendingNodes.elementAt(cId);
            if (elem.name.equals(constraintName))
                return elem;
        }
        return null;
    }

    /// *********************************************************************************************
    /// ***   addKeyValue
    /// ***   - aggiunge valore a keyValues gestiti x localita' del nodo
    /// *********************************************************************************************
    private static void addKeyValue(SchemaAnnotation annotation, String fixedValue, Vector keyValues) {
        // Wraps a valued field as a selectable reference. The id is the field's current value and
        // must be a String, as assignValue stores NMTOKEN values.
        SchemaReference keyValue = new SchemaReference();
        keyValue.id = (String) annotation.value;
        keyValue.description = fixedValue;
        // With no summary the id is also the label: value "7" with a null summary gives id "7" and
        // description "7".
        if (keyValue.description == null)
            // nulla di specificato come valore del vincolo
            keyValue.description = keyValue.id;
        keyValue.annotation = annotation;
        keyValues.add(keyValue);
    }

    /// *********************************************************************************************
    /// ***   hasConstraintValue
    /// ***   - verifica se il vincolo indicato riguarda il campo e se il campo è valorizzato
    /// *********************************************************************************************
    private static boolean hasConstraintValue(SchemaAnnotation annotation, String cLabel) {
        // Only the first constraint name equal to cLabel decides the result: true if the field
        // currently has a value, false if it is empty or lacks the name.
        if (annotation.constraintNames != null && annotation.constraintNames.size() > 0) {
            for (int cId = 0; cId < annotation.constraintNames.size(); ++cId) {
                String constraint = (String) annotation.constraintNames.elementAt(cId);
                if (cLabel.equals(constraint)) {
                    if (annotation.value != null)
                        return true;
                    else
                        return false;
                }
            }
        }
        return false;
    }

    /// *********************************************************************************************
    /// ***   isKeyField
    /// ***   - controlla se il campo è la chiave dell'identityConstraint
    /// *********************************************************************************************
    private static boolean isKeyField(SchemaTreeModel tree, SchemaAnnotation annotation) {
        // True as soon as any of the field's constraint names refers to a key constraint in this
        // tree. Names missing from the tree's list are ignored.
        if (annotation.constraintNames != null && annotation.constraintNames.size() > 0) {
            for (int cId = 0; cId < annotation.constraintNames.size(); ++cId) {
                String constraint = (String) annotation.constraintNames.elementAt(cId);
                // verifica se il vincolo riguarda un campo chiave
                IdentityConstraint constrNode;
                // The lookup uses the given tree's constraint list, so the caller must pass the
                // schema tree, not an occurrence copy.
                if ((constrNode = SchemaTreeBuilder.findConstraint(tree.identityConstraints, constraint)) != null) {
                    if (constrNode.kind == IdentityConstraintKind.icKey)
                        return true;
                }
            }
        }
        return false;
    }

    /**
     * True when the element itself or any of its attributes carries at least one constraint name.
     * Whether a value is set is not checked.
     */
    public static boolean hasConstraints(SchemaNode node)
    {
        // The element's own annotation is checked first, then each attribute.
        if (node.annotation.constraintNames != null && node.annotation.constraintNames.size() > 0)
            return true;
        if (node.allAttributes != null && node.allAttributes.size() > 0) {
            for (int idAtt = 0; idAtt < node.allAttributes.size(); ++idAtt) {
                AttributeDecl attr = (AttributeDecl) node.allAttributes.elementAt(idAtt);
                if (attr.constraintNames != null && attr.constraintNames.size() > 0)
                    return true;
            }
        }
        return false;
    }

    /// *********************************************************************************************
    /// ***   getNodePath
    /// ***   - determina il percorso nel tipo di dato del nodo
    /// *********************************************************************************************
    public static String getNodePath(SchemaNode node)
    {
        // percorso
        String path = "";
        // node.userData must be a SchemaNode. The search climbs from that node's parent and keeps
        // only the nearest named element ancestor, so at most one parent level appears.
        for (SchemaNode currNode = (SchemaNode) ((SchemaNode) node.userData).getParent(); currNode != null; currNode = (SchemaNode) currNode.getParent()) {
            if (currNode.localName != null && (currNode.nodeKind == NodeKind.tnElement)) {
                path += CourtFilingUtils.capitalizeFirst(currNode.localName) + " - ";
                break;
            }
        }
        // For a parent named "datiGenerali" and a node named "numero", the text "DatiGenerali -
        // Numero", each name passed through capitalizeFirst, is passed to splitCamelCase. With no
        // element ancestor only the node's own name is used.
        return CourtFilingUtils.splitCamelCase(path + CourtFilingUtils.capitalizeFirst(node.localName));
    }

    /// *********************************************************************************************
    /// ***   getTree
    /// ***   - determina il modello dell'albero a cui appartiene il nodo
    /// *********************************************************************************************
    public static SchemaTreeModel getTree(SchemaNode element) {
        // The model comes from the node's root, so a node inside a nested occurrence model gives
        // that occurrence model, not the tree it was copied from.
        return ((SchemaNode) element.getRoot()).getModel();
    }

    /// *********************************************************************************************
    /// ***   getConstraintType
    /// ***   - determina il tipo di identityConstraint dell'elemento
    /// *********************************************************************************************
    private static IdentityConstraintKind getConstraintType(SchemaAnnotation annotation, SchemaNode node) {
        // icNone is returned for non-NMTOKEN fields, for fields without constraint names and when
        // no name matches a known constraint.
        IdentityConstraintKind result = IdentityConstraintKind.icNone;
        // Only NMTOKEN fields count as constraint fields here. Any other type returns icNone even
        // if constraint names are attached.
        if (annotation.dataType != DataType.tpNMToken)
            // non applicabile
            return result;
        if (annotation.constraintNames == null || annotation.constraintNames.size() == 0)
            // nessuna regola
            return result;
        // Constraints are looked up in the tree of the schema node behind node.userData, because
        // occurrence copies do not hold the constraint list.
        SchemaTreeModel schemaTree = getTree((SchemaNode)node.userData);
        // verifica del vincolo riguardante l'elemento
        for (int cId = 0; cId < annotation.constraintNames.size(); ++cId) {
            String constraint = (String) annotation.constraintNames.elementAt(cId);
            IdentityConstraint constrNode;
            if ((constrNode = SchemaTreeBuilder.findConstraint(schemaTree.identityConstraints, constraint)) != null) {
                result = constrNode.kind;
                // The first unique, key or keyref match ends the search. A matched constraint of
                // any other kind sets the result but lets the search continue.
                switch (constrNode.kind) {
                    case icUnique:
                    case icKey:
                    case icKeyRef:
                        return result;
                    default:
                        break;
                }
            }
        }
        return result;
    }

    /// *********************************************************************************************
    /// ***   resolveKeyRef
    /// ***   - determina il tipo di vincolo del campo
    /// ***   - per le chiavi assegna un nuovo id se mancante
    /// ***   - per i KeyRef raccoglie in keyValues i valori riferibili
    /// *********************************************************************************************
    public static IdentityConstraintKind resolveKeyRef(SchemaAnnotation annotation, SchemaNode node, Vector keyValues) {
        // Also used from readNodeValue to turn a keyref value into the referenced item's
        // description.
        IdentityConstraintKind result = IdentityConstraintKind.icNone;
        if (annotation.constraintNames == null || annotation.constraintNames.size() == 0)
            // nessuna regola
            return result;
        // schemaTree, from the original schema node, supplies the constraint definitions and new
        // ids. nodeTree, from the node itself, is where key values are gathered.
        SchemaTreeModel schemaTree = getTree((SchemaNode)node.userData);
        SchemaTreeModel nodeTree = getTree(node);
        // verifica del vincolo riguardante l'elemento
        for (int cId = 0; cId < annotation.constraintNames.size(); ++cId) {
            String constraint = (String) annotation.constraintNames.elementAt(cId);
            IdentityConstraint constrNode;
            if ((constrNode = SchemaTreeBuilder.findConstraint(schemaTree.identityConstraints, constraint)) != null) {
                result = constrNode.kind;
                switch (constrNode.kind) {
                    case icKey:
                        // A key field gets an id only if it is NMTOKEN and still empty, and the
                        // scan then goes on to the remaining constraint names. The result stays
                        // icKey unless a later name matches another constraint.
                        if (annotation.dataType == DataType.tpNMToken) {
                            if (annotation.value == null)
                                // un nuovo id univoco
                                annotation.value = schemaTree.nextId();
                        }
                        break;
                    // For a keyref, every valued field of the referenced key is gathered into
                    // keyValues, and the method returns at once. Referencing a key needs the
                    // referencedKey link that buildTree sets up.
                    case icKeyRef:
                        // riferimento
                        collectKeyRefs(nodeTree, constrNode.referencedKey, keyValues, null, null);
                        return result;
                    default:
                        break;
                }
            }
        }
        return result;
    }

    /// *********************************************************************************************
    /// ***   collectKeyRefs
    /// ***   - raccoglie riferimenti definiti, iniziando dalla radice locale e risalendo ai modelli d'origine
    /// *********************************************************************************************
    public static void collectKeyRefs(SchemaTreeModel tree,
                                      IdentityConstraint constrNode,
                                      Vector keyRefs,
                                      SchemaTreeModel skipModel,
                                      Object skipIndex) {
        // Starts at the given tree and climbs through sourceModel, the tree each occurrence model
        // was copied from, so keys defined anywhere above the occurrence can be offered.
        SchemaTreeModel currTree = tree;
        do {
            SchemaNode cNode = (SchemaNode) currTree.getRoot();
            // On the first pass the caller's skip arguments apply. Passing null for both scans the
            // whole starting tree.
            collectKeyRefsInNode(cNode, constrNode, keyRefs, skipModel, skipIndex);
            // il modello appena esaminato va escluso risalendo
            skipModel = currTree;
            // From the second tree on, skipModel is the tree just scanned and skipIndex is null.
            // That skips every nested model built from the same schema node as skipModel, not only
            // the one already scanned.
            skipIndex = null;
            // preleva l'albero definito a monte
            currTree = currTree.sourceModel;
        } while (currTree != null);
    }

    /// *********************************************************************************************
    /// ***   collectKeyRefsInNode
    /// ***   - raccoglie riferimenti definiti, iniziando dal nodo indicato
    /// *********************************************************************************************
    private static void collectKeyRefsInNode(SchemaNode cNode,
                                             IdentityConstraint constrNode,
                                             Vector keyRefs,
                                             SchemaTreeModel skipModel,
                                             Object skipIndex) {
        // A node with nestedModels stands for a repeated element: its occurrences are scanned
        // instead of its own template children, and the method then returns.
        if (cNode.nestedModels != null) {
            // gestisce le diramazioni, saltando quella già esaminata
            for (int i = 0; i < cNode.nestedModels.size(); ++i) {
                SchemaTreeModel currTree = (SchemaTreeModel) cNode.nestedModels.elementAt(i);
                // An occurrence is scanned if nothing is skipped, or if its root comes from a
                // different schema node than skipModel's root, or if skipIndex is set and differs
                // from its position. Scanning inside an occurrence never skips anything.
                if (skipModel == null ||
                        ((SchemaNode)currTree.getRoot()).userData != ((SchemaNode)skipModel.getRoot()).userData ||
                        skipIndex != null && (Integer)skipIndex != i) {
                    SchemaNode currNode = (SchemaNode) currTree.getRoot();
                    collectKeyRefsInNode(currNode, constrNode, keyRefs, null, null);
                }
            }
            return;
        } else {
            // raccoglie valori riferiti da campi id corrispondenti al riferimento
            if (hasConstraintValue(cNode.annotation, constrNode.name))
                addKeyValue(cNode.annotation, cNode.valueSummary, keyRefs);
            else if (cNode.allAttributes != null && cNode.allAttributes.size() > 0) {
                // Attributes are checked only when the node itself does not match, so a matching
                // element value hides any matching attributes on the same node.
                for (int i = 0; i < cNode.allAttributes.size(); ++i) {
                    AttributeDecl attr = (AttributeDecl) cNode.allAttributes.elementAt(i);
                    if (hasConstraintValue(attr, constrNode.name))
                        addKeyValue(attr, cNode.valueSummary, keyRefs);
                }
            }
        }
        // For a choice, annotation.value holds the chosen branch index as an Integer. Only that
        // branch is followed, and null or a negative index follows none.
        if (cNode.nodeKind == NodeKind.tnModelGrChoice) {
            // usa un indice interno all'annotation del nodo modelGroup
            if (cNode.annotation.value != null) {
                int cId = (Integer)cNode.annotation.value;
                if (cId >= 0) {
                    ((SchemaNode)cNode.getChildAt(cId)).valueSummary = cNode.valueSummary;
                    // The chosen branch gets the choice's summary first, so key values found under
                    // it carry the choice's description. This writes into the tree being scanned.
                    collectKeyRefsInNode((SchemaNode)cNode.getChildAt(cId), constrNode, keyRefs, skipModel, skipIndex);
                }
            }
        } else {
            // raccoglie valori per tutti i nodi figli
            for (int i = 0; i < cNode.getChildCount(); i++)
                collectKeyRefsInNode((SchemaNode)cNode.getChildAt(i), constrNode, keyRefs, skipModel, skipIndex);
        }
    }

    /// *********************************************************************************************
    /// ***   canDeleteKeyValue
    /// ***   - verifica eventuale riferimento del valore in cancellazione
    /// *********************************************************************************************
    public static boolean canDeleteKeyValue(SchemaTreeModel tree,
                                            SchemaTreeModel occurrenceTree,
                                            String[] message) {
        // occurrenceTree is the item about to be deleted. Its root's userData links back to the
        // schema node, whose tree holds the constraint list.
        SchemaNode rootNode = (SchemaNode) occurrenceTree.getRoot();
        // predispone il modello da cui individuare i nodi collegati
        SchemaTreeModel schemaTree = SchemaTreeBuilder.getTree((SchemaNode)rootNode.userData);
        // Gets every key field annotation found in the item, whether or not it has a value.
        Vector linkedKeys = new Vector<SchemaAnnotation>();
        collectFields(schemaTree, rootNode, linkedKeys);

        // determina il contesto dei nodi contenenti un key collegato
        for (int i = 0; i < linkedKeys.size(); ++i) {
            // Key fields without a value cannot be referenced and are skipped.
            SchemaAnnotation annotation = (SchemaAnnotation)linkedKeys.elementAt(i);
            if (annotation.value == null)
                continue;
            // constraintNames cannot be null here, because collectFields only adds annotations for
            // which isKeyField found at least one name.
            for (int j = 0; j < annotation.constraintNames.size(); ++j) {
                // verifica se il vincolo riguarda un campo chiave
                String constrName = (String)annotation.constraintNames.elementAt(j);
                IdentityConstraint constrNode;
                // Only key constraints are followed. Unique constraints on the same field never
                // block deletion.
                if ((constrNode = SchemaTreeBuilder.findConstraint(schemaTree.identityConstraints, constrName)) != null && constrNode.kind == IdentityConstraintKind.icKey) {
                    // cerca il vincolo di tipo KeyRef che fa riferimento al Key in precedenza individuato
                    for (int k = 0; k < schemaTree.identityConstraints.size(); ++k) {
                        IdentityConstraint refField = (IdentityConstraint) schemaTree.identityConstraints.elementAt(k);
                        // The link to the key is tested by object identity, so it depends on
                        // buildTree having set referencedKey.
                        if (refField.kind == IdentityConstraintKind.icKeyRef && refField.referencedKey == constrNode) {
                            Vector keyRefs = new Vector();
                            // verifica se il valore è referenziato
                            collectKeyRefs(tree, refField, keyRefs, null, null);
                            // keyRefs now holds every valued field in the whole document tree, and
                            // the trees above it, that uses this keyref.
                            for (int m = 0; m < keyRefs.size(); ++m) {
                                SchemaReference keyRef = (SchemaReference)keyRefs.elementAt(m);
                                // A match by equal string blocks deletion. If the item's key is
                                // "3" and any keyref field in the tree holds "3", false is
                                // returned.
                                if (keyRef.id.equals((String) annotation.value)) {
                                    // nodo collegato
                                    if (message != null && message.length > 0) {
                                        // message is an optional out-parameter: only slot 0 of a
                                        // non-empty array is written, giving "Elemento
                                        // utilizzato", then " da " plus the owner path when known,
                                        // then ": impossibile eliminare".
                                        message[0] = "Elemento utilizzato";
                                        if (keyRef.annotation != null && keyRef.annotation.owner != null)
                                            message[0] += " da " + SchemaTreeBuilder.getNodePath(keyRef.annotation.owner);
                                        message[0] += ": impossibile eliminare";
                                    }
                                    return false;
                                }
                            }
                        }
                    }
                }
            }
        }
        return true;
    }

    /// *********************************************************************************************
    /// ***   collectFields
    /// ***   - raccoglie i campi chiave definiti, partendo dal nodo indicato
    /// *********************************************************************************************
    private static void collectFields(SchemaTreeModel tree,
                                      SchemaNode node,
                                      Vector fields) {
        // Same walk as collectKeyRefsInNode: repeated nodes are replaced by their occurrences, and
        // choices follow only the selected branch.
        if (node.nestedModels != null) {
            // gestisce le diramazioni
            for (int i = 0; i < node.nestedModels.size(); ++i) {
                SchemaTreeModel currTree = (SchemaTreeModel) node.nestedModels.elementAt(i);
                collectFields(tree, (SchemaNode)currTree.getRoot(), fields);
            }
            return;
        } else {
            // The element's annotation takes precedence: its attributes are checked only when the
            // element itself is not a key field.
            if (isKeyField(tree, node.annotation))
                fields.add(node.annotation);
            else if (node.allAttributes != null && node.allAttributes.size() > 0) {
                for (int i = 0; i < node.allAttributes.size(); ++i) {
                    AttributeDecl attr = (AttributeDecl) node.allAttributes.elementAt(i);
                    if (isKeyField(tree, attr))
                        fields.add(attr);
                }
            }
        }
        // A choice with no selection, or a negative index, contributes no fields from its
        // branches.
        if (node.nodeKind == NodeKind.tnModelGrChoice) {
            // usa un indice interno all'annotation del nodo modelGroup
            if (node.annotation.value != null) {
                int cId = (Integer)node.annotation.value;
                if (cId >= 0)
                    collectFields(tree, (SchemaNode)node.getChildAt(cId), fields);
            }
        } else {
            // raccoglie valori per tutti i nodi figli
            for (int i = 0; i < node.getChildCount(); i++)
                collectFields(tree, (SchemaNode)node.getChildAt(i), fields);
        }
    }

    /**
     * Case-sensitive prefix test, so "refX" and "reference" match but "Ref" and null do not.
     */
    public static boolean isRefName(String name) {
        if (name != null && name.startsWith("ref"))
            return true;
        else
            return false;
    }

    /**
     * True only if every attribute is an unconstrained NMTOKEN, and true when the node has no
     * attributes. The scan stops with false at the first attribute that fails this.
     */
    public static boolean checkRequiredRefAttributes(SchemaNode node) {
        if (node.allAttributes != null && node.allAttributes.size() > 0) {
            for (int idAtt = 0; idAtt < node.allAttributes.size(); ++idAtt) {
                AttributeDecl attr = (AttributeDecl) node.allAttributes.elementAt(idAtt);
                // A non-NMTOKEN or constrained attribute makes the node unsuitable for inline
                // handling, and false is returned before any later attribute is checked.
                if (attr.dataType != DataType.tpNMToken || getConstraintType(attr, node) != IdentityConstraintKind.icNone)
                    // nodo non proponibile
                    return false;
                // A required, empty attribute whose name starts with "ref" raises SchemaError, but
                // only if it is reached before an attribute that returns false.
                if (attr.required && attr.value == null && isRefName(attr.name)) {
                    throw new SchemaError("valore OBBLIGATORIO " + attr.name + " del nodo " + node.localName +
                            "\r\n" + "non valorizzato e senza controllo di interfaccia" +
                            "\r\n" + "(probabile assenza di identity constraint di tipo KeyRef)");
                }
            }
        }
        return true;
    }

    /**
     * An inline node is an optional single node, min 0 and max 1, whose presence a Boolean in
     * annotation.value controls. Repeated or required nodes are never inline.
     */
    public static boolean isInlineNode(SchemaNode node)
    {
        // nodo opzionale singolo la cui presenza è regolata da un flag
        if (node.minOccurs != 0 || node.maxOccurs != 1)
            return false;
        // Inline if the node has children, or is a complex type without simple data whose
        // attributes are not all unconstrained NMTOKEN, or has type name "IstanzaEvento".
        // checkRequiredRefAttributes may throw while this is evaluated.
        if (!node.isLeaf()
                || (!checkRequiredRefAttributes(node) && node.typeKind == TypeKind.teComplex && node.annotation.dataType == DataType.tpNone)
                || (node.typeKind == TypeKind.teComplex && node.typeName != null && node.typeName.equals("IstanzaEvento")))
            return true;
        else
            return false;
    }

    /**
     * Writes an instance or occurrence tree back out as a DOM whose root element is the first
     * element node under the model root.
     */
    public static Document toDocument(SchemaTreeModel tree)
    {
        // usedPrefixIndexes is shared static state. It is cleared here so that only the prefixes
        // recorded while this document is built are declared below.
        CourtFilingUtils.usedPrefixIndexes.clear();
        Document doc = XmlUtils.createDocument("");
        SchemaNode rootNode = (SchemaNode) tree.getRoot();
        // The unnamed model root produces no element, so the first named element below it receives
        // a null parent and becomes the document element.
        buildElement(rootNode, doc, null, 0);
        // dichiara i namespace dei prefissi utilizzati
        Element root = doc.getDocumentElement();
        // Each recorded index selects matching entries in the parallel xmlPrefixes and
        // xmlNamespaces arrays, declared as xmlns attributes on the document element.
        for (int ns = 0; ns < CourtFilingUtils.usedPrefixIndexes.size(); ++ns)
        {
            int cSchema = (Integer)CourtFilingUtils.usedPrefixIndexes.elementAt(ns);
            root.setAttribute("xmlns:" + CourtFilingUtils.xmlPrefixes[cSchema], CourtFilingUtils.xmlNamespaces[cSchema]);
        }
        // The serialized result is also written to standard output on every call.
        System.out.println(XmlUtils.serialize(doc) + "\n\r");
        return doc;
    }

    /// *********************************************************************************************
    /// ***   buildElement
    /// ***   - costruisce ricorsivamente gli elementi del documento a partire dal nodo
    /// *********************************************************************************************
    private static Element buildElement(SchemaNode node, Document doc, Element cElement, int level)
    {
        // Returns the element that the following siblings should attach to. That is the new
        // element when one is created and present, otherwise the parent passed in.
        Element elem = cElement;
        // A repeated node contributes only its occurrence models. Each occurrence root is built
        // into the same parent at the same level, so occurrences become consecutive siblings, and
        // the template's own children are not emitted.
        if (node.nestedModels != null)
        {
            // gestisce le diramazioni
            for (int i = 0; i < node.nestedModels.size(); ++i)
            {
                SchemaTreeModel currTree = (SchemaTreeModel) node.nestedModels.elementAt(i);
                buildElement((SchemaNode) currTree.getRoot(), doc, cElement, level);
            }
        }
        else
        {
            // flag di presenza del nodo
            boolean present = false;
            // Required nodes start as present. Later steps may still clear the flag, for example
            // for a required element without any value.
            if (node.minOccurs > 0)
                present = true;
            // Choice nodes keep their branch index in annotation.value, so they are kept out of
            // the Boolean inline test.
            if (node.nodeKind != NodeKind.tnModelGrChoice)
            {
                // An optional single node is emitted only when its flag is Boolean true. Otherwise
                // the whole subtree is skipped and the parent is returned unchanged.
                if (isInlineNode(node))
                {
                    if (node.annotation.value != null && (Boolean) node.annotation.value)
                        present = true;
                    else
                        // nodo non proponibile
                        return elem;
                }
            }
            // Model-group nodes create no element: elem stays the parent, so their children attach
            // to the enclosing element.
            if (node.localName != null && node.nodeKind == NodeKind.tnElement)
            {
                try
                {
                    elem = doc.createElement(
                            CourtFilingUtils.getPrefix(node.namespace) + node.localName);
                } catch (Exception lSupressException)
                {
                    // An element name the DOM rejects raises SchemaError naming the qualified name
                    // and the schema file it came from.
                    String qualified = CourtFilingUtils.getPrefix(node.namespace) + node.localName;
                    throw new SchemaError("\r\n" + "createElement di" + "\r\n" + "'" + qualified + "'" + "\r\n" +
                            "(file " + node.fileName + ")" + "\r\n" + "\r\n" + lSupressException.toString());
                }
                // attributi
                boolean hasData = false;
                // Attributes are written onto the element before present is final, so an element
                // later dropped may already carry attributes.
                if (node.allAttributes != null && node.allAttributes.size() > 0)
                {
                    for (int i = 0; i < node.allAttributes.size(); ++i)
                    {
                        AttributeDecl attr = (AttributeDecl) node.allAttributes.elementAt(i);
                        // Only non-empty values are written. Any non-Boolean attribute with a
                        // value makes the element present, so a lone true/false flag does not
                        // bring an optional element into the output.
                        if (attr.value != null && attr.value.toString().length() > 0)
                        {
                            String attrStr = valueAsString(attr);
                            elem.setAttribute(attr.name, attrStr);
                            hasData = true;
                            // un attributo booleano non rende di per sé presente il nodo
                            if (attr.dataType != DataType.tpBool)
                                present = true;
                        }
                    }
                    // Ids are handed out only for elements that will be written, so absent
                    // optional elements do not use up counter values.
                    if (present)
                    {
                        // fornisce chiave numerica per i campi che ne sono sprovvisti
                        for (int i = 0; i < node.allAttributes.size(); ++i)
                        {
                            AttributeDecl attr = (AttributeDecl) node.allAttributes.elementAt(i);
                            // A required NMTOKEN attribute with no value and no identity
                            // constraint gets the next id from the schema tree. The id is stored
                            // in attr.value, so later writes reuse it.
                            if (attr.required && attr.value == null && attr.dataType == DataType.tpNMToken &&
                                    getConstraintType(attr, node) == IdentityConstraintKind.icNone)
                            {
                                // The counter lives on the schema tree reached through userData,
                                // so all occurrence copies draw from one sequence.
                                attr.value = getTree((SchemaNode)node.userData).nextId();
                                String attrStr = valueAsString(attr);
                                elem.setAttribute(attr.name, attrStr);
                                hasData = true;
                            }
                        }
                    }
                }

                try
                {
                    // For simple content the checks run in this order: a non-empty value gives
                    // text; otherwise nillable gives xsi:nil="true"; otherwise a required element
                    // with no attribute data is dropped; otherwise a present element gets the type
                    // default, "0" for an int or "" for a string.
                    if (node.annotation.dataType != DataType.tpNone)
                    {
                        // A value whose toString is empty counts as missing, so the branches below
                        // handle it.
                        if (node.annotation.value != null && node.annotation.value.toString().length() > 0)
                        {
                            // valorizza l'elemento
                            XmlUtils.appendText(elem, valueAsString(node.annotation));
                            present = true;
                        }
                        else if (node.nillable)
                        {
                            // The nil attribute uses the prefix registered for the XML Schema
                            // instance namespace, so the element is written even when empty.
                            elem.setAttribute(
                                    CourtFilingUtils.getPrefix("http://www.w3.org/2001/XMLSchema-instance") + "nil",
                                    "true");
                            present = true;
                        }
                        else if (node.minOccurs > 0 && hasData == false)
                        {
                            // è obbligatorio, ma non ha ancora un valore
                            present = false;
                        }
                        else if (present)
                        {
                            // valore di default
                            XmlUtils.appendText(elem, valueAsString(node.annotation));
                        }
                    }
                    else if (node.mixed && node.getChildCount() == 1)
                    {
                        // verifica se si tratta di MixedType con solo testo
                        SchemaNode firstChild = (SchemaNode) node.getChildAt(0);
                        // A mixed element is written as plain text only if its single child is a
                        // typed mixed text field with a non-empty value. Otherwise present is
                        // unchanged.
                        if (firstChild.nodeKind == NodeKind.tnMixedField && firstChild.annotation.dataType != DataType.tpNone
                                && firstChild.annotation.value != null && firstChild.annotation.value.toString().length() > 0)
                        {
                            XmlUtils.appendText(elem, valueAsString(firstChild.annotation));
                            present = true;
                        }
                    }
                    else if (!present && !node.mixed && node.getChildCount() > 0)
                    {
                        // A non-mixed element with child nodes that is not yet present is made
                        // present, so its children below get built. Optional single ones were
                        // already filtered as inline nodes above.
                        present = true;
                    }
                    // Under a parent, a present element is appended after indentation text. A
                    // missing one is discarded, and elem falls back to the parent so that siblings
                    // attach correctly.
                    if (cElement != null)
                    {
                        if (present)
                        {
                            // appendIndented adds the whitespace for this level first, then the
                            // element is appended, so the element follows its indentation.
                            XmlUtils.appendIndented(cElement, elem, level);
                            cElement.appendChild(elem);
                        }
                        else
                            elem = cElement;
                    }
                    else
                    {
                        // The document element is always added and gets the node's namespace as
                        // default xmlns, whatever present says.
                        elem.setAttribute("xmlns", node.namespace);
                        doc.appendChild(elem);
                    }
                }
                catch (Exception nSupressException)
                {
                    throw new SchemaError(nSupressException.toString());
                }
            }

            // Only the selected branch of a choice is built, one level deeper in the recursion but
            // at the same indentation level. A null or negative index writes nothing for the
            // choice.
            if (node.nodeKind == NodeKind.tnModelGrChoice)
            {
                // usa un indice interno all'annotation del nodo modelGroup
                if (node.annotation.value != null)
                {
                    // annotation.value of a choice must be an Integer here. fillNodeValues and the
                    // form set it.
                    int cId = (Integer) node.annotation.value;
                    if (cId >= 0)
                        // considera solo il nodo prescelto
                        buildElement((SchemaNode) node.getChildAt(cId), doc, elem, level);
                }
            }
            else
            {
                // A repeating sequence or all group that reaches this point has no occurrence
                // models, so its template children are still emitted once.
                if ((node.nodeKind == NodeKind.tnModelGrSequence || node.nodeKind == NodeKind.tnModelGrAll) &&
                        !present &&
                        node.maxOccurs != 1)
                    present = true;
                // Children are built only for present nodes, each one indentation level deeper.
                // Model groups add a level too, so nested groups deepen indentation without adding
                // elements.
                if (present)
                {
                    // costruisce tutti i nodi figli
                    for (int i = 0; i < node.getChildCount(); ++i)
                        buildElement((SchemaNode) node.getChildAt(i), doc, elem, level + 1);

                    try
                    {
                        // The closing indent is added only for named, non-mixed elements with
                        // children, so the end tag lines up. Errors while indenting are ignored
                        // and never stop the output.
                        if (node.localName != null && node.nodeKind == NodeKind.tnElement && !node.mixed && node.getChildCount() > 0)
                        {
                            XmlUtils.appendIndent(elem, level);
                        }
                    }
                    catch (Exception lSupressException)
                    {
                    }
                }
            }
        }
        return elem;
    }

    private static String valueAsString(SchemaAnnotation annotationNode)
    {
        String value;
        // A value whose toString is empty is treated like null and replaced by the type default.
        if (annotationNode.value != null && annotationNode.value.toString().length() > 0)
            value = annotationNode.value.toString();
        else
        {
            // Defaults by type: tpInt, tpFloat, tpDouble and tpDecimal give "0", tpCurrency gives
            // "0.00", every other type gives an empty string. An empty currency field is therefore
            // written as "0.00".
            switch (annotationNode.dataType)
            {
                case tpInt:
                    value = "0";
                    break;
                case tpCurrency:
                    value = "0.00";
                    break;
                case tpFloat:
                case tpDouble:
                case tpDecimal:
                    value = "0";
                    break;
                default:
                    value = "";
                    break;
            }
        }
        return value;
    }

    /// *********************************************************************************************
    /// ***   buildLawyerDocument
    /// ***   - costruisce il documento xml dei dati anagrafici dell'avvocato
    /// *********************************************************************************************
    public static Document buildLawyerDocument( Avvocato avvocato )
    {
        // Stays null, or is returned partly built, if creation fails. The error is only shown, not
        // thrown.
        Document doc = null;

        try
        {
            // Every element below is created in this one namespace, using the prefix registered
            // for it.
            String nsName = "http://schemi.processotelematico.giustizia.it/tipi/anagrafiche";
            String nsPrefix = CourtFilingUtils.getPrefix(nsName);
            doc = XmlUtils.createDocument("Avvocato" );
            Element root = doc.getDocumentElement();
            // The namespace is declared under the first two characters of the registered prefix,
            // while element names below use the whole prefix string.
            root.setAttribute("xmlns:" + nsPrefix.substring(0, 2), nsName);
            // Each field of the Avvocato becomes one direct child element, with the value passed
            // as text to createElementNS.
            Element elm = XmlUtils.createElementNS(doc, nsName, nsPrefix + "cognome", avvocato.cognome, null, null);
            root.appendChild(elm);
            elm = XmlUtils.createElementNS(doc, nsName, nsPrefix + "nome", avvocato.nome, null, null);
            root.appendChild(elm);
            elm = XmlUtils.createElementNS(doc, nsName, nsPrefix + "codiceFiscale", avvocato.codiceFiscale, null, null);
            root.appendChild(elm);
            // The address fields are grouped under a "domicilio" child, which is appended to the
            // root after its five children are filled.
            Element sub = doc.createElementNS(nsName, nsPrefix + "domicilio");
            elm = XmlUtils.createElementNS(doc, nsName, nsPrefix + "via", avvocato.via, null, null);
            sub.appendChild(elm);
            elm = XmlUtils.createElementNS(doc, nsName, nsPrefix + "cap", avvocato.cap, null, null);
            sub.appendChild(elm);
            elm = XmlUtils.createElementNS(doc, nsName, nsPrefix + "localita", avvocato.localita, null, null);
            sub.appendChild(elm);
            elm = XmlUtils.createElementNS(doc, nsName, nsPrefix + "provincia", avvocato.provincia, null, null);
            sub.appendChild(elm);
            elm = XmlUtils.createElementNS(doc, nsName, nsPrefix + "nazione", avvocato.nazione, null, null);
            sub.appendChild(elm);
            root.appendChild(sub);
        } catch (Exception ex)
        {
            // Errors are shown to the user through showError and never reach the caller.
            CourtFilingUtils.showError(ex);
        }
        return doc;
    }

    /// *********************************************************************************************
    /// ***   parseInto
    /// ***   - analizza l'istanza contenuta nel file indicato
    /// *********************************************************************************************
    public static void parseInto(SchemaTreeModel tree, String fileName,
                                 boolean useXsd, boolean verbose)
    {
        // A missing file is ignored silently and leaves the tree unchanged.
        if (CourtFilingUtils.fileExists(fileName))
        {
            Document doc = XmlUtils.parse(fileName);
            // Loads with useXsd false and the caller's verbose flag, so loadDocument checks the
            // root match only when verbose is true.
            SchemaTreeBuilder.loadDocument(tree, doc, false, verbose);
        }
    }
    /**
     * Same as parseInto but for XML already in memory. Null or empty text is ignored.
     */
    public static void loadFromText(SchemaTreeModel tree, String fileText,
                                    boolean useXsd, boolean verbose)
    {
        if (fileText != null && fileText.length() > 0)
        {
            // The text is trimmed so that whitespace before the XML declaration does not break
            // parsing. getBytes uses the platform default charset.
            byte[] byteArray = fileText.trim().getBytes();
            InputSource source = new InputSource(new ByteArrayInputStream(byteArray));
            Document doc = XmlUtils.parse(source);
            // Always loads with verbose true, so values are filled only when the tree's root
            // element matches the document's root.
            SchemaTreeBuilder.loadDocument(tree, doc, false, true);
        }
    }

    /// *********************************************************************************************
    /// ***   loadDocument
    /// ***   - analizza ricorsivamente l'istanza fin dal root del documento
    /// *********************************************************************************************
    public static void loadDocument(SchemaTreeModel tree, Document doc,
                                    boolean useXsd, boolean verbose)
    {
        // Any Throwable, SchemaError included, is shown to the user and not rethrown. A failed
        // load can leave the tree partly filled.
        try
        {
            // The model root has no name, so loading starts at its first child, the root element,
            // reached as the next node in preorder.
            SchemaNode schemaNode = (SchemaNode) tree.getRoot();
            // salta il root senza nome
            if (schemaNode.localName == null)
                schemaNode = (SchemaNode) schemaNode.getNextNode();
            // With verbose false values are filled without checking; with verbose true only when
            // findElement finds the schema root in the document.
            if (doc != null && (verbose == false || findElement(schemaNode, doc.getDocumentElement(), false) != null))
                fillNodeValues(schemaNode, doc.getDocumentElement(), useXsd);
        } catch (Throwable nSupressException)
        {
            CourtFilingUtils.showError(nSupressException);
        }
    }

    /**
     * Copies values from the DOM into the subtree and returns a summary of the values read, joined
     * by " - ". useXsd forces the single-occurrence path; addOccurrence uses this for an
     * occurrence root, which has the repeated node's maxOccurs.
     */
    private static String fillNodeValues(SchemaNode currNode, Element elem, boolean useXsd)
    {
        String nodeValue = "";
        // verifica se ha occorrenze ripetute da considerare
        if (currNode.maxOccurs == 1 || useXsd)
        {
            // The node's own text and attributes are read first, so the summary lists them before
            // those of its children.
            nodeValue = readNodeValue(currNode, elem);
            // A choice is cleared and then set to the first branch whose content appears in the
            // element. With no match annotation.value stays null and no branch is read.
            if (currNode.nodeKind == NodeKind.tnModelGrChoice)
            {
                // seleziona il nodo corrispondente all'istanza
                currNode.annotation.value = null;
                // The first matching branch wins, so if two branches could match the earlier one
                // is chosen.
                for (int i = 0; i < currNode.getChildCount(); ++i)
                {
                    SchemaNode modelNode = (SchemaNode) currNode.getChildAt(i);
                    // hasMatchingValue tests only presence and assigns nothing, so no other branch
                    // gets values.
                    if (hasMatchingValue(modelNode, elem)) {
                        currNode.annotation.value = new Integer(i);
                        break;
                    }
                }
                // A bound form control is updated with the new index, or with null when nothing
                // matched.
                if (currNode.annotation.formComponent != null)
                    SchemaFormPanel.setComponentValue((Component)currNode.annotation.formComponent, currNode.annotation.value);
                // legge il nodo prescelto
                int cId;
                // Only the chosen branch is read, and its summary is appended to the choice's own.
                if (currNode.annotation.value != null && (cId = (Integer)currNode.annotation.value) >= 0)
                    nodeValue = joinValues(nodeValue, fillNodeValues((SchemaNode) currNode.getChildAt(cId), elem, false));
                return nodeValue;
            } else {
                // Children are read with useXsd false, so a repeated child goes through the
                // occurrence path below.
                for (int i = 0; i < currNode.getChildCount(); i++)
                    nodeValue = joinValues(nodeValue, fillNodeValues((SchemaNode) currNode.getChildAt(i), elem, false));
            }
        } else {
            // occorrenze ripetute: ogni istanza trovata diventa un modello annidato
            if (currNode.nestedModels == null)
                currNode.nestedModels = new Vector<>();
            // For a repeated sequence or all group, its first element decides where each
            // occurrence starts.
            if (currNode.nodeKind == NodeKind.tnModelGrSequence || currNode.nodeKind == NodeKind.tnModelGrAll)
            {
                // controlla a partire dal primo elemento interno
                if (currNode.getChildCount() > 0)
                {
                    // The preorder walk skips nested sequence/all nodes, so the first element
                    // found may sit several levels deeper. Choice nodes are not skipped.
                    SchemaNode firstNode = (SchemaNode) currNode.getChildAt(0);
                    while (firstNode.nodeKind == NodeKind.tnModelGrSequence || firstNode.nodeKind == NodeKind.tnModelGrAll)
                        if ((firstNode = (SchemaNode) firstNode.getNextNode()) == null)
                            break;
                    // If the walk left the group, or found nothing, the group has no element of
                    // its own and nothing is read.
                    if (firstNode == null || firstNode.getLevel() <= currNode.getLevel())
                        return nodeValue;
                    // il primo elemento deve essere obbligatorio per delimitare le occorrenze
                    if (firstNode.minOccurs == 0)
                        throw new SchemaError("Nodo " + firstNode.localName + " \u00e8 primo discendente opzionale");
                    // The first element must be required, because each of its appearances marks
                    // the start of a new occurrence.
                    Vector subNodes;
                    // Elements of the first kind are searched under the DOM element of the group's
                    // parent, or under elem itself when the parent has no element.
                    if ((subNodes = findElements(firstNode, getParentElement(currNode, elem))) != null && subNodes.size() > 0)
                    {
                        try
                        {
                            Element subElem = (Element)subNodes.elementAt(0);
                            Vector lsKids;
                            // All siblings of the first match, the children of its parent, are
                            // grouped. Only the first match is used to find that parent.
                            if ((lsKids = XmlUtils.getChildElements((Element)subElem.getParentNode())) != null && lsKids.size() > 0)
                            {
                                // raggruppa i fratelli di ogni occorrenza in un contenitore
                                Element intElement = null;
                                // Siblings before the first marker are skipped. Each marker starts
                                // a new container that collects it and every following sibling up
                                // to the next marker. Children a b a b c with marker a give
                                // containers [a b] and [a b c].
                                for (int i = 0; i < lsKids.size(); ++i)
                                {
                                    Element lsItem = (Element)lsKids.elementAt(i);
                                    // The sibling must have a namespace URI, because
                                    // getNamespaceURI() is compared with firstNode.namespace and a
                                    // null URI would fail there.
                                    if (lsItem.getNamespaceURI().equals(firstNode.namespace) && lsItem.getLocalName().equals(firstNode.localName))
                                    {
                                        // occorrenza successiva
                                        if (intElement != null)
                                        {
                                            // When the occurrence limit is reached the current
                                            // container is dropped and grouping stops, so the last
                                            // partial container is not added after the loop.
                                            if (!addOccurrence(currNode, intElement))
                                            {
                                                intElement = null;
                                                break;
                                            }
                                        }
                                        // predispone nuovo contenitore
                                        intElement = elem.getOwnerDocument().createElementNS("Sub", "Sub" + new Integer(i));
                                    }
                                    // Siblings are cloned deeply into the container, so the source
                                    // document is not changed and the container can be read on its
                                    // own.
                                    if (intElement != null)
                                    {
                                        intElement.appendChild((Element)lsItem.cloneNode(true));
                                    }
                                }
                                // The last container has no following marker, so it is added here.
                                if (intElement != null)
                                    addOccurrence(currNode, intElement);
                            }
                        }
                        catch (Exception nSupressException) {
                            throw new SchemaError(nSupressException.toString());
                        }
                    }
                }
            }
            else if (currNode.nodeKind == NodeKind.tnModelGrChoice) {
                // The previous selection is cleared before the document is read again.
                currNode.annotation.value = null;

                SchemaNode parent = (SchemaNode) currNode.getParent();
                // If none of the parent's content appears in the element, nothing is read for this
                // repeated choice.
                if (!hasMatchingValue(parent, elem))
                    return nodeValue;

                // Occurrences are gathered branch by branch, not in document order. For children x
                // y x with branches x and y, the occurrences are x, x, then y.
                for (int i = 0; i < currNode.getChildCount(); ++i)
                {
                    SchemaNode firstNode = (SchemaNode) currNode.getChildAt(i);
                    Vector subNodes;
                    // Each branch is searched under the DOM element of the choice's parent, as for
                    // sequences.
                    if ((subNodes = findElements(firstNode, getParentElement(currNode, elem))) != null && subNodes.size() > 0) {
                        try {
                            Element subElem = (Element)subNodes.elementAt(0);
                            Vector lsKids;
                            if ((lsKids = XmlUtils.getChildElements((Element)subElem.getParentNode())) != null && lsKids.size() > 0) {
                                for (int j = 0; j < lsKids.size(); ++j) {
                                    Element lsItem = (Element)lsKids.elementAt(j);
                                    // Each sibling matching this branch becomes one occurrence in
                                    // its own container. A sibling of another kind is skipped here
                                    // and picked up on that branch's pass.
                                    if (lsItem.getNamespaceURI().equals(firstNode.namespace) && lsItem.getLocalName().equals(firstNode.localName)) {
                                        // ogni elemento corrispondente è un'occorrenza
                                        Element intElement = elem.getOwnerDocument().createElementNS("Sub", "Sub" + new Integer(j));
                                        intElement.appendChild((Element)lsItem.cloneNode(true));
                                        // When the limit is reached only this branch stops. The
                                        // next branch still tries to add occurrences and stops at
                                        // once.
                                        if (!addOccurrence(currNode, intElement))
                                            break;
                                    }
                                }
                            }
                        }
                        catch (Exception nSupressException) {
                            throw new SchemaError(nSupressException.toString());
                        }
                    }
                }
            }
            else
            {
                Vector subNodes;
                // A repeated element: every matching DOM element, in document order, becomes one
                // occurrence until the limit is reached.
                if ((subNodes = findElements(currNode, elem)) != null && subNodes.size() > 0) {
                    try {
                        for (int j = 0; j < subNodes.size(); ++j) {
                            Element subElem = (Element)subNodes.elementAt(j);
                            if (addOccurrence(currNode, subElem) == false)
                                break;
                        }
                    }
                    catch (Exception nSupressException) {
                        throw new SchemaError(nSupressException.toString());
                    }
                }
            }
        }
        return nodeValue;
    }
    /**
     * Tests whether the node's content occurs in elem, without assigning values.
     */
    private static boolean hasMatchingValue(SchemaNode cNode, Element elem)
    {
        // For a sequence or all group the descendants are tested in preorder, descending into
        // nested nodes. A hit ends the test with true.
        if (cNode.nodeKind == NodeKind.tnModelGrSequence || cNode.nodeKind == NodeKind.tnModelGrAll)
        {
            // cerca fino al primo discendente obbligatorio
            if (cNode.getChildCount() > 0)
            {
                for (SchemaNode cModelGrNode = (SchemaNode) cNode.getNextNode(); cModelGrNode != null; cModelGrNode = (SchemaNode) cModelGrNode.getNextNode())
                {
                    if (findElement(cModelGrNode, elem, true) != null)
                        return true;
                    // The walk stops after the first required descendant or at the group's last
                    // leaf. For optional a, optional b, required c, then d, it tests a, b and c. A
                    // group whose first descendant is required tests only that one.
                    if (cModelGrNode.minOccurs > 0 || cModelGrNode == cNode.getLastLeaf())
                        break;
                }
            }
        }
        else if (cNode.nodeKind == NodeKind.tnModelGrChoice)
        {
            // A choice matches when any of its branches does, tested by the same rules one level
            // down.
            for (int i = 0; i < cNode.getChildCount(); ++i)
            {
                SchemaNode choiceNode = (SchemaNode) cNode.getChildAt(i);
                if (hasMatchingValue(choiceNode, elem) == true)
                    return true;
            }
        }
        else
        {
            // An element matches on its first suitable descendant, because countJustFirst stops
            // the search there and so avoids the error for several matches.
            if (findElement(cNode, elem, true) != null)
                return true;
        }
        return false;
    }

    /// *********************************************************************************************
    /// ***   readNodeValue
    /// ***   - legge dal documento il valore del nodo e dei suoi attributi
    /// ***   - ritorna la descrizione composta dai valori letti
    /// *********************************************************************************************
    private static String readNodeValue(SchemaNode currNode, Element elem)
    {
        // Collects this node's own text value and readable attribute values, joined with " - ".
        // Children are read by the caller.
        String nodeValue = "";
        // For an optional single node the Boolean flag follows presence in the document: true when
        // found, null when absent, and any bound control shows it.
        if (currNode.nodeKind != NodeKind.tnModelGrChoice && isInlineNode(currNode))
        {
            // il flag di presenza segue la presenza del nodo nel documento
            if (hasMatchingValue(currNode, elem) == true)
                currNode.annotation.value = true;
            else
                currNode.annotation.value = null;
            // aggiorna eventuale GUI
            if (currNode.annotation.formComponent != null)
                SchemaFormPanel.setComponentValue((Component)currNode.annotation.formComponent, currNode.annotation.value);
        }
        Element textNode;
        // Only element and mixed-field nodes carry text. The DOM element must be found exactly
        // once, because findElement returns null and shows an error when there are several
        // matches.
        if (currNode.localName != null && (currNode.nodeKind == NodeKind.tnElement || currNode.nodeKind == NodeKind.tnMixedField)
                && (textNode = findElement(currNode, elem, false)) != null)
        {
            try
            {
                // A mixed field has its owner's name, so this reads the text of the owner element.
                if (assignValue(XmlUtils.getTextValue(textNode), currNode.annotation))
                {
                    nodeValue = joinValues(nodeValue, currNode.annotation.value);
                }
                // attributi
                NamedNodeMap attrList;
                // Attributes are matched by their plain name in the DOM element's attribute map.
                if ((attrList = textNode.getAttributes()) != null && currNode.allAttributes != null && currNode.allAttributes.size() > 0)
                {
                    for (int i = 0; i < currNode.allAttributes.size(); ++i)
                    {
                        AttributeDecl attr = (AttributeDecl) currNode.allAttributes.elementAt(i);
                        Node attrNode;
                        // Attributes missing from the element keep their current value. Present
                        // but blank ones are cleared by assignValue and add nothing to the
                        // summary.
                        if ((attrNode = attrList.getNamedItem(attr.name)) != null && assignValue(attrNode.getNodeValue(), attr))
                        {
                            switch (attr.dataType)
                            {
                                // An NMTOKEN adds to the summary only as a keyref. Its id is then
                                // replaced by the referenced item's description, as key values sit
                                // in the summary of the item they identify.
                                case tpNMToken:
                                {
                                    Vector keySource = new Vector();
                                    IdentityConstraintKind constrKind;
                                    // keySource receives every referable key value in this tree
                                    // and the trees above it. The first one whose id equals the
                                    // attribute value gives the description.
                                    if ((constrKind = resolveKeyRef(attr, currNode, keySource)) == IdentityConstraintKind.icKeyRef)
                                    {
                                        for (int j = 0; j < keySource.size(); ++j)
                                        {
                                            SchemaReference keyValue = (SchemaReference) keySource.elementAt(j);
                                            if (keyValue.id.equals(attr.value.toString()))
                                            {
                                                // usa la descrizione del nodo riferito
                                                nodeValue = joinValues(nodeValue, keyValue.description);
                                                break;
                                            }
                                        }
                                    }
                                    break;
                                }
                                // Attributes without a data type add nothing to the summary.
                                case tpNone:
                                    break;
                                // Other types add their text as read: a code "A1" after a value
                                // "Rossi" gives "Rossi - A1".
                                default:
                                    nodeValue = joinValues(nodeValue, attr.value);
                                    break;
                            }
                        }
                    }
                }
            }
            catch (Exception nSupressException)
            {
                throw new SchemaError(nSupressException.toString());
            }
        }
        return nodeValue;
    }

    /**
     * Stores text read from the document into the annotation by type. Returns true only when a
     * value was stored; false for blank text or tpNone.
     */
    private static boolean assignValue(String xsdValue, SchemaAnnotation annotationNode)
    {
        boolean hasValue = false;
        // Whitespace-only text counts as blank, but stored values are kept untrimmed.
        if (xsdValue != null && xsdValue.trim().length() > 0)
        {
            switch (annotationNode.dataType)
            {
                // "true" in any letter case and "1" give true; "false", "0" and any other text
                // give false.
                case tpBool:
                    annotationNode.value = Boolean.valueOf(xsdValue) || xsdValue.equals("1");
                    hasValue = true;
                    break;
                // NMTOKEN values are kept as the original string. A numeric value also pushes the
                // id counter up.
                case tpNMToken:
                    // mantiene il contatore degli id dell'albero oltre i valori letti
                    if (annotationNode.owner != null)
                    {
                        // Needs owner and its userData to lead to the schema tree that holds
                        // idCounter. Without an owner the counter is left alone.
                        SchemaTreeModel tree = getTree((SchemaNode)annotationNode.owner.userData);
                        try
                        {
                            // The counter only rises: with idCounter 5, reading "12" sets it to
                            // 12, reading "3" leaves it, and non-numeric text such as "ab" is
                            // ignored.
                            int idValue = new Integer(xsdValue);
                            if (tree.idCounter < idValue)
                                tree.idCounter = idValue;
                        } catch (NumberFormatException lSupressException)
                        {
                            // valore non numerico
                        }
                    }
                    // The raw string, not a parsed number, is stored, so keyref ids compare as
                    // strings.
                    annotationNode.value = xsdValue;
                    hasValue = true;
                    break;
                case tpNone:
                    break;
                default:
                    annotationNode.value = xsdValue;
                    hasValue = true;
                    break;
            }
        }
        else
        {
            // Blank input clears any earlier value, except for tpNone, which never holds data.
            switch (annotationNode.dataType)
            {
                case tpNone:
                    break;
                default:
                    annotationNode.value = null;
                    break;
            }
        }
        // aggiorna eventuale GUI
        if (annotationNode.formComponent != null)
            SchemaFormPanel.setComponentValue((Component)annotationNode.formComponent, annotationNode.value);
        // The bound form control, if any, is always refreshed, including when the value was
        // cleared.
        return hasValue;
    }

    /**
     * Appends a value to a summary, skipping nulls and empty strings. "" then "Rossi" then "Mario"
     * gives "Rossi - Mario".
     */
    private static String joinValues(String nodeValue, Object newValue)
    {
        if (newValue != null && newValue.toString().length() > 0)
        {
            if (nodeValue.length() > 0)
                nodeValue += " - ";
            nodeValue += newValue;
        }
        return nodeValue;
    }

    /**
     * Called once per schema node while the schema tree is built.
     */
    private static void setFullPath(SchemaNode node)
    {
        // percorso di default
        node.defaultPath = getFullXPath(node, false, true);
        // The node points to itself so that code reading userData as its schema node, for example
        // getTree((SchemaNode) node.userData), also works on schema-tree nodes.
        node.userData = node;
    }

    /**
     * Builds a path from the node up to the first named type, file boundary or root. With a prefix
     * string P for namespace N, element c inside element b of named type T gives "N/PT/Pc". Nodes
     * are added only when getPrefix gives a non-null prefix.
     */
    public static String getFullXPath(SchemaNode currNode, boolean fullSchema, boolean includeMixedNode)
    {
        if (currNode == null)
            return null;
        String fullPath = "";
        // Sequence and all nodes give an empty path. A choice is walked like any other node.
        if (currNode.nodeKind == NodeKind.tnModelGrAll || currNode.nodeKind == NodeKind.tnModelGrSequence)
            return fullPath;

        // Nodes from the same schema file as the start node, or with no file, are added. The first
        // node from another file ends the path.
        String hitName = currNode.fileName;
        SchemaNode node = currNode;

        while (node != null)
        {
            // In default-path mode the first node with a named type, which may be the start node
            // itself, ends the walk. Its prefixed type name is prepended, then a namespace: the
            // start node's, or the type's if the start node has none.
            if (!fullSchema && includeMixedNode && node.typeName != null && node.typeName.length() > 0 && node.typeNamespace != null && node.typeNamespace.length() > 0)
            {
                // imposta il nome del tipo con il prefisso del suo namespace
                String prefix;
                if ((prefix = CourtFilingUtils.getPrefix(node.typeNamespace)) != null) {
                    if (fullPath.length() > 0)
                        fullPath = "/" + fullPath;
                    fullPath = prefix + node.typeName + fullPath;
                }
                // The start node's namespace, not the type's, leads the path whenever it is set.
                if (currNode.namespace != null)
                    fullPath = currNode.namespace + "/" + fullPath;
                else
                {
                    fullPath = node.typeNamespace + "/" + fullPath;
                    if (CourtFilingUtils.debugMode)
                        CourtFilingUtils.showMessage("getFullXPathCurrNode: currNode.nome = " + currNode.localName + "\r\n" + fullPath, JOptionPane.ERROR_MESSAGE);
                }
                break;
            }
            else if (fullSchema || node.fileName == null || node.fileName.equals(hitName))
            {
                // Only element and mixed-field names enter the path. Model groups and the unnamed
                // root add nothing but are still climbed through.
                if (node.localName != null && (node.nodeKind == NodeKind.tnElement || node.nodeKind == NodeKind.tnMixedField))
                {
                    // imposta il nome con il prefisso del namespace
                    String prefix;
                    if ((prefix = CourtFilingUtils.getPrefix(node.namespace)) != null) {
                        if (fullPath.length() > 0)
                            fullPath = "/" + fullPath;
                        fullPath = prefix + node.localName + fullPath;
                    }
                }
                // A direct child of the root also prepends its namespace, so a path reaching the
                // root element starts with that element's namespace.
                if (node.getRoot() == node.getParent() && node.namespace != null &&
                        (node.nodeKind == NodeKind.tnElement || node.nodeKind == NodeKind.tnMixedField))
                    fullPath = node.namespace + "/" + fullPath;
                // Climbs one level. The walk ends after the root, whose parent is null.
                node = (SchemaNode) node.getParent();
            }
            else
            {
                // nodo di un altro file: chiude il percorso
                if (currNode.namespace != null)
                    fullPath = currNode.namespace + "/" + fullPath;
                break;
            }
        }
        // Paths under a fixed namespace base have that base removed from the front, so they are
        // stored relative to it.
        if (fullPath.startsWith("http://schemi.processotelematico.giustizia.it/"))
            fullPath = fullPath.substring("http://schemi.processotelematico.giustizia.it/".length());
        return fullPath;
    }

    // percorso degli elementi dal root al nodo dello schema
    private static String getElementPath(SchemaNode elementNode)
    {
        // Builds the prefixed names of every element from the top down to the node, joined by "/".
        // For element c in group g in element b under root element a, with prefix P, that is
        // "Pa/Pb/Pc".
        if (elementNode == null)
            return null;
        String path = "";

        SchemaNode node = elementNode;
        // Unlike getFullXPath, this never stops at a type or file boundary. It always reaches the
        // root.
        while (node != null)
        {
            if (node.localName != null && node.nodeKind == NodeKind.tnElement)
            {
                String prefix = null;
                if (path.length() > 0)
                    path = "/" + path;
                prefix = CourtFilingUtils.getPrefix(node.namespace);
                // The prefix string is joined directly to the local name, so this path matches
                // document paths only if the document uses the same prefix strings.
                path = prefix + node.localName + path;
            }
            node = (SchemaNode) node.getParent();
        }
        return path;
    }

    // percorso del nodo del documento fino al root indicato, esclusi i contenitori "Sub"
    private static String getRelativePath(Node elementNode, Element root)
    {
        // Builds the node's path from the given root down to the node, using qualified names as
        // written in the document.
        if (elementNode == null)
            return null;
        String path = "";

        Node node = elementNode;
        // The loop stops at the document node or right after adding root, whichever comes first.
        while (node != null && node.getNodeType() != Node.DOCUMENT_NODE)
        {
            // Containers in namespace "Sub" are left out, so a path through a grouping container
            // reads as if its children sat directly under the real parent.
            if (node.getNodeName() != null && (node.getNamespaceURI() == null || !node.getNamespaceURI().equals("Sub")))
            {
                if (path.length() > 0)
                    path = "/" + path;
                path = node.getNodeName() + path;
            }
            // Structural equality is used, not identity, so an ancestor equal in content to root
            // also ends the path.
            if (node.isEqualNode(root))
                break;
            node = node.getParentNode();
        }
        // A leading "pratica/" is cut to a leading "/": "pratica/a/b" becomes "/a/b", which still
        // matches the end of a longer schema path.
        if (path.startsWith("pratica/"))
            path = path.substring("pratica".length());
        return path;
    }

    /**
     * Finds the DOM element of the node's schema parent under elem. When the parent is a model
     * group or is not found, elem itself is used.
     */
    private static Element getParentElement(SchemaNode node, Element elem)
    {
        if (node == null)
            return null;
        SchemaNode parentNode = (SchemaNode)node.getParent();
        Element parentElement;
        // Several matches also give null, after an error message, so elem is the fallback then as
        // well.
        if ((parentElement = findElement(parentNode, elem, false)) == null)
            parentElement = elem;
        return parentElement;
    }

    /**
     * Returns the single DOM element for a schema node, or null. Nodes without namespace or local
     * name, such as model groups, always give null.
     */
    private static Element findElement(SchemaNode node, Element currElem, boolean countJustFirst)
    {
        // The start element must be a DOM element: its own namespace and name are tested first.
        if (node != null && node.namespace != null && node.localName != null)
        {
            NodeList elemNodes;
            int iNode = -1, foundCount = 0;
            // controlla se si tratta dell'elemento corrente
            if (currElem.getNamespaceURI() != null && currElem.getNamespaceURI().equals(node.namespace) && currElem.getLocalName().equals(node.localName))
            {
                // When the start element is itself the node's element, it is returned without
                // checking its path.
                return currElem;
            }
            else
            {
                // Candidates must share the namespace and local name, and their path from currElem
                // must form the end of the schema path. Schema path "Pa/Pb/Pc" accepts a document
                // path "Pb/Pc".
                String path = getElementPath(node);
                // getElementsByTagNameNS searches all descendants in document order, so deeper
                // elements with the same name are candidates too.
                if ((elemNodes = currElem.getElementsByTagNameNS(node.namespace, node.localName)) != null && elemNodes.getLength() > 0)
                {
                    if (path != null && path.length() > 0)
                    {
                        for (int i = 0; i < elemNodes.getLength(); ++i)
                        {
                            // countJustFirst takes the first candidate whose path fits. Otherwise
                            // every fitting candidate is counted.
                            String elmThread = getRelativePath(elemNodes.item(i), currElem);
                            if (path.endsWith(elmThread))
                            {
                                foundCount++;
                                iNode = i;
                                if (countJustFirst)
                                    break;
                            }
                        }
                        // In debug mode a failed path match lists the document paths that were
                        // found instead.
                        if (CourtFilingUtils.debugMode && foundCount == 0)
                        {
                            String list = "\r\n" + "trovati invece";
                            for (int i = 0; i < elemNodes.getLength(); ++i)
                            {
                                String elmThread = getRelativePath(elemNodes.item(i), currElem);
                                list += "\r\n" + elmThread;
                            }
                            CourtFilingUtils.showMessage("Nessun nodo trovato per " + path + list, JOptionPane.WARNING_MESSAGE);
                        }
                    }
                    else
                    {
                        // Without a schema path, a single candidate is accepted, or the first one
                        // when countJustFirst is set.
                        foundCount = elemNodes.getLength();
                        if (countJustFirst && foundCount > 1)
                            foundCount = 1;
                        if (foundCount == 1)
                            iNode = 0;
                    }
                }
            }
            // More than one match counts as ambiguous: an error message names the element and no
            // element is returned.
            if (foundCount > 1)
            {
                iNode = -1; // occorrenza non univoca
                CourtFilingUtils.showMessage("Trovate " + new Integer(foundCount).toString() + " occorrenze di " + node.localName,
                        JOptionPane.ERROR_MESSAGE);
            }
            // iNode is set only when exactly one candidate was accepted.
            if (iNode >= 0)
                return (Element)elemNodes.item(iNode);
            else
                return null;
        } else
            return null;
    }

    /**
     * Returns every DOM element fitting the node's schema path, in document order. elem itself is
     * returned alone when it is the node's element.
     */
    private static Vector findElements(SchemaNode currNode, Element elem)
    {
        Vector elements = new Vector();
        // A null element gives an empty vector, while an unnamed node gives null. Callers check
        // both.
        if (elem == null)
            return elements;

        NodeList elemNodes;
        // Candidates are filtered exactly as in findElement, except that all fitting elements are
        // kept and several matches are not an error.
        if (currNode != null && currNode.namespace != null && currNode.localName != null)
        {
            // controlla se si tratta dell'elemento corrente
            if (elem.getNamespaceURI() != null && elem.getNamespaceURI().equals(currNode.namespace) && elem.getLocalName().equals(currNode.localName))
            {
                elements.add(elem);
            } else {
                String path = SchemaTreeBuilder.getElementPath(currNode);
                if ((elemNodes = elem.getElementsByTagNameNS(currNode.namespace, currNode.localName)) != null && elemNodes.getLength() > 0) {
                    if (path != null && path.length() > 0) {
                        for (int i = 0; i < elemNodes.getLength(); ++i) {
                            String elmThread = SchemaTreeBuilder.getRelativePath(elemNodes.item(i), elem);
                            if (path.endsWith(elmThread)) {
                                elements.add(elemNodes.item(i));
                            }
                        }
                    } else {
                        for (int i = 0; i < elemNodes.getLength(); ++i)
                            elements.add(elemNodes.item(i));
                    }
                }
            }
            return elements;
        }
        // Returned for model groups and other nodes without namespace or local name.
        return null;
    }

    /**
     * Adds one nested model for an occurrence and fills it from elem. Returns false without adding
     * when the node already holds maxOccurs occurrences.
     */
    private static boolean addOccurrence(SchemaNode currNode, Element elem)
    {
        // Only a maxOccurs above 1 sets a limit. With maxOccurs 3, a fourth call returns false and
        // the callers stop looking for more.
        if (currNode.maxOccurs > 1 && currNode.nestedModels.size() >= currNode.maxOccurs)
            return false;

        // predispone un nuovo modello per l'occorrenza
        SchemaTreeModel currTree = copyModel(currNode);
        // sourceModel links the occurrence to the tree that holds the repeated node, which
        // collectKeyRefs climbs through to find keys above the occurrence.
        currTree.sourceModel = SchemaTreeBuilder.getTree(currNode);
        // The model is registered before it is filled, so it remains in nestedModels even if
        // filling fails partway.
        currNode.nestedModels.add(currTree);

        // legge i valori dell'occorrenza
        String nodeValue = fillNodeValues((SchemaNode)currTree.getRoot(), elem, true);

        ((SchemaNode)currTree.getRoot()).valueSummary = nodeValue;
        // The occurrence's summary is stored on its root and becomes the label addKeyValue uses
        // for keys found in it.
        return true;
    }

    /**
     * Copies a whole tree into a new model by way of copyModel on its root.
     */
    public static SchemaTreeModel cloneTree(SchemaTreeModel root)
    {
        return copyModel((SchemaNode)root.getRoot());
    }

    /**
     * Copies the node and its whole subtree into a new model, with the copy of the node as root.
     * The original is not changed.
     */
    public static SchemaTreeModel copyModel(SchemaNode orgNode)
    {
        // The root copy is made with true and every descendant with false. What the flag changes
        // is up to copyNode.
        SchemaNode copyNode = orgNode.copyNode(true);
        SchemaTreeModel newModel = new SchemaTreeModel(copyNode);
        // The new model is set on the copied root so that getTree on any copied node finds this
        // model, the model of a nested occurrence.
        copyNode.setModel(newModel);
        // Children are copied depth-first in their original order, so branch indexes, such as a
        // choice's selection, point to the same child in the copy.
        for (int i = 0; i < orgNode.getChildCount(); ++i)
            // aggiunge i rami al root
            copyChildren((SchemaNode)orgNode.getChildAt(i), copyNode);
        return newModel;
    }

    private static void copyChildren(SchemaNode parentNode, SchemaNode copyParent)
    {
        // duplica il ramo
        SchemaNode childCopy = parentNode.copyNode(false);
        // The copy is attached before its children are copied, so each subtree is built in place.
        copyParent.add(childCopy);
        for (int i = 0; i < parentNode.getChildCount(); i++)
        {
            SchemaNode orgNode = (SchemaNode) parentNode.getChildAt(i);
            copyChildren(orgNode, childCopy);
        }
    }

    /**
     * Collects all text at any depth below the node, each piece trimmed, in document order and
     * joined by " - ". Blank text nodes are skipped, so "<d> Data </d><d>Anno</d>" gives "Data -
     * Anno".
     */
    private void appendText(Node parent, StringBuffer buff) {
        if (parent instanceof Text) {
            Text text = (Text) parent;
            // Trimming happens per text node, so text split across several nodes becomes separate
            // entries.
            String s = text.getData().trim();
            if (s.length() > 0) {
                if (buff.length() > 0)
                    buff.append(" - ");
                buff.append(s);
            }
        }
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            appendText(node, buff);
        }
    }

    /**
     * Returns "" for a missing annotation, otherwise the text of the annotation element trimmed at
     * both ends.
     */
    private String getAnnotationText(final XSAnnotation annotation) {
        if (annotation == null) {
            return "";
        }
        Object obj = annotation.getAnnotation();
        // The annotation content must be a DOM Element, otherwise IllegalStateException is thrown
        // and stops the build.
        if (!(obj instanceof Element)) {
            throw new IllegalStateException("Annotation should be org.w3c.dom.Element");
        }
        StringBuffer sb = new StringBuffer();
        appendText((Element) obj, sb);
        return sb.toString().trim();
    }

    /**
     * A type counts as built-in if it is primitive or defined in the XML Schema namespace. Types
     * derived in user schemas are not built-in.
     */
    private static boolean isBuiltinSimple(XSSimpleType simpleType) {
        if (simpleType.isPrimitive() ||
                simpleType.getTargetNamespace().equals("http://www.w3.org/2001/XMLSchema"))
            return true;
        else
            return false;
    }

    /**
     * Maps a built-in simple type to a DataType by its local name. Unlisted names such as dateTime
     * or token raise SchemaError, so every type reaching here must be in the list.
     */
    private static void applyBuiltinType(SchemaAnnotation annotationNode, XSSimpleType simpleType) {
        DataType dataType = DataType.tpNone;
        String typeName = simpleType.getName();
        // Both integer and int map to tpInt, without bounds.
        if (typeName.equals("integer") || typeName.equals("int")) {
            dataType = DataType.tpInt;
        }
        else if (typeName.equals("positiveInteger")) {
            // positiveInteger and nonNegativeInteger map to tpInt with a lower bound of 1 or 0.
            dataType = DataType.tpInt;
            annotationNode.minInclusive = 1;
        }
        else if (typeName.equals("nonNegativeInteger")) {
            dataType = DataType.tpInt;
            annotationNode.minInclusive = 0;
        }
        else if (typeName.equals("string")) {
            dataType = DataType.tpString;
        }
        else if (typeName.equals("normalizedString")) {
            dataType = DataType.tpNormString;
        }
        else if (typeName.equals("boolean"))
            dataType = DataType.tpBool;
        else if (typeName.equals("date"))
            dataType = DataType.tpDate;
        else if (typeName.equals("NMTOKEN"))
            dataType = DataType.tpNMToken;
        else if (typeName.equals("float"))
            dataType = DataType.tpFloat;
        else if (typeName.equals("double"))
            dataType = DataType.tpDouble;
        else if (typeName.equals("decimal"))
            dataType = DataType.tpDecimal;
        else if (typeName.equals("gYear"))
            dataType = DataType.tpGYear;
        else if (typeName.equals("anySimpleType")) {
            // message
            String errTag = "";
            // An attribute's error message also names the attribute. Any annotation with an owner
            // names its node.
            if (annotationNode instanceof AttributeDecl)
                errTag = "attributo " + ((AttributeDecl)annotationNode).name + " del ";
            if (annotationNode.owner != null)
                errTag += "nodo " + annotationNode.owner.localName;
            // An untyped declaration, of type anySimpleType, is rejected and cannot be read into
            // the tree.
            throw new SchemaError(errTag + " non tipizzato");
        } else
            throw new SchemaError("tipo base \"" + typeName + "\" non gestito");
        // Reached only for listed type names, because every other branch throws.
        annotationNode.dataType = dataType;
    }

    /**
     * Drops one leading "+" before parsing, so "+10" gives 10. Any other text Integer.parseInt
     * rejects, decimals included, raises NumberFormatException.
     */
    private static int parseSignedInt(String txt) {
        if (txt.startsWith("+"))
            txt = txt.substring(1);
        return Integer.parseInt(txt);
    }

    /**
     * Reads a user-defined simple type's name, documentation and declared facets into the
     * annotation. The type itself, its base chain, is checked separately by the visitor.
     */
    private void applyRestriction(SchemaAnnotation annotationNode, XSSimpleType simpleType) {
        // Name and documentation are set for every simple type, restriction or not. A local type
        // has a null name.
        annotationNode.simpleTypeName = simpleType.getName();
        annotationNode.documentation = getAnnotationText(simpleType.getAnnotation());

        // Facets are read only for restrictions. Other derivations leave the annotation with just
        // its name and documentation.
        if (simpleType.isRestriction()) {
            // A type named "valuta", in any letter case, becomes a currency with 2 fraction
            // digits. Its facets and base type are ignored.
            if (annotationNode.simpleTypeName != null && annotationNode.simpleTypeName.toLowerCase().equals("valuta") ) {
                annotationNode.dataType = DataType.tpCurrency;
                annotationNode.fractionDigits = 2;
                return;
            }
            // Only a built-in base sets the data type here. A base that is itself user-defined
            // adds no type and none of its own facets.
            XSSimpleType baseType = simpleType.getSimpleBaseType();
            if (isBuiltinSimple(baseType))
                applyBuiltinType(annotationNode, baseType);
            XSRestrictionSimpleType rst = (XSRestrictionSimpleType) simpleType;
            // Only facets declared on this type are read. Facets inherited from a user-defined
            // base are not seen.
            Iterator it = rst.iterateDeclaredFacets();
            while (it.hasNext()) {
                XSFacet facet = (XSFacet) it.next();
                // Enumerations build parallel value and label lists starting with an empty entry,
                // so a selector can offer a blank choice. Values A and B give ["", A, B].
                if (facet.getName().equals("enumeration")) {
                    // The empty first entry is added only when the lists do not exist yet. A
                    // second call on the same annotation appends to the existing lists.
                    if (annotationNode.enumValues == null) {
                        annotationNode.enumValues = new Vector();
                        annotationNode.enumLabels = new Vector();

                        // voce vuota iniziale
                        annotationNode.enumValues.add("");
                        annotationNode.enumLabels.add("");
                    }
                    String value = facet.getValue().value;
                    annotationNode.enumValues.add(value);

                    // The label is the facet's annotation text with a leading "descrizione:"
                    // label, in any case, removed. Without annotation, the value passed through
                    // splitCamelCase is used.
                    String descr = getAnnotationText(facet.getAnnotation());
                    if (descr == null || descr.length() == 0)
                        // senza descrizione usa il valore separato in parole
                        descr = CourtFilingUtils.splitCamelCase(value);
                    else
                        if (descr.toLowerCase().startsWith("descrizione:"))
                            descr = descr.substring("descrizione:".length()).trim();
                    annotationNode.enumLabels.add(descr);
                }
                else if (facet.getName().equals("pattern")) {
                    // Every pattern facet is kept, in declaration order.
                    if (annotationNode.patterns == null)
                        annotationNode.patterns = new Vector();
                    annotationNode.patterns.add(facet.getValue().value);
                }
                else if (facet.getName().equals("whiteSpace")) {
                    // An unknown whiteSpace value gives wsNone.
                    String val = facet.getValue().value;
                    WhiteSpaceMode mode = WhiteSpaceMode.wsNone;
                    if (val.equals("preserve"))
                        mode = WhiteSpaceMode.wsPreserve;
                    else if (val.equals("replace"))
                        mode = WhiteSpaceMode.wsReplace;
                    else if (val.equals("collapse"))
                        mode = WhiteSpaceMode.wsCollapse;
                    annotationNode.whiteSpace = mode;
                }
                else if (facet.getName().equals("length")) {
                    // length and maxLength both go into the same field, so the facet declared
                    // later wins.
                    annotationNode.length = parseSignedInt(facet.getValue().value);
                }
                else if (facet.getName().equals("maxLength")) {
                    // maxLength shares the field with length, as above.
                    annotationNode.length = parseSignedInt(facet.getValue().value);
                }
                else if (facet.getName().equals("maxInclusive")) {
                    // Date bounds are stored as compact dates, so tpDate must already be set by
                    // the built-in base. Other bounds are parsed as integers, so a bound such as
                    // "10.5" raises NumberFormatException.
                    if (annotationNode.dataType == DataType.tpDate)
                        annotationNode.maxInclusiveDate = MailPart.toCompactDate(facet.getValue().value);
                    else
                        annotationNode.maxInclusive = parseSignedInt(facet.getValue().value);
                }
                else if (facet.getName().equals("minInclusive")) {
                    if (annotationNode.dataType == DataType.tpDate)
                        annotationNode.minInclusiveDate = MailPart.toCompactDate(facet.getValue().value);
                    else
                        annotationNode.minInclusive = parseSignedInt(facet.getValue().value);
                }
                else if (facet.getName().equals("fractionDigits")) {
                    // fractionDigits replaces any value set earlier, including the 2 set for
                    // currency.
                    annotationNode.fractionDigits = parseSignedInt(facet.getValue().value);
                }
            }
        }
    }

    /**
     * Builds the whole tree from one global element of targetNamespace, then links and places
     * identity constraints. It returns false only when targetNamespace is the XML Schema
     * namespace; a missing namespace or element throws SchemaError.
     */
    public final boolean buildTree(String name) {
        // The root element is read with minOccurs and maxOccurs 1, below the model's unnamed root.
        if (!lookupSchemaComponent(targetNamespace, name, ComponentKind.nxElement))
            return false;
        // Constraints can be placed only after the whole tree exists, because selectors may reach
        // elements read late in the walk.
        if (tree.identityConstraints != null && tree.identityConstraints.size() > 0) {
            // Two renderings of the same tree are made. The second one, built with takeRefs true,
            // is queried only when the first gives no match.
            Document doc = buildDocument(false);
            Document taskDoc = buildDocument(true);
            if (doc == null || taskDoc == null)
                return true;
            // Each constraint is linked and placed on its own. A failure in one stops the rest,
            // which stay unplaced.
            for (int i = 0; i < tree.identityConstraints.size(); ++i) {
                IdentityConstraint cNode = (IdentityConstraint) tree.identityConstraints.elementAt(i);
                // A keyref's referenced key is found by name among all constraints of the tree. A
                // missing key raises SchemaError naming both constraints.
                if (cNode.kind == IdentityConstraintKind.icKeyRef) {
                    // ricerca la key riferita nell'insieme dei vincoli
                    for (int j = 0; j < tree.identityConstraints.size(); j++) {
                        IdentityConstraint keyNode = (IdentityConstraint) tree.identityConstraints.elementAt(j);
                        if (keyNode.name.equals(cNode.referencedKeyName)) {
                            cNode.referencedKey = keyNode;
                            break;
                        }
                    }
                    // referencedKey is not reset before the search, so a value set by an earlier
                    // buildTree call would be kept.
                    if (cNode.referencedKey == null)
                        throw new SchemaError("ReferNome=" + cNode.referencedKeyName + " non trovato per " + cNode.name);
                }
                // A constraint without a selector path gets no constraint names on any node.
                if (cNode.selectorXPath != null && cNode.selectorXPath.length() > 0) {
                    String xPath;
                    // The selector is searched at any depth. Selector "P:item" with field "@id"
                    // gives "//P:item". Field "P:code" gives "//P:item/P:code".
                    xPath = "//" + cNode.selectorXPath;
                    // un field elemento prolunga il percorso, un attributo no
                    if (!cNode.fieldXPath.startsWith("@"))
                        xPath += "/" + cNode.fieldXPath;
                    // ricerca i nodi associati al vincolo
                    cNode.selectedNodes = searchNodesByXPath(doc, taskDoc, xPath);
                    // A selector that matches nothing only prints a message, and the constraint
                    // stays in the list with no fields.
                    if (cNode.selectedNodes != null && cNode.selectedNodes.length > 0) {
                        for (int idChild = 0; idChild < cNode.selectedNodes.length; ++idChild) {
                            // An attribute field receives the constraint on the selected element's
                            // AttributeDecl, found by name. A selected element without that
                            // attribute only prints a message.
                            if (cNode.fieldXPath.startsWith("@")) {
                                // The name after "@" is compared with AttributeDecl.name exactly,
                                // so an attribute field written with a prefix finds nothing.
                                AttributeDecl attr = findAttributeByName(cNode.selectedNodes[idChild], cNode.fieldXPath.substring(1));
                                if (attr != null)
                                    addConstraintName(attr, cNode);
                                else
                                    System.out.println("Nodo " + cNode.selectedNodes[idChild].localName + " senza l'attributo " + cNode.fieldXPath.substring(1));
                            }
                            else
                                addConstraintName(cNode.selectedNodes[idChild].annotation, cNode);
                        }
                    }
                    else
                        System.out.println("Nessun nodo trovato per xpath=\"" + cNode.selectorXPath + "\"");
                }
            }
        }
        return true;
    }

    /**
     * Looks up a top-level component of the given kind with occurrence bounds 1 and 1 and no
     * parent attribute group.
     */
    private boolean lookupSchemaComponent(String namespace, String name,
                                          ComponentKind xsmaComponent)
    {
        return  lookupComponent(namespace, name, 1, 1,
                null, xsmaComponent);
    }

    /**
     * Finds the first schema with this target namespace and visits the named component in it. The
     * visit attaches what it reads under the current cursor.
     */
    final boolean lookupComponent(String namespace, String name,
                                  int minOccurs, int maxOccurs,
                                  ContentGroup listParent, ComponentKind xsmaComponent) {
        // il namespace XMLSchema non viene cercato
        if (namespace.equals("http://www.w3.org/2001/XMLSchema"))
            return false;

        // Separate flags tell the two failures apart: an unknown namespace and an unknown name in
        // a known namespace.
        boolean foundNameSpace = false;
        boolean foundName = false;
        Iterator iter = schemaSet.iterateSchema();
        while (iter.hasNext()) {
            XSSchema xsSchema = (XSSchema) iter.next();
            // The comparison calls equals on each schema's target namespace, so a schema without
            // one cannot be passed over.
            if (!xsSchema.getTargetNamespace().equals(namespace))
                continue;
            foundNameSpace = true;
            if (visitSchemaComponent(xsSchema,
                    name,
                    minOccurs,
                    maxOccurs,
                    listParent,
                    xsmaComponent))
                foundName = true;
            // Only the first schema with a matching namespace is searched. A component in a later
            // schema with the same namespace is reported as missing.
            break;
        }
        // Both failures raise SchemaError. A successful lookup always returns true.
        if (!foundNameSpace)
            throw new SchemaError("NameSpace " + namespace + " non presente");
        if (!foundName)
            throw new SchemaError("Elemento " + name +
                    " non presente nel NameSpace " + namespace);
        return true;
    }

    // visita il componente dello schema con il nome e il tipo richiesti
    private boolean visitSchemaComponent(XSSchema xsSchema, String name,
                                         int minOccurs, int maxOccurs,
                                         ContentGroup listParent, ComponentKind xsmaComponent) {
        // Components of the XML Schema namespace are never visited.
        if (xsSchema.getTargetNamespace().equals("http://www.w3.org/2001/XMLSchema"))
            return false;
        boolean found = false;
        // Kinds are tried in a fixed order. nxGenericType checks complex types first and simple
        // types last, so either kind of named type can be found with it.
        if (xsmaComponent == ComponentKind.nxGenericType || xsmaComponent == ComponentKind.nxComplexType) {
            Iterator iter = xsSchema.iterateComplexTypes();
            while (iter.hasNext()) {
                XSComplexType type = (XSComplexType) iter.next();
                if (type.getName().equals(name)) {
                    complexType(type);
                    found = true;
                    break;
                }
            }
        }
        // A global element is read with the given bounds and pushed under the cursor like a local
        // one.
        if (!found && xsmaComponent == ComponentKind.nxElement) {
            Iterator iter = xsSchema.iterateElementDecls();
            while (iter.hasNext()) {
                XSElementDecl decl = (XSElementDecl) iter.next();
                if (decl.getName().equals(name)) {
                    readElement(decl, minOccurs, maxOccurs);
                    found = true;
                    break;
                }
            }
        }
        // An attribute group found here is nested under listParent, or stored on the cursor node
        // when listParent is null.
        if (!found && xsmaComponent == ComponentKind.nxAttGroup) {
            Iterator iter = xsSchema.iterateAttGroupDecls();
            while (iter.hasNext()) {
                XSAttGroupDecl decl = (XSAttGroupDecl) iter.next();
                if (decl.getName().equals(name)) {
                    readAttGroup(decl, listParent);
                    found = true;
                    break;
                }
            }
        }
        // A global attribute found here is added only to the cursor node's attributes list, not to
        // allAttributes.
        if (!found && xsmaComponent == ComponentKind.nxAttribute) {
            Iterator iter = xsSchema.iterateAttributeDecls();
            while (iter.hasNext()) {
                XSAttributeDecl decl = (XSAttributeDecl) iter.next();
                if (decl.getName().equals(name)) {
                    attributeDecl(decl);
                    found = true;
                    break;
                }
            }
        }
        // A named model group is read with the given bounds as a group node under the cursor.
        if (!found && xsmaComponent == ComponentKind.nxModelGroup) {
            Iterator iter = xsSchema.iterateModelGroupDecls();
            while (iter.hasNext()) {
                XSModelGroupDecl decl = (XSModelGroupDecl) iter.next();
                if (decl.getName().equals(name)) {
                    readModelGroup(decl.getModelGroup(), minOccurs, maxOccurs);
                    found = true;
                    break;
                }
            }
        }
        // A named simple type is visited only to check its derivation. Its facets reach an
        // annotation through applyRestriction.
        if (!found && (xsmaComponent == ComponentKind.nxGenericType || xsmaComponent == ComponentKind.nxSimpleType)) {
            Iterator iter = xsSchema.iterateSimpleTypes();
            while (iter.hasNext()) {
                XSSimpleType type = (XSSimpleType) iter.next();
                if (type.getName().equals(name)) {
                    type.visit((XSSimpleTypeVisitor) this);
                    found = true;
                    break;
                }
            }
        }
        return found;
    }

    /**
     * Schema nodes carry nothing that the tree needs, so they are ignored.
     */
    public final void schema(XSSchema schema) {
    }

    /**
     * A group visited without a parent group is stored at the top level of the cursor node.
     */
    public final void attGroupDecl(XSAttGroupDecl attGroupDecl) {
        readAttGroup(attGroupDecl, null);
    }

    /**
     * Each group gets its own ContentGroup, so the attribute-group nesting is kept. Its attributes
     * are also put in the cursor's flat allAttributes list.
     */
    private void readAttGroup(XSAttGroupDecl attGroupDecl, ContentGroup listParent) {
        // contenitore degli attributi del gruppo
        ContentGroup listGroup = new ContentGroup();
        // Top-level groups go in the cursor's particleGroups. Groups used from inside another
        // group go in that group's subGroups.
        if (listParent == null) {
            if (currentNode.particleGroups == null)
                currentNode.particleGroups = new Vector();
            currentNode.particleGroups.add(listGroup);
        }
        else {
            if (listParent.subGroups == null)
                listParent.subGroups = new Vector();
            listParent.subGroups.add(listGroup);
        }

        attGroupDecl.getName();
        getAnnotationText(attGroupDecl.getAnnotation());
        // A new items list is made on every call.
        listGroup.items = new Vector();
        Iterator iter = attGroupDecl.iterateDeclaredAttributeUses();
        while (iter.hasNext()) {
            // Every attribute belongs to the element under the cursor, whichever group declared
            // it.
            AttributeDecl attr = new AttributeDecl();
            attr.owner = currentNode;
            listGroup.items.add(attr);
            XSAttributeUse attrUse = (XSAttributeUse) iter.next();
            // Passing the group's AttributeDecl keeps it out of the cursor's attributes list. It
            // still enters allAttributes, in declaration order.
            readAttributeUse(attrUse, attr);
        }
        // Nested group references are read after the group's own attributes, so their attributes
        // come later in allAttributes.
        iter = attGroupDecl.iterateAttGroups();
        while (iter.hasNext()) {
            XSAttGroupDecl att = (XSAttGroupDecl) iter.next();
            readAttGroupRef(att, listGroup);
        }
    }

    /**
     * A referenced group is looked up by namespace and name, then read as a subgroup of
     * listParent, or at the top level when listParent is null.
     */
    private void readAttGroupRef(XSAttGroupDecl attGroup, ContentGroup listParent) {
        lookupComponent(
                attGroup.getTargetNamespace(),
                attGroup.getName(),
                1, 1,
                listParent,
                ComponentKind.nxAttGroup);
    }

    /**
     * An attribute use visited on its own gets a new AttributeDecl, stored in both attribute lists
     * of the cursor node.
     */
    public final void attributeUse(XSAttributeUse attUse) {
        readAttributeUse(attUse, null);
    }

    /**
     * Fills an AttributeDecl from an attribute use and appends it to the cursor's flat
     * allAttributes list.
     */
    private void readAttributeUse(XSAttributeUse attr, AttributeDecl attribute) {
        XSAttributeDecl attrDecl = attr.getDecl();
        // With no holder given, a new one is created and also stored in the cursor's attributes
        // list. Group attributes come with a holder and skip that list.
        if (attribute == null) {
            attribute = new AttributeDecl();
            attribute.owner = currentNode;
            if (currentNode.attributes == null)
                currentNode.attributes = new Vector();
            currentNode.attributes.add(attribute);
        }
        // allAttributes receives every attribute of the element, whether direct or from a group.
        // Code that searches attributes reads this list.
        if (currentNode.allAttributes == null)
            currentNode.allAttributes = new Vector();
        currentNode.allAttributes.add(attribute);
        attribute.required = attr.isRequired();
        // Fixed and default values set on the use are kept apart from those set on the
        // declaration, which readAttributeDecl stores.
        if (attr.getFixedValue() != null)
            attribute.useFixedValue = attr.getFixedValue().value;
        if (attr.getDefaultValue() != null)
            attribute.useDefaultValue = attr.getDefaultValue().value;
        // locale o globale per riferimento: la dichiarazione riempie questo stesso attributo
        readAttributeDecl(attrDecl, attribute);
    }

    /**
     * Unlike an attribute use, a visited attribute declaration enters only the cursor's attributes
     * list.
     */
    public final void attributeDecl(XSAttributeDecl attrDecl) {
        AttributeDecl attribute = new AttributeDecl();
        attribute.owner = currentNode;
        if (currentNode.attributes == null)
            currentNode.attributes = new Vector();
        currentNode.attributes.add(attribute);
        readAttributeDecl(attrDecl, attribute);
    }

    /**
     * Copies name, fixed and default values and the data type from the declaration into the
     * holder.
     */
    private void readAttributeDecl(XSAttributeDecl attrDecl, AttributeDecl attribute) {
        XSSimpleType type = attrDecl.getType();
        attribute.name = attrDecl.getName();

        if (attrDecl.getFixedValue() != null)
            attribute.fixedValue = attrDecl.getFixedValue().value;

        if (attrDecl.getDefaultValue() != null)
            attribute.defaultValue = attrDecl.getDefaultValue().value;
        // A built-in type sets the data type directly. An attribute named "anno", in any case, is
        // then forced to tpGYear whatever its declared type.
        if (isBuiltinSimple(type)) {
            applyBuiltinType(attribute, type);
            if (attrDecl.getName().toLowerCase().equals("anno"))
                attribute.dataType = DataType.tpGYear;
        }
        else {
            // A user-defined type is first visited, if local, or looked up, if global, which
            // rejects list and union types. Then applyRestriction copies its name, documentation
            // and facets onto the attribute.
            if (type.isLocal())
                type.visit((XSSimpleTypeVisitor) this);
            else {
                lookupSchemaComponent(
                        type.getTargetNamespace(),
                        type.getName(),
                        ComponentKind.nxSimpleType);
            }
            // Runs after the visit, so a type the visit rejects never reaches the attribute.
            applyRestriction(attribute, type);
        }
    }

    /**
     * Forwards to the simple-type visitor, so lists and unions are rejected and restrictions are
     * checked.
     */
    public final void simpleType(XSSimpleType simpleType) {
        simpleType.visit((XSSimpleTypeVisitor) this);
    }

    /**
     * List types cannot be represented in the tree and stop the build.
     */
    public final void listSimpleType(XSListSimpleType listSimpleType) {
        throw new SchemaError("list non gestita");
    }

    /**
     * Union types cannot be represented in the tree and stop the build.
     */
    public final void unionSimpleType(XSUnionSimpleType unionSimpleType) {
        throw new SchemaError("union non gestita");
    }

    /**
     * Checks a restriction's base chain without reading any facets. A chain ends at a built-in
     * type, and any list or union on the way throws.
     */
    public final void restrictionSimpleType(XSRestrictionSimpleType simpleType) {
        // Only anySimpleType in the XML Schema namespace may lack a base. Any other type without a
        // base raises SchemaError.
        if (simpleType.getBaseType() == null)
        {
            if (!simpleType.getName().equals("anySimpleType"))
                throw new SchemaError("restriction: type non valido");
            if (!"http://www.w3.org/2001/XMLSchema".equals(simpleType.getTargetNamespace()))
                throw new SchemaError("restriction: namespace non valido");
        }
        else {
            // A built-in base ends the check. A user-defined base is checked in turn, visited
            // directly if local or looked up if global.
            XSSimpleType baseType = simpleType.getSimpleBaseType();
            // The recursion continues until a built-in base is reached.
            if (!isBuiltinSimple(baseType)) {
                if (baseType.isLocal())
                    baseType.visit((XSSimpleTypeVisitor) this);
                else {
                    lookupSchemaComponent(
                            baseType.getTargetNamespace(),
                            baseType.getName(),
                            ComponentKind.nxSimpleType);
                }
            }
        }
    }

    /**
     * Facets are read through applyRestriction, so being visited directly is treated as an error.
     */
    public final void facet(XSFacet facet) {
        throw new SchemaError("facet non gestito");
    }

    /**
     * Notations cannot be represented in the tree and stop the build.
     */
    public final void notation(XSNotation notation) {
        throw new SchemaError("notation non gestita");
    }

    //--- XSComplexType
    public final void complexType(XSComplexType complexType) {
        // Everything goes onto the cursor node, so a complex type must be visited with its element
        // already pushed. A base type looked up below also writes to the same node.
        currentNode.abstractType = complexType.isAbstract();
        currentNode.mixed = complexType.isMixed();
        currentNode.annotation.documentation = getAnnotationText(complexType.getAnnotation());
        // Runs before the content is read, so a mixed type's first text field comes before any
        // child element.
        addMixedTextField(currentNode);
        XSContentType content = complexType.getContentType();
        // Simple content means text with attributes. Complex content means child particles.
        XSSimpleType simpleContent = content.asSimpleType();
        // The element keeps teSimple and takes its data type from a built-in base, or type and
        // facets from a user-defined simple base.
        if (simpleContent != null) {
            currentNode.typeKind = TypeKind.teSimple;
            XSType baseType = complexType.getBaseType();
            // When the base is another complex type with simple content, no data type is set here.
            // The base visit below sets it on the same node.
            if (baseType.isSimpleType() && isBuiltinSimple((XSSimpleType) baseType))
                // ripropaga il base type
                applyBuiltinType(currentNode.annotation, (XSSimpleType) baseType);
            else if (baseType.isSimpleType())
                // ripropaga i facets
                applyRestriction(currentNode.annotation, (XSSimpleType) baseType);
            // In both derivation branches the base is looked up, which adds its attributes, before
            // this type's own attributes. A built-in base stops at the XML Schema namespace check.
            if (complexType.getDerivationMethod() != XSType.RESTRICTION) {
                lookupSchemaComponent(
                        baseType.getTargetNamespace(),
                        baseType.getName(),
                        ComponentKind.nxGenericType);
                readComplexAttributes(complexType);
            }
            else {
                lookupSchemaComponent(
                        baseType.getTargetNamespace(),
                        baseType.getName(),
                        ComponentKind.nxGenericType);
                readComplexAttributes(complexType);
            }
        } else {
            // Complex content records the type's name and namespace on the node, for getFullXPath
            // and the inline test.
            currentNode.typeKind = TypeKind.teComplex;
            currentNode.typeName = complexType.getName();
            currentNode.typeNamespace = complexType.getTargetNamespace();
            // The base is read first, so its particles and attributes come before this type's in
            // the tree. For anyType the lookup stops at the XML Schema namespace.
            XSComplexType baseType = complexType.getBaseType().asComplexType();
            // For a restriction the complete content model is visited after the base.
            if (complexType.getDerivationMethod() == XSType.RESTRICTION) {
                lookupSchemaComponent(
                        baseType.getTargetNamespace(),
                        baseType.getName(),
                        ComponentKind.nxGenericType);
                // Particles are pushed as children of the cursor node through the visitor methods.
                complexType.getContentType().visit(this);
                readComplexAttributes(complexType);
            }
            else {
                lookupSchemaComponent(
                        baseType.getTargetNamespace(),
                        baseType.getName(),
                        ComponentKind.nxGenericType);
                // For an extension only the content that this type adds is visited, placed after
                // the base's content.
                complexType.getExplicitContent().visit(this);
                readComplexAttributes(complexType);
            }
        }
    }

    /**
     * Attribute groups are read before directly declared attributes, which fixes their order in
     * allAttributes.
     */
    private void readComplexAttributes(XSComplexType complexType) {
        // Each group reference is resolved through lookupComponent and stored at the top level of
        // the cursor node.
        Iterator iter = complexType.iterateAttGroups();
        while (iter.hasNext())
            readAttGroupRef(
                    (XSAttGroupDecl) iter.next(),
                    null);
        // Only attribute uses declared on this type are read here. Inherited ones come from the
        // base visit.
        iter = complexType.iterateDeclaredAttributeUses();
        while (iter.hasNext()) {
            XSAttributeUse attr = (XSAttributeUse) iter.next();
            readAttributeUse(attr, null);
        }
    }

    //--- XSElementDecl
    public final void elementDecl(XSElementDecl elementDecl) {
        // An element visited directly is read with bounds 1 and 1. Particles pass their own bounds
        // through readElement.
        readElement(elementDecl, 1, 1);
    }

    /**
     * Pushes a node for the element, fills it from the declaration and its type, and pops back, so
     * the element's type content becomes its children.
     */
    public final void readElement(XSElementDecl element, int minOccurs, int maxOccurs) {
        XSType elementType = element.getType();
        // The node is pushed before anything is read, so all type content and attributes below
        // attach to it.
        pushNode(element.getName(), element.getLocator());
        currentNode.minOccurs = minOccurs;
        currentNode.maxOccurs = maxOccurs;
        // processing
        currentNode.nodeKind = NodeKind.tnElement;
        currentNode.localName = element.getName();
        currentNode.namespace = element.getTargetNamespace();
        currentNode.documentation = getAnnotationText(element.getAnnotation());
        currentNode.abstractElement = element.isAbstract();
        currentNode.nillable = element.isNillable();
        if (element.getFixedValue() != null)
            currentNode.annotation.fixedValue = element.getFixedValue().value;
        if (element.getDefaultValue() != null)
            currentNode.annotation.defaultValue = element.getDefaultValue().value;
        // teSimple is a starting value: teNone marks an anonymous type, teESBase a built-in simple
        // type, and complexType overwrites it for complex types.
        currentNode.typeKind = TypeKind.teSimple;
        // A type without a name is an anonymous local type.
        if (elementType.getName() == null)
            currentNode.typeKind = TypeKind.teNone;
        // The path is computed before the type is read, so this node has no typeName yet and only
        // its ancestors' named types can end the path.
        setFullPath(currentNode);
        // Repeated elements get an empty occurrence list at once, which buildElement and the key
        // collectors check to tell repeated nodes from single ones.
        if (currentNode.maxOccurs != 1 && currentNode.nestedModels == null)
            currentNode.nestedModels = new Vector<SchemaTreeModel>();
        // Constraints declared on the element are read in order. The cast only adapts the list's
        // generic type.
        for (XSIdentityConstraint decl : (List<XSIdentityConstraint>) (List) element.getIdentityConstraints())
            readIdentityConstraint(decl, currentNode);
        // A built-in type is read straight into the annotation, and no type component is visited.
        // An element named "anno", in any case, is forced to tpGYear.
        if (elementType.isSimpleType() && isBuiltinSimple((XSSimpleType) elementType)) {
            applyBuiltinType(currentNode.annotation, (XSSimpleType) elementType);
            if (element.getName().toLowerCase().equals("anno"))
                currentNode.annotation.dataType = DataType.tpGYear;
            // teESBase marks elements whose type is built in.
            currentNode.typeKind = TypeKind.teESBase;
        }
        else {
            // A user-defined simple type passes its facets to the annotation before its derivation
            // is checked below.
            if (elementType.isSimpleType())
                applyRestriction(currentNode.annotation, (XSSimpleType) elementType);
            // Local types are visited in place. Global types are found by namespace and name, as
            // simple or complex.
            if (elementType.isLocal()) {
                // local unnamed simple/complex type
                elementType.visit(this);
            }
            else {
                // global type
                lookupSchemaComponent(
                        elementType.getTargetNamespace(),
                        elementType.getName(),
                        ComponentKind.nxGenericType);
            }
        }

        // check if the prior (mixed) node must contain and additional text field
        SchemaNode enclosingNode =	getEnclosingElement(currentNode);
        // The enclosing element gets a text field after this child if it is mixed. Together with
        // the one complexType adds, that puts text before, between and after child elements.
        if (enclosingNode != null && enclosingNode.mixed)
            addMixedTextField(enclosingNode);
        // Returns the cursor to the parent that was current before the push.
        popNode();
    }

    //--- XSModelGroupDecl
    public final void modelGroupDecl(XSModelGroupDecl modelGroupDecl) {
        // A group visited from its declaration is read with bounds 1 and 1.
        XSModelGroup modelGroup = modelGroupDecl.getModelGroup();

        readModelGroup(modelGroup, 1, 1);
    }

    /**
     * A model group visited directly is read with bounds 1 and 1.
     */
    public final void modelGroup(XSModelGroup modelGroup) {
        readModelGroup(modelGroup, 1, 1);
    }

    /**
     * Pushes one node for the compositor, reads its particles as children in order, and pops back.
     */
    void readModelGroup(XSModelGroup modelGroup, int minOccurs, int maxOccurs) {
        // Both the node's label and localName are the compositor's text form, so group nodes have
        // a non-null localName. Code telling them apart from elements checks nodeKind, not the
        // name.
        pushNode(modelGroup.getCompositor().toString(), modelGroup.getLocator());
        currentNode.minOccurs = minOccurs;
        currentNode.maxOccurs = maxOccurs;
        // processing
        currentNode.localName = modelGroup.getCompositor().toString();
        // The namespace comes from the schema document holding the group. That makes findElement
        // search for an element named after the compositor.
        currentNode.namespace = modelGroup.getSourceDocument().getTargetNamespace();
        currentNode.documentation = getAnnotationText(modelGroup.getAnnotation());

        // The node kind decides how the group is handled when loading and writing: only choices
        // select one branch.
        switch (modelGroup.getCompositor()) {
            case ALL:
                currentNode.nodeKind = NodeKind.tnModelGrAll;
                break;
            case SEQUENCE:
                currentNode.nodeKind = NodeKind.tnModelGrSequence;
                break;
            case CHOICE:
                currentNode.nodeKind = NodeKind.tnModelGrChoice;
                break;
        }
        // Sequence and all groups get an empty default path. A choice gets a path made from its
        // ancestors.
        setFullPath(currentNode);

        // Particles are visited in declaration order, so the children keep schema order.
        int size = modelGroup.getSize();
        for (int i = 0; i < size; ++i) {
            XSParticle child = modelGroup.getChild(i);
            particle(child);
        }
        // Pops the group node, so the next sibling particle attaches to the same parent.
        popNode();
    }

    /**
     * Hands the particle's term to a SchemaTermVisitor together with the particle's minOccurs and
     * maxOccurs.
     */
    public final void particle(XSParticle particle) {
        // grab min/max occur decorators from the XSOM Component Object Model
        int minOccurs = particle.getMinOccurs();
        int maxOccurs = particle.getMaxOccurs();
        XSTerm term = particle.getTerm();
        // A new SchemaTermVisitor is made for each particle, so the bounds apply to this term
        // only.
        term.visit(new SchemaTermVisitor(this, minOccurs, maxOccurs));
    }

    /**
     * Wildcard content cannot be represented and stops the build.
     */
    public final void wildcard(XSWildcard wc) {
        throwWildcardUnsupported();
    }

    /**
     * Package-visible so that other visitors can raise the same error for wildcards.
     */
    static void throwWildcardUnsupported() {
        throw new SchemaError("wildcard non gestito");
    }

    /**
     * Annotations are read through getAnnotationText, so visiting one directly is treated as an
     * error.
     */
    public final void annotation(XSAnnotation annotation) {
        throw new SchemaError("annotation non gestita");
    }

    /**
     * Empty content adds no children. An element with empty content keeps only the attributes read
     * from its type.
     */
    public final void empty(XSContentType empty) {
    } //ignore

    /**
     * Identity constraints are read through readElement, so visiting one directly is treated as an
     * error.
     */
    public final void identityConstraint(XSIdentityConstraint decl) {
        throw new SchemaError("identityConstraint non gestita");
    }

    /**
     * XPath components are read as part of identity constraints, so visiting one directly is
     * treated as an error.
     */
    public final void xpath(XSXPath xpath) {
        throw new SchemaError("xpath non gestito");
    }

}
