package JalraTor;

import java.util.Vector;

/**
 * Pseudo-node named "_log". Setting info, error or warning writes to the bridge logger, and the
 * last value of each can be read back.
 */
class LogChannel
  extends RowKey
{
  public static String LOG_NAME = "_log";
  BridgeLogger logWriter = null;
  RequestContext connection = null;
  
  String infoMessage = "";
  String errorMessage = "";
  String warningMessage = "";
  
  public LogChannel(RequestContext paramConfigSettings)
  {
    this.name = LOG_NAME;
    this.connection = paramConfigSettings;
  }
  
  @Override
  public RowKey derive(String paramString, boolean paramBoolean)
  {
    // Any child path resolves to this same node.
    return this;
  }
  
  @Override
  public String getAttribute(String paramString, boolean paramBoolean)
  {
    // Keys are matched case-insensitively; unknown keys give null.
    if (paramString.toLowerCase().equals("info")) {
      return this.infoMessage;
    }
    if (paramString.toLowerCase().equals("error")) {
      return this.errorMessage;
    }
    if (paramString.toLowerCase().equals("warning")) {
      return this.warningMessage;
    }
    return null;
  }
  
  @Override
  public void setAttribute(String paramString1, String paramString2)
  {
    // The logger is looked up lazily; while it is absent, writes are dropped and nothing is
    // stored.
    if (this.logWriter == null) {
      this.logWriter = this.connection.bridgeLogger;
    }
    if (this.logWriter != null) {
      if (paramString1.toLowerCase().equals("info"))
      {
        this.infoMessage = paramString2;
        // Each message is tagged with the connection's session id.
        this.logWriter.log(this.connection.session.id, "info", paramString2);
      }
      else if (paramString1.toLowerCase().equals("error"))
      {
        this.errorMessage = paramString2;
        this.logWriter.log(this.connection.session.id, "error", paramString2);
      }
      else if (paramString1.toLowerCase().equals("warning"))
      {
        this.warningMessage = paramString2;
        this.logWriter.log(this.connection.session.id, "warning", paramString2);
      }
    }
  }
  
  @Override
  public Vector getAttributeNames(String paramString, boolean paramBoolean)
  {
    Vector localVector = new Vector();
    localVector.add("error");
    localVector.add("info");
    localVector.add("warning");
    return localVector;
  }
}
