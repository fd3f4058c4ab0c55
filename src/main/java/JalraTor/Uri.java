/*
 * Wraps a normalized java.net.URI and keeps the original string, which getAuthority uses to return
 * the authority as it was written. Port lookups fall back to per-scheme defaults. Helpers derive
 * directory, relative, base and sanitized forms of the URI.
 */
package JalraTor;

import java.lang.reflect.Field;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;

public class Uri
{
  private URI uri;
  private final String original;
  
  public Uri(String uri) throws URISyntaxException
  {
    this.uri = new URI(uri).normalize();
    this.original = uri;
  }
  
  public String getAuthority()
  {
    String auth = uri.getRawAuthority();

    if(auth != null && auth.length() > 0)
    {
      // Finds the authority case-insensitively in the original text and returns that span of it,
      // so the original spelling is kept.
      int start = original.toLowerCase().indexOf(auth.toLowerCase());
      auth = original.substring(start, start + auth.length());
    }
    
    return auth;
  }
  
  public String getHost()
  {
    return uri.getHost();
  }
  
  public String getPath()
  {
    return uri.getPath();
  }
  
  public String getPathCopy()
  {
    return uri.getPath();
  }
  
  public int getPortOrDefault()
  {
    // jre leaves port at -1 when not present, so set it explicitly
    return uri.getPort() > 0 ? uri.getPort() : defaultPort();
  }
  
  private int defaultPort()
  {
    String scheme = getScheme();
    int port = -1;
    
    if(scheme == null) { return port; }
    // The scheme match is case-sensitive, and an unlisted scheme such as "mailto" yields -1.
    if(scheme.equals("http")) { port = 80; }
    else if(scheme.equals("https")) { port = 443; }
    else if(scheme.equals("ftp")) { port = 21; }
    else if(scheme.equals("ssh")) { port = 22; }
    
    return port;
  }
  
  public String getScheme()
  {
    return uri.getScheme();
  }
  
  public boolean isDefaultPort()
  {
    return getPortOrDefault() == defaultPort();
  }
  
  public String getParentDirectory() throws URISyntaxException
  {
    return this.getDirectoryUri(false);
  }
  
  public String getDirectoryUri(boolean fullCopy) throws URISyntaxException
  {
    URI rel = StringUtils3.isNullOrEmpty(uri.getPath()) ? uri.resolve("..") : uri.resolve(".");
    
    return rel.toString();
  }
  
  public String resolveRelative(String relPath) throws MalformedURLException
  {
    return this.resolveWithPath(relPath, false);
  }

  public String resolveWithPath(String relPath, boolean fullCopy) throws MalformedURLException
  {
    String path = uri.getPath();

    if("/".equals(path) && StringUtils3.startsWith(relPath, "/", false))
    {
      path = ""; // join '/' & '/' would produce '//'
    }
    
    // The path and relPath are joined as text, so "/a/" plus "c" resolves to "/a/c".
    return uri.resolve(path + relPath).toString();
  }
  
  public String toUriString()
  {
    return uri.toString();
  }
  
  public static String parseHost(String uri) throws NoSuchFieldException, IllegalAccessException
  {
    URI res = URI.create(uri);
    
    // When URI parses no host, the private host field is set to the whole input, so the entire
    // string is returned as the host.
    if(res.getHost() == null)
    {
      Field host = URI.class.getDeclaredField("host");
      host.setAccessible(true);
      host.set(res, uri);
    }
    
    return res.getHost();
  }
  
  public String toBaseUri()  throws URISyntaxException
  {
    // Keeps scheme, authority and path; the query and fragment are dropped.
    return new URI(uri.getScheme(), uri.getAuthority(), uri.getPath(), null, null).toString();
  }
  
  public static String normalizeUri(String originalUri)
  {
    try
    {
      return new Uri(originalUri).toBaseUri();
    }
    catch(Exception ex)
    {
      // an invalid URI gives an empty string
      return "";
    }
  }
  
  /**
   * The URL as a span may record it: user name and password, query and fragment are dropped, so
   * no credential or token reaches the telemetry. An invalid URL gives an empty string.
   */
  public static String sanitize(String url)
  {
    try
    {
      URI parsed = new URI(url);
      // A missing port is -1, which this constructor leaves out of the result.
      return new URI(parsed.getScheme(), null, parsed.getHost(), parsed.getPort(), parsed.getPath(), null, null).toString();
    }
    catch(Exception ex)
    {
      return "";
    }
  }
}
