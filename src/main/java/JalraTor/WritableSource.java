/*
 * Marker type that adds no members to ProtocolSink3.
 */
package JalraTor;

public interface WritableSource extends ProtocolSink3 
{
}
