package cdata.sql;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import JalraTor.ConnectorException;
import org.junit.jupiter.api.Test;

class NormalizationOptionTest
{
	@Test
	void enablesTheNamedNormalizationsIgnoringCase() throws Exception
	{
		NormalizationOption option = NormalizationOption.buildNormalizationOption(new String[] {"predicttrue", " RightJoin ", ""});
		assertTrue(option.normalizePredictTrue());
		assertTrue(option.normalizeRightJoin());
		assertFalse(option.normalizeDistinct());
	}

	@Test
	void rejectsAnUnknownName()
	{
		assertThrows(ConnectorException.class, () -> NormalizationOption.buildNormalizationOption(new String[] {"NoSuchRewrite"}));
	}
}
