/*
 * Adds no members of its own and only names an EventSink6 subtype.
 */
package JalraTor;

public interface EncryptionHandler extends EventSink6
{

}
