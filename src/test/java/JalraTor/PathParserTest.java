package JalraTor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class PathParserTest {

	private static String[] split(String path, boolean atFirst) {
		TextBuffer head = new TextBuffer();
		TextBuffer tail = new TextBuffer();
		PathParser.split(path, head, tail, atFirst);
		return new String[] { head.getText(), tail.getText() };
	}

	@Test
	void containerAndRestSplitAtTheFirstSlash() {
		assertEquals("bucket|dir/file.txt", String.join("|", split("/bucket/dir/file.txt", true)));
		assertEquals("bucket|", String.join("|", split("/bucket", true)));
		assertEquals("|", String.join("|", split("/", true)));
	}

	@Test
	void parentAndNameSplitAtTheLastSlash() {
		assertEquals("a/b|c", String.join("|", split("/a/b/c", false)));
		assertEquals("a|b", String.join("|", split("a/b/", false)));
		assertEquals("|name", String.join("|", split("name", false)));
	}
}
