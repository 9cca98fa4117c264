/*
 * Forwards each kind of particle term to SchemaTreeBuilder with the occurrence bounds fixed at
 * construction, so one visitor instance serves exactly one particle.
 */
package unnamed;

import com.sun.xml.xsom.XSElementDecl;
import com.sun.xml.xsom.XSModelGroup;
import com.sun.xml.xsom.XSModelGroupDecl;
import com.sun.xml.xsom.XSWildcard;
import com.sun.xml.xsom.visitor.XSTermVisitor;

// Visita il termine di una particle passando al builder le occorrenze min/max.
public class SchemaTermVisitor implements XSTermVisitor {
    private final SchemaTreeBuilder builder;
    private final int minOccurs;
    private final int maxOccurs;

    public SchemaTermVisitor(SchemaTreeBuilder builder, int minOccurs, int maxOccurs) {
        this.builder = builder;
        this.minOccurs = minOccurs;
        this.maxOccurs = maxOccurs;
    }

    public void elementDecl(XSElementDecl decl) {
        builder.readElement(decl, minOccurs, maxOccurs);
    }

    public void modelGroupDecl(XSModelGroupDecl decl) {
        // A named group is resolved through lookupComponent by namespace and name rather than by
        // reading the declaration directly.
        builder.lookupComponent(decl.getTargetNamespace(), decl.getName(), minOccurs, maxOccurs, null, ComponentKind.nxModelGroup);
    }

    public void modelGroup(XSModelGroup group) {
        builder.readModelGroup(group, minOccurs, maxOccurs);
    }

    public void wildcard(XSWildcard wildcard) {
        // Wildcards are not read; the term is handed to the builder's unsupported-wildcard
        // routine.
        SchemaTreeBuilder.throwWildcardUnsupported();
    }
}
