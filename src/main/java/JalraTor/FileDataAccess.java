package JalraTor;

import cdata.sql.IDataConnection;

/**
 * Data access for the CData Avro driver.
 */
public class FileDataAccess extends BaseConnector {
    public static final String DRIVER_CLASS_NAME = "cdata.jdbc.avro.AvroDriver";

    public FileDataAccess(IDataConnection connection) {
        super(connection);
    }

    /**
     * True only for "avro" or the driver class name, ignoring case; null or empty gives false.
     */
    public static boolean isProvider(String providerName) {
        return !StringUtils3.isNullOrEmpty(providerName)
                && (StringUtils3.equalsIgnoreCase(providerName, "avro") || StringUtils3.equalsIgnoreCase(providerName, DRIVER_CLASS_NAME));
    }

    @Override
    public String getDisplayName() {
        return CDATA_AVRO_DATA_ACCESS;
    }
}
