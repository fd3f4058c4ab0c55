/*
 * Compares an expected URL with a submitted one. It checks the base URL, the number of query
 * parameters and the presence of each expected name=value pair, in any order. Each difference is
 * written to the caller's StringBuilder, followed by both raw URLs. The two fluent setters
 * configure decoding and ignored parameters before compareUrls runs.
 */
package JalraTor;

import java.util.ArrayList;
import java.util.Iterator;

public class UrlComparer {

  /**
   * When true, the base URL and each parameter are decoded separately after splitting. When false,
   * each whole URL is decoded once before splitting.
   */
  private boolean decodeValues = true;

  /**
   * Name patterns for parameters left out of the comparison; null ignores none.
   */
  private String[] ignoredParams = null;

  public UrlComparer setDecodeValues(boolean decodeValues) {
    this.decodeValues = decodeValues;
    return this;
  }

  public UrlComparer setIgnoredParams(String[] ignoredParams) {
    this.ignoredParams = ignoredParams;
    return this;
  }

  public boolean compareUrls(String expectedUrl, String submittedUrl,
      StringBuilder error) throws ConnectorException {
    boolean valid = true;
    String expectedRaw = expectedUrl;
    String submittedRaw = submittedUrl;
    // Decoding first means an encoded '&' or '?' becomes a separator before the URL is split.
    if (!decodeValues) {
      expectedUrl = StringUtils3.decodeUrl(expectedUrl);
      submittedUrl = StringUtils3.decodeUrl(submittedUrl);
    }
    ArrayList<String> expectedList = new ArrayList<String>();
    ArrayList<String> submittedList = new ArrayList<String>();
    String expectedBaseUrl = parseUrl(expectedUrl, expectedList);
    String submittedBaseUrl = parseUrl(submittedUrl, submittedList);
    if (!expectedBaseUrl.equals(submittedBaseUrl)) {
      valid = false;
      error.append("Base URLs are different.\r\n");
    }
    if (expectedList.size() != submittedList.size()) {
      valid = false;
      error.append("Submitted ").append(submittedList.size());
      error.append(" URL parameters but expected ");
      error.append(expectedList.size()).append("\r\n");
    }
    Iterator iter = expectedList.iterator();
    while (iter.hasNext()) {
      String expectedParam = (String) iter.next();
      // A parameter must match as its whole name=value string; order does not matter. For example,
      // expected "a=1&b=2" against submitted "b=2&a=3" reports "a=1" as missing. It then lists
      // "a=3" as a possible match because the names agree.
      if (submittedList.contains(expectedParam)) {
        continue;
      }
      valid = false;
      error.append("Parameter ").append(expectedParam);
      error.append(" not found in submitted URL. Possible matches:\r\n");
      String paramName = this.getParamName(expectedParam);
      boolean found = false;
      Iterator submittedIter = submittedList.iterator();
      while (submittedIter.hasNext()) {
        String submittedParam = (String) submittedIter.next();
        if (paramName.equals(this.getParamName(submittedParam))) {
          found = true;
          error.append("  ").append(submittedParam).append("\r\n");
        }
      }
      if (!found) {
        error.append("  (none found)\r\n");
      }
    }
    // The raw URLs are appended only on failure, as given and without any decoding.
    if (!valid) {
      error.append("Submitted: ").append(submittedRaw).append("\r\n");
      error.append("Expected: ").append(expectedRaw);
    }
    return valid;
  }

  private boolean isIgnoredParam(String name) {
    if (ignoredParams == null) {
      return false;
    }
    String[] patterns = ignoredParams;
    int count = patterns.length;
    for (int i = 0; i < count; ++i) {
      String item = patterns[i];
      // Each pattern is tested against the whole raw parameter, value included, not against its
      // name alone.
      if (StringUtils3.matchesPattern(name, item, true)) {
        return true;
      }
    }
    return false;
  }

  private String parseUrl(String url, ArrayList<String> eList)
      throws ConnectorException {
    int idx = url.indexOf('?');
    if (idx != -1) {
      String params = url.substring(idx+1);
      url = url.substring(0, idx);
      // Empty pieces, such as those from "a=1&&b=2", are dropped, as are ignored parameters. A URL
      // without '?' yields no parameters.
      String[] list = StringUtils3.split(params, '&');
      for (int i = 0; i < list.length; i++) {
        if (StringUtils3.isEmpty(list[i])) {
          continue;
        }else if (isIgnoredParam(list[i])) {
          continue;
        }
        String val = list[i];
        if (decodeValues) {
          val = StringUtils3.decodeUrl(list[i]);
        }
        eList.add(val);
      }
    }
    if (decodeValues) {
      url = StringUtils3.decodeUrl(url);
    }
    return url;
  }

  /**
   * Gives the text before the first '='. For example, "a=1" gives "a", and a parameter without '='
   * is its own name.
   */
  private String getParamName(String value) {
    int idx = value.indexOf('=');
    if (idx == -1) {
      return value;
    }else {
      return value.substring(0, idx);
    }
  }
}
