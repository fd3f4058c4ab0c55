package JalraTor;

/**
 * A factory class for constructing proxy objects.
 */
class ProxyFactory {
  /**
   * Creates a proxy with the specified sink registered as its callback.
   * 
   * @param sink
   *          The sink to which received data is to be propagated.
   * @param socket
   *          The object passed on to the proxy.
   */
  public static SinkProxy create(DataSink sink, Object socket) {
    // Callers must handle a null result, which is returned when construction throws.
    return createProxy(sink, socket);
  }

  /**
   * Creates the proxy, returning null if that fails.
   */
  private static SinkProxy createProxy(final DataSink sink, Object socket) {

    try {
      // The anonymous subclass forwards each callback straight to sink.
      return new SslSocketLayer(sink, socket) {

        @Override
        public void transferBytes(byte[] data, String type, String operation, String table,
            boolean[] columnByRowSet) {
          sink.transferBytes(data, type, operation, table, columnByRowSet);
        }

        @Override
        public void copyBytes(byte[] data, String type, String operation, String table, boolean[] columnByRowSet) {
          // copyBytes is routed to sink.transferBytes, not to a separate copy method.
          sink.transferBytes(data, type, operation, table, columnByRowSet);
        }

        @Override
        public void writeString(String data) {
          sink.writeString(data);
        }

        @Override
        public void reportError(ProtocolException ex, Object source, Object target) {
          sink.reportError(ex, source, target);
        }
      };
    } catch (Throwable ex) {
      return null;
    }
  }
}
