package JalraTor;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class ItemAdapterTest {

  @Test
  void refusesEveryWriteUnlessWritable() {
    ItemAdapter row = new ItemAdapter(new RowKey());
    assertThrows(ItemReadOnlyException.class, () -> row.setAttribute("a", "1"));
    assertThrows(ItemReadOnlyException.class, () -> row.appendAttribute("a", "1"));
    assertThrows(ItemReadOnlyException.class, () -> row.removeAttribute("a"));
  }

  @Test
  void setAttributeGivesBareNamesTheNamespacePrefixButPutAttributeDoesNot() throws Exception {
    ItemAdapter row = new ItemAdapter(new RowKey(), true);
    row.setNamespace("ns");
    row.setAttribute("id", "1");
    row.putAttribute("code", "2");
    row.setAttribute("other:x", "3");
    assertEquals("1", row.getAttribute("ns:id"));
    assertEquals("2", row.getAttribute("code"));
    assertArrayEquals(new String[] { "ns:id", "code", "other:x" }, row.getAllNames());
  }

  @Test
  void setAttributeReplacesWhileAppendAttributeAddsAValue() throws Exception {
    ItemAdapter row = new ItemAdapter(new RowKey(), true);
    row.setAttribute("a", "1");
    row.setAttribute("a", "2");
    assertEquals(1, row.getAttributeCount("a"));
    row.appendAttribute("a", "3");
    assertEquals(2, row.getAttributeCount("a"));
    assertEquals("3", row.getAttributeAt("a", 1));
    row.setAttributeAt("a", "4", 1);
    assertEquals("2", row.getAttributeAt("a", 0));
    assertEquals("4", row.getAttributeAt("a", 1));
  }

  @Test
  void copiesOnlyFromAnotherItem() throws Exception {
    ItemAdapter source = new ItemAdapter(new RowKey(), true);
    source.setAttribute("a", "1");
    ItemAdapter target = new ItemAdapter(new RowKey(), true);
    target.copyFrom(source);
    assertEquals("1", target.getAttribute("a"));
    assertThrows(ConnectorException.class, () -> target.copyFrom(new InMemoryDataItem()));
  }

  @Test
  void inMemoryItemFoldsNamesToLowerCaseAndReplacesOrAppendsByIndex() throws Exception {
    InMemoryDataItem row = new InMemoryDataItem();
    row.setAttribute("Name", "a");
    row.setAttributeAt("NAME", "b", 5);
    row.setAttribute("name", "c");
    assertEquals("c", row.getAttributeAt("name", 0));
    assertEquals("b", row.getAttributeAt("name", 1));
    assertEquals("", row.getAttribute("missing"));
    assertThrows(ConnectorException.class, () -> row.putAttribute("a", "1"));
  }
}
