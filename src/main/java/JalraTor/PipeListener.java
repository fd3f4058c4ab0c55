/*
 * Adds six void callbacks to SessionBase: four take an int place and a string, and one takes bytes
 * with an end flag.
 */
package JalraTor;

public interface PipeListener extends SessionBase
{

  void writeStringAt(int place, String name);

  void writeNamedString(String format, int place, String name);

  void writeBytes(byte[] data, boolean atEnd);

  void replaceStringAt(int place, String name);

  void appendString(int place, String name);

  void flushListener();

}
