/*
 * Maps xpath prefixes to namespace URIs for identity-constraint evaluation. It tries the schema's
 * validation context first, then the fixed prefix table in CourtFilingUtils, then falls back to
 * the target namespace.
 */
package unnamed;

import java.util.Iterator;

import javax.xml.namespace.NamespaceContext;

// Risolve i prefissi degli xpath degli identity constraint con i namespace dichiarati nello schema.
public class NamespaceResolver implements NamespaceContext {
    private final SchemaTreeBuilder builder;

    public NamespaceResolver(SchemaTreeBuilder builder) {
        this.builder = builder;
    }

    public String getNamespaceURI(String prefix) {
        String ns = builder.validationContext == null ? null : builder.validationContext.resolveNamespacePrefix(prefix);
        // Stops at the first match; xmlPrefixes and xmlNamespaces are parallel arrays read at the
        // same index.
        for (int i = 0; ns == null && i < CourtFilingUtils.xmlPrefixes.length; i++)
            if (CourtFilingUtils.xmlPrefixes[i].equals(prefix))
                ns = CourtFilingUtils.xmlNamespaces[i];
        // A prefix that no source knows resolves to the target namespace rather than null.
        return ns != null ? ns : builder.targetNamespace;
    }

    public String getPrefix(String namespaceURI) {
        return null;
    }

    public Iterator<String> getPrefixes(String namespaceURI) {
        return null;
    }
}
