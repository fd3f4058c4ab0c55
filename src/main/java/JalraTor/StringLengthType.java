/*
 * Describes an XML Schema simple type that restricts xs:string by length and writes it as schema
 * text. The constructor normalizes the bounds, the type name encodes them so equal bounds give
 * equal names, and isSameType compares two types by those bounds. Example: (5, 20) gives
 * String_5_20_Type with both length facets.
 */
package JalraTor;

class StringLengthType extends ElementBase {
    private int minLength = 0;
    private int maxLength = -1;
    private String baseType = "xs:string";

    public StringLengthType(int minLength, int maxLength) {
        this.minLength = 0;
        this.maxLength = -1;
        if (minLength > 0) {
            this.minLength = minLength;
        }
        // A maximum is kept only when positive and at least the given minimum; otherwise it stays
        // -1 and writeSchema emits no facets. Example: (5, 3) gives String_5_-1_Type with no
        // facets.
        if (maxLength >= minLength && maxLength > 0) {
            this.maxLength = maxLength;
        }
    }

    public boolean isPlainString() {
        return baseType.equals("xs:string") && minLength == 0 && maxLength == -1;
    }

    public String getTypeName() {
        return "String_" + minLength + "_" + maxLength + "_Type";
    }

    public void writeSchema(StringBuilder sbSchemas, String indent) {
        sbSchemas.append(indent + "<xs:simpleType name=\"" + getTypeName() + "\">\r\n");
        sbSchemas.append(indent + "  <xs:restriction base=\"" + baseType + "\">\r\n");
        if (maxLength >= minLength && maxLength > 0) {
            sbSchemas.append(indent + "    <xs:minLength value=\"" + minLength + "\"/>\r\n");
            sbSchemas.append(indent + "    <xs:maxLength value=\"" + maxLength + "\"/>\r\n");
        }
        sbSchemas.append(indent + "  </xs:restriction>\r\n");
        sbSchemas.append(indent + "</xs:simpleType>\r\n");
    }

    /**
     * other must be non-null; baseType is compared too, though no code here assigns it anything
     * but "xs:string".
     */
    public boolean isSameType(StringLengthType other){
        return  this.minLength == other.minLength && this.maxLength == other.maxLength && this.baseType.equals(other.baseType);
    }

}
