package JalraTor;

/**
 * The DNS client that sends its queries over HTTPS through a DnsRequestChannel: the channel reads
 * the request settings from it and hands each response back to handleData.
 */
interface DohResolver {
	/**
	 * 0: POST the query in wire format, 1: GET with the query in the URL, 2: GET from the JSON API
	 * by name and type.
	 */
	int getMode();

	String getUrl();

	int getTimeout();

	String getName();

	int getType();

	void handleData(byte[] data, String host, int port);
}
