package JalraTor;

/**
 * Request configuration holding string fields in TextBuffers plus primitive fields. Default values
 * are empty text and zero or false.
 */
public class RequestSettings
  implements Cloneable
{
  private TextBuffer host = new TextBuffer();
  private TextBuffer path = new TextBuffer();
  private TextBuffer scheme = new TextBuffer();
  private TextBuffer username = new TextBuffer();
  private TextBuffer password = new TextBuffer();
  private TextBuffer proxyHost = new TextBuffer();
  private TextBuffer proxyUser = new TextBuffer();
  private TextBuffer proxyPassword = new TextBuffer();
  private TextBuffer token = new TextBuffer();
  private TextBuffer clientId = new TextBuffer();
  private TextBuffer clientSecret = new TextBuffer();
  private TextBuffer redirectUri = new TextBuffer();
  private TextBuffer accessToken = new TextBuffer();
  private TextBuffer refreshToken = new TextBuffer();
  private TextBuffer tenant = new TextBuffer();
  private TextBuffer scope = new TextBuffer();
  private int timeout;
  private boolean secure;
  private TextBuffer cookie = new TextBuffer();
  private TextBuffer header = new TextBuffer();
  private boolean followRedirects;
  private long maxSize;
  private int retries;
  private TextBuffer query = new TextBuffer();
  private boolean verbose;
  private TextBuffer body = new TextBuffer();
  private int port;
  private TextBuffer label = new TextBuffer();
  
  /**
   * reset clears every field, so a new instance starts with all text empty and all numbers zero.
   */
  public RequestSettings()
  {
    reset();
  }
  
  /**
   * Reused instances must call this to drop credentials and tokens from a previous request.
   */
  public void reset()
  {
    this.timeout = 0;
    this.secure = false;
    this.followRedirects = false;
    this.maxSize = 0L;
    this.retries = 0;
    this.verbose = false;
    this.port = 0;
    
    this.host.clear();
    this.path.clear();
    this.scheme.clear();
    this.username.clear();
    this.password.clear();
    this.proxyHost.clear();
    this.proxyUser.clear();
    this.proxyPassword.clear();
    this.token.clear();
    this.clientId.clear();
    this.clientSecret.clear();
    this.redirectUri.clear();
    this.accessToken.clear();
    this.refreshToken.clear();
    this.tenant.clear();
    this.scope.clear();
    this.cookie.clear();
    this.header.clear();
    this.query.clear();
    this.body.clear();
    this.label.clear();
  }
  
  public String getHost()
  {
    return this.host.getValue();
  }
  
  public void setHost(String paramString)
  {
    this.host.setValue(paramString);
  }
  
  public String getPath()
  {
    return this.path.getValue();
  }
  
  public void setPath(String paramString)
  {
    this.path.setValue(paramString);
  }
  
  public String getScheme()
  {
    return this.scheme.getValue();
  }
  
  public void setScheme(String paramString)
  {
    this.scheme.setValue(paramString);
  }
  
  public String getUsername()
  {
    return this.username.getValue();
  }
  
  public void setUsername(String paramString)
  {
    this.username.setValue(paramString);
  }
  
  public String getPassword()
  {
    return this.password.getValue();
  }
  
  public void setPassword(String paramString)
  {
    this.password.setValue(paramString);
  }
  
  public String getProxyHost()
  {
    return this.proxyHost.getValue();
  }
  
  public void setProxyHost(String paramString)
  {
    this.proxyHost.setValue(paramString);
  }
  
  public String getProxyUser()
  {
    return this.proxyUser.getValue();
  }
  
  public void setProxyUser(String paramString)
  {
    this.proxyUser.setValue(paramString);
  }
  
  public String getProxyPassword()
  {
    return this.proxyPassword.getValue();
  }
  
  public void setProxyPassword(String paramString)
  {
    this.proxyPassword.setValue(paramString);
  }
  
  public String getToken()
  {
    return this.token.getValue();
  }
  
  public void setToken(String paramString)
  {
    this.token.setValue(paramString);
  }
  
  public String getClientId()
  {
    return this.clientId.getValue();
  }
  
  public void setClientId(String paramString)
  {
    this.clientId.setValue(paramString);
  }
  
  public String getClientSecret()
  {
    return this.clientSecret.getValue();
  }
  
  public void setClientSecret(String paramString)
  {
    this.clientSecret.setValue(paramString);
  }
  
  public String getRedirectUri()
  {
    return this.redirectUri.getValue();
  }
  
  public void setRedirectUri(String paramString)
  {
    this.redirectUri.setValue(paramString);
  }
  
  public String getAccessToken()
  {
    return this.accessToken.getValue();
  }
  
  public void setAccessToken(String paramString)
  {
    this.accessToken.setValue(paramString);
  }
  
  public String getRefreshToken()
  {
    return this.refreshToken.getValue();
  }
  
  public void setRefreshToken(String paramString)
  {
    this.refreshToken.setValue(paramString);
  }
  
  public String getTenant()
  {
    return this.tenant.getValue();
  }
  
  public void setTenant(String paramString)
  {
    this.tenant.setValue(paramString);
  }
  
  public String getScope()
  {
    return this.scope.getValue();
  }
  
  public void setScope(String paramString)
  {
    this.scope.setValue(paramString);
  }
  
  public int getTimeout()
  {
    return this.timeout;
  }
  
  public void setTimeout(int paramInt)
  {
    this.timeout = paramInt;
  }
  
  public boolean isSecure()
  {
    return this.secure;
  }
  
  public void setSecure(boolean paramBoolean)
  {
    this.secure = paramBoolean;
  }
  
  public String getCookie()
  {
    return this.cookie.getValue();
  }
  
  public void setCookie(String paramString)
  {
    this.cookie.setValue(paramString);
  }
  
  public String getHeader()
  {
    return this.header.getValue();
  }
  
  public void setHeader(String paramString)
  {
    this.header.setValue(paramString);
  }
  
  public boolean isFollowRedirects()
  {
    return this.followRedirects;
  }
  
  public void setFollowRedirects(boolean paramBoolean)
  {
    this.followRedirects = paramBoolean;
  }
  
  public long getMaxSize()
  {
    return this.maxSize;
  }
  
  public void setMaxSize(long paramLong)
  {
    this.maxSize = paramLong;
  }
  
  public int getRetries()
  {
    return this.retries;
  }
  
  public void setRetries(int paramInt)
  {
    this.retries = paramInt;
  }
  
  public String getQuery()
  {
    return this.query.getValue();
  }
  
  public void setQuery(String paramString)
  {
    this.query.setValue(paramString);
  }
  
  public boolean isVerbose()
  {
    return this.verbose;
  }
  
  public void setVerbose(boolean paramBoolean)
  {
    this.verbose = paramBoolean;
  }
  
  public String getBody()
  {
    return this.body.getValue();
  }
  
  public void setBody(String paramString)
  {
    this.body.setValue(paramString);
  }
  
  public int getPort()
  {
    return this.port;
  }
  
  public void setPort(int paramInt)
  {
    this.port = paramInt;
  }
  
  public String getLabel()
  {
    return this.label.getValue();
  }
  
  public void setLabel(String paramString)
  {
    this.label.setValue(paramString);
  }
  
  /**
   * Object.clone is shallow, so a clone shares every TextBuffer with the original. Setting text on
   * one changes the other; use copyFrom for an independent copy.
   */
  @Override
  public Object clone()
    throws CloneNotSupportedException
  {
    return super.clone();
  }
  
  /**
   * Copies values rather than buffers, so the two objects stay independent afterwards. Every field
   * must be listed here; a field added to the class but not here is silently not copied.
   */
  public void copyFrom(RequestSettings paramRequestSettings)
  {
    setHost(paramRequestSettings.getHost());
    setPath(paramRequestSettings.getPath());
    setScheme(paramRequestSettings.getScheme());
    setUsername(paramRequestSettings.getUsername());
    setPassword(paramRequestSettings.getPassword());
    setProxyHost(paramRequestSettings.getProxyHost());
    setProxyUser(paramRequestSettings.getProxyUser());
    setProxyPassword(paramRequestSettings.getProxyPassword());
    setToken(paramRequestSettings.getToken());
    setClientId(paramRequestSettings.getClientId());
    setClientSecret(paramRequestSettings.getClientSecret());
    setRedirectUri(paramRequestSettings.getRedirectUri());
    setAccessToken(paramRequestSettings.getAccessToken());
    setRefreshToken(paramRequestSettings.getRefreshToken());
    setTenant(paramRequestSettings.getTenant());
    setScope(paramRequestSettings.getScope());
    setTimeout(paramRequestSettings.getTimeout());
    setSecure(paramRequestSettings.isSecure());
    setCookie(paramRequestSettings.getCookie());
    setHeader(paramRequestSettings.getHeader());
    setFollowRedirects(paramRequestSettings.isFollowRedirects());
    setMaxSize(paramRequestSettings.getMaxSize());
    setRetries(paramRequestSettings.getRetries());
    setQuery(paramRequestSettings.getQuery());
    setVerbose(paramRequestSettings.isVerbose());
    setBody(paramRequestSettings.getBody());
    setPort(paramRequestSettings.getPort());
    setLabel(paramRequestSettings.getLabel());
  }
}
