package JalraTor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cdata.sql.IndexInfo;
import cdata.sql.SpInfo;
import java.util.Arrays;
import org.junit.jupiter.api.Test;

class MetadataListsTest {

  private static SpInfo procedure(String catalog, String schema, String name, boolean hidden) {
    return new SpInfo(catalog, schema, name, "PROCEDURE", hidden, null, null);
  }

  @Test
  void proceduresSortByCatalogSchemaAndNameAndAreFoundByName() throws Exception {
    ProcedureInfoList list = new ProcedureInfoList(new SpInfo[] {
        procedure("b", "s", "Run", false), procedure("a", "t", "Load", false),
        procedure("a", "s", "Zap", false), procedure(null, "s", "Any", false)});
    assertFalse(list.isSorted());
    list.sort();
    assertTrue(list.isSorted());

    assertEquals(null, list.getCatalogName(0));
    assertEquals("Zap", list.getProcedureName(1));
    assertEquals("Load", list.getProcedureName(2));
    assertEquals("Run", list.getProcedureName(3));
    assertEquals("t", list.getSchemaByName("LOAD"));
  }

  @Test
  void unknownProcedureIndexOrNameIsAConnectorException() {
    ProcedureInfoList list = new ProcedureInfoList(new SpInfo[] {procedure("a", "s", "Run", false)});
    ConnectorException byIndex = assertThrows(ConnectorException.class, () -> list.getProcedureName(3));
    assertEquals("Invalid procedure index [3].", byIndex.getMessage());
    assertThrows(ConnectorException.class, () -> list.getProcedureByName("Stop"));
  }

  @Test
  void hiddenFilterKeepsOnlyVisibleProcedures() {
    ProcedureInfoList list = new ProcedureInfoList();
    assertTrue(list.matchesFilter(procedure("a", "s", "Run", false), 1001, null, null));
    assertFalse(list.matchesFilter(procedure("a", "s", "Run", true), 1001, null, null));
  }

  @Test
  void indexListFindsEntriesAndReadsTheirExtraInfo() throws Exception {
    IndexInfo pk = new IndexInfo("c", "s", "orders", "pk", "id", true, true, 3, "A", 1,
        Arrays.asList("Clustered", "true"));
    IndexInfo byDate = new IndexInfo("c", "s", "orders", "ix", "placed", false, false, 3, "A", 1, null);
    IndexInfoList list = new IndexInfoList(new IndexInfo[] {pk, byDate});

    assertEquals(1, list.indexOf("c", "s", "orders", "placed"));
    assertEquals(-1, list.indexOf("c", "s", "orders", "total"));
    assertEquals("true", list.getExtraInfo("ID", "clustered"));
    assertEquals("ix", list.getIndexName("placed"));
  }
}
