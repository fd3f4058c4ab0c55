package JalraTor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class SegmentTableTest {

	private static SegmentEntryList.Entry coder(long type, int outputs) {
		SegmentEntryList.Entry entry = new SegmentEntryList.Entry();
		entry.type = type;
		entry.length = outputs;
		return entry;
	}

	@Test
	void unpackSizeIsTheLastOutputNoBindPairConsumes() {
		SegmentTable folder = new SegmentTable();
		assertEquals(0L, folder.lastUnmatchedOffset());

		folder.offsets.add(100L);
		folder.offsets.add(40L);
		PeEntryList.Entry bind = new PeEntryList.Entry();
		bind.id = 1;
		bind.offset = 1;
		folder.peList.add(bind);
		assertEquals(100L, folder.lastUnmatchedOffset());
		assertEquals(0, folder.indexOfPe(1));
		assertEquals(-1, folder.indexOfPe(0));
	}

	@Test
	void outputsAreSummedAndAesMarksTheFolderEncrypted() {
		SegmentTable folder = new SegmentTable();
		assertFalse(folder.containsMarker());
		folder.entries.add(coder(33L, 1));
		folder.entries.add(coder(50528515L, 2));
		assertEquals(3, folder.totalSize());
		assertFalse(folder.containsMarker());
		folder.entries.add(coder(116459265L, 1));
		assertTrue(folder.containsMarker());
	}
}
