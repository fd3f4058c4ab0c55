package JalraTor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import cdata.sql.IResultSet;

class XmlStreamTableTest {

	@Test
	void nameAndValuePairsBecomeTheColumnsOfEachRow() throws Exception {
		final List<String> rows = new ArrayList<String>();
		XmlStreamTable table = new XmlStreamTable(new ExecutionContext2(new RequestContext(null, null, null)));
		table.setRowRepeatElement("/rows/row");
		table.setColumnNamePath("/rows/row/field/name");
		table.setColumnValuePath("/rows/row/field/value");
		table.setRowListener(new RowListener() {
			public void accept(IResultSet row) {
			}

			public void onRow(OperationContext context) throws Exception {
				ResultRow row = context.getSchema();
				rows.add(row.getAttributeMap() + " " + row.getAttributeList());
			}

			public void finish(boolean success) {
			}
		});
		table.parseDocument("<rows><row><field><name>id</name><value>1</value></field>"
				+ "<field><name>nm</name><value>x</value></field></row>"
				+ "<row><field><name>id</name><value>2</value></field></row></rows>");
		assertEquals(2, rows.size());
		assertEquals("{id=0, nm=1} [1, x]", rows.get(0));
		assertEquals("[2, null]", rows.get(1).substring(rows.get(1).indexOf('[')));
	}
}
