/*
 * Contract for appending text to a buffer and storing named byte arrays.
 */
package JalraTor;

interface StreamWriter
{
    boolean appendIfAbsent(StringBuffer buffer, String text);
    void putBytes(String name, byte[] bytes);
}
