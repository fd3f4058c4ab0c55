/*
 * Callback interface receiving named binary data with type, encoding and format, plain text
 * values, and table data as parallel arrays of types, columns, values and formats.
 */
package JalraTor;

public abstract interface ValueCallback
{
  public abstract void writeBinary(String name, byte[] data, String type, String encoding, String format, boolean[] flags);

  public abstract void writeText(String name, String value);

  public abstract void writeTable(String name, String schema, String table, int[] types, String[] columns, String[] values, String[] formats);
}
