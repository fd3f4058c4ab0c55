package JalraTor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class ColumnSet3Test {

    @Test
    void aDistinctSetTakesTheReferencedSetLessTheCodeListsValues() {
        CodeList codes = new CodeList();
        codes.addValue("A");
        codes.addValue("B");
        ColumnSet3 base = new ColumnSet3();
        base.setColumnIndex(1);
        base.addName("A", false);
        base.addName("C", false);
        ColumnSet3 derived = new ColumnSet3();
        derived.setColumnIndex(2);
        derived.setSortIndex(1);
        derived.setDistinct(true);
        derived.addName("D", false);
        codes.addQualifiedList(base);
        codes.addQualifiedList(derived);
        assertEquals(Arrays.asList("C"), derived.getResolvedNames());
        assertEquals(Arrays.asList("A", "C"), codes.getColumnSet(1).getResolvedNames());
    }

    @Test
    void matchItemsMatchByStartInModeZeroAndByPartOtherwise() {
        ColumnSet3 set = new ColumnSet3();
        assertFalse(set.hasMatch("850", "beg", 2, 1, 0));
        set.addMatchItem(new MatchItem(0, "850", "", 2, 1, 0));
        set.addMatchItem(new MatchItem(1, "", "n1", 0, 3, 0));
        assertTrue(set.hasMatch("850", "beg", 2, 1, 0));
        assertFalse(set.hasMatch("850", "beg", 3, 1, 0));
        assertTrue(set.hasMatch("810", "n1", 9, 3, 0));
        assertFalse(set.hasMatch("810", "n1", 9, 3, 1));
    }
}
