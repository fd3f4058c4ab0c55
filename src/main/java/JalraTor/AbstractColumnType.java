package JalraTor;

/**
 * A column type of the engine: its SQL name, and the java.sql.Types code that it is reported as.
 */
abstract class AbstractColumnType {
    protected static final String BIGINT = "BIGINT";

    private final String name;
    private final int jdbcType;

    protected AbstractColumnType(String name, int jdbcType) {
        this.name = name;
        this.jdbcType = jdbcType;
    }

}
