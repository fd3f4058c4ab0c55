package JalraTor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class RegexPatternTest {

	@Test
	void replaceFirstRewritesOnlyTheFirstMatchAndKeepsTheRest() {
		assertEquals("aXb2", RegexPattern.replaceFirst("a1b2", "\\d", "X"));
		assertEquals("key=[v1]; other=v2", RegexPattern.replaceFirst("key=v1; other=v2", "=(v\\d)", "=[$1]"));
	}

	@Test
	void replaceFirstWithoutMatchGivesInputBack() {
		assertEquals("abc", RegexPattern.replaceFirst("abc", "\\d", "X"));
	}
}
