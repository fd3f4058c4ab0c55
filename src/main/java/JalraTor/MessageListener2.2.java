package JalraTor;

/**
 * Callback methods for parts of a parsed message.
 */
public interface MessageListener2 {
	void onSender(String senderString);
	void onReceiver(String receiverString);
	void onPart(String part, String href, String mediaType, boolean isInBody);
	void onMessageProperty(String property);
	void onService(String service);
	void onAction(String action);
	void onConversation(String conversation);
	void onList(String actionName, String[] elementPaths);
	void onStatus(int status, String url);
	void onPropertyValue(String property, String value);
	void onEncrypted(String elementName, String algorithm, String mode, boolean isMandatory);
	void onAttribute(String objectPath, String propertyValue);
}
