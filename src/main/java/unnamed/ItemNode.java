/*
 * Tree node for one document item. It builds its display text from the path plus an optional
 * description, type description and formatted file size, joined with " - ". The size is computed
 * once in the constructor, and paths under the application's temporary root are shown by file name
 * only. Type and index are kept for the renderer and other callers.
 */
package unnamed;

import javax.swing.tree.DefaultMutableTreeNode;

//
// A node in the tree.
//
public final class ItemNode extends DefaultMutableTreeNode {
    //~ Instance fields ------------------------------------------------------------------------------------------------

    private String path = null;
    private String label = null;
    private String description = null;
    private ItemType type = ItemType.tfNone;
    private int index = -1;
    private String typeDescription = null;
    private String fileSize = null;

    //~ Constructors ---------------------------------------------------------------------------------------------------

    public ItemNode(String path, String description, ItemType type, int index, String typeDescription) {
        this.path = path;
        this.description = description;
        this.type = type;
        this.index = index;
        this.typeDescription = typeDescription;

        // The size stays empty for a null or empty path, and toString drops an empty size, so such
        // items show no size part.
        fileSize = "";

        if ((path != null) && (path.length() > 0))
            fileSize = CourtFilingUtils.formatFileSizeOf(path);

        label = path;

        // Files under the temporary root show only their name; any other path is shown in full.
        if ((path != null) && path.startsWith(CourtFilingUtils.tempRoot))
            label = CourtFilingUtils.getFileName(path);
    }

    //~ Methods --------------------------------------------------------------------------------------------------------

    public final String getFilePath() {
        return path;
    }

    public final ItemType getType() {
        return type;
    }

    public final int getIndex() {
        return index;
    }

    //
    // Getter of user object string.
    //
    @Override
    public final String toString() {
        // Example: label "a.pdf", description "Atto", no type description and size text "S" give
        // "a.pdf - Atto - S".
        String label = this.label;

        if ((description != null) && (description.length() > 0))
            label += (" - " + description);

        if ((typeDescription != null) && (typeDescription.length() > 0))
            label += (" - " + typeDescription);

        if ((fileSize != null) && (fileSize.length() > 0))
            label += (" - " + fileSize);

        return label;
    }
}
