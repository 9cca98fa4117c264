package unnamed;

//
// Type of tree node.
//
public enum NodeType {
    /**
     * Reordering constants changes ordinal() and compareTo results.
     */
    trRoot, trRuolo, trMateria, trOggetto;
}
