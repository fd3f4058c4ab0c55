/*
 * Receives result set content through separate calls: column names with flags, per-column null
 * flags, the row count, rows, and binary blocks.
 */
package JalraTor;

public interface ResultSetSink2 {
  void setNullFlags(int paramInt, boolean[] paramArrayOfboolean);
  
  void setRowCount(int paramInt);
  
  void addRow(String paramString1, int paramInt1, int paramInt2, String paramString2, boolean[] paramArrayOfboolean);
  
  void setColumnNames(String[] paramArrayOfString, boolean[] paramArrayOfboolean);
  
  void addBlock(byte[] paramArrayOfbyte, String paramString, long paramLong, int paramInt);
}
