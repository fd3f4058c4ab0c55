/*
 * Callback interface receiving parse events: tags, attributes, binary data, comments, processing
 * instructions, text, the declaration and the end of the document.
 */
package JalraTor;

public interface ParseEventHandler {

  void onTag(int mode, String value);

  void onAttribute(String name, int type, String data);

  void onBinary(byte[] b, boolean flag);

  void onComment(int type,String comment);

  void onProcessingInstruction(int mode, String command);

  void onText(String text);

  void endDocument();

  void onDeclaration(byte[] buf, String value,String value2,String value3,boolean[] quotes);

}
