package JalraTor;

import java.sql.SQLException;

/**
 * Single boolean check that may fail with SQLException.
 */
public interface SqlBooleanCheck
{
	boolean check() throws SQLException;
}
