/*
 * Marker interface that extends EventSink6 and adds no members of its own.
 */
package JalraTor;

public interface MimeContainer extends EventSink6
{
}
