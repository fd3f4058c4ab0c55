package JalraTor;

class PostgreSqlProvider extends BaseDriver
{
    public static final String DRIVER_CLASS = "cdata.jdbc.postgresql.PostgreSQLDriver";

    public PostgreSqlProvider()
    {
        super.setDriverClass(DRIVER_CLASS);
    }

    @Override
    public String getProviderName()
    {
        return DRIVER_CLASS;
    }

    @Override
    protected DriverLoader createProvider()
    {
        // Every call returns a new instance instead of reusing this one.
        return new PostgreSqlProvider();
    }
}
