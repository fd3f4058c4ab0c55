/*
 * Converts a column value from one string form to another: the parser turns the input into an
 * object for the stored type code and scale, and the formatter writes that object back out, both
 * with decimal padding suppressed.
 */
package JalraTor;

class ColumnConverter2 {

    private DataTypeConverter formatter;
    private DataTypeConverter parser;
    private int typeCode;
    private int scale;

    public ColumnConverter2(DataTypeConverter formatter, DataTypeConverter parser, int typeCode, int scale) {
        this.formatter =  formatter;
        this.formatter.setSuppressDecimalPadding(true);
        
        this.parser = parser;
        this.parser.setSuppressDecimalPadding(true);
        
        this.typeCode = typeCode;
        this.scale = scale;
    }

    public String convert(String value) throws ConnectorException {
        Object convertedValue = parser.convertToObject(value, typeCode, scale);
        return formatter.convertToString(convertedValue);
    }
}
