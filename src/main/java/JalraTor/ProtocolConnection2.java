package JalraTor;

import java.io.InputStream;
import java.net.Socket;

/**
 * Contains the minumum data required to maintain connection state.
 */
public class ProtocolConnection2 extends DataSink implements ValueCallback, Cloneable 
{
  private SocketServer handler = null;

  private int state = 0;
  protected boolean pending = false;
  protected String connectionId = null;
  private byte [] buffer = EMPTY_BYTES;

  /**
   * The connectionId argument goes to the superclass, while the connection string becomes
   * this.connectionId and keys every handler call.
   */
  ProtocolConnection2(SocketServer handler, Socket socket, Object connectionId, String connectionString) {
    super(null, socket, connectionId);
    this.handler = handler;

    this.connectionId = connectionString;
  }

  public void setAppName(String name) {
    if (DriverContext.getInstance() != null) {
      DriverContext.getInstance().setAppName(name);
    }
  }

  public String getAppName() {
    if (DriverContext.getInstance() != null) {
      return DriverContext.getInstance().getAppName();
    }
    // Without a driver context the name is "*" and setAppName has no effect.
    return "*";
  }
  
  @Override
  public void setPending(boolean flag) {
    this.pending = flag;
  }
  
  @Override
  public boolean isPending() {
    return this.pending;
  }
  
  public void processStream(InputStream in) {
    sendStream(in);
  }

  public String getConnectionId() { return connectionId; }
  
  public byte [] getBuffer() { return buffer; }
  public void setBuffer(byte [] buffer) { this.buffer = buffer; }

  public String getTargetName() { return getRemoteHost(); }

  @Override
  public void updateFlags() {
    // 0x10 arms sendRow to drop one matching packet; any other result disarms it.
    state = isAwaitingReply() ? 0x10 : 0x00;
  }

  @Override
  public void onConnected(int level, String message) {
       handler.sendMessage((Object) connectionId, level, message);
  }

  @Override
  public void fireReadyToSend() {
       handler.flushState(connectionId);
  }

  @Override
  public void onDataReceived(byte [] packet, boolean compressed) {
    // While the flag is set, one packet with this header is swallowed
    if (state > 0) {
      // The first four bytes must be 0x14 0x00 0x00 0x0c; packets shorter than four bytes would
      // throw here.
      if (packet[0] == 0x14 && packet[1] == 0x00 && packet[2] == 0x00 && packet[3] == 0x0c) {
        state = 0;
        return;
      }
      // The flag covers only the next packet, whether or not that packet matched.
      state = 0;
    }
    handler.sendRow((Object) connectionId, packet, compressed);
  }

  @Override
  public void onDisconnected(int stateCode, String message) {
       handler.sendWarning((Object) connectionId, stateCode, message);
  }

  @Override
  public void onError(int level, String message) {
       handler.sendInfo((Object) connectionId, level, message);
  }

  @Override
  public void fireServerAuthentication(byte [] meta, String charset, String name, String opts, boolean [] expectResult) {
       handler.sendResultMeta(connectionId, meta, charset, name, opts, expectResult);
  }

  @Override
  public void fireStatus(String str) {
       handler.sendString(connectionId, str);
  }

  @Override
  public void writeBinary(String charset, byte [] data, String name, String opts, String parm, boolean [] expectResult) {
       // charset is not forwarded; the remaining arguments go to the handler's sendResultMeta.
       handler.sendResultMeta(connectionId, data, name, opts, parm, expectResult);
  }

  @Override
  public void writeText(String charset, String str) {
       // charset is ignored, so the text goes out exactly as sendString would send it.
       handler.sendString(connectionId, str);
  }

  @Override
  public void writeTable(String serviceName, String tableName, String metaType, int [] fields, String [] descriptions, String [] types, String [] opt) {
       handler.writeTable(connectionId, tableName, metaType, fields, descriptions, types, opt);
  }

  @Override
  public Object clone() {
    // Cloning always fails, so one connection state is never shared by two objects.
    throw new DriverException2(702, "Clone is not supported by Connection.");
  }

}
