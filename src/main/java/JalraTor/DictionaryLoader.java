/*
 * Builds a ColumnSet schema from a JSON document. The input is a file path, text marked with a
 * leading '*', or a caller-supplied stream, and it is fed into a streaming JsonParser. Release and
 * DocumentType are required. A segment dictionary is then attached, loaded from an explicit path
 * or from a file named after the release beside the input, and TransactionSet is parsed into
 * nested JsonSchemaEntry items. Each dictionary maps segment ids to NamedGroup entries of
 * SchemaNode elements, whose qualifier references resolve against the dictionary's own Qualifiers
 * section.
 */
package JalraTor;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

class DictionaryLoader extends ElementBase {
    /**
     * Static switch read on every schema build; false by default, so dictionaries are reparsed
     * each time unless it is set.
     */
    public static boolean useCache;
    /**
     * Maps the dictionary path string, exactly as passed, to its parsed segment table; it lives
     * for the whole process until clearCache empties it.
     */
    private static final Hashtable dictionaryCache;

    static {
        useCache = false;
        dictionaryCache = new Hashtable();
    }

    /**
     * When inputStream is null, input is used as a path or '*'-prefixed inline text; IOException
     * from reading or parsing is wrapped in ProtocolException, so callers see one unchecked
     * exception type.
     */
    public static ColumnSet loadSchema(String input, InputStream inputStream, String dictionary) {
        JsonParser parser = new JsonParser(null, new Object());
        parser.setStreaming(true);
        parser.setTrimValues(true);
        parser.setStoreValues(true);
        parser.setDecodeEscapes(false);
        try {
            return buildSchema(parser, input, inputStream, dictionary);
        } catch (IOException ex) {
            throw new ProtocolException(ex);
        }

    }

    /**
     * Locks on the same table that loadCachedDictionary locks for writes; after this, the next
     * cached load of any path parses the file again.
     */
    public static void clearCache() {
        synchronized (dictionaryCache) {
            dictionaryCache.clear();
        }
    }

    /**
     * Release is read before the dictionary is chosen because the fallback dictionary file name is
     * derived from it; a missing Release or DocumentType fails with code 1044 before any
     * dictionary is loaded.
     */
    private static ColumnSet buildSchema(JsonParser parser, String input, InputStream inputStream, String dictionary) throws IOException {
        ColumnSet schema = new ColumnSet();
        DictionaryLoader.readInput(parser, input, inputStream);
        String release = "";
        String dictionaryFile = "";

        if (!parser.hasPath("/json/Release")) {
            throw new ProtocolException(1044, "Invalid schema.");
        }
        // getStringValue takes no path, so it must follow the matching hasPath check immediately
        // to read that node's value.
        release = parser.getStringValue();
        schema.setType(release);
        if (!parser.hasPath("/json/DocumentType")) {
            throw new ProtocolException(1044, "Invalid schema.");
        }
        schema.setName(parser.getStringValue());

        // An explicit non-empty dictionary path wins; null or empty falls back to a file found
        // next to the input.
        if (dictionary != null && dictionary.length() > 0) {
            if (useCache) {
                schema.setLookup(loadCachedDictionary(dictionary));
            } else {
                schema.setLookup(loadDictionary(dictionary));
            }
        } else {
            // Inline '*' input or a null input, as when only a stream is given, has no directory,
            // so the search falls back to "./".
            String parent = (input == null || input.startsWith("*") ? null : (new File(input)).getParent());
            String base = (parent == null ? "./" : parent + '/');

            // With input "schemas/x.json" and Release "R1", this tries the prefixed name
            // "schemas/RSSBus_R1.json" first and then "schemas/R1.json", failing with code 1000 if
            // neither exists.
            dictionaryFile = base + "RSSBus_" + release + ".json";
            if (!StringUtils3.fileExists(dictionaryFile)) {
                dictionaryFile = base + release + ".json";
            }
            if (!StringUtils3.fileExists(dictionaryFile)) {
                throw new ProtocolException(1000, "Could not find dictionary file RSSBus_" + release + ".json or " + release + ".json.");
            }

            if (useCache) {
                schema.setLookup(loadCachedDictionary(dictionaryFile));
            } else {
                schema.setLookup(loadDictionary(dictionaryFile));
            }
        }

        // parseItems receives the first child and walks its siblings itself, so every top-level
        // transaction item becomes one entry.
        JsonPathNode transactionSet = parser.getNode("/json/TransactionSet");
        schema.setItems(parseItems(transactionSet.getFirstChild()));

        return schema;
    }

