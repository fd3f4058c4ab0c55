package cdata.sql;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class NormalizationOptionTest
{
	@Test
	void enablesTheNamedNormalizationsIgnoringCaseAndPassesOverOthers()
	{
		NormalizationOption option = NormalizationOption.buildNormalizationOption(new String[] {"predicttrue", " RightJoin ", "", "NoSuchRewrite"});
		assertTrue(option.normalizePredictTrue());
		assertTrue(option.normalizeRightJoin());
		assertFalse(option.normalizeDistinct());
	}
}
