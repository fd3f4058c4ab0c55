/*
 * An empty interface that adds only a new type name to ProtocolSink3.
 */
package JalraTor;

public interface MimePartSource extends ProtocolSink3 {
}
