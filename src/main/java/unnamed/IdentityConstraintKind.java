package unnamed;

// Tipo di identity constraint (key, keyref, unique).
public enum IdentityConstraintKind {
    /**
     * icNone is the kind a new IdentityConstraint starts with.
     */
    icNone, icKey, icKeyRef, icUnique
}
