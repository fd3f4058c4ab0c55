package JalraTor;

/** UrlSender */
public class UrlSender implements ItemListener {

  private String url;

  @Override
  public void onItem(String host, int port, String path,
                     boolean secure) {
    StringBuilder sb = new StringBuilder();
    if (secure) {
      sb.append("https://");
    } else {
      sb.append("http://");
    }
    sb.append(host).append(":").append(port).append("?").append(path);
    url = sb.toString();

  }

  public void send() {
    if (!StringUtils3.isNullOrEmpty(url)) {
      HttpEngine sender = new HttpEngine();
      sender.sendRequest(url);
      // Clearing the URL means each captured item is sent at most once.
      url = null;
    }
  }
}
