package JalraTor;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class RegexWrapperTest {

	@Test
	void eachNamedOptionEnablesItsOwnPatternFlag() {
		assertTrue(new RegexWrapper("abc", RegexWrapper.CASE_INSENSITIVE_FLAG).matches("ABC"));
		assertTrue(new RegexWrapper("a$\\n^b", RegexWrapper.MULTILINE_FLAG).matches("a\nb"));
		assertFalse(new RegexWrapper("a.b", RegexWrapper.MULTILINE_FLAG).matches("a\nb"));
	}
}
