/*
 * Mutable holder pairing raw bytes with their content type; the setter keeps the given array
 * reference rather than a copy.
 */
package JalraTor;

public class BinaryContent {

    private byte[] data;
    private String contentType;

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }
}
