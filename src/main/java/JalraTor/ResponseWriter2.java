/*
 * Declares output calls that write named fields, flags, properties, entries, records, column sets,
 * key-value pairs, raw text and byte data to a response.
 */
package JalraTor;

public interface ResponseWriter2 {
  void writeField(String name, int index, String value);
  
  void writeFlags(String name, int index, boolean[] flags);
  
  void writeBytes(String name, byte[] data, boolean flag);
  
  void writeProperty(String name, int index, String value);
  
  void writeEntry(String name, int index, String value);
  
  void write(String text);
  
  void writeRecord(String name, byte[] data, String firstText, String secondText, String thirdText, boolean[] flags);
  
  void writeColumns(String name, String firstText, String secondText, int[] codes, String[] firstValues, String[] secondValues, String[] thirdValues);
  
  void writePair(String key, String value);
}
