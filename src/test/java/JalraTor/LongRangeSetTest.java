package JalraTor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Vector;

import org.junit.jupiter.api.Test;

class LongRangeSetTest {

	private static String ranges(LongRangeSet set) {
		StringBuilder text = new StringBuilder();
		for (Object node : set.getRanges()) {
			text.append('[').append(((LongRangeNode) node).start).append(',').append(((LongRangeNode) node).end).append(']');
		}
		return text.toString();
	}

	@Test
	void addingTheGapBetweenTwoRangesMergesThem() {
		LongRangeSet set = new LongRangeSet();
		for (long v : new long[] { 1, 2, 3, 5, 6 }) {
			assertTrue(set.add(v));
		}
		assertEquals("[1,3][5,6]", ranges(set));
		assertFalse(set.add(2));
		assertTrue(set.add(4));
		assertEquals("[1,6]", ranges(set));
		assertTrue(set.add(0));
		assertTrue(set.add(9));
		assertEquals("[0,6][9,9]", ranges(set));
	}

	@Test
	void removingASpanSplitsTheRangeAndReportsWhatWasRemoved() {
		LongRangeSet set = new LongRangeSet();
		for (long v = 1; v <= 10; v++) {
			set.add(v);
		}
		Vector removed = set.removeRanges(new long[] { 4, 6 });
		assertEquals("[1,3][7,10]", ranges(set));
		assertEquals(2, removed.size());
		assertEquals(4L, ((Number) removed.get(0)).longValue());
		assertEquals(6L, ((Number) removed.get(1)).longValue());
	}
}
