/*
 * Builds a three-level tree of roles, subjects and objects from two table resources: a subject
 * table with columns RUOLO, MATERIA and DESCRIZIONE, and an object table with CODOGGETTO and
 * DESCOGGETTO. The constructor loads everything at once. Each role from the section list gets its
 * subjects by matching role code, and each subject gets the objects whose code starts with the
 * role code followed by the subject code. Optional filters narrow the tree to one role and one
 * subject, and a parent link is set on each node as it is attached.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Vector;

//
// Tree of roles.
//
public final class RoleTree extends RoleNode {
    //~ Instance fields ------------------------------------------------------------------------------------------------

    private ArrayList subjectTable = new ArrayList();
    /**
     * Both tables are read by column: get(0) is the list of first-column values, get(1) the
     * second, and the same index across the lists is one row.
     */
    private ArrayList objectTable = new ArrayList();
    /**
     * A null or empty filter means no filtering.
     */
    private String roleFilter = "";
    private String subjectFilter = "";

    //~ Constructors ---------------------------------------------------------------------------------------------------

    public RoleTree(String roleFilter, String subjectFilter) {
        super("", "", NodeType.trRoot, null);
        this.roleFilter = roleFilter;
        this.subjectFilter = subjectFilter;

        // Load errors are reported and swallowed, so the tree may be returned with null or partial
        // children.
        try {
            loadData();
        } catch (Throwable t) {
            CourtFilingUtils.showError(t);
        }
    }

    //~ Methods --------------------------------------------------------------------------------------------------------

    private RoleNode buildRole(String roleCode, String roleDesc) {
        RoleNode[] subjects;
        
        Vector subjectNodes = new Vector();

        // Scans every subject row and keeps those whose role column equals roleCode, in table
        // order.
        for (int i = 0; i < ((ArrayList) subjectTable.get(0)).size(); i++) {
            String ruolo = (String) ((ArrayList) subjectTable.get(0)).get(i);

            if (!ruolo.equals(roleCode))
                continue;

            String materia = (String) ((ArrayList) subjectTable.get(1)).get(i);
            String descrMateria = (String) ((ArrayList) subjectTable.get(2)).get(i);

            boolean okSubject = true;

            // With a subject filter only the matching subject code is kept, so a role may end up
            // with no subjects.
            if ((subjectFilter != null) && (subjectFilter.length() > 0)) {
                if (!materia.equals(subjectFilter))
                    okSubject = false;
            }

            if (okSubject) {
                // Objects match by prefix: for role "A" and subject "B1" they are the rows whose
                // code starts with "AB1".
                RoleNode[] objNodes = buildObjects(roleCode + materia);
                RoleNode subjNode = new RoleNode(materia, descrMateria, NodeType.trMateria, objNodes);

                subjectNodes.add(subjNode);

                for (int j = 0; j < objNodes.length; j++)
                    objNodes[j].setParent(subjNode);
            }
        }

        // The Vector is copied into an array because RoleNode holds its children as an array.
        subjects = new RoleNode[subjectNodes.size()];

        for (int i = 0; i < subjectNodes.size(); i++)
            subjects[i] = (RoleNode) subjectNodes.elementAt(i);

        RoleNode roleNode = new RoleNode(roleCode, roleDesc, NodeType.trRuolo, subjects);
        roleNode.setParent(this);

        for (int i = 0; i < subjects.length; i++)
            subjects[i].setParent(roleNode);

        return roleNode;
    }

    
    private void loadData() {
        String[] subjectFields = new String[] { "RUOLO", "MATERIA", "DESCRIZIONE" };
        
        String[] objectFields = new String[] { "CODOGGETTO", "DESCOGGETTO" };
        
        CourtFilingUtils.readTableResource("materie.tbl", subjectFields, subjectTable);

        CourtFilingUtils.readTableResource("oggetti.tbl", objectFields, objectTable);

        // Reset so the check below can tell whether the role filter matched a section.
        children = null;

        // A role filter equal to a section id gives a single-role tree; a filter that matches no
        // id falls through, and every section is built as if unfiltered.
        if ((roleFilter != null) && (roleFilter.length() > 0)) {
            for (int i = 0; i < CourtFilingUtils.sectionIds.length; i++) {
                if (CourtFilingUtils.sectionIds[i].equals(roleFilter)) {
                    children = new RoleNode[1];
                    // sectionIds and sectionNames are read at the same index, so they must stay
                    // parallel.
                    children[0] = buildRole(CourtFilingUtils.sectionIds[i], CourtFilingUtils.sectionNames[i]);
                    break;
                }
            }
        }

        if (children == null) {
            children = new RoleNode[CourtFilingUtils.sectionIds.length];
            
            for (int i = 0; i < children.length; i++)
                children[i] = buildRole(CourtFilingUtils.sectionIds[i], CourtFilingUtils.sectionNames[i]);
        }
    }

    
    private RoleNode[] buildObjects(String ruoloMateria) {
        Vector objVector = new Vector();

        for (int i = 0; i < ((ArrayList) objectTable.get(0)).size(); i++) {
            String codice = (String) ((ArrayList) objectTable.get(0)).get(i);
            
            // A prefix test, not equality, so every object under the role and subject pair is
            // included.
            if (!codice.startsWith(ruoloMateria))
                continue;

            String descrizione = (String) ((ArrayList) objectTable.get(1)).get(i);
            RoleNode objNode = new RoleNode(codice, descrizione, NodeType.trOggetto, null);
            objVector.add(objNode);
        }

        RoleNode[] objects = new RoleNode[objVector.size()];

        for (int i = 0; i < objVector.size(); i++)
            objects[i] = (RoleNode) objVector.elementAt(i);

        return objects;
    }

    //
    // Getter of node description.
    //
    @Override
    public final String toString() {
        // The root shows a fixed caption instead of the empty code and description passed to the
        // superclass.
        return "RUOLI";
    }
}
