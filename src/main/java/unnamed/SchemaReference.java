package unnamed;

// Valore di una chiave riferibile da un keyref, con la descrizione del nodo che la contiene.
public class SchemaReference {
    public String id;
    public String description;
    public SchemaAnnotation annotation;
}
