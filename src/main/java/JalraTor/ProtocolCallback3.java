/*
 * Callback interface, extending SessionBase, for named entries, fields, records and rows, transfer
 * and batch descriptions, status codes with messages or lengths, and flag arrays. It also carries
 * index selection and handle release.
 */
package JalraTor;

public interface ProtocolCallback3 extends SessionBase
{
  public void writeEntry(String name, int index, String value);

  public void writeField(String name, String value);

  public void writeRecord(String name, String key, String value);

  public void writeRow(String name, String key, String value);

  public void writeTransfer(String id, String source, String target, String type, String status, long length);

  public void writeBatch(String name, long size, String type, String source, String target, String owner, String group, String mode, String status);

  public void writeCode(int code, String message);

  public void selectIndex(int index);

  public void writeLength(int code, long length, int flags, String text);

  public void releaseHandle(int handle);

  public void writeFlags(String name, boolean[] flags);
}
