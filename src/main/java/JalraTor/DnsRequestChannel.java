/*
 * Sends DNS queries over HTTP as set by a DohResolver and hands each answer to that resolver.
 * writeChunk builds the URL, body and headers for the resolver's mode, sends the request, then
 * passes the response bytes to config.handleData through a per-endpoint ByteQueue. Error, message
 * and block callbacks are forwarded to a RecordSink2 listener when one was given. begin, abort and
 * finish pass straight to the HttpRequest superclass.
 */
package JalraTor;

import java.util.Hashtable;

class DnsRequestChannel
  extends HttpRequest
  implements StreamHandler
{
  private DohResolver config = null;
  private RecordSink2 listener = null;
  /**
   * Maps "host:port" to a ByteQueue for that endpoint; setEndOfInput replaces it with an empty
   * table.
   */
  private Hashtable pending = new Hashtable();
  
  private boolean active = false;
  
  public DnsRequestChannel(Object paramObject1, Object paramObject2, DohResolver paramDohResolver)
  {
    super(null, paramObject2);
    
    setPersistent(true);
    
    this.config = paramDohResolver;
    // Any first argument that is not a RecordSink2 leaves listener null, and every callback is
    // then dropped.
    if ((paramObject1 instanceof RecordSink2)) {
      this.listener = ((RecordSink2)paramObject1);
    }
  }
  
  @Override
  public boolean hasMore()
  {
    return this.active;
  }
  
  @Override
  public void setEndOfInput(boolean paramBoolean)
  {
    // Raises error 104 when switching on while already active. Switching off is always accepted,
    // and each call reapplies the resolver's timeout.
    if ((hasMore()) && (paramBoolean)) {
      throw new DriverException2(104, "Control is already Active.");
    }
    setTimeout(this.config.getTimeout());
    
    this.active = paramBoolean;
    this.pending = new Hashtable();
  }
  
  @Override
  public void writeChunk(byte[] paramArrayOfByte)
    throws DriverException2
  {
    // Null or empty input sends nothing.
    if ((paramArrayOfByte == null) || (paramArrayOfByte.length == 0)) {
      return;
    }
    int i = paramArrayOfByte.length;
    // Mode 0: POST wire format, 1: GET with encoded query, 2: GET with JSON API
    if (this.config.getMode() == 0)
    {
      setUrl(this.config.getUrl());
      
      setPostData(paramArrayOfByte, 0, i);
      
      setContentType("application/dns-message");
      setAccept("application/dns-message");
      
      setHttpMethod(2);
    }
    else if (this.config.getMode() == 1)
    {
      // The query is base64url encoded, and trailing '=' padding is trimmed from the whole URL;
      // e.g. "...?dns=AAAB==" becomes "...?dns=AAAB".
      setUrl(StringUtils3.trimEnd(this.config.getUrl() + "?dns=" + StringUtils3.toBase64Url(paramArrayOfByte), new char[] { '=' }));
      
      setAccept("application/dns-message");
      
      setHttpMethod(1);
    }
    else if (this.config.getMode() == 2)
    {
      // The query bytes are not used in this mode; name and type come from the resolver.
      setUrl(this.config.getUrl() + "?name=" + this.config.getName() + "&ct=application/dns-json&do=false&cd=1&type=" + this.config.getType());
      
      setHttpMethod(1);
    }
    // The request is sent first, so getResponseData holds its answer. Send failures are swallowed.
    try
    {
      sendRequest(false, false);
    }
    catch (DriverException2 localDriverException2) {}
    // For a mode outside 0 to 2 no URL or method is set here, so whatever the request already
    // holds is sent.
    sendChunk(getResponseData(), getRemoteHost(), getRemotePort());
  }
  
  /**
   * Appends the bytes to this endpoint's queue, passes the whole buffered content to the resolver,
   * then empties the queue. Each call therefore delivers only the bytes just given.
   */
  private void sendChunk(byte[] paramArrayOfByte, String paramString, int paramInt)
  {
    String str = paramString + ":" + paramInt;
    
    ByteQueue localByteQueue = null;
    if (!this.pending.containsKey(str))
    {
      localByteQueue = new ByteQueue();
      MapUtil.put(this.pending, str, localByteQueue);
    }
    else
    {
      localByteQueue = (ByteQueue)MapUtil.get(this.pending, str);
    }
    localByteQueue.append(paramArrayOfByte);
    this.config.handleData(localByteQueue.toByteArray(), paramString, paramInt);
    localByteQueue.clear();
  }
  
  @Override
  public void onError(int paramInt, String paramString)
  {
    if (this.listener != null) {
      this.listener.onError(paramInt, paramString);
    }
  }
  
  @Override
  public void onMessage(String paramString)
  {
    if (this.listener != null) {
      this.listener.onMessage(getRemoteHost(), getRemotePort(), paramString);
    }
  }
  
  @Override
  public void onBlock(byte[] paramArrayOfByte, String paramString1, String paramString2, String paramString3, boolean[] paramArrayOfBoolean)
  {
    if (this.listener != null) {
      this.listener.onBlock(getRemoteHost(), getRemotePort(), paramArrayOfByte, paramString1, paramString2, paramString3, paramArrayOfBoolean);
    }
  }
  
  @Override
  public void begin()
  {
    super.startRequest();
  }
  
  @Override
  public void abort()
  {
    super.abortRequest();
  }
  
  @Override
  public void finish()
  {
    super.finishRequest();
  }
}
