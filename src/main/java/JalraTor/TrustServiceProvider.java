package JalraTor;

import java.util.Vector;

/**
 * A provider of a trust service status list: its name, trade name and address, and the services
 * it runs, in list order.
 */
class TrustServiceProvider {

  private String name = "";
  private String tradeName = "";
  private String uri = "";
  private Vector services = new Vector();

  public void setName(String name) {
    this.name = name;
  }

  public void setTradeName(String tradeName) {
    this.tradeName = tradeName;
  }

  public void setUri(String uri) {
    this.uri = uri;
  }

  public void addService(TrustService service) {
    services.add(service);
  }
}