    /**
     * Reads one element definition from its child keys, matched after normalizing each key, so
     * later keys overwrite earlier ones. "length" sets both offset and position, while "minlength"
     * sets only offset and "maxlength" only position; for example, length 5 followed by maxlength
     * 8 leaves offset 5 and position 8. Unrecognized keys are ignored.
     */
    private static SchemaNode parseElement(JsonPathNode element, Hashtable lookup, String elementId, int elementNum) {
        SchemaNode field = new SchemaNode();
        JsonPathNode item = element.getFirstChild();
        JsonPathNode componentsNode = null;
        JsonPathNode syntaxNode = null;

        String key;
        String value;

        while (item != null) {
            key = StringUtils3.normalize(item.getKey(), true);
            value = item.getValue();

            if (key.equals("id")) {
                field.setAlias(value);
            } else if (key.equals("name")) {
                field.setName(value);
            } else if (key.equals("desc")) {
                field.setTitle(value);
            } else if (key.equals("required")) {
                field.setFlag(value);
            } else if (key.equals("repeat")) {
                field.setLevel(EdiUtils.parseInt(item.getValue()));
            } else if (key.equals("datatype")) {
                field.setValue(value);
            } else if (key.equals("length")) {
                field.setOffset(EdiUtils.parseInt(value));
                field.setPosition(field.getOffset());
            } else if (key.equals("minlength")) {
                field.setOffset(EdiUtils.parseInt(value));
            } else if (key.equals("maxlength")) {
                field.setPosition(EdiUtils.parseInt(value));
            } else if (key.equals("qualifiers")) {
                field.addItem(parseQualifier(item));
            } else if (key.equals("count")) {
                field.setStep(EdiUtils.parseInt(value));
            } else if (key.equals("components")) {
                componentsNode = item;
            } else if (key.equals("syntax")) {
                syntaxNode = item;
            } else if (key.equals("qualifierref")) {
                // The reference is trimmed before lookup; an unknown qualifier name fails with
                // code 1044 rather than leaving the element without qualifiers.
                key = value.trim();
                ColumnItem qualifier = (ColumnItem) MapUtil.get(lookup, key);

                if (qualifier == null) {
                    throw new ProtocolException(1044, "Invalid schema: Cannot find Qualifier \"" + key + "\".");
                }

                field.addItem(qualifier);
            }

            item = item.getNextSibling();
        }

        // The alias must be resolved before components are parsed, because each component's
        // default id is built from this parent alias.
        field.setAlias(resolveElementId(field, elementId, elementNum));
        field.setName(resolveElementDesc(field));

        if (componentsNode != null) {
            parseElements(field, componentsNode, lookup);
            // A syntax block is applied only when the element has components; on a simple element
            // it is ignored.
            if (syntaxNode != null) {
                field.setExtras(parseSyntax(syntaxNode, field.getAlias()));
            }
        }

        return field;
    }

    /**
     * Component elements are numbered by their index under the parent, as segment elements are.
     */
    private static void parseElements(SchemaNode parent, JsonPathNode elementNode, Hashtable lookup) {
        JsonPathNode item = elementNode.getFirstChild();
        SchemaNode field;

        while (item != null) {
            // The child count is read before the component is added, so the first component gets
            // index 0, which resolveElementId turns into member number 1.
            field = parseElement(item, lookup, parent.getAlias(), parent.getChildCount());
            if (field == null) {
                break;
            } else {
                parent.addChild(field);
            }
            item = item.getNextSibling();
        }
    }

    private static void readInput(JsonParser parser, String input, InputStream inputStream) {
        int read = 0;
        // Only streams opened here are closed; a stream passed in by the caller is left open for
        // it to manage.
        boolean closeStream = false;
        byte[] buffer = null;

        if (inputStream == null) {
            closeStream = true;

            // A leading '*' marks inline content instead of a file path
            if (input.startsWith("*")) {
                input = input.substring(1);
                inputStream = new ByteArrayInputStream(ByteUtil.toBytes(input));
            } else {
                try {
                    input = new File(input).getAbsolutePath();
                    inputStream = new FileInputStream(input);
                } catch (IOException ex) {
                    // Failure to open the file and read errors both map to code 1000 with the
                    // underlying message appended.
                    throw new ProtocolException(1000, "Could not parse file: " + ProtocolException.messageOf(ex));
                }
            }
        }

        try {
            buffer = new byte[10000];

            // Reads in 10000-byte chunks and stops when read returns 0 or -1.
            while ((read = inputStream.read(buffer)) > 0) {
                // Only the bytes actually read are copied, so the parser never sees stale data
                // from the end of the reused buffer.
                parser.feed(ByteUtil.copyRange(buffer, 0, read));
            }
        } catch (IOException ex) {
            throw new ProtocolException(1000, "Could not parse file: " + ProtocolException.messageOf(ex));
        } finally {
            if (closeStream && inputStream != null) {
                try {
                    // Errors on close are ignored so they cannot replace the result or an earlier
                    // exception.
                    inputStream.close();
                } catch (IOException el) {
                }
            }
        }
    }

