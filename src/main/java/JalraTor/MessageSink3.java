/*
 * Output callback interface for writing lines, rows, blobs and notes; every method returns void.
 */
package JalraTor;

public interface MessageSink3 {

  public void writeLine(int count, String message);

  public void writeRow(String schema, String group, String nativeType, String rdr);

  public void writeBlob(String chunk, String data, String value, byte[] b);

  public void writeNote(int interval, String log, String linkTo);

}
