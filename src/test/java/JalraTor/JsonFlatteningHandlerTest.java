package JalraTor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.junit.jupiter.api.Test;

class JsonFlatteningHandlerTest {

	private static RowSink collect(final List<String> rows) {
		return new RowSink() {
			public void setNullFlags(int offset, boolean[] value) {
			}

			public void writeRowCount(int rowCount) {
			}

			public void writeField(String comment, int encoding, int length, String text, boolean[] value) {
			}

			public void writeNames(String[] names, boolean[] flags) {
			}

			public void writeLabels(int offset, String[] names) {
			}

			public void writeLob(byte[] columnCount, String fieldName, long text, int length) {
			}

			public void processRow(OperationContext session) throws ConnectorException {
				ResultRow row = session.getSchema();
				StringBuilder text = new StringBuilder();
				for (Object name : new java.util.TreeMap(row.getAttributeMap()).keySet()) {
					int index = ((Integer) row.getAttributeMap().get(name)).intValue();
					if (index < row.getAttributeList().size() && row.getAttributeList().get(index) != null)
						text.append(name).append('=').append(row.getAttributeList().get(index)).append(';');
				}
				rows.add(text.toString());
			}

			public void onRecords(ArrayList<ResultRow> rows) {
			}
		};
	}

	private static OperationContext context() {
		return new ExecutionContext2(new RequestContext(null, null, null));
	}

	@Test
	void aKeyWithAnArrayIndexPicksThatItemOfTheRow() throws Exception {
		List<String> rows = new ArrayList<String>();
		JsonFlatteningHandler handler = new JsonFlatteningHandler(context());
		handler.setOutputHandler(collect(rows));
		Hashtable<String, String> map = new Hashtable<String, String>();
		map.put("/json/orders/items[1]/sku", "secondsku");
		handler.setValueMap(map);
		ArrayList<String> paths = new ArrayList<String>();
		paths.add("/json/orders/items");
		handler.beginPaths("{\"orders\":{\"items\":[{\"sku\":\"a\"},{\"sku\":\"b\"}]}}", paths);
		assertEquals("[sku=a;, secondsku=b;]", rows.toString());
	}

	@Test
	void aMappedObjectIsWrittenWholeWhenItCloses() throws Exception {
		List<String> rows = new ArrayList<String>();
		PathTrackingHandler handler = new PathTrackingHandler(context());
		handler.setOutputHandler(collect(rows));
		Hashtable<String, String> map = new Hashtable<String, String>();
		map.put("/json/orders/id", "id");
		map.put("/json/orders/addr", "addr");
		handler.setValueMap(map);
		ArrayList<String> paths = new ArrayList<String>();
		paths.add("/json/orders");
		handler.beginPaths("{\"orders\":[{\"id\":1,\"addr\":{\"city\":\"x\"}}]}", paths);
		assertEquals(1, rows.size());
		assertEquals(true, rows.get(0).contains("addr={\"city\":\"x\"};"), rows.get(0));
		assertEquals(true, rows.get(0).contains("id=1;"), rows.get(0));
	}
}
