/*
 * Output callbacks for typed text, attributes, namespaced elements, binary values and named sets
 * of boolean flags.
 */
package JalraTor;

public interface ValueWriter {
   void writeText(int type, String text);

   void writeAttribute(String name, String value);

   void writeElement(String name, String namespace, String type, String value);

   void writeBinary(String name, String namespace, String type, byte[] data);

   void writeFlags(String name, String[] names, String type, boolean[] values);
}
