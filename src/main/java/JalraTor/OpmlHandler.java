package JalraTor;

/**
 * Receives what OpmlReader finds in an OPML document: each child of head, and each outline with
 * its nesting level and attributes; others lists the names of the attributes it does not know.
 */
public interface OpmlHandler {
	void onHeadElement(String element, String text);

	void onOutline(int level, String text, String type, String title, String url, String xmlUrl, String htmlUrl,
			String created, String description, String others);
}
