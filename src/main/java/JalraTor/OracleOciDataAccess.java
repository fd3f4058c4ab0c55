/*
 * Driver loader that reports DRIVER_CLASS_NAME, creates new instances of itself and uses ? as the
 * parameter marker.
 */
package JalraTor;

class OracleOciDataAccess extends DriverLoader {
    public static final String DRIVER_CLASS_NAME = "cdata.jdbc.oracleoci.OracleOciDriver";

    @Override
    public String getDriverClassName() {
        return DRIVER_CLASS_NAME;
    }

    @Override
    protected DriverLoader createInstance() {
        return new OracleOciDataAccess();
    }

    public String getParameterMarker() {
        return "?";
    }
}
