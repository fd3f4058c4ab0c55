/*
 * Detects service errors in an HTTP response body. The constructor picks a JSON or XML navigator
 * from the content type's MIME type and charset. It loads error rules, error paths and value paths
 * from the HttpMessage. parse decodes the bytes, loads them into that navigator and runs the
 * rules. The first rule whose path text equals or contains its value decides that there is an
 * error. Error path and value path texts are gathered into messageBuilder and messages. These are
 * not cleared between parse calls, so text builds up across calls on one instance.
 */
package JalraTor;

import java.util.Vector;

public class HttpResponseParser2 {

  //error and value paths parsed into vectors
  protected Vector<String> errorPaths;
  /**
   * Paths whose text is added as sentences to the message.
   */
  protected Vector<String> valuePaths;
  //exception rules matched against the response
  protected Vector<ConnectionException> errorRules;

  protected static final String defaultErrorCode = "500";

  private String charset = "utf-8";

  /**
   * At most one of the two navigators is created, chosen by MIME type. If neither is created,
   * parse returns null.
   */
  private XmlReader xmlNavigator = null;
  private ConnectionConfig jsonNavigator = null;

  private int statusCode;

  /**
   * Text found at the last error path that had any value; in JSON mode it overrides the rule's
   * code.
   */
  private String errorSource = null;

  private StringBuilder messageBuilder = new StringBuilder();

  /**
   * Value path texts already added to messageBuilder, kept so that a repeated value is appended
   * only once.
   */
  Vector<String> messages = new Vector<String>();

  private boolean useDeepSearch = false;

  public HttpResponseParser2(HttpRequest request, HttpMessage message)
      throws ConnectorException {
    this(request.getContentType(), message);
    // The status code is taken from the request after the content type has been handled.
    setStatusCode(request.getStatusCode());
  }

  public HttpResponseParser2(String contentType, HttpMessage message)
      throws ConnectorException {
    if (!StringUtils3.isEmpty(contentType)) {
      // For example, "application/json; charset=ISO-8859-1" splits into "application/json" and
      // "charset=ISO-8859-1". The second part splits on '=' into two parts, so "ISO-8859-1"
      // replaces the utf-8 default. A charset part without exactly one value is ignored.
      String[] elements = StringUtils3.splitTrimmed(contentType, true, ";");
      String enc = null;
      for (int i = 0; i < elements.length; i++) {
        if (elements[i].startsWith("charset")) {
          String[] elements0 = StringUtils3.splitTrimmed(elements[i],
              true, "=");
          if (elements0.length == 2) {
            enc = elements0[1];
          }
        }
      }
      if (!StringUtils3.isEmpty(enc)) {
        this.charset = enc;
      }
      String mimeType1 = StringUtils3.getMimeType(contentType);
      if (mimeType1.indexOf("json") > -1) {
        jsonNavigator = new ConnectionConfig();
        jsonNavigator.setBuildDom(true);
        jsonNavigator.setOption("CacheContent=False");
        jsonNavigator.setOption("Charset=" + charset);
      }else if (mimeType1.indexOf("xml") > -1) {
        xmlNavigator = new XmlReader();
        xmlNavigator.setBuildDom(true);
        xmlNavigator.config("CacheContent=False");
        xmlNavigator.config("Charset=" + charset);
      }
    }
    // Rules are loaded even when no navigator was created.
    loadRules(message);
  }

  public String getMessage() {
    return messageBuilder.toString();
  }

  /**
   * Parses response data to detect errors. 
   * 
   * @param data the data to parse.
   * @return an error object which contains the parsed error code and message.
   */
  public ConnectionException parse(byte[] data) {
    return parse(data, 0, data.length);
  }

  /**
   * Parses response data to detect errors.
   * 
   * @param data the data to parse.
   * @param offset the offset to start parsing.
   * @param length the number of bytes to parse.
   * @return an error object which contains the parsed error code and message.
   */
  public ConnectionException parse(byte[] data, int offset, int length) {
    // Any failure while decoding or loading the text is swallowed and gives null, the same result
    // as no match.
    try {
      String text = StringUtils3.decodeBytes(data, offset, length, charset);
      if (jsonNavigator != null) {
        jsonNavigator.applyUrl(text);
        return parseResult();
      }else if (xmlNavigator != null) {
        xmlNavigator.loadString(text);
        return parseResult();
      }
    }catch(Exception ignored) {
      //ignore
    }
    return null;
  }

  public void setStatusCode(int statusCode) {
    this.statusCode = statusCode;
  }

