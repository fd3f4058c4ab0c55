package JalraTor;

/**
 * A MimeHandler told of each part as its file opens: the file name and content type, and whether
 * the name was missing, changed to make it safe, or cut short. Throwing rejects the part.
 */
public interface MimePartHandler extends MimeHandler {
	void handlePart(String fileName, String contentType, boolean noFileName, boolean fileNameModified,
			boolean fileNameTruncated) throws ProtocolException;
}
