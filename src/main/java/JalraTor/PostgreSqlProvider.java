/*
 * Driver loader tied to one PostgreSQL JDBC driver class name, which it passes to its base,
 * reports and reuses whenever it creates a new instance.
 */
package JalraTor;

class PostgreSqlProvider extends DriverLoader
{
    public static final String DRIVER_CLASS = "cdata.jdbc.postgresql.PostgreSQLDriver";

    public PostgreSqlProvider()
    {
        super(DRIVER_CLASS);
    }

    @Override
    public String getDriverClassName()
    {
        return DRIVER_CLASS;
    }

    @Override
    protected DriverLoader createInstance()
    {
        return new PostgreSqlProvider();
    }
}
