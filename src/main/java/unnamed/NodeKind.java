package unnamed;

// Tipo di nodo dell'albero dello schema (elemento, campo testo misto, gruppi).
public enum NodeKind {
    /**
     * Every switch over these kinds must handle all five.
     */
    tnElement, tnMixedField, tnModelGrAll, tnModelGrChoice, tnModelGrSequence
}
