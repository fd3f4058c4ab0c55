/*
 * Adds to ParameterSink2 a bitmap write and two calls that send connection setup data such as
 * host, database, port, credentials and timeout.
 */
package JalraTor;

/**
 * Extends ParameterSink2 with additional write operations.
 */
public interface ProtocolWriter2 extends ParameterSink2 {
    
    void writeBitmap(int bytes, int count, boolean[] format);
    
    void sendRequestHeader(String host, String database, int port, String scheme,
                           String username, String password);
    
    void sendConnectionDetails(String host, String database, String user, int port,
                               String password, String schema, long timeout,
                               String application, String instance, String protocol,
                               boolean traceTcp, String timestamp);
}
