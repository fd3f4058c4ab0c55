/*
 * Empty interface that adds no members to those it inherits from ProtocolSink3.
 */
package JalraTor;

public interface ControlProtocolSink extends ProtocolSink3 {

}
