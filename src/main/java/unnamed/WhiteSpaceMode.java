package unnamed;

// Valore del facet whiteSpace.
public enum WhiteSpaceMode {
    /**
     * wsPreserve, wsReplace and wsCollapse follow the XML Schema whiteSpace values.
     */
    wsNone, wsPreserve, wsReplace, wsCollapse
}
