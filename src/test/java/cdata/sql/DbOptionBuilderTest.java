package cdata.sql;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class DbOptionBuilderTest
{
	@Test
	void readsTextValuesAsTheTypeAsked()
	{
		DbOptionBuilder builder = new DbOptionBuilder()
			.config(DbOptions.SupportsMultipleSchemas, "TRUE")
			.config(DbOptions.RetryWaitTime, " 250 ")
			.config(DbOptions.ServerSideFunctions, "A, B ,C");
		assertTrue(builder.getConfigAsBoolean(DbOptions.SupportsMultipleSchemas, false));
		assertEquals(250, builder.getConfigAsInteger(DbOptions.RetryWaitTime));
		assertArrayEquals(new String[] {"A", "B", "C"}, builder.getConfigAsStringArray(DbOptions.ServerSideFunctions));
	}

	@Test
	void unsetOrUnreadableValuesGiveTheDefaults()
	{
		DbOptionBuilder builder = new DbOptionBuilder().config(DbOptions.MaximumRequestRetries, "many");
		assertEquals(-1, builder.getConfigAsInteger(DbOptions.MaximumRequestRetries));
		assertEquals(5, builder.getConfigAsInteger(DbOptions.MaxCachePageCount, 5));
		assertNull(builder.getConfigAsStringArray(DbOptions.PseudoColumns));
		assertEquals("x", builder.getConfigAsString(DbOptions.CultureName, "x"));
	}
}
