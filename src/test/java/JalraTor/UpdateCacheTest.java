package JalraTor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import cdata.sql.ColumnInfo;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UpdateCacheTest {

	@TempDir
	Path folder;

	@Test
	void aTempSuffixedTableNameListsTheColumnsOfTheTableWithoutIt() throws Exception {
		Files.write(folder.resolve("Orders.rsd"), ("<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">"
			+ "<rsb:info title=\"Orders\"><attr name=\"Id\" xs:type=\"int\"/><attr name=\"Name\"/></rsb:info>"
			+ "<rsb:script method=\"GET\"/></rsb:script>").getBytes(StandardCharsets.UTF_8));
		DataAccessFactory connection = new DataAccessFactory("test");
		connection.setConnectionProperty("Location", folder.toString());
		connection.setDataAccess(new ScriptDataAccess(connection, null));

		ColumnInfo[] columns = new UpdateCache(connection).getColumns(null, null, "Orders#TEMP");

		assertEquals(2, columns == null ? 0 : columns.length);
		assertEquals("Name", columns[1].getColumnName());
	}
}
