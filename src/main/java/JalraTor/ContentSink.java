package JalraTor;

/**
 * Takes a document as text, whole or in chunks, between startDocument and endDocument.
 */
public interface ContentSink {
    void startDocument();

    void writeAll(char[] cbuf) throws Exception;

    void writeRange(char[] cbuf, int off, int len) throws Exception;

    void endDocument() throws Exception;
}
