/*
 * An empty interface that adds only a new type name to ProtocolListener2.
 */
package JalraTor;

public interface MimeDataSource extends ProtocolListener2 {
}
