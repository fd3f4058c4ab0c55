package JalraTor;

import cdata.sql.ColumnInfo;

/**
 * The converters used when a column's type is overridden. IDENTITY means the source is asked for
 * the new type itself.
 */
class TypeConverters {
    public static final Invocable IDENTITY = new IdentityTransformer();

    /**
     * The caster that ColumnConverterFactory gives from the source type to the target type, else
     * IDENTITY.
     */
    public static Invocable findConverter(int sourceType, int targetType) throws Exception {
        Invocable converter = ColumnConverterFactory.createConverter(new ColumnInfo("", sourceType, 0),
                new ColumnInfo("", targetType, 0), new WriteOptions(), DataTypeConverter.defaultInstance);
        return converter != null ? converter : IDENTITY;
    }
}
