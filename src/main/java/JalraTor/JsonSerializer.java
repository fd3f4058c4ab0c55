package JalraTor;

import java.nio.charset.StandardCharsets;

/**
 * Writes a binary JSON value as JSON text. Object members are walked with JsonWrapperCursor;
 * each nested container reads its entries one level deeper in JsonbConverter.offset_stack.
 */
class JsonSerializer {
    private JsonValue value;
    private String context;

    protected JsonSerializer(JsonValue value, String context) {
        this.value = value;
        this.context = context;
    }

    protected JsonValue getJsonValue() {
        return this.value;
    }

    protected String getContext() {
        return this.context;
    }

    protected static void serialize(StringBuilder sb, JsonSerializer js) throws Exception {
        JsonValue v = js.getJsonValue();
        switch (v.getType()) {
            case OBJECT: {
                sb.append('{');
                JsonWrapperCursor cursor = new JsonWrapperCursor(js, true);
                boolean first = true;
                while (cursor.moveNext()) {
                    if (!first) {
                        sb.append(", ");
                    }
                    first = false;
                    IndexedNode key = cursor.getEntry();
                    appendString(sb, new String(key.node.readBytes(key.index), StandardCharsets.UTF_8));
                    sb.append(": ");
                    serializeChild(sb, cursor.getValue());
                }
                sb.append('}');
                break;
            }
            case ARRAY:
                sb.append('[');
                for (int i = 0; i < v.getSize(); i++) {
                    if (i > 0) {
                        sb.append(", ");
                    }
                    serializeChild(sb, new JsonSerializer(v.getElement(i), js.getContext()));
                }
                sb.append(']');
                break;
            case STRING:
                appendString(sb, new String(v.getData().readBytes(v.getLength()), StandardCharsets.UTF_8));
                break;
            case INT:
                sb.append(v.getLongValue());
                break;
            case UINT:
                sb.append(Long.toUnsignedString(v.getLongValue()));
                break;
            case DOUBLE:
                sb.append(v.getDoubleValue());
                break;
            case LITERAL_NULL:
                sb.append("null");
                break;
            case LITERAL_TRUE:
                sb.append("true");
                break;
            case LITERAL_FALSE:
                sb.append("false");
                break;
            case OPAQUE:
                appendString(sb, "base64:type" + v.getSubtype() + ":" + java.util.Base64.getEncoder().encodeToString(v.getData().readBytes(v.getLength())));
                break;
            default:
                throw new Exception("JSON wrapper: Invalid JSON value type: " + v.getType() + ".");
        }
    }

    /**
     * A nested object or array reads its entries from the offset its parent pushed one level
     * deeper.
     */
    private static void serializeChild(StringBuilder sb, JsonSerializer child) throws Exception {
        JsonTokenType type = child.getJsonValue().getType();
        boolean nested = type == JsonTokenType.OBJECT || type == JsonTokenType.ARRAY;
        if (nested) {
            JsonbConverter.offset_count++;
        }
        try {
            serialize(sb, child);
        } finally {
            if (nested) {
                JsonbConverter.offset_count--;
            }
        }
    }

    private static void appendString(StringBuilder sb, String text) {
        sb.append('"');
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '"':
                    sb.append("\\\"");
                    break;
                case '\\':
                    sb.append("\\\\");
                    break;
                case '\n':
                    sb.append("\\n");
                    break;
                case '\r':
                    sb.append("\\r");
                    break;
                case '\t':
                    sb.append("\\t");
                    break;
                case '\b':
                    sb.append("\\b");
                    break;
                case '\f':
                    sb.append("\\f");
                    break;
                default:
                    if (c < 0x20) {
                        sb.append(String.format("\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
            }
        }
        sb.append('"');
    }
}
