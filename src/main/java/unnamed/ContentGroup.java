package unnamed;

import java.util.Vector;

// Attributi di un attributeGroup (items) e gruppi annidati (subGroups).
public class ContentGroup {
    /**
     * Untyped Vectors; callers decide the element types. Both fields start null.
     */
    public Vector items;
    public Vector subGroups;
}
