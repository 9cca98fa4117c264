package unnamed;

// Tipo del contenuto di un nodo dello schema.
public enum TypeKind {
    /**
     * Content kind of a schema node; teNone is the first constant.
     */
    teNone, teSimple, teComplex, teESBase
}
