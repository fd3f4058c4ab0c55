/*
 * Checks an outgoing HTTP request against a line-based test file and produces the response that
 * file describes. validateRequest loads the file into a static LineBuffer shared by every
 * instance. It parses one pipe-separated directive line at the buffer's current index into a
 * TestSpec, then uses the line ranges named there to check the URL, method, headers and body, and
 * to emit the status, headers and body through HttpResponse. A nextdata directive moves the shared
 * index so the next call reads a later directive line, and reset and clearTestState act on that
 * same buffer. fetchVerifier is a separate static step that posts to a verifier endpoint and
 * checks the host and port it reports back.
 */
package JalraTor;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

public class RequestVerifier {
	/**
	 * Prefix put before each lowercased request header name that validateRequestHeaders records
	 * through writePair, including headers that are later skipped.
	 */
	public static final String REQUEST_HEADER_PREFIX = "HttpOfflineTestRequestHeaders:";

	/**
	 * Prefix put before each lowercased response header name that validateResponseHeaders records
	 * through writePair.
	 */
	public static final String RESPONSE_HEADER_PREFIX = "HttpOfflineTestResponseHeaders:";

	private final HttpMessage request;

	/**
	 * Index of the directive line being processed, set by parseLines; parseDirectives adds it to
	 * every relative range bound.
	 */
	private int workingLine;

	private final String testName;

	/**
	 * Set by close() and cleared at the start of each validateRequest, so only a close() during
	 * the current call satisfies an interrupted directive.
	 */
	private boolean interrupted;

	/**
	 * When true, validateRequest and fetchVerifier print the method, URL, payload and failure text
	 * to standard output.
	 */
	public static boolean debug = false;

	/**
	 * Static, so every verifier reads and advances the same file lines and directive index; reset
	 * keeps them while the test name stays the same.
	 */
	private static LineBuffer testState = new LineBuffer();

	/**
	 * Message used for fireDisconnect and fireTimeout; parseDirectives changes it to "Timeout",
	 * and it is never set back for this instance.
	 */
	private String disconnectError = "Disconnect error";

	/**
	 * The test name is read once here; reset and validateRequest use this copy even if the
	 * request's name changes later.
	 */
	public RequestVerifier(HttpMessage request) {
		this.request = request;
		testName = request.getTestName();
	}

	/**
	 * Keeps the shared buffer, and the index it has reached, across requests of the same test
	 * file; a request from a different file clears it.
	 */
	public void reset() {
		if (!testName.equals(testState.source)) {
			testState.reset();
		}
	}

	/**
	 * Sets the caller's request test name to the verifier before posting, so the request keeps
	 * that name afterwards. The POST reply is loaded into a ConnectionConfig from its root, and
	 * its children become a map of lowercased names to values with double quotes removed. The map
	 * must hold matching localhost and localport entries. Its verifier entry is returned, or null
	 * when absent, since Hashtable.get returns null for a missing key.
	 */
	public static String fetchVerifier(HttpMessage request, String verifier,
			String originalHost, int port) throws ConnectorException {
		try {
			request.setTestName(verifier);
			HttpRequest message = new HttpRequest(request);
			String verifiers = new ByteArrayDataHandler().fetchText(message,
					"POST");
			ConnectionConfig conf = new ConnectionConfig();
			conf.applyUrl(verifiers);
			conf.setPath("/");
			// A reply with no children cannot supply host, port or verifier, so it is reported as
			// a broken test file.
			if (conf.getChildCount() == 0) {
				DriverFactory.getInstance().fail("There is a problem with the test file.");
			}
			Hashtable settings = new Hashtable();
			for (int x = 0; x < conf.getChildCount(); x++) {
				settings.put(conf.getChildName(x).toLowerCase(), StringUtils3
						.replaceText(conf.getValue(x), "\"", ""));
			}
			String localhost = (String) settings.get("localhost");
			// A missing or non-numeric localport becomes 0 through the parseIntOr default, which
			// matches only a port argument of 0.
			int localport = StringUtils3.parseIntOr((String) settings
					.get("localport"), 0);
			if ("localhost".equals(originalHost))
				originalHost = "127.0.0.1";
			if ("localhost".equals(localhost))
				localhost = "127.0.0.1";
			if (!originalHost.equals(localhost))
				DriverFactory.getInstance().fail("A different localhost was expected");
			if (port != localport)
				DriverFactory.getInstance().fail("A different port was expected");
			return (String) settings.get("verifier");
		} catch (ConnectorException cex) {
			clearTestState();
			if (debug) {
				System.out.println("Verifier request failed validation: "
						+ StringUtils3.describeException(cex));
			}
			DriverFactory.getInstance().fail("Verifier request failed validation: "
					+ StringUtils3.describeException(cex)
					+ ". Stack Trace: "
					+ StringUtils3.stackTraceOf(cex));
			return "";
		}
	}

	/**
	 * Static, so one failing verifier affects the directive position of every instance.
	 */
	public static void clearTestState() {
		testState.resetIndex();
	}

	public void close() {
		interrupted = true;
	}

