package JalraTor;

/**
 * Invocable that writes a number or boolean as the text the converter gives it.
 */
class NumberToStringCaster implements Invocable {
    private DataTypeConverter converter;

    public NumberToStringCaster(DataTypeConverter converter) {
        this.converter = converter;
    }

    @Override
    public Object invoke(Object arg, WriteOptions activeSettings) throws Exception {
        if (arg == null) {
            return null;
        }
        try {
            return converter.convertToString(arg);
        } catch (Exception e) {
            throw new ConnectorException("NumberValueCast", e.getMessage());
        }
    }
}
