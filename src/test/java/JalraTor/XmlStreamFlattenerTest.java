package JalraTor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class XmlStreamFlattenerTest {

	@Test
	void eachRowElementIsFlattenedIntoOneRow() throws Exception {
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
		XmlStreamFlattener flattener = new XmlStreamFlattener(context);
		flattener.setRootPath("/rows/row");
		flattener.setMaxRepeat(-1);
		flattener.setMultiLine(false);
		flattener.parseDocument("<rows><row><name>x</name><addr><city>c</city></addr><tag>a</tag><tag>b</tag></row>"
				+ "<row><name>y</name></row></rows>");
		assertEquals(2, rows.size());
		assertEquals("name=x;addr/city=c;tag[0]=a;tag[1]=b;tag=ab;", rows.get(0));
		assertEquals("name=y;", rows.get(1));
	}
}