	/**
	 * Control runs in a fixed order. It checks the URL, method and request headers, collects the
	 * request lines, writes the status and response headers, then validates the submitted body. It
	 * sends the expected request body back through the response, sends the response body to the
	 * request's output stream, and finally applies the incomplete and interrupted directives. The
	 * disconnect, timeout and reset directives stop it after the request lines are collected and
	 * before any body is validated or sent.
	 */
	public void validateRequest(HttpResponse response, String method,
			Object payload) throws ConnectorException {
		if (debug) {
			System.out.println(method.toUpperCase() + " "
					+ request.getUrl());
			if (payload instanceof byte[]) {
				String value = StringUtils3.bytesToString((byte[]) payload);
				System.out.println("  " + value);
			} else if (payload instanceof String) {
				String value = ((String) payload).replace("\n", "\n  ");
				System.out.println("  " + value);
			}
			System.out.println();
		}
		interrupted = false;
		String originalCharset = request.getCharset();
		testState.load(testName, request);
		TestSpec ts = new TestSpec();
		// The spec shares the whole file's line array, so every range indexes into the full file
		// rather than into one request's block.
		ts.lines = testState.lines;
		try {
			// Directives are parsed only when the buffer's lineSeparator is non-empty; otherwise
			// the TestSpec keeps its defaults.
			if (testState.lineSeparator.length() > 0) {
				String[] directives = parseLines();
				parseDirectives(ts, directives);
			}
			String udata = "";
			String rdata = "";
			FileInputStream fis = null;
			if (!StringUtils3.isBlank(ts.validateUrl)) {
				validateUrl(ts);
			}
			// We know the Method, but perhaps also the expected Method.
			String expectedMethod = ts.getHttpMethod();
			if (!StringUtils3.isBlank(expectedMethod)
					&& !expectedMethod.equalsIgnoreCase(method)) {
				DriverFactory.getInstance().fail("The submitted method does not "
						+ "match the expected method. Submitted " + method + "."
						+ " Expected " + expectedMethod + ".\r\n"
						+ "Lines: " + ts.requestLinesStart + "-" + ts.responseLinesStart);
			}
			if (ts.hasRequestHeaders()) {
				validateRequestHeaders(ts, response);
			}
			if (ts.hasRequestLines()) {
				udata = collectRequestLines(ts);
			}
			// With a status code, writeCode(0) comes first, then writeNamedIndex and the response
			// headers, and writeCode(1) last, so the header writes sit between the two code
			// writes.
			if (!StringUtils3.isBlank(ts.statusCode)) {
				response.writeCode(0);
			}
			// Checked before the status line is written, so a disconnect or timeout test sends no
			// status, headers or body and skips post-data validation.
			if (ts.fireDisconnect || ts.fireTimeout) {
				response.writeStatusText(1, disconnectError);
				throw new DataFormatException(disconnectError);
			}
			if (ts.resetConnection) {
				throw new DataFormatException(
						"Cannot conclude ssl handshake. Cause: Connection reset.");
			}
			if (!StringUtils3.isBlank(ts.statusCode)) {
				// A non-numeric statuscode falls back to 200 through parseIntOr; for example,
				// statuscode=404 writes 404 and statuscode=abc writes 200.
				response.writeNamedIndex("1.1", StringUtils3
						.parseIntOr(ts.statusCode, 200), "");
			}
			if (ts.hasResponseHeaders()) {
				validateResponseHeaders(ts, response);
			}
			if (!StringUtils3.isBlank(ts.statusCode)) {
				response.writeCode(1);
			}
			// A responselines range takes precedence; streamresponse is opened only when no
			// response lines are configured.
			if (ts.hasResponseLines()) {
				rdata = collectResponseLines(ts);
			} else if (!StringUtils3.isBlank(ts.streamResponsePath)) {
				try {
					fis = new FileInputStream(ts.streamResponsePath);
				} catch (Exception x) {
					DriverFactory.getInstance().fail("Could not access " + ts.streamResponsePath + ": "
							+ StringUtils3.describeException(x) + ". Stack Trace: "
							+ StringUtils3.stackTraceOf(x));
				}
			}
			// Post-data validation and both sends share this try, so any exception here, including
			// a ConnectorException from validatePostData, goes to fail and not to the outer catch
			// that clears the test state.
			try {
				if (!StringUtils3.isBlank(udata)) {
					validatePostData(udata, payload, ts);
					byte[] value = ts.encodeRequest ? StringUtils3.encodeBody(udata)
							: StringUtils3.convertCharset(udata,
									originalCharset);
					// The expected request body is passed to the response with no destination
					// stream, so streamContent writes it as type 0 blocks into the response.
					sendBytes(response, value, null, 0, request
							.getBufferSize());
				}
				// Without a stream file and with no response lines, rdata is still "", so an empty
				// body is converted and sent, and writeLength(1) is still called.
				if (fis == null) {
					byte[] value = ts.encodeResponse ? StringUtils3.encodeBody(rdata)
							: StringUtils3.convertCharset(rdata,
									originalCharset);
					// streamContent closes this output stream once the body is written, so the
					// request's stream cannot be written to again afterwards.
					sendBytes(response, value, request.getOutputStream(),
							1, request.getBufferSize());
				} else {
					// We just stream the file here.
					streamContent(response, fis, request.getOutputStream(),
							1, request.getBufferSize());
				}
			} catch (Exception e) {
				DriverFactory.getInstance().fail(StringUtils3.describeException(e)
						+ ". Stack Trace: "
						+ StringUtils3.stackTraceOf(e));
			}
			// Raised only after the full response body has been sent, so the caller receives the
			// data and then this error.
			if (ts.incompleteResponse) {
				throw new ConnectionException(
						"Http response data is incomplete.");
			}
			// If the test expects an interruption, close() must have been called during this
			// request. The flag is cleared at the start of each validateRequest call.
			if (ts.interrupted) {
				if (interrupted) {
					throw new DataFormatException("Interrupted.");
				} else {
					DriverFactory.getInstance().fail("Expected the connection to be "
							+ "interrupted, but interrupt() was not called");
				}
			}

		} catch (ConnectionException cex) {
			// Rethrown without clearing the test state, so the directive index stays where
			// nextdata left it.
			throw cex;
		} catch (ConnectorException cex) {
			// Any other ConnectorException from the checks above clears the shared test state
			// before it is rethrown.
			clearTestState();
			if (debug) {
				System.out.println("Request failed validation: "
						+ StringUtils3.describeException(cex));
			}
			throw cex;
		}
	}