  /**
   * Returns a ConnectionException for a standard HTTP status code.
   * 
   * @param returnCode the status code for which to return an exception.
   * @return a ConnectionException matching the status code or null if
   * there is no default error for the status code.
   */
  public ConnectionException statusError(int returnCode) {
    // Only 429, 502, 503, 504 and 524 map to an exception; any other code gives null. The code is
    // recorded as statusCode in every case.
    ConnectionException e = null;
    if (returnCode == 429) {
      e = new ConnectionException("429", "HTTP 429: Too many requests");
    }else if (returnCode == 502){
      e = new ConnectionException("502", "HTTP 502: Bad Gateway");
    }else if (returnCode == 503){
      e = new ConnectionException("503", "HTTP 503: Service Unavailable");
    }else if (returnCode == 504){
      e = new ConnectionException("504", "HTTP 504: Gateway Timeout");
    }else if (returnCode == 524){
      e = new ConnectionException("524", "HTTP 524: A Timeout Occurred");
    }
    this.statusCode = returnCode;
    return e;
  }

  /**
   * Parses the result set and matches result to the exception rules.
   * Uses the exception configuration to map the result to an
   * error code and message.
   * 
   * @return an exception for the matching rule if any found, and null otherwise.
   */
  private ConnectionException parseResult() {
    if (jsonNavigator != null) {
      return parseJson();
    }
    if (xmlNavigator != null) {
      return parseXml();
    }
    return null;
  }

  private ConnectionException parseJson() {
    //find the first matching rule
    ConnectionException ec = null;
    // A rule whose operator is CONTAINS, compared without regard to case, matches on a substring.
    // Any other operator needs the normalized text to equal the value exactly.
    for (int i = 0; i < errorRules.size(); i++) {
      ConnectionException rule = errorRules.get(i);
      if (jsonNavigator.hasPath(rule.getPath())) {
        jsonNavigator.setPath(rule.getPath());
        String foundText = StringUtils3.normalize(jsonNavigator.getText(), true);
        if (StringUtils3.equalsIgnoreCase(rule.getOperator(), "CONTAINS")) {
          if (foundText.contains(rule.getValue())) {
            ec = rule;
            break;
          }
        }else {
          if (foundText.equals(rule.getValue())) {
            ec = rule;
            break;
          }
        }
      }
    }
    //report any error paths for the error message
    for (int i = 0; i < errorPaths.size(); i++) {
      String path1 = errorPaths.get(i);
      if (jsonNavigator.hasPath(path1)) {
        jsonNavigator.setPath(path1);
        String value1 = null;
        // Nodes of type 5 give no value, so they add nothing to the message.
        if (jsonNavigator.getNodeType() != 5) {
          value1 = StringUtils3.normalize(jsonNavigator.getText(), true);
        }
        if (!StringUtils3.isEmpty(value1)) {
          // Each error path value is placed before text already gathered. For example, error paths
          // yielding "E1" then "E2" produce "[E2] [E1] ".
          if (messageBuilder.length() > 0) {
            messageBuilder.insert(0, "[" + value1 + "] ");
          }else {
            messageBuilder.append("[" + value1 + "] ");
          }
          this.errorSource = value1;
        }
      }
    }
    //process any error path values included in the response body
    for (int i = 0; i < valuePaths.size(); i++) {
      String path2 = valuePaths.get(i);
      if (jsonNavigator.hasPath(path2)) {
        jsonNavigator.setPath(path2);
        String value2 = StringUtils3.normalize(jsonNavigator.getText(), true);
        if (StringUtils3.isEmpty(value2)) {
          // A value path with empty text is searched below. Deep search joins every leaf text;
          // otherwise the first non-empty leaf is used.
          if (useDeepSearch) {
            value2 = collectAllValues(jsonNavigator);
          }else {
            value2 = findFirstValue(jsonNavigator);
          }
        }
        if (!StringUtils3.isEmpty(value2)) {
          if (!messages.contains(value2)) {
            // A period and space are added unless the value already ends in a period. For example,
            // "Bad input" becomes "Bad input. ".
            messageBuilder.append(value2+(value2.endsWith(".") ? " " : ". "));
            messages.add(value2);
          }
        }
      }
    }
    if (ec != null) {
      // The JSON result is a new exception whose cause is the matched rule. Its code is the last
      // error path value, or the rule's own code when none was found. Its message is everything
      // gathered.
      String code = errorSource;
      if (StringUtils3.isEmpty(code)) {
        code = ec.getCode();
      }
      ConnectionException ex = new ConnectionException(code, messageBuilder.toString());
      ex.setCause(ec);
      return ex;
    }else {
      return null;
    }
  }

