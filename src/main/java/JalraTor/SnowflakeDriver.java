/*
 * Driver entry identified by its fixed driver class name, whose instances quote identifiers in
 * double quotes.
 */
package JalraTor;

class SnowflakeDriver extends SqliteDialect2
{
    public static final String DRIVER_CLASS_NAME = "cdata.jdbc.snowflake.SnowflakeDriver";

    public SnowflakeDriver()
    {
        super(DRIVER_CLASS_NAME);
    }

    public SnowflakeDriver(String value)
    {
        super(DRIVER_CLASS_NAME);
    }

    @Override
    public String getName()
    {
        return DRIVER_CLASS_NAME;
    }

    @Override
    protected DriverLoader createInstance()
    {
        return new SnowflakeDriver(DRIVER_CLASS_NAME);
    }

    /**
     * Identifiers are wrapped in double quotes, so a table Orders is written as "Orders".
     */
    @Override
    public String getNameFormat()
    {
        return "\"%s\"";
    }
}
