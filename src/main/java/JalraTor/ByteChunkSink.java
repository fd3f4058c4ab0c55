/*
 * Declares a byte-output session: regular and raw chunk writes, flush, close, a status code with
 * text, and metadata-row writes.
 */
package JalraTor;

public interface ByteChunkSink extends SessionBase {

    public void write(byte[] data, int pos, int size);

    public void writeRaw(byte[] data, int pos, int size);
    
    public void flush();
    
    public void close();
    
    void setStatus(int statusCode, String statusTxt);

    public void writeMetaRow(byte[] writebuf, 
    		String tableName, String constrainName, String columnName, boolean[] boolval);
}
