package JalraTor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.junit.jupiter.api.Test;

class NestedResultBuilderTest {

	@Test
	void mappedPathsAttributesAndIndexedRepeatsFillEachRow() throws Exception {
		final RequestContext request = new RequestContext(null, null, null);
		final List<String> rows = new ArrayList<String>();
		ExecutionContext2 context = new ExecutionContext2(request) {
			public void commit() throws ConnectorException {
				RowKey item = request.getCurrentItem();
				StringBuilder row = new StringBuilder();
				for (Object name : item.getAttributeNames("*"))
					row.append(name).append('=').append(item.getAttribute((String) name)).append(';');
				rows.add(row.toString());
				super.commit();
			}
		};
		NestedResultBuilder builder = new NestedResultBuilder(context);
		builder.setRowPath("/rows/row");
		Hashtable<String, String> mappings = new Hashtable<String, String>();
		mappings.put("/rows/row/name", "name");
		mappings.put("/rows/row/tag[1]", "secondtag");
		mappings.put("/rows/row@id", "id");
		builder.loadMappings(mappings);
		builder.parseDocument("<rows><title>T</title><row id=\"7\"><name>x</name><addr><city>c</city></addr>"
				+ "<tag>a</tag><tag>b</tag></row><row id=\"8\"><name>y</name></row></rows>");
		assertEquals(2, rows.size());
		assertEquals("id=7;name=x;addr/city=c;tag=b;secondtag=b;", rows.get(0));
		assertEquals("id=8;name=y;", rows.get(1));
	}
}
