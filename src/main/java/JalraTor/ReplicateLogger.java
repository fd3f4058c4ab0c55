package JalraTor;

/**
 * Receives the events that an EDI reader or translator core passes on to the object it works for
 * (EdiDocument, EdiSettings, DataFormatConfig, DocumentConverter, DocumentOptions) while it reads or
 * writes a document.
 */
public interface ReplicateLogger
{
	void onStartElement(String tag, String name,
		int index, String value);

	void onStartGroup(String tag, String name,
        String value);
	void onFinish();
	void onEndElement(String tag, String name,
            int index, String value);
	void onError(int code, String message);
	void onWarning(String code, String message);
	void onStartInterchange(String tag, String name, String version,
		String value);
	void onEndGroup(String tag, String name,
        String value);
	void onSegment(String tag, String name,
        String value);
	void onLog(String message);
	void onEndInterchange(String tag, String name, String version,
            String value);
	void onValidationError(int code, String message,
		int line, String segment, String element,
		String component, String value, int position);
}
