package JalraTor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;

import org.junit.jupiter.api.Test;

class KeyOrderComparatorTest {

	@Test
	void sortsColumnNamesByTheirPositionInTheColumnMap() {
		HashMap<String, Integer> columnMap = new HashMap<String, Integer>();
		columnMap.put("name", 2);
		columnMap.put("id", 0);
		columnMap.put("created", 1);
		columnMap.put("total", 10);

		KeyOrderComparator sorter = new KeyOrderComparator(columnMap);
		sorter.sort();

		assertTrue(sorter.isSorted());
		assertEquals(4, sorter.size());
		assertEquals("id", sorter.get(0));
		assertEquals("created", sorter.get(1));
		assertEquals("name", sorter.get(2));
		assertEquals("total", sorter.get(3));
	}
}
