package JalraTor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ColumnFlattenerTest {

	@Test
	void aGivenNameNamesTheColumnAndAMissingOneIsDerived() throws Exception {
		ColumnFlattener flattener = new ColumnFlattener();
		flattener.beginGroup("/json/orders");
		flattener.addColumn("/json/orders/id", "orderid", "1");
		flattener.addColumn("/json/orders/total", "9");
		assertEquals(Integer.valueOf(0), flattener.getColumnIndex().get("orderid"));
		assertTrue(flattener.getColumnIndex().containsKey("total"), flattener.getColumnIndex().toString());
	}

	@Test
	void aClosedRecordIsHandedOnWithItsValues() throws Exception {
		ColumnFlattener flattener = new ColumnFlattener();
		flattener.beginGroup("/json/orders");
		flattener.addColumn("/json/orders/id", "id", "1");
		flattener.addColumn("/json/orders/name", "name", "x");
		flattener.exitGroup();
		assertTrue(flattener.hasPendingRows());
		assertEquals("[1, x]", flattener.nextPendingRow().toString());
	}

	@Test
	void aNullLeftByTheLastDocumentIsGoneAfterReset() throws Exception {
		ColumnFlattener flattener = new ColumnFlattener();
		flattener.addColumn("/json/id", "id", null);
		flattener.reset();
		flattener.beginGroup("/json/orders");
		flattener.addColumn("/json/id", "id", "2");
		flattener.exitGroup();
		assertEquals("[2]", flattener.nextPendingRow().toString());
	}
}
