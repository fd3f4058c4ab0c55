/*
 * A RowKey named "_log" that exposes three attributes: info, error and warning. Setting one stores
 * the text and writes it to the request context's BridgeLogger, tagged with the session id and the
 * level. Reading returns the last stored text. Keys are matched case-insensitively, and derive
 * returns this same channel for any pattern.
 */
package JalraTor;

import java.util.Vector;

class LogChannel
  extends RowKey
{
  public static String LOG_NAME = "_log";
  BridgeLogger logWriter = null;
  RequestContext connection = null;
  
  String infoMessage = "";
  String errorMessage = "";
  String warningMessage = "";
  
  public LogChannel(RequestContext context)
  {
    this.name = LOG_NAME;
    this.connection = context;
  }
  
  @Override
  public RowKey derive(String pattern, boolean wildcard)
  {
    return this;
  }
  
  @Override
  public String getAttribute(String key, boolean parseIndex)
  {
    // An unknown key returns null.
    if (key.toLowerCase().equals("info")) {
      return this.infoMessage;
    }
    if (key.toLowerCase().equals("error")) {
      return this.errorMessage;
    }
    if (key.toLowerCase().equals("warning")) {
      return this.warningMessage;
    }
    return null;
  }
  
  @Override
  public void setAttribute(String key, String value)
  {
    // The logger is taken from the context on first use. While it is null, the value is neither
    // logged nor stored, so reads keep the old text.
    if (this.logWriter == null) {
      this.logWriter = this.connection.bridgeLogger;
    }
    if (this.logWriter != null) {
      if (key.toLowerCase().equals("info"))
      {
        this.infoMessage = value;
        this.logWriter.log(this.connection.session.id, "info", value);
      }
      else if (key.toLowerCase().equals("error"))
      {
        this.errorMessage = value;
        this.logWriter.log(this.connection.session.id, "error", value);
      }
      else if (key.toLowerCase().equals("warning"))
      {
        this.warningMessage = value;
        this.logWriter.log(this.connection.session.id, "warning", value);
      }
    }
  }
  
  @Override
  public Vector getAttributeNames(String pattern, boolean wildcard)
  {
    // The same three names are returned for any pattern or wildcard flag.
    Vector names = new Vector();
    names.add("error");
    names.add("info");
    names.add("warning");
    return names;
  }
}