    /**
     * Parses a dictionary file, or '*'-prefixed inline text, into a table of segment id to
     * NamedGroup; Qualifiers is optional but Segments is required (code 1044).
     */
    private static Hashtable loadDictionary(String input) throws IOException {
        Hashtable group = new Hashtable();
        JsonParser parser = new JsonParser(null, new Object());
        parser.setStreaming(true);
        parser.setTrimValues(true);
        parser.setStoreValues(true);
        parser.setDecodeEscapes(false);
        DictionaryLoader.readInput(parser, input, null);
        NamedGroup table;
        ColumnItem field;

        Hashtable lookup = new Hashtable();

        // Qualifiers are collected first, keyed by name, because element parsing below resolves
        // "qualifierref" values against this lookup.
        JsonPathNode qualifierNode = parser.getNode("/json/Qualifiers");
        if (qualifierNode != null) {
            JsonPathNode item = qualifierNode.getFirstChild();
            while (item != null) {
                field = parseQualifier(item);
                MapUtil.put(lookup, field.getName(), field);
                item = item.getNextSibling();
            }
        }

        JsonPathNode segmentNode = parser.getNode("/json/Segments");
        if (segmentNode == null) {
            throw new ProtocolException(1044, "Invalid schema.");
        }

        JsonPathNode item = segmentNode.getFirstChild();
        while (item != null) {
            // A segment node without a key returns null and ends the scan, so any segments after
            // it are not loaded.
            table = DictionaryLoader.parseSegment(item, lookup);
            if (table == null) {
                break;
            } else {
                MapUtil.put(group, table.getName(), table);
            }
            item = item.getNextSibling();
        }

        return group;
    }

    /**
     * The qualifier's name is the node key, and each child overwrites key and value, so with
     * children {"A":"x","B":"y"} the result holds key "B" and value "y".
     */
    private static ColumnItem parseQualifier(JsonPathNode segmentNode) {
        ColumnItem field = new ColumnItem();
        JsonPathNode item = segmentNode;

        field.setName(item.getKey());

        item = item.getFirstChild();
        while (item != null) {
            field.setKey(item.getKey());
            field.setValue(item.getValue());
            item = item.getNextSibling();
        }

        return field;
    }

    /**
     * Returns null for a node with no key, which callers treat as the end of the segment list;
     * elements are numbered by the entry count before each is added, starting at 0.
     */
    private static NamedGroup parseSegment(JsonPathNode segmentNode, Hashtable lookup) {
        String segmentId = segmentNode.getKey();
        if (segmentId == null) {
            return null;
        }

        NamedGroup segment = new NamedGroup(segmentId);

        JsonPathNode item = segmentNode.getFirstChild();
        String key;
        SchemaNode field;

        while (item != null) {
            key = StringUtils3.normalize(item.getKey(), true);

            if (key.equals("desc")) {
                segment.setDescription(item.getValue());
            } else if (key.equals("elements")) {
                JsonPathNode elementNode = item.getFirstChild();
                while (elementNode != null) {
                    field = DictionaryLoader.parseElement(elementNode, lookup, segmentId, segment.entryCount());
                    if (field == null) {
                        break;
                    } else {
                        segment.addEntry(field);
                    }
                    elementNode = elementNode.getNextSibling();
                }
            } else if (key.equals("syntax")) {
                // Syntax subjects are prefixed with the segment id, so they name element positions
                // within this segment.
                segment.setExtras(parseSyntax(item, segmentId));
            }

            item = item.getNextSibling();
        }

        return segment;
    }

    /**
     * A null starting node yields an empty vector.
     */
    private static Vector parseItems(JsonPathNode segmentNode) {
        Vector items = new Vector();
        JsonPathNode item = segmentNode;

        while (item != null) {
            items.add(parseItem(item));
            item = item.getNextSibling();
        }

        return items;
    }

