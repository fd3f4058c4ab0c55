package cdata.sql;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class RebuildOptionsTest
{
	@Test
	void quotesEachPartAndDoublesEmbeddedCloseQuotes()
	{
		assertEquals("[dbo].[my]]t]", RebuildOptions.SQL.quoteIdentifierWithDot("dbo.my]t"));
		assertEquals("`a``b`", RebuildOptions.MySQL.quoteIdentifier("a`b"));
		assertArrayEquals(new String[] {"\"", "\""}, RebuildOptions.SQLite.getOpenCloseQuote());
	}

	@Test
	void writesParametersInTheTargetsForm()
	{
		assertEquals("?", RebuildOptions.SQLite.formatParameter("@p1"));
		assertEquals(":p1", RebuildOptions.Oracle.formatParameter("@p1"));
		assertEquals("@p1", RebuildOptions.SQL.formatParameter("@p1"));
		assertEquals("$p1", new RebuildOptions("\"%s\"", "$", true, false, true, false, false).formatParameter("@p1"));
	}

	@Test
	void aCloneChangesApartFromTheShared()
	{
		RebuildOptions copy = RebuildOptions.MySQL.clone();
		copy.setUseLimit(false);
		assertEquals(true, RebuildOptions.MySQL.getUseLimit());
		assertEquals(false, copy.getUseLimit());
	}
}
