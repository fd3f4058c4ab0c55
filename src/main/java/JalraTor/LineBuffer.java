package JalraTor;

class LineBuffer {

  int index;
  String[] lines;
  String lineSeparator;
  String source;

  LineBuffer() {
    reset();
  }

  void resetIndex() {
    index = 0;
  }

  void reset() {
    resetIndex();
    lines = null;
    lineSeparator = "\r\n";
    source = null;
  }

  void load(String text, HttpMessage req) throws ConnectorException {
    // A later load is ignored until reset clears lines, even when the text differs.
    if (lines != null) {
      return;
    }
    reset();
    String payload;
    if (StringUtils3.startsWith(text, "base64://", true)) {
      payload = StringUtils3.bytesToString(StringUtils3.decodeBase64(text.substring(9)), "utf-8");
    } else {
      payload = StringUtils3.decodeString(text, "utf-8");
    }
    // Only non-strict requests adapt when no CRLF is present: a lone LF becomes the separator,
    // otherwise it is empty. Strict requests always split on CRLF.
    if (!req.isStrict() && !payload.contains("\r\n")) {
      if (payload.contains("\n")) {
        lineSeparator = "\n";
      } else {
        lineSeparator = "";
      }
    }
    lines = StringUtils3.split(payload, false, lineSeparator, false);
    source = text;
  }
}
