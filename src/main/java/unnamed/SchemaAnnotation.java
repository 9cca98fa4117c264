/*
 * Holds one schema field's type, facets, enumerations, patterns and current value, plus a back
 * reference to the SchemaNode that owns it.
 */
package unnamed;

import java.util.Vector;

// Tipo, facets e valore di un campo (elemento o attributo) dello schema.
public class SchemaAnnotation implements Cloneable {
    public Object value;
    public String documentation;
    public String fixedValue;
    public String defaultValue;
    public DataType dataType = DataType.tpNone;
    public String simpleTypeName;
    public Vector enumValues;
    public Vector enumLabels;
    public Vector patterns;
    public WhiteSpaceMode whiteSpace;
    public int length;
    public int fractionDigits;
    public int minInclusive;
    public int maxInclusive;
    public String minInclusiveDate;
    public String maxInclusiveDate;
    public Vector constraintNames;
    public Object formComponent;
    public SchemaNode owner;

    /**
     * Object.clone gives a shallow copy, so the Vectors and value stay shared with the source;
     * copyAnnotation in SchemaNode then repoints owner to the new node.
     */
    protected Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
