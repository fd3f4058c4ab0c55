/*
 * Declares callbacks for a row: its start and end, column text or name-value pairs, a byte range
 * read, bytes written, and a binary start; extends BlobSink.
 */
package JalraTor;

public interface RowEventListener extends BlobSink
{
   public void onBinaryStart(String name, boolean flag, long size, String type);

   public void onRowStart(int sourceColumn);

   public void onColumnText(int sourceColumn, String columnValue);

   public void onColumnPair(int sourceColumn, String columnValue, String name);

   public void onRangeRead(int sourceColumn, long start, long end, int flags);

   public void onBytesWritten(int sourceColumn, long aNumBytes, int offset, byte[] columnValue);

   public void onRowEnd(int sourceColumn);
}
