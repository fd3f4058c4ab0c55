/*
 * Declares write calls for parameter values by index, by name, or by name plus index, along with
 * nulls, pairs, flag arrays, column details, ints and long blobs, and inherits BlobSink's calls;
 * the interface declares no call order.
 */
package JalraTor;

public interface ParameterWriter extends BlobSink {
   void writeStringAt(int index, String value);

   void writeIndexedString(String name, int index, String value);

   void writeNamedStringAt(int index, String value);

   void writeNullAt(int index);

   void writeTypedStringAt(int index, String value);

   void writeStringByName(String name, String value);

   void writePairAt(int index, String first, String second);

   void writeFlags(String name, boolean[] flags);

   void writeColumnDetails(String first, String second, String third, String fourth, String fifth, boolean flag);

   void writeIntValue(int value);

   void writeNamedIndexed(String name, int index, String value);

   void writeLongBlob(int index, long length, int offset, byte[] data);
}
