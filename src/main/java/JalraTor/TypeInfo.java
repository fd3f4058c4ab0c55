/*
 * Holds public fields for a data type's precision, scale, nullability, name, description and
 * default value.
 */
package JalraTor;

class TypeInfo extends RowCounts {
    public int precision;
    public int scale;
    public int nullable;
    public String typeName;
    public String description;
    public String defaultValue;

    public TypeInfo() {
        super(2);
    }
}
