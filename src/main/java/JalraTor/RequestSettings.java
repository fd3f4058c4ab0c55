/*
 * A mutable holder for HTTP request and connection settings: host and path, credentials, proxy,
 * OAuth-style tokens, timeouts, redirects, size limit, retries, cookie, header, query, body, port
 * and label. Each of the 21 string settings lives in its own TextBuffer, and the 7 numeric and
 * boolean settings are plain fields. The constructor calls reset, so a new instance starts with
 * every setting empty, zero or false. copyFrom copies values into this instance's own buffers,
 * whereas clone shares them.
 */
package JalraTor;

public class RequestSettings
  implements Cloneable
{
  /**
   * Each TextBuffer is created once and never replaced. Setters and reset change its contents, so
   * other code holding a buffer sees those changes.
   */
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
  /**
   * The primitive settings get their starting values from reset rather than from field
   * initializers.
   */
  private int timeout;
  private boolean secure;
  private TextBuffer cookie = new TextBuffer();
  private TextBuffer header = new TextBuffer();
  private boolean followRedirects;
  /**
   * Kept as a long, unlike the other numeric settings.
   */
  private long maxSize;
  private int retries;
  private TextBuffer query = new TextBuffer();
  private boolean verbose;
  private TextBuffer body = new TextBuffer();
  private int port;
  private TextBuffer label = new TextBuffer();
  
  public RequestSettings()
  {
    reset();
  }
  
  /**
   * Reuses the existing buffers by clearing them instead of creating new ones. Any new field must
   * be added here and in copyFrom, or it will survive reset and be skipped when copying.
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
    
    // All 21 TextBuffer fields are cleared below, in declaration order.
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
    // Each string getter returns what its buffer's getValue gives.
    return this.host.getValue();
  }
  
  public void setHost(String value)
  {
    // Each string setter stores the value in the buffer this instance already owns.
    this.host.setValue(value);
  }
  
  public String getPath()
  {
    return this.path.getValue();
  }
  
  public void setPath(String value)
  {
    this.path.setValue(value);
  }
  
  public String getScheme()
  {
    return this.scheme.getValue();
  }
  
  public void setScheme(String value)
  {
    this.scheme.setValue(value);
  }
  
  public String getUsername()
  {
    return this.username.getValue();
  }
  
  public void setUsername(String value)
  {
    this.username.setValue(value);
  }
  
  public String getPassword()
  {
    return this.password.getValue();
  }
  
  public void setPassword(String value)
  {
    this.password.setValue(value);
  }
  
  public String getProxyHost()
  {
    return this.proxyHost.getValue();
  }
  
  public void setProxyHost(String value)
  {
    this.proxyHost.setValue(value);
  }
  
  public String getProxyUser()
  {
    return this.proxyUser.getValue();
  }
  
  public void setProxyUser(String value)
  {
    this.proxyUser.setValue(value);
  }
  
  public String getProxyPassword()
  {
    return this.proxyPassword.getValue();
  }
  
  public void setProxyPassword(String value)
  {
    this.proxyPassword.setValue(value);
  }
  
  public String getToken()
  {
    return this.token.getValue();
  }
  
  public void setToken(String value)
  {
    this.token.setValue(value);
  }
  
  public String getClientId()
  {
    return this.clientId.getValue();
  }
  
  public void setClientId(String value)
  {
    this.clientId.setValue(value);
  }
  
  public String getClientSecret()
  {
    return this.clientSecret.getValue();
  }
  
  public void setClientSecret(String value)
  {
    this.clientSecret.setValue(value);
  }
  
  public String getRedirectUri()
  {
    return this.redirectUri.getValue();
  }
  
  public void setRedirectUri(String value)
  {
    this.redirectUri.setValue(value);
  }
  
  public String getAccessToken()
  {
    return this.accessToken.getValue();
  }
  
  public void setAccessToken(String value)
  {
    this.accessToken.setValue(value);
  }
  
  public String getRefreshToken()
  {
    return this.refreshToken.getValue();
  }
  
  public void setRefreshToken(String value)
  {
    this.refreshToken.setValue(value);
  }
  
  public String getTenant()
  {
    return this.tenant.getValue();
  }
  
  public void setTenant(String value)
  {
    this.tenant.setValue(value);
  }
  
  public String getScope()
  {
    return this.scope.getValue();
  }
  
  public void setScope(String value)
  {
    this.scope.setValue(value);
  }
  
  public int getTimeout()
  {
    // Stored and copied as given, with no range check.
    return this.timeout;
  }
  
  public void setTimeout(int value)
  {
    this.timeout = value;
  }
  
  public boolean isSecure()
  {
    return this.secure;
  }
  
  public void setSecure(boolean value)
  {
    this.secure = value;
  }
  
  public String getCookie()
  {
    return this.cookie.getValue();
  }
  
  public void setCookie(String value)
  {
    this.cookie.setValue(value);
  }
  
  public String getHeader()
  {
    return this.header.getValue();
  }
  
  public void setHeader(String value)
  {
    this.header.setValue(value);
  }
  
  public boolean isFollowRedirects()
  {
    return this.followRedirects;
  }
  
  public void setFollowRedirects(boolean value)
  {
    this.followRedirects = value;
  }
  
  public long getMaxSize()
  {
    return this.maxSize;
  }
  
  public void setMaxSize(long value)
  {
    this.maxSize = value;
  }
  
  public int getRetries()
  {
    return this.retries;
  }
  
  public void setRetries(int value)
  {
    this.retries = value;
  }
  
  public String getQuery()
  {
    return this.query.getValue();
  }
  
  public void setQuery(String value)
  {
    this.query.setValue(value);
  }
  
  public boolean isVerbose()
  {
    return this.verbose;
  }
  
  public void setVerbose(boolean value)
  {
    this.verbose = value;
  }
  
  public String getBody()
  {
    return this.body.getValue();
  }
  
  public void setBody(String value)
  {
    this.body.setValue(value);
  }
  
  public int getPort()
  {
    return this.port;
  }
  
  public void setPort(int value)
  {
    this.port = value;
  }
  
  public String getLabel()
  {
    return this.label.getValue();
  }
  
  public void setLabel(String value)
  {
    this.label.setValue(value);
  }
  
  @Override
  public Object clone()
    throws CloneNotSupportedException
  {
    // Object.clone copies fields shallowly, so the clone and the original share the same
    // TextBuffer objects. A string setter called on either one then changes both, while primitive
    // settings stay separate.
    return super.clone();
  }
  
  /**
   * Copies all 28 settings one by one through getters and setters, so this instance keeps its own
   * buffers; other must be non-null.
   */
  public void copyFrom(RequestSettings other)
  {
    setHost(other.getHost());
    setPath(other.getPath());
    setScheme(other.getScheme());
    setUsername(other.getUsername());
    setPassword(other.getPassword());
    setProxyHost(other.getProxyHost());
    setProxyUser(other.getProxyUser());
    setProxyPassword(other.getProxyPassword());
    setToken(other.getToken());
    setClientId(other.getClientId());
    setClientSecret(other.getClientSecret());
    setRedirectUri(other.getRedirectUri());
    setAccessToken(other.getAccessToken());
    setRefreshToken(other.getRefreshToken());
    setTenant(other.getTenant());
    setScope(other.getScope());
    // The seven primitive values are copied alongside the strings, in the same order as the field
    // declarations.
    setTimeout(other.getTimeout());
    setSecure(other.isSecure());
    setCookie(other.getCookie());
    setHeader(other.getHeader());
    setFollowRedirects(other.isFollowRedirects());
    setMaxSize(other.getMaxSize());
    setRetries(other.getRetries());
    setQuery(other.getQuery());
    setVerbose(other.isVerbose());
    setBody(other.getBody());
    setPort(other.getPort());
    setLabel(other.getLabel());
  }
}
