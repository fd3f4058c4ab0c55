/*
 * Declares a receiver for values delivered one call at a time: strings and nulls by index or by
 * name, column definitions and details, binary columns and rows, string arrays, single names, ints
 * and long blobs. Implementations decide what each call stores; the interface declares no call
 * order.
 */
package JalraTor;

public interface ParameterSink {
   void setStringAt(int index, String value);

   void setNamedStringAt(int index, String value);

   void setNullAt(int index);

   void setTypedStringAt(int index, String value);

   void setStringByName(String name, String value);

   void setTypedStringByName(String name, String value);

   void setColumnDefinition(String first, String second, String third, String fourth);

   void setColumnDetails(String first, String second, String third, String fourth, String fifth, boolean flag);

   void setBinaryColumn(String first, String second, String third, byte[] data);

   void setBinaryRow(byte[] data, String first, String second, String third, boolean[] flags);

   void setSingleName(String name);

   void setIntValue(int value);

   void setStringArray(String name, String[] values, String type, boolean[] flags);

   void setLongBlob(int index, long length, int offset, byte[] data);
}
