package JalraTor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class As2SettingsTest {

	@Test
	void urlSegmentKeepsSpacesAndEscapesATrailingDot() {
		assertEquals("a b%2A%2E", As2Settings.encodeUrlSegment("a b*."));
		assertEquals("x%2Fy.z", As2Settings.encodeUrlSegment("x/y.z"));
	}
}
