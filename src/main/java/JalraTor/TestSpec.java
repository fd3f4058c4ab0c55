package JalraTor;

/**
 * One exchange of an offline HTTP test file, as its directives describe it: the 1-based line
 * ranges of the expected request and of the response to replay (-1 when not given), and how the
 * request is checked.
 */
class TestSpec {
	String[] lines = new String[0];

	int requestHeadersStart = -1;
	int requestHeadersEnd = -1;
	int requestLinesStart = -1;
	int requestLinesEnd = -1;
	int responseHeadersStart = -1;
	int responseHeadersEnd = -1;
	int responseLinesStart = -1;
	int responseLinesEnd = -1;

	String requestType = "";
	String statusCode;
	String validateUrl;
	String streamResponsePath;
	private String httpMethod;

	boolean caseSensitive = true;
	boolean ignoreOrder;
	boolean validateRequestHeaders;
	boolean encodeRequest;
	boolean encodeResponse;
	boolean fireDisconnect;
	boolean fireTimeout;
	boolean normalizeNewlines;
	boolean resetConnection;
	boolean interrupted;
	boolean incompleteResponse;

	String[] skipHeaders = new String[0];
	String[] skipUrlParameters = new String[0];
	String[] skipRequestElements = new String[0];

	String getHttpMethod() {
		return httpMethod;
	}

	void setHttpMethod(String httpMethod) {
		this.httpMethod = httpMethod;
	}

	boolean hasRequestHeaders() {
		return requestHeadersStart != -1 || requestHeadersEnd != -1;
	}

	boolean hasRequestLines() {
		return requestLinesStart != -1 || requestLinesEnd != -1;
	}

	boolean hasResponseHeaders() {
		return responseHeadersStart != -1 || responseHeadersEnd != -1;
	}

	boolean hasResponseLines() {
		return responseLinesStart != -1 || responseLinesEnd != -1;
	}
}
