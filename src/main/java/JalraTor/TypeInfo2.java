package JalraTor;

/**
 * One data type that a provider can create: its name, JDBC type code, size limits and the
 * format used to write it in DDL.
 */
public class TypeInfo2 {
    public String typeName;
    public int dataType;
    public int baseDataType;
    public int maxPrecision;
    public String createFormat;
    public String createParams;
    public String providerType;
    public boolean supportsMax;
    public boolean useMaxSize;
    public String defaultPrecision;
    public String defaultScale;
    public String precision;
    public String scale;
    public String[] aliases;
    public int priority;
    public int flags;

    public int getDataType() {
        return dataType;
    }
}
