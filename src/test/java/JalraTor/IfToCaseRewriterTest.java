package JalraTor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import cdata.sql.NormalizationOption;
import cdata.sql.SqlBuilder;
import cdata.sql.SqlParser;

import org.junit.jupiter.api.Test;

/**
 * The CoreFunctionSubstitute normalization (SqlParser.normalize), which expands the conditional
 * functions into CASE.
 */
class IfToCaseRewriterTest {

	@Test
	void conditionalFunctionsExpandIntoCase() throws Exception {
		SqlParser parser = SqlParser.Parse("SELECT COALESCE(a, b, 0) AS x, IF(a > 1, 'y', 'n'), IIF(a > 1, 'y', 'n'), NULLIF(a, 0), COALESCE(a)"
			+ " FROM t WHERE COALESCE(a, 1) = 1");
		SqlParser.normalize(parser, null, NormalizationOption.buildNormalizationOption(new String[] {"CoreFunctionSubstitute"}));
		assertEquals("SELECT CASE WHEN \"a\" IS NOT NULL THEN \"a\" WHEN \"b\" IS NOT NULL THEN \"b\" ELSE 0 END AS \"x\","
				+ " CASE WHEN \"a\" > 1 THEN 'y' ELSE 'n' END, CASE WHEN \"a\" > 1 THEN 'y' ELSE 'n' END,"
				+ " CASE WHEN \"a\" IS NULL AND 0 IS NULL THEN NULL WHEN \"a\" IS NULL OR 0 IS NULL THEN \"a\" WHEN \"a\" <> 0 THEN \"a\" ELSE NULL END,"
				+ " COALESCE(\"a\") FROM \"t\" WHERE CASE WHEN \"a\" IS NOT NULL THEN \"a\" ELSE 1 END = 1",
			SqlBuilder.createBuilder().build(parser.getStatement()));
	}
}
