package unnamed;

// Attributo di un elemento dello schema.
public class AttributeDecl extends SchemaAnnotation {
    /**
     * Plain public fields with no defaults, so strings start null and required starts false.
     */
    public String name;
    public boolean required;
    public String useFixedValue;
    public String useDefaultValue;
}
