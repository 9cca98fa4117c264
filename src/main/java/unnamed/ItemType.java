package unnamed;

//
// Type of document item.
//
public enum ItemType {
    /**
     * Reordering constants changes ordinal() and compareTo results.
     */
    tfNone, tfAttoPrinc, tfDatiAtto, tfAttach;
}
