package JalraTor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import cdata.jdbc.jdbcodbc.JDBCODBCJDBCClassFactory;
import cdata.sql.ForeignKeyInfo;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Vertica's key metadata, read from its v_catalog tables; here a SQLite database attached as
 * v_catalog holds them, reached through the driver's own statements.
 */
class VerticaDataAccessTest {

	@TempDir
	Path dir;

	@Test
	void foreignKeysOfOneSchemaAndTableFilterTheSameSide() throws Exception {
		JDBCODBCJDBCClassFactory factory = new JDBCODBCJDBCClassFactory();
		try (AbstractOdbcConnection odbc = (AbstractOdbcConnection) DriverManager.getConnection("jdbc:jdbcodbc:DRIVER=SQLite3;Database=" + dir.resolve("t.db"))) {
			Statement setup = factory.createStatement(odbc, 1003, 1007, 2);
			setup.executeUpdate("ATTACH DATABASE '" + dir.resolve("v.db") + "' AS v_catalog");
			setup.executeUpdate("CREATE TABLE v_catalog.primary_keys (table_schema, table_name, column_name, ordinal_position, constraint_name)");
			setup.executeUpdate("CREATE TABLE v_catalog.foreign_keys (table_schema, table_name, column_name, reference_table_schema, reference_table_name, reference_column_name, constraint_name)");
			setup.executeUpdate("INSERT INTO v_catalog.primary_keys VALUES ('sales', 'customers', 'id', 1, 'pk_c')");
			setup.executeUpdate("INSERT INTO v_catalog.foreign_keys VALUES ('shop', 'orders', 'customer_id', 'sales', 'customers', 'id', 'fk_o')");
			VerticaDataAccess vertica = new VerticaDataAccess(new ConnectionContext(""));
			vertica.jdbcConnection = (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(), new Class<?>[] { Connection.class },
					(proxy, method, args) -> method.getName().equals("prepareStatement")
							? factory.createPreparedStatement((String) args[0], odbc, 2, 1003, 1007, 2) : method.invoke(odbc, args));

			ForeignKeyInfo[] exported = vertica.getForeignKeys(null, "sales", "customers", 2);
			assertEquals(1, exported.length);
			assertEquals("orders.customer_id -> customers.id", exported[0].getFkTableName() + "." + exported[0].getFkColumnName() + " -> "
					+ exported[0].getPkTableName() + "." + exported[0].getPkColumnName());
			assertEquals(1, vertica.getForeignKeys(null, "shop", "orders", 1).length);
		}
	}
}
