/*
 * Declares an interface that adds no members to ProtocolSink3.
 */
package JalraTor;

public interface MarkerType extends ProtocolSink3
{

}
