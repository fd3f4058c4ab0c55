/*
 * Declares fourteen callbacks for message processing. They carry grouped text, progress counts,
 * sender and receiver, parts with href and media type, service, action and conversation values,
 * element-path lists, statuses, properties, encrypted elements and attributes. It holds no state
 * or logic.
 */
package JalraTor;

public interface MessageListener2 {
  public void onMessage(int groupIndex, String message);
  public void onProgress(long current, int total);
  public void onSender(String senderString);
  public void onReceiver(String receiverString);
  public void onPart(String part, String href, String mediaType, boolean isInBody);
  public void onMessageProperty(String property);
  public void onService(String service);
  public void onAction(String action);
  public void onConversation(String conversation);
  public void onList(String actionName, String[] elementPaths);
  public void onStatus(int status, String url);
  public void onPropertyValue(String property, String value);
  public void onEncrypted(String elementName, String algorithm, String mode, boolean isMandatory);
  public void onAttribute(String objectPath, String propertyValue);
}
