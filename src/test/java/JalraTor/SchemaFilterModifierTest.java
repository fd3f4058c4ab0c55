package JalraTor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import cdata.sql.SqlBuilder;
import cdata.sql.SqlParser;
import org.junit.jupiter.api.Test;

/** The table rewrite that the cache queries run before a statement goes to the cache database. */
class SchemaFilterModifierTest {

	private static String rewrite(String sql, int flags, String catalog, String schema, int maxNameLength) throws Exception {
		SqlParser parser = SqlParser.Parse(sql);
		SchemaFilterModifier modifier = new SchemaFilterModifier();
		modifier.setQualifyFlags(flags);
		modifier.setDefaultCatalog(catalog);
		modifier.setDefaultSchema(schema);
		modifier.setMaxNameLength(maxNameLength);
		modifier.modify(parser);
		return new SqlBuilder(null).build(parser.getStatement());
	}

	@Test
	void missingPartsAreFilledAndUnwantedPartsDroppedInEveryTableOfTheStatement() throws Exception {
		assertEquals("SELECT * FROM \"s\".\"orders\" \"o\" INNER JOIN \"s\".\"items\" ON \"o\".\"id\" = \"items\".\"id\"",
				rewrite("SELECT * FROM orders o JOIN items ON o.id = items.id", SchemaFilterModifier.ALL_FLAGS, null, "s", 0));
		assertEquals("SELECT (SELECT max(\"id\") FROM \"c\".\"s\".\"items\") AS \"m\" FROM \"c\".\"dbo\".\"orders\""
				+ " WHERE \"id\" IN (SELECT \"id\" FROM \"c\".\"s\".\"lines\")",
				rewrite("SELECT (SELECT max(id) FROM items) AS m FROM dbo.orders WHERE id IN (SELECT id FROM lines)",
						SchemaFilterModifier.ALL_FLAGS, "c", "s", 0));
		assertEquals("SELECT * FROM \"orde\" \"orders\"", rewrite("SELECT * FROM crm.dbo.orders", SchemaFilterModifier.NAME_FLAG, "c", "s", 4));
		assertEquals("SELECT * FROM \"orders\"", rewrite("SELECT * FROM orders", SchemaFilterModifier.ALL_FLAGS, null, null, 0));
	}
}
