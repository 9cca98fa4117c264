package unnamed;

// Tipo di componente cercato nello schema.
public enum ComponentKind {
    /**
     * Kinds of schema component a lookup can ask for; the constant names keep their nx prefix.
     */
    nxElement, nxGenericType, nxComplexType, nxSimpleType, nxAttGroup, nxAttribute, nxModelGroup
}