	private String[] parseLines() throws ConnectorException {
		workingLine = testState.index;
		String[] lines = testState.lines;
		if (workingLine >= lines.length) {
			DriverFactory.getInstance().fail("The working line: " + workingLine
					+ " is greater than file lines.");
		}
		// The split comes before unescaping, so %7C can carry a literal pipe inside a directive
		// value without starting a new directive.
		String[] directives = StringUtils3.splitTokens(
				lines[workingLine], "|");
		for (int x = 0; x < directives.length; x++) {
			directives[x] = StringUtils3.replaceText(directives[x], "%7C",
					"|");
			// Collapses a space before "=", so "statuscode =500" is read as "statuscode=500"; a
			// space after "=" is left for the value trims.
			directives[x] = StringUtils3.replaceText(directives[x], " =",
					"=");
		}
		testState.index = 0;
		for (String directive : directives) {
			if (StringUtils3.startsWith(directive, "nextdata=", true)) {
				// The offset is relative to the current directive line, and substring(9) drops the
				// "nextdata=" prefix.
				testState.index = workingLine
						+ StringUtils3.parseInteger(directive.substring(9));
				break;
			}
		}
		return directives;
	}

	/**
	 * Keys are matched on a lowercased copy, while most values are cut from the original text and
	 * keep their case. The skip lists are the exception: they are cut from the lowercased text.
	 * Tokens that match no key, such as nextdata, are ignored here.
	 */
	private void parseDirectives(TestSpec ts, String[] directives)
			throws ConnectorException {
		for (String directive : directives) {
			directive = directive.trim();
			String lower = directive.toLowerCase();
			// A range "a,b" is relative to the directive line. The comma must come after position
			// 0, or the range is left unchanged. Each bound becomes an absolute 1-based line by
			// adding workingLine + 1, unless it is -1 or the sum is not positive. For example,
			// with workingLine 4, requestlines=1,3 gives 6 and 8, which the collectors read as
			// array indices 5 to 7: the three lines directly below the directive.
			if (lower.startsWith("requestheaders=")) {
				String value = directive.substring(15);
				if (value.indexOf(",") > 0) {
					ts.requestHeadersStart = StringUtils3.parseInteger(value.substring(0,
							value.indexOf(",")).trim());
					if (ts.requestHeadersStart != -1 && (ts.requestHeadersStart + workingLine + 1) > 0) {
						ts.requestHeadersStart += workingLine + 1;
					}
					ts.requestHeadersEnd = StringUtils3.parseInteger(value.substring(value
							.indexOf(",") + 1).trim());
					if (ts.requestHeadersEnd != -1 && (ts.requestHeadersEnd + workingLine + 1) > 0) {
						ts.requestHeadersEnd += workingLine + 1;
					}
				}
			} else if (lower.startsWith("requestlines=")) {
				String value = directive.substring(13);
				if (value.indexOf(",") > 0) {
					ts.requestLinesStart = StringUtils3.parseInteger(value.substring(0,
							value.indexOf(",")).trim());
					if (ts.requestLinesStart != -1 && (ts.requestLinesStart + workingLine + 1) > 0) {
						ts.requestLinesStart += workingLine + 1;
					}
					ts.requestLinesEnd = StringUtils3.parseInteger(value.substring(value
							.indexOf(",") + 1).trim());
					if (ts.requestLinesEnd != -1 && (ts.requestLinesEnd + workingLine + 1) > 0) {
						ts.requestLinesEnd += workingLine + 1;
					}
				}
			} else if (lower.startsWith("responselines=")) {
				String value = directive.substring(14);
				if (value.indexOf(",") > 0) {
					ts.responseLinesStart = StringUtils3.parseInteger(value.substring(0,
							value.indexOf(",")).trim());
					if (ts.responseLinesStart != -1 && (ts.responseLinesStart + workingLine + 1) > 0) {
						ts.responseLinesStart += workingLine + 1;
					}
					ts.responseLinesEnd = StringUtils3.parseInteger(value.substring(value
							.indexOf(",") + 1).trim());
					if (ts.responseLinesEnd != -1 && (ts.responseLinesEnd + workingLine + 1) > 0) {
						ts.responseLinesEnd += workingLine + 1;
					}
				}
			} else if (lower.startsWith("responseheaders=")) {
				String value = directive.substring(16);
				if (value.indexOf(",") > 0) {
					ts.responseHeadersStart = StringUtils3.parseInteger(value.substring(0,
							value.indexOf(",")).trim());
					if (ts.responseHeadersStart != -1 && (ts.responseHeadersStart + workingLine + 1) > 0) {
						ts.responseHeadersStart += workingLine + 1;
					}
					ts.responseHeadersEnd = StringUtils3.parseInteger(value.substring(value
							.indexOf(",") + 1).trim());
					if (ts.responseHeadersEnd != -1 && (ts.responseHeadersEnd + workingLine + 1) > 0) {
						ts.responseHeadersEnd += workingLine + 1;
					}
				}
			} else if (lower.startsWith("validaterequest=")) {
				// Selects the body comparison in validatePostData: url, xml, json, the ndjson
				// family or text.
				ts.requestType = directive.substring(16).trim();
			} else if (lower.equals("caseinsensitive")) {
				ts.caseSensitive = false;
			} else if (lower.equals("ignoreorder")) {
				ts.ignoreOrder = true;
			} else if (lower.equals("validaterequestheaders")) {
				ts.validateRequestHeaders = true;
			} else if (lower.equals("encoderequest")) {
				ts.encodeRequest = true;
			} else if (lower.equals("encoderesponse")) {
				ts.encodeResponse = true;
			} else if (lower.startsWith("statuscode=")) {
				ts.statusCode = directive.substring(11).trim();
			} else if (lower.startsWith("validateurl=")) {
				ts.validateUrl = directive.substring(12).trim();
			} else if (lower.startsWith("validatehttpmethod=")) {
				ts.setHttpMethod(directive.substring(19).trim());
			} else if (lower.equals("firedisconnect")) {
				ts.fireDisconnect = true;
			} else if (lower.equals("firetimeout")) {
				// Changes the instance's disconnect message as well as the flag, so later requests
				// on this verifier that fire a disconnect also report "Timeout".
				ts.fireTimeout = true;
				disconnectError = "Timeout";
			} else if (lower.equals("normalizenewlines")) {
				ts.normalizeNewlines = true;
			} else if (lower.equals("ressetconnection")) {
				ts.resetConnection = true;
			} else if (lower.equals("interrupted")) {
				ts.interrupted = true;
			} else if (lower.equals("incompleteresponse")) {
				ts.incompleteResponse = true;
			} else if (lower.startsWith("skipheaders=")) {
				// Header names to skip are comma-separated, while URL parameters and request
				// elements are separated by "+"; all of them are lowercased.
				ts.skipHeaders = StringUtils3.splitTokens(lower.substring(12), ",");
			} else if (lower.startsWith("skipurlparameters=")) {
				ts.skipUrlParameters = StringUtils3.splitTokens(lower.substring(18), "+");
			} else if (lower.startsWith("skiprequestelements=")) {
				ts.skipRequestElements = StringUtils3.splitTokens(lower.substring(20), "+");
			} else if (lower.startsWith("streamresponse=")) {
				// The streamed response file is resolved against the directory of the test file.
				ts.streamResponsePath = StringUtils3.joinPath(StringUtils3
						.directoryOf(testName), directive.substring(15));
			}
		}
	}

