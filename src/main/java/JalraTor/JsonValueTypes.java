package JalraTor;

/**
 * The node and value kinds of a JSON element. Node kinds: a value, an object, an array. Value
 * kinds: a bare number, a quoted string, a literal (true or false, written in lower case) and
 * null. RESERVED_TYPE is the first number past them, refused as a kind.
 */
final class JsonValueTypes {
    static final int DEFAULT_NODE_TYPE = 0;
    static final int DEFAULT_OBJECT_TYPE = 1;
    static final int DEFAULT_ARRAY_TYPE = 2;
    static final int DEFAULT_NUMBER_TYPE = 0;
    static final int DEFAULT_BOOLEAN_TYPE = 1;
    static final int DEFAULT_VALUE_TYPE = 2;
    static final int NULL_VALUE_TYPE = 3;
    static final int DEFAULT_NULL_TYPE = 3;
    static final int DEFAULT_STRING_TYPE = 4;
    static final int RESERVED_TYPE = 4;
    static final int MAX_NODE_TYPE = 4;

    private JsonValueTypes() {
    }
}
