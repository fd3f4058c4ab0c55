package JalraTor;

/**
 * Reads JSON text through JsonParser and reports it to a JsonElementSink as element events: startElement at the
 * start of each element (the root is named "json"), characters with the value of a leaf as a quoted JSON
 * string with its escapes kept, endElement at the end of each element, and parseError for a parse error.
 */
class JsonEventParser {
    private final JsonParser parser;

    public JsonEventParser(JsonElementSink sink, Object syncObject) {
        this.parser = new JsonParser(new SinkEvents(sink), syncObject);
        this.parser.setInputFormatCode(0);
    }

    public void setStrict(boolean strict) {
        parser.setStrict(strict);
    }

    /**
     * A validating parser refuses characters after the JSON value.
     */
    public void setValidating(boolean validating) {
        parser.setIgnoreExtraChars(!validating);
    }

    /**
     * A parse error is reported to the sink's parseError and ends the parse without throwing.
     */
    public void parse(String text) {
        try {
            parser.parseText(text);
        } catch (ProtocolException ex) {
        }
    }

    private static final class SinkEvents implements JsonParserEvents {
        private final JsonElementSink sink;

        SinkEvents(JsonElementSink sink) {
            this.sink = sink;
        }

        public void startElement(String name) {
            sink.startElement(name);
        }

        public void characters(String text) {
            sink.characters("\"" + text + "\"");
        }

        public void endElement(String name) {
            sink.endElement(name);
        }

        public void onError(int severity, String message) {
            sink.parseError(severity, message);
        }

        public void setColumn(String value) {
            sink.warning(value);
        }

        public void startDocument() {
        }

        public void endDocument() {
        }
    }
}