    /**
     * Builds one transaction item from its child keys, recursing into "loop" and "choice"
     * children. Syntax is applied only after all keys are read, so the id used to prefix syntax
     * subjects is known even when "syntax" appears before "id".
     */
    private static JsonSchemaEntry parseItem(JsonPathNode segmentNode) {
        JsonSchemaEntry entry = new JsonSchemaEntry();

        JsonPathNode item = segmentNode.getFirstChild();
        JsonPathNode syntaxNode = null;
        int itemValue;
        String key;
        String value;

        while (item != null) {
            key = StringUtils3.normalize(item.getKey(), true);
            value = item.getValue();

            if (key.equals("id")) {
                entry.setId(value);
            } else if (key.equals("min")) {
                entry.setMin(EdiUtils.parseInt(value));
            } else if (key.equals("max")) {
                // Quotes are stripped first; "unbounded" in any letter case becomes 999999, and a
                // parsed value of zero or less becomes 1, so "0" gives 1 while "5" gives 5.
                value = value.replace("\"", "");
                if (value.equalsIgnoreCase("unbounded")) {
                    entry.setMax(999999);
                } else {
                    itemValue = EdiUtils.parseInt(value);
                    entry.setMax(itemValue <= 0 ? 1 : itemValue);
                }
            } else if (key.equals("syntax")) {
                syntaxNode = item;
            } else if (key.equals("loop")) {
                parseChildItems(item, entry);
            } else if (key.equals("choice")) {
                // A choice marks the entry and then parses its children the same way a loop does.
                entry.setChoice(true);
                parseChildItems(item, entry);
            }

            item = item.getNextSibling();
        }

        if (syntaxNode != null) {
            entry.setSyntax(parseSyntax(syntaxNode, entry.getId()));
        }

        return entry;
    }

    private static void parseChildItems(JsonPathNode jsonLoopNode, JsonSchemaEntry parent) {
        JsonSchemaEntry entry;
        JsonPathNode item = jsonLoopNode.getFirstChild();
        while (item != null) {
            entry = parseItem(item);
            if (entry == null) {
                break;
            } else {
                parent.addChild(entry);
            }
            item = item.getNextSibling();
        }
    }

    /**
     * Returns the table cached under this exact path string, or parses and stores it; paths are
     * not normalized, so "a.json" and "./a.json" are cached separately.
     */
    private static Hashtable loadCachedDictionary(String input) throws IOException {
        if (DictionaryLoader.dictionaryCache.containsKey(input)) {
            return (Hashtable) MapUtil.get(DictionaryLoader.dictionaryCache, input);
        }

        Hashtable newDictionary = DictionaryLoader.loadDictionary(input);
        synchronized (DictionaryLoader.dictionaryCache) {
            MapUtil.put(DictionaryLoader.dictionaryCache, input, newDictionary);
        }

        return newDictionary;
    }

    /**
     * Keeps only entries whose rule letter is known, so malformed entries and entries with type 0
     * are dropped without error.
     */
    private static Vector parseSyntax(JsonPathNode syntaxNode, String id) {
        Vector dict = new Vector();
        JsonPathNode item = syntaxNode.getFirstChild();

        while (item != null) {
            ContainerRule container = DictionaryLoader.parseSyntaxEntry(item, id);
            if (container != null && container.getType() > 0) {
                dict.add(container);
            }

            item = item.getNextSibling();
        }
        return dict;
    }

    /**
     * The value must be one rule letter followed by two-character positions, giving an odd length
     * of at least 3. For example "P0102" with id "N1" gives type 2 and subjects "N101" and "N102",
     * while a length of 4 returns null.
     */
    private static ContainerRule parseSyntaxEntry(JsonPathNode node, String id) {
        String value = node.getValue();

        if (value == null || value.length() < 3 || value.length() % 2 == 0) {
            return null;
        }

        ContainerRule container = new ContainerRule();
        container.setType(syntaxTypeValue(value.charAt(0)));

        for (int i = 1; i < value.length(); i += 2) {
            container.addSubject(id + value.substring(i, i + 2));
        }

        return container;
    }

    // Maps the leading rule letter of a syntax entry to its rule type; 0 for unknown letters
    private static int syntaxTypeValue(char value) {
        switch (value) {
            case 'E':
                return 1;
            case 'P':
                return 2;
            case 'R':
                return 3;
            case 'O':
                return 4;
            case 'C':
                return 5;
            case 'L':
                return 6;
            case 'F':
                return 7;
            default:
                return 0;
        }
    }

    /**
     * Uses the element's own id with '#' escaped when one was given; otherwise it builds a member
     * name from the parent id and the one-based position level + 1.
     */
    private static String resolveElementId(SchemaNode element, String parent, int level) {
        return (!StringUtils3.isEmpty(element.getAlias())
                ? DictionaryLoader.escapeHash(element.getAlias())
                : EdiUtils.memberName(parent, level + 1));
    }

    private static String resolveElementDesc(SchemaNode element) {
        return (!StringUtils3.isEmpty(element.getName()) ? DictionaryLoader.escapeHash(element.getName()) : "");
    }

    /**
     * Replaces every '#' with '_', so "A#1" becomes "A_1".
     */
    private static String escapeHash(String ediName) {
        return ediName.replace('#', '_');
    }
}
