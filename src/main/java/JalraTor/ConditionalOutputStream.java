/*
 * Forwards written bytes to a sink only when the session holds no value under the key, or holds
 * one the store allows; otherwise bytes are dropped.
 */
package JalraTor;

final class ConditionalOutputStream extends RawWriter
{
  private final ResultSink sink;
  private final String key;
  private final ServerConnectionBase propertyStore;

  public ConditionalOutputStream(String key, ServerConnectionBase propertyStore, ResultSink sink)
  {
    this.key = key;
    this.propertyStore = propertyStore;
    this.sink = sink;
  }

  @Override
  public void writeBytes(byte[] b, int off, int len)
    throws RuntimeException
  {
    // The session is checked again on every write.
    Object value = this.propertyStore.getSession(this.key);
    if ((value == null) || (
      (value != null) && (this.propertyStore.isAllowedSession(this.key)))) {
      this.sink.writeBytes(b, off, len);
    }
  }
}
