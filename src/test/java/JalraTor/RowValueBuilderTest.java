package JalraTor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cdata.sql.IExtraInfo;
import java.util.Arrays;
import java.util.List;
import org.junit.jupiter.api.Test;

class RowValueBuilderTest {
    private static IExtraInfo info(List<String> pairs) {
        return new IExtraInfo() {
            public String getExtraInfo(String name) {
                return pairs.get(pairs.indexOf(name) + 1);
            }

            public String[] listExtraInfoNames() {
                String[] names = new String[pairs.size() / 2];
                for (int i = 0; i < names.length; i++)
                    names[i] = pairs.get(2 * i);
                return names;
            }
        };
    }

    @Test
    void extraInfoSurvivesTheCacheTextWithSeparatorsAndNulls() {
        List<String> pairs = Arrays.asList("Type", "a=b;c\\d", "IsKey", null, "Empty", "");
        RowValueBuilder builder = new RowValueBuilder();
        String text = builder.build(info(pairs));
        assertEquals("Type=a\\=b\\;c\\\\d;IsKey;Empty=", text);
        assertEquals(pairs, builder.parse(text));
    }

    @Test
    void noTextGivesNoExtraInfo() {
        assertTrue(new RowValueBuilder().parse(null).isEmpty());
        assertTrue(new RowValueBuilder().parse("").isEmpty());
    }
}