  private ConnectionException parseXml() {
    //find the first matching rule
    ConnectionException ec = null;
    for (int i = 0; i < errorRules.size(); i++) {
      ConnectionException rule = errorRules.get(i);
      if (xmlNavigator.hasXPath(rule.getPath())) {
        xmlNavigator.setXPath(rule.getPath());
        String foundText = StringUtils3.normalize(xmlNavigator.getText(), true);
        if (StringUtils3.equalsIgnoreCase(rule.getOperator(), "CONTAINS")) {
          if (foundText.contains(rule.getValue())) {
            ec = rule;
            break;
          }
        }else {
          if (foundText.equals(rule.getValue())) {
            ec = rule;
            break;
          }
        }
      }
    }
    //report any error paths for the error message
    for (int i = 0; i < errorPaths.size(); i++) {
      String path1 = errorPaths.get(i);
      String path0 = path1;
      String atts = null;
      // A path with an '@' that is not its last character is split into an element path and an
      // attribute name. For example, "/error@code" reads attribute "code" of "/error". A trailing
      // '@' is kept as part of the path.
      if (path1.indexOf('@') > -1 && path1.indexOf('@') < path1.length()-1) {
        path0 = path1.substring(0, path1.indexOf('@'));
        atts = path1.substring(path1.indexOf('@')+1);
      }
      if (xmlNavigator.hasXPath(path0)) {
        xmlNavigator.setXPath(path0);
        String value1 = "";
        if (atts != null) {
          value1 = StringUtils3.cleanText(xmlNavigator.getAttribute(atts));
        }else {
          value1 = StringUtils3.cleanText(xmlNavigator.getText());
        }
        if (!StringUtils3.isEmpty(value1)) {
          if (messageBuilder.length() > 0) {
            messageBuilder.insert(0, "[" + value1 + "] ");
          }else {
            messageBuilder.append("[" + value1 + "] ");
          }
          this.errorSource = value1;
        }
      }
    }
    //process any error path values included in the response body
    for (int i = 0; i < valuePaths.size(); i++) {
      String path2 = valuePaths.get(i);
      if (xmlNavigator.hasXPath(path2)) {
        String path0 = path2;
        String atts = null;
        if (path2.indexOf('@') > -1 && path2.indexOf('@') < path2.length()-1) {
          path0 = path2.substring(0, path2.indexOf('@'));
          atts = path2.substring(path2.indexOf('@')+1);
        }
        if (xmlNavigator.hasXPath(path0)) {
          xmlNavigator.setXPath(path0);
          String value2 = "";
          if (atts != null) {
            value2 = StringUtils3.cleanText(xmlNavigator.getAttribute(atts));
          }else {
            value2 = StringUtils3.cleanText(xmlNavigator.getText());
          }
          if (!StringUtils3.isEmpty(value2)) {
            if (!messages.contains(value2)) {
              messageBuilder.append(value2+(value2.endsWith(".") ? " " : ". "));
              messages.add(value2);
            }
          }
        }
      }
    }
    // Unlike parseJson, the matched rule itself is returned; the gathered message and errorSource
    // are not attached to it.
    return ec;
  }

  /**
   * Depth-first search over children addressed by 1-based "/[i]" suffixes. It returns the first
   * non-empty text, or null when none is found. The navigator path is restored before returning so
   * the caller's position is unchanged.
   */
  private static String findFirstValue(ConnectionConfig nav) {
    String val1 = null;
    String tempPath = nav.getPath();
    int length0 = nav.getChildCount();
    for (int i = 0; i < length0; i++) {
      nav.setPath(tempPath + "/[" + (i+1) +"]");
      if (!StringUtils3.isEmpty(nav.getText())) {
        val1 = nav.getText();
      }else {
        val1 = findFirstValue(nav);
      }
      if (!StringUtils3.isEmpty(val1)) {
        break;
      }
    }
    nav.setPath(tempPath);
    return val1;
  }

  /**
   * Appends every non-empty leaf text in depth-first order, each followed by a space. For example,
   * leaves "a" and "b" give "a b ". The navigator path is restored at the end.
   */
  private static String collectAllValues(ConnectionConfig nav) {
    StringBuilder val1 = new StringBuilder();
    String tempPath = nav.getPath();
    int length0 = nav.getChildCount();
    for (int i = 0; i < length0; i++) {
      nav.setPath(tempPath + "/[" + (i+1) + "]");
      if (!StringUtils3.isEmpty(nav.getText())) {
        val1.append(nav.getText() + " ");
      }else {
        val1.append(collectAllValues(nav));
      }
    }
    nav.setPath(tempPath);
    return val1.toString();
  }

  private void loadRules(HttpMessage model)
      throws ConnectorException {
    errorPaths = model.getErrorPaths();
    valuePaths = model.getValuePaths();
    errorRules = model.getErrorRules();
  }

  public void setDeepSearch(boolean deepSearch) {
    this.useDeepSearch = deepSearch;
  }

  public String getErrorSource() {
    return errorSource;
  }
}