	private void validateUrl(TestSpec ts) throws ConnectorException {
		checkExpectedFields(ts, ts.validateUrl, request.getUrl());
	}

	/**
	 * Static, and it accepts null, in which case no line range is appended and no URL parameters
	 * are ignored; any other non-TestSpec object fails the cast. compareUrls writes its reason
	 * into the builder that is reported on mismatch.
	 */
	public static void checkExpectedFields(Object obj, String expected,
			String url) throws ConnectorException {
		TestSpec ts = (TestSpec) obj;
		String lines = ts != null ? ".\r\nLines: " + ts.requestLinesStart
				+ "-" + ts.responseLinesStart : "";
		UrlComparer ucomparer = new UrlComparer();
		if (ts != null) {
			ucomparer.setIgnoredParams(ts.skipUrlParameters);
		}
		StringBuilder error = new StringBuilder();
		if (!ucomparer.compareUrls(expected, url, error)) {
			DriverFactory.getInstance().fail(error.toString() + lines);
		}
	}

	/**
	 * A prefix test, so the skip entry "item" matches the names "item" and "itemList"; an empty
	 * array matches nothing.
	 */
	private static boolean matchesAny(String[] array, String element) {
		for (String skip : array) {
			if (StringUtils3.startsWith(element, skip, true)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Counts how many file header lines are satisfied by the request and fails if the count falls
	 * short of the required number. Each skipped header lowers the required number by one. Host,
	 * User-Agent and Content-Length count whatever their values. Accept-Encoding counts directly
	 * when its value is "gzip, deflate"; otherwise it falls through to the normal table
	 * comparison.
	 */
	private void validateRequestHeaders(TestSpec ts, HttpResponse response)
			throws ConnectorException {
		int headersFound = 0;
		// Proceeds only when the end bound is at least 1 and not past the last file line; the
		// start bound is not checked here.
		if (ts.requestHeadersEnd > ts.requestHeadersEnd - 1 && ts.requestHeadersEnd - 1 > -1
				&& ts.requestHeadersEnd <= ts.lines.length) {
			Hashtable values = request.getRequestHeaders();
			int count = 0;
			// The loop reads end - start + 1 lines, but the requirement is end - start. For
			// example, start 6 and end 8 read three lines and need at least two of them counted.
			int originalHeadersCount = ts.requestHeadersEnd - ts.requestHeadersStart;
			for (int x = ts.requestHeadersStart - 1; x < ts.requestHeadersEnd; x++) {
				// Returns as soon as the requirement reaches zero, whether from a range with start
				// equal to end or from skipped headers, so the shortfall check at the end is not
				// reached.
				if (originalHeadersCount == 0) {
					return;
				}
				String header = ts.lines[x];
				// Lines starting with ":" are ignored; lines without a colon are accepted only if
				// they contain "HTTP", such as a request line.
				if (!header.startsWith(":")) {
					if (header.indexOf(':') < 0) {
						if (!header.contains("HTTP")) {
							DriverFactory.getInstance().fail("The request header (" + header
									+ ") is not valid.");
						}
					} else {
						String headerName = header.substring(0, header
								.indexOf(":"));
						String headerValue = header.substring(header
								.indexOf(":") + 1).trim();
						response.writePair(REQUEST_HEADER_PREFIX
								+ headerName.toLowerCase(), headerValue);
						// skipHeaders holds lowercased names, so the lookup uses the lowercased
						// header name.
						if (!StringUtils3.containsString(ts.skipHeaders,
								headerName.toLowerCase())) {
							if (StringUtils3.sameText(headerName, "Host")
									|| StringUtils3.sameText(headerName,
											"User-Agent")
									|| StringUtils3.sameText(headerName,
											"Content-Length")) {
								count++;
							} else if (StringUtils3.sameText(headerName,
									"Accept-Encoding")
									&& StringUtils3.sameText(headerValue,
											"gzip, deflate")) {
								count++;
							} else if (StringUtils3.sameText(headerName,
									"Cookie")) {
								// The test passes when the request has any entry in its cookie
								// list or a cookie keyed by the header name itself; the cookie
								// value in the file is never compared.
								boolean cookieFound = false;
								Enumeration en = request.getCookies().keys();
								while (en.hasMoreElements()) {
									if (StringUtils3.sameText((String) en
											.nextElement(), headerName)) {
										cookieFound = true;
										break;
									}
								}
								if (!cookieFound
										&& request.getCookieList().size() == 0) {
									DriverFactory.getInstance().fail("Cookie header is present in "
											+ "the test file but "
											+ "no cookies were found in "
											+ "the request.");
								}
								count++;
								continue;
							} else if (values.containsKey(headerName)) {
								// Despite its name, `expected` holds the value found in the
								// request's header table, while headerValue comes from the file.
								// containsKey is exact-case, and names not in the table are not
								// counted and not reported here.
								String expected = (String) values
										.get(headerName);
								if (headerName.equals("Authorization")
										&& headerValue.contains("OAuth")) {
									// OAuth values are uniquely hashed so that
									// a random nonce value for instance may result
									// in a different signature even if all the other
									// fields are the same. So we will just compare
									// the fields other than these values.
									headerValue = normalizeOAuth(headerValue);
									expected = normalizeOAuth(expected);
								} else if (StringUtils3.sameText((String) values
										.get("Authorization"), headerValue)) {
									// Any header whose file value equals the request's
									// Authorization value is counted without comparing it to its
									// own entry.
									count++;
									continue;
								}
								// In the failure text, "Expected" shows the file's value and
								// "Actual" shows the request's value.
								if (!expected.equals(headerValue)) {
									DriverFactory.getInstance().fail("The request header ("
											+ headerName
											+ ") value does not match: "
											+ "\r\nExpected: "
											+ headerValue
											+ "\r\nActual: " + expected);
								} else {
									count++;
								}
							}
						} else {
							originalHeadersCount--;
						}
					}
				}
			}
			if (count < originalHeadersCount) {
				DriverFactory.getInstance().fail("There is a problem with the test. Please "
						+ "make sure all the RequestHeaders are set "
						+ "properly.");
			}
		} else {
			DriverFactory.getInstance().fail("There is a problem with the test. Please make "
					+ "sure the RequestHeaders are set properly.");
		}
	}

	/**
	 * Requires start of at least 1, end not below start, and end within the file. Each line is
	 * followed by CRLF, including the last one, unless the request is plain text, in which case
	 * lines are joined with no separator; lines "a" and "b" give "a\r\nb\r\n" or "ab".
	 */
	private String collectRequestLines(TestSpec ts) throws ConnectorException {
		StringBuilder builder = new StringBuilder();
		if (ts.requestLinesEnd > ts.requestLinesStart - 1 && ts.requestLinesStart - 1 > -1
				&& ts.requestLinesEnd <= ts.lines.length) {
			for (int x = ts.requestLinesStart - 1; x < ts.requestLinesEnd; x++) {
				builder.append(ts.lines[x]);
				if (!request.isPlainText()) {
					builder.append("\r\n");
				}
			}
		} else {
			DriverFactory.getInstance().fail("There is a problem with the test. Please make "
					+ "sure the RequestLines are set properly.");
		}
		return builder.toString();
	}

	private void validateResponseHeaders(TestSpec ts, HttpResponse response)
			throws ConnectorException {
		// Header lines are split at ": " until a line starting with ":" switches the separator to
		// a bare ":" for the rest of the range. For example, "Content-Type: text/xml" splits
		// before the switch and "X-A:1" after it.
		String symbol = ": ";
		if (ts.responseHeadersEnd > ts.responseHeadersStart - 1 && ts.responseHeadersStart - 1 > -1
				&& ts.responseHeadersEnd <= ts.lines.length) {
			for (int x = ts.responseHeadersStart - 1; x < ts.responseHeadersEnd; x++) {
				String line = ts.lines[x];
				if (line.startsWith(":")) {
					symbol = ":";
					continue;
				} else {
					try {
						// A line without the separator gives index -1, so substring throws, and
						// the catch below reports the range as malformed.
						int index = line.indexOf(symbol);
						String name = line.substring(0, index);
						String value = line.substring(index
								+ (symbol.length()));
						response.writePair(RESPONSE_HEADER_PREFIX
								+ name.toLowerCase(), value);
						if (StringUtils3.sameText(name, "Set-Cookie")) {
							// Splits at the first "=", so "sid=abc; Path=/" records cookie "sid"
							// with value "abc; Path=/", including the attributes.
							index = value.indexOf("=");
							String cookieName = value.substring(0, index);
							String cookieValue = value.substring(index + 1);
							response.writeRecord(cookieName, cookieValue,
									null, null, null, false);
						}
					} catch (Exception e) {
						DriverFactory.getInstance().fail("There is a problem with the test. Please "
								+ "make sure the ResponseHeaders are "
								+ "specified properly. Stack Trace: "
								+ StringUtils3.stackTraceOf(e));
					}
				}
			}
		} else {
			DriverFactory.getInstance().fail("There is a problem with the test. Please make "
					+ "sure the ResponseHeaders are set properly.");
		}
	}

	/**
	 * Uses the same bounds and CRLF rules as collectRequestLines, applied to the response range.
	 */
	private String collectResponseLines(TestSpec ts) throws ConnectorException {
		StringBuilder builder = new StringBuilder();
		if (ts.responseLinesEnd > ts.responseLinesStart - 1 && ts.responseLinesStart - 1 > -1
				&& ts.responseLinesEnd <= ts.lines.length) {
			for (int x = ts.responseLinesStart - 1; x < ts.responseLinesEnd; x++) {
				builder.append(ts.lines[x]);
				if (!request.isPlainText()) {
					builder.append("\r\n");
				}
			}
		} else {
			DriverFactory.getInstance().fail("There is a problem with the test. Please make "
					+ "sure the ResponseLines are set properly.");
		}
		return builder.toString();
	}

	/**
	 * expected is the text collected from the request lines and actual is what the component
	 * submitted. A String payload is used as given, a byte array is decoded through bytesToString,
	 * and any other type passes a null array to bytesToString.
	 */
	private void validatePostData(String expected, Object actual, TestSpec ts)
			throws ConnectorException {
		if (actual == null) {
			DriverFactory.getInstance().fail("Component failed to submit postdata when "
					+ "postdata was expected.");
		}
		byte[] toComp = actual instanceof byte[] ? (byte[]) actual
				: null;
		String strToComp = actual instanceof String ? (String) actual
				: StringUtils3.bytesToString(toComp);
		String type = ts.requestType.toLowerCase();
		if (type.equals("url")) {
			// Both sides get the same "URL?" prefix so checkExpectedFields compares them as URLs,
			// which also applies skipUrlParameters. With encodeRequest set, the expected text is
			// URL-encoded first.
			checkExpectedFields(ts, "URL?"
					+ (ts.encodeRequest ? StringUtils3.urlEncode(expected)
							.trim() : expected.trim()), "URL?"
					+ strToComp.trim());
		} else if (type.equals("xml")) {
			XmlReader target = new XmlReader();
			XmlReader expectedCfacade = new XmlReader();
			target.config("ResolveXPathOnSet=false");
			expectedCfacade.config("ResolveXPathOnSet=false");
			target.loadString(strToComp);
			expectedCfacade.loadString(expected);
			// Both readers start at the root element; compareXmlElements then walks them in step.
			target.setXPath("/[1]");
			expectedCfacade.setXPath("/[1]");
			try {
				compareXmlElements(target, expectedCfacade,
						ts.caseSensitive, ts.ignoreOrder, ts.skipRequestElements);
			} catch (ConnectorException cex) {
				DriverFactory.getInstance().fail(cex.getMessage()
						+ " Lines: " + ts.requestLinesStart + "-" + ts.responseLinesStart + ". Stack Trace: "
						+ StringUtils3.stackTraceOf(cex));
			}
		} else if (type.equals("json")) {
			// Each side is loaded into a ConnectionConfig tree and compared from its root path.
			ConnectionConfig target = new ConnectionConfig();
			ConnectionConfig exp = new ConnectionConfig();
			target.applyUrl(strToComp);
			exp.applyUrl(expected);
			target.setPath("/");
			exp.setPath("/");
			try {
				compareJsonElements(target, exp, ts.caseSensitive, ts.ignoreOrder, ts.skipRequestElements);
			} catch (ConnectorException cex) {
				DriverFactory.getInstance().fail(cex.getMessage()
						+ " Lines: " + ts.requestLinesStart + "-" + ts.responseLinesStart + ". Stack Trace: "
						+ StringUtils3.stackTraceOf(cex));
			}
		} else if (type.equals("ndjson") || type.equals("ldjson")
				|| type.equals("jsonlines") || type.equals("jsonl")) {
			String[] tlines = StringUtils3.split(strToComp, true,
					"\n");
			String[] lines = StringUtils3
					.split(expected, true, "\n");
			// Line counts must match before any line is compared; the failure text for each line
			// carries its zero-based index.
			if (tlines.length != lines.length) {
				DriverFactory.getInstance().fail("Unable to validate " + ts.requestType
						+ " request.  The number of submitted lines does not match "
						+ "the number of lines in the file.");
			}
			for (int x = 0; x < tlines.length; x++) {
				ConnectionConfig target = new ConnectionConfig();
				ConnectionConfig exp = new ConnectionConfig();
				target.applyUrl(tlines[x]);
				exp.applyUrl(lines[x]);
				target.setPath("/");
				exp.setPath("/");
				try {
					compareJsonElements(target, exp, ts.caseSensitive, ts.ignoreOrder, ts.skipRequestElements);
				} catch (ConnectorException cex) {
					DriverFactory.getInstance().fail(cex.getMessage()
							+ " Lines: " + ts.requestLinesStart + "-" + ts.responseLinesStart + "; Index: " + x
							+ ". Stack Trace: "
							+ StringUtils3.stackTraceOf(cex));
				}
			}
		} else if (type.equals("text")) {
			// With encodeRequest, a byte payload is turned into a string without a charset, and a
			// string payload is encoded after trimming. Without it, bytes are decoded with the
			// request charset, and a string payload is used, trimmed, when decoding yields blank
			// text.
			String strToSend = null;
			String exp = expected;
			if (ts.encodeRequest) {
				if (toComp != null) {
					// Got byte array
					strToSend = StringUtils3.bytesToString(toComp);
				} else {
					// Got Text
					strToSend = StringUtils3.encodeText(strToComp
							.trim());
				}
			} else {
				// Decode the submitted bytes with the request charset
				strToSend = StringUtils3.decodeBytes(toComp,
						request.getCharset());
				// Though we would prefer to get bytes, still allow String
				if (StringUtils3.isBlank(strToSend) && strToComp != null) {
					strToSend = strToComp.trim();
				}
			}
			if (!request.isPlainText()) {
				// Unless plain text is sent, trim the expected text
				exp = exp.trim();
			}
			// Only the submitted text is trimmed after CRLF is turned into LF; the expected side
			// is trimmed above unless the request is plain text.
			if (ts.normalizeNewlines) {
				// Normalize newlines
				String fileNormalized = exp.replace("\r\n", "\n");
				String subNormalized = strToSend.replace("\r\n", "\n");
				strToSend = subNormalized.trim();
				exp = fileNormalized;
			}
			// caseinsensitive selects sameText; otherwise the texts must be exactly equal.
			boolean same = ts.caseSensitive ? exp.equals(strToSend)
					: StringUtils3.sameText(exp, strToSend);
			if (!same) {
				DriverFactory.getInstance().fail("The submitted request text does not match the "
						+ "expected request text.\r\nSubmitted: "
						+ strToSend + ".\r\nExpected: " + expected.trim());
			}
		} else {
			// If it is anything else.
			DriverFactory.getInstance().fail("Unable to validate a request of type " + ts.requestType
					+ ". Only XML, JSON, NDJSON, URL and TEXT are currently supported.");
		}
	}

	/**
	 * cf is the submitted document and configFile the expected one. The method compares element
	 * names and prefixes (case per the flag), child and attribute counts, each attribute, and the
	 * text, then recurses into children. It moves both readers' XPaths down and restores them
	 * after each child.
	 */
	private void compareXmlElements(XmlReader cf,
			XmlReader configFile, boolean caseSensitive,
			boolean ignoreOrder, String[] elements) throws ConnectorException {
		if (!caseSensitive
				&& !configFile.getElementName().toLowerCase().equals(
						cf.getElementName().toLowerCase())
				|| caseSensitive
				&& !configFile.getElementName().equals(cf.getElementName())) {
			DriverFactory.getInstance().fail("Element names do not match. Expected "
					+ configFile.getElementName() + " but found "
					+ cf.getElementName());
		}
		if (!caseSensitive
				&& !configFile.getPrefix().toLowerCase().equals(
						cf.getPrefix().toLowerCase())
				|| caseSensitive
				&& !configFile.getPrefix().equals(cf.getPrefix())) {
			DriverFactory.getInstance().fail("Prefixes do not match. For element "
					+ configFile.getElementName()
					+ " expected prefix "
					+ configFile.getPrefix()
					+ " but found "
					+ cf.getPrefix());
		}
		if (configFile.getChildCount() != cf.getChildCount()) {
			DriverFactory.getInstance().fail("Children count does not match for element "
					+ configFile.getElementName() + ".");
		}
		if (configFile.getAttributeCount() != cf.getAttributeCount()) {
			DriverFactory.getInstance().fail("Attribute count does not match for element "
					+ configFile.getElementName() + ".");
		}
		for (int x = 0; x < configFile.getAttributeCount(); x++) {
			String configKeyName = configFile.getAttributeName(x);
			String configUri = configFile.getAttributeNamespaceUri(x);
			String configIsAttribute = configFile.getAttributeValue(x);
			String cfKeyName = null;
			String cfUri = null;
			String cfIsAttribute = null;
			// Attributes are looked up by sameText on name and namespace URI, so their order in
			// the submitted element does not matter.
			for (int y = 0; y < cf.getAttributeCount(); y++) {
				if (StringUtils3.sameText(configKeyName, cf
						.getAttributeName(y))
						&& StringUtils3
								.sameText(configUri, cf.getAttributeNamespaceUri(y))) {
					cfKeyName = cf.getAttributeName(y);
					cfUri = cf.getAttributeNamespaceUri(y);
					cfIsAttribute = cf.getAttributeValue(y);
					break;
				}
			}
			if (cfKeyName == null) {
				// Not sure what to supply here as the line would be
				// for the element, not the value.
				DriverFactory.getInstance().fail("Provider missing attribute ["
						+ configKeyName
						+ "] for element ["
						+ configFile.getElementName() + "]");
			}
			if (caseSensitive && !configKeyName.equals(cfKeyName)) {
				DriverFactory.getInstance().fail("Attributes do not match for element "
						+ configFile.getElementName()
						+ ". Expected attribute named "
						+ configFile.getAttributeName(x)
						+ " but instead found "
						+ cf.getAttributeName(x) + ".");
			}
			if ((caseSensitive && !configUri.equals(cfUri))
					|| (!caseSensitive && !StringUtils3.sameText(
							configUri, cfUri))) {
				DriverFactory.getInstance().fail("Attribute prefixes do not match for element "
						+ configFile.getElementName()
						+ " attribute "
						+ configFile.getAttributeName(x)
						+ ". Expected prefix "
						+ configFile.getAttributeNamespaceUri(x)
						+ " but instead found "
						+ cf.getAttributeNamespaceUri(x) + ".");
			}
			// Attribute values are compared exactly, even when case-insensitive matching is
			// selected.
			if (!configIsAttribute.equals(cfIsAttribute)) {
				DriverFactory.getInstance().fail("Attribute values do not match for element "
						+ configFile.getElementName()
						+ " attribute "
						+ configFile.getAttributeName(x)
						+ ". Expected value "
						+ configFile.getAttributeValue(x)
						+ " but instead found "
						+ cf.getAttributeValue(x) + ".");
			}
		}
		// Text is checked unless the element name starts with a skip entry, and an expected text
		// of "*" accepts any value.
		if (!matchesAny(elements, configFile.getElementName())) {
			if (!configFile.getText().equals("*")
					&& !configFile.getText().equals(cf.getText())) {
				DriverFactory.getInstance().fail("Element values do not match. Expected element "
						+ configFile.getElementName()
						+ " to have value "
						+ configFile.getText()
						+ ", but instead found "
						+ cf.getText() + ".");
			}
		}
		int count = configFile.getChildCount();
		for (int x = 0; x < count; x++) {
			String configFilePath = configFile.getXPath();
			String cFPath = cf.getXPath();
			configFile.setXPath(configFilePath + "/[" + (x + 1) + "]");
			// Captured before moving into the child, so it is the parent's child count used for
			// the sibling search below.
			int cfCount = cf.getChildCount();
			cf.setXPath(cFPath + "/[" + (x + 1) + "]");
			// should probably just grab a list of the subnodes and search but for now ...
			if (ignoreOrder
					&& !StringUtils3.sameText(cf.getElementName(), configFile
							.getElementName())) {
				// With ignoreOrder, the first submitted sibling with the same name is used, so
				// repeated names all map to that first match.
				boolean matched = false;
				for (int y = 0; y < cfCount; y++) {
					cf.setXPath(cFPath + "/[" + (y + 1) + "]");
					if (StringUtils3.sameText(cf.getElementName(),
							configFile.getElementName())) {
						matched = true;
						break;
					}
				}
				if (!matched) {
					DriverFactory.getInstance().fail("Element name not found in submitted xml. "
							+ "Expected "
							+ configFile.getElementName()
							+ " but could not find it.");
				}
			}
			// Both XPaths are restored after recursion so the next child path is built from the
			// parent again.
			compareXmlElements(cf, configFile, caseSensitive, ignoreOrder, elements);
			configFile.setXPath(configFilePath);
			cf.setXPath(cFPath);
		}
	}

	/**
	 * cf is the submitted tree and cf2 the expected one. Names (case per the flag), child counts
	 * and text are checked, with text compared exactly and no "*" wildcard, and then the method
	 * recurses into children.
	 */
	private void compareJsonElements(ConnectionConfig cf, ConnectionConfig cf2,
			boolean caseSensitive, boolean ignoreOrder, String[] elements)
			throws ConnectorException {
		if (!caseSensitive
				&& !cf2.getElementName().toLowerCase().equals(
						cf.getElementName().toLowerCase())
				|| caseSensitive
				&& !cf2.getElementName().equals(cf.getElementName())) {
			DriverFactory.getInstance().fail("Element names do not match. Expected "
					+ cf2.getElementName() + " but found "
					+ cf.getElementName());
		}
		if (cf2.getChildCount() != cf.getChildCount()) {
			DriverFactory.getInstance().fail("Children count does not match for element "
					+ cf2.getElementName() + ".");
		}
		if (!matchesAny(elements, cf2.getElementName())) {
			if (!cf2.getText().equals(cf.getText())) {
				DriverFactory.getInstance().fail("Element values do not match. Expected element "
						+ cf2.getElementName()
						+ " to have value "
						+ cf2.getText()
						+ ", but instead found "
						+ cf.getText() + ".");
			}
		}
		int count = cf2.getChildCount();
		for (int x = 0; x < count; x++) {
			String path = cf2.getPath();
			cf2.setPath(path + "/[" + (x + 1) + "]");
			// cf's path is built from cf2's path, which relies on both trees being at the same
			// path; restoring both after each child keeps them in step.
			cf.setPath(path + "/[" + (x + 1) + "]");
			// A search starts when names differ, or when both names are empty and their texts
			// differ.
			if (ignoreOrder
					&& ((!cf.getElementName().equalsIgnoreCase(
							cf2.getElementName()) || (cf.getElementName()
							.equals("") && cf2.getElementName().equals("") && !StringUtils3
							.sameText(cf.getText(), cf2.getText()))))) {
				cf.setPath(path);
				int cfCount = cf.getChildCount();
				// Scans cf's children for a case-insensitive name match. A match with equal text,
				// or whose name is skipped, stops the scan with cf left on it. A match with
				// different text is reported.
				for (int y = 0; y < cfCount; y++) {
					cf.setPath(path + "/[" + (y + 1) + "]");
					if (cf.getElementName().equalsIgnoreCase(
							cf2.getElementName())) {
						if (matchesAny(elements, cf2
								.getElementName())
								|| (StringUtils3.sameText(cf
										.getText(), cf2.getText()))) {
							break;
						} else {
							DriverFactory.getInstance().fail("Element values do not match. Expected element "
									+ cf2.getElementName()
									+ " to have value "
									+ cf2.getText()
									+ ", but instead found "
									+ cf.getText() + ".");
						}
					}
					cf.setPath(path);
				}
			}
			// Recurses on the matched pair, or on the positional pair when no search ran.
			compareJsonElements(cf, cf2, caseSensitive, ignoreOrder, elements);
			cf2.setPath(path);
			cf.setPath(path);
		}
	}

	/**
	 * Replaces the timestamp, nonce and signature with constants so two OAuth headers compare
	 * equal when their other fields match; for example, oauth_nonce="abc" becomes
	 * oauth_nonce="NONCE". The lazy patterns stop at the first closing quote.
	 */
	private String normalizeOAuth(String header) {
		header = StringUtils3.replaceRegex(header,
				"oauth_timestamp=\"\\d*?\"", "oauth_timestamp=\"TIMESTAMP\"");
		header = StringUtils3.replaceRegex(header,
				"oauth_nonce=\".*?\"", "oauth_nonce=\"NONCE\"");
		header = StringUtils3.replaceRegex(header,
				"oauth_signature=\".*?\"", "oauth_signature=\"CONSTANT_SIGNATURE\"");
		return header;
	}

	/**
	 * Null bytes pass a null stream, so streamContent writes only the length record for that type.
	 */
	private void sendBytes(HttpResponse response, byte[] bytes,
			OutputStream destination, int type, int packetSize)
			throws Exception {
		if (bytes == null) {
			streamContent(response, (InputStream) null, destination, type,
					packetSize);
		} else {
			streamContent(response, new ByteArrayInputStream(bytes),
					destination, type, packetSize);
		}
	}

	/**
	 * Copies the stream in packetSize chunks, either to destination when one is given or into the
	 * response as blocks of the given type. It then calls writeLength(type), even for a null
	 * stream, and closes both streams in every case.
	 */
	private void streamContent(HttpResponse response, InputStream stream,
			OutputStream destination, int type, int packetSize)
			throws Exception {
		try {
			if (stream != null) {
				// A packet size below 1 falls back to 102400 bytes.
				if (packetSize < 1) {
					packetSize = 100 * 1024;
				}
				byte[] bytes = new byte[packetSize];
				int bytesRead = -1;
				while ((bytesRead = stream.read(bytes)) != -1) {
					if (destination != null) {
						destination.write(bytes, 0, bytesRead);
						continue;
					}
					byte[] data = bytes;
					// A short final read is copied into an exact-size array, so the block never
					// carries stale bytes from the previous read.
					if (bytesRead < bytes.length) {
						data = new byte[bytesRead];
						System.arraycopy(bytes, 0, data, 0, bytesRead);
					}
					response.writeLongBlock(type, bytesRead, 10, data);
				}
			}
			response.writeLength(type);
		} finally {
			if (stream != null) {
				stream.close();
			}
			if (destination != null) {
				destination.close();
			}
		}
	}

}
