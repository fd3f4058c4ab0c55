package JalraTor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;

class PathIndexTest {
    @Test
    void equalPathsShareOneStringWhateverTheHash() {
        for (int algorithm = 1; algorithm <= 2; algorithm++) {
            PathIndex index = new PathIndex(algorithm, 1);
            int hash = index.initialHash();
            StringBuilder path = new StringBuilder();
            for (char ch : "/json/orders".toCharArray()) {
                hash = index.nextHash(hash, ch);
                path.append(ch);
            }
            assertEquals(index.hash("/json/orders"), hash);
            String first = index.intern(path, hash);
            assertSame(first, index.intern(new StringBuilder("/json/orders"), index.hash("/json/orders")));
            assertNotEquals(first, index.intern("/json/order", index.hash("/json/order")));
        }
    }

    @Test
    void pathsWithTheSameHashStayApart() {
        PathIndex index = new PathIndex(1, 0);
        // "Aa" and "BB" have the same polynomial hash.
        assertEquals(index.hash("Aa"), index.hash("BB"));
        assertEquals("Aa", index.intern("Aa", index.hash("Aa")));
        assertEquals("BB", index.intern("BB", index.hash("BB")));
        assertSame(index.intern("Aa", index.hash("Aa")), index.intern(new StringBuilder("Aa"), index.hash("Aa")));
    }
}
