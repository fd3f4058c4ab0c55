/*
 * Converts a value to an upper-case string through the DataTypeConverter's convertToString. Null
 * input returns null, and any exception, including one from calling toUpperCase on a null result,
 * is rethrown as a ConnectorException tagged UUID2VarcharCast.
 */
package JalraTor;

/**
 * Invocable class that converts a UUID object to an upper-case varchar string.
 */
class UuidToVarcharConverter implements Invocable {
    private DataTypeConverter converter;
    
    public UuidToVarcharConverter(DataTypeConverter converter) {
        this.converter = converter;
    }
    
    @Override
    public Object invoke(Object arg, WriteOptions activeSettings) throws Exception {
        if (arg == null) {
            return null;
        } else {
            try {
                return converter.convertToString(arg).toUpperCase();
            } catch (Exception e) {
                throw new ConnectorException("UUID2VarcharCast", e.getMessage());
            }
        }
    }
}
