package cdata.sql;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Types;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

import org.junit.jupiter.api.Test;

class ColumnMetadataTest {
    private static ColumnInfo column(List<String> extraInfo) {
        return new ColumnInfo(3, "cat", "dbo", "Orders", "Id", Types.INTEGER, Types.INTEGER, 10, 10, 0,
                false, false, false, false, true, true, true, "order id", null, extraInfo);
    }

    @Test
    void extraInfoIsFoundCaseInsensitivelyAndUnderTheOtherPrefix() {
        ColumnInfo info = column(Arrays.asList("SystemDataType", "int4", "OTHER:Format", "x"));
        assertEquals("int4", info.getExtraInfo("systemdatatype"));
        assertEquals("int4", info.getDataTypeName());
        assertEquals("x", info.getExtraInfo("Format"));
        assertNull(info.getExtraInfo("Missing"));
        assertArrayEquals(new String[] {"SystemDataType", "OTHER:Format"}, info.listExtraInfoNames());
        assertNull(column(null).getDataTypeName());
    }

    @Test
    void mergedExtraInfoReplacesMatchingNamesAndLeavesTheSourceAlone() {
        ColumnInfo source = column(Arrays.asList("IsPseudoColumn", "false"));
        Hashtable<String, String> extra = new Hashtable<String, String>();
        extra.put("ispseudocolumn", "true");
        extra.put("ImplicitItem", "yes");
        ColumnInfo merged = ColumnInfo.createFrom(source, extra);
        assertEquals("true", merged.getExtraInfo("IsPseudoColumn"));
        assertEquals("yes", merged.getExtraInfo("ImplicitItem"));
        assertEquals(2, merged.listExtraInfoNames().length);
        assertEquals("false", source.getExtraInfo("IsPseudoColumn"));
        assertEquals("Id", merged.getColumnName());
        assertTrue(merged.getIsAutoIncrement());
    }

    @Test
    void metaInfoCaseRuleUpperCasesEveryName() {
        MetaInfo meta = new MetaInfo(1, "cat", "dbo", "Orders", "o", "Id", "OrderId", Types.INTEGER, Types.INTEGER, 10, 10, 0,
                false, false, false, true, false, false, false, null, null, null);
        MetaInfo upper = MetaInfo.createFrom(meta, 1);
        assertEquals("CAT", upper.getCatalogName());
        assertEquals("O", upper.getTableAlias());
        assertEquals("ORDERID", upper.getColumnAlias());
        assertSame(meta.getClass(), MetaInfo.createFrom(meta, 0).getClass());
        assertEquals("Orders", MetaInfo.createFrom(meta, 0).getTableName());
    }

    @Test
    void plainColumnsBecomeMetaInfosWithTheirNamesAsAliases() {
        ColumnInfo plain = column(null);
        MetaInfo meta = InfoUtilities.convertToMetaInfo(plain);
        assertEquals("Orders", meta.getTableAlias());
        assertEquals("Id", meta.getColumnAlias());
        assertEquals("order id", meta.getDescription());
        assertSame(meta, InfoUtilities.convertToMetaInfo(meta));
        assertEquals(0, InfoUtilities.convertToMetaInfos(null).length);
    }

    @Test
    void columnFlagsFollowTheBitLayout() {
        assertEquals(0x60, InfoUtilities.buildColumnFlags(true, true, false, false, false, false, false));
        assertEquals(0x1d, InfoUtilities.buildColumnFlags(false, false, true, false, true, true, true));
    }

    @Test
    void unsignedCodesMapBackToTheirSignedTypes() {
        assertEquals(UnsignedDataTypes.UINT_32, UnsignedDataTypes.convertToUnsignedDataType(Types.INTEGER));
        assertEquals(Types.BIGINT, UnsignedDataTypes.convertToSignedDataType(UnsignedDataTypes.convertToUnsignedDataType(Types.BIGINT)));
        assertEquals(Types.VARCHAR, UnsignedDataTypes.convertToUnsignedDataType(Types.VARCHAR));
    }
}
