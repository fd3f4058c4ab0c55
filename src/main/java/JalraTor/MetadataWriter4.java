/*
 * Extends EventWriter with seven write methods that take different mixes of integer codes, string
 * identifiers and a text, string-array or byte-array payload.
 */
package JalraTor;

public interface MetadataWriter4 extends EventWriter {
    void writeText(int errorCode, String text);

    void writeNamed(String name, int type, String text);

    void writeFlag(int flag, String text);

    void writeFive(int index, String requestId, String operationId, String err, String text);

    void writeArray(int index, String process, String result, String err, String[] records);

    void writeBlob(int version, String requestId, String operationId, String err, long error, int flag, byte[] records);

    void writeFour(int index, String requestId, String operationId, String err);
}
