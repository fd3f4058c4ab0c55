package JalraTor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cdata.sql.ColumnInfo;
import org.junit.jupiter.api.Test;

class CachedColumnsTest {

  @Test
  void namesAreFoundIgnoringCaseAndFollowSetAndRemove() throws Exception {
    ColumnInfo id = new ColumnInfo("Id", "Id");
    CachedColumns columns = new CachedColumns(new ColumnInfo[] {id, new ColumnInfo("Name", "Name")});
    columns.add(new ColumnInfo("ID", "ID"));

    assertTrue(columns.hasColumn("name"));
    assertEquals(0, columns.indexOfName("id"));
    assertEquals("Id", columns.getColumnName("iD"));

    columns.set(1, new ColumnInfo("Title", "Title"));
    assertFalse(columns.hasColumn("Name"));
    assertTrue(columns.hasColumn("TITLE"));

    columns.remove(id);
    assertEquals("ID", columns.getColumnName("id"));
    assertEquals(2, columns.size());
  }

  @Test
  void unknownNameOrIndexRaisesConnectorException() {
    CachedColumns columns = new CachedColumns(new ColumnInfo("Id", "Id"));
    assertThrows(ConnectorException.class, () -> columns.getColumn("missing"));
    assertThrows(ConnectorException.class, () -> columns.getColumn(1));
    assertThrows(ConnectorException.class, () -> new CachedColumns().getColumn(0));
  }
}
