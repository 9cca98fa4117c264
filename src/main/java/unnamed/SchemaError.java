package unnamed;

// Errore nello schema o nella sua istanza (non controllato).
public class SchemaError extends RuntimeException {
    /**
     * Unchecked, so it can leave form building without throws clauses. addField raises it for a
     * required value that has no control.
     */
    public SchemaError(String message) {
        super(message);
    }
}
