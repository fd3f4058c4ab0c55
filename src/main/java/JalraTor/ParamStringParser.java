/*
 * Parses connection parameter text of the form KEY=value into entries, keeping keys in order and
 * indexing them by key. Tokenizer splits the text into words and single-character delimiters.
 * parse reads a key, an equals sign and a value in a loop, and parseValue chooses between a quoted
 * string, a parenthesised group handled by parseGroup, and a bare word. Groups may nest, since
 * each group item's value goes back through parseValue. Keys are stored uppercased, so lookups
 * through getParameter must use uppercase keys.
 */
package JalraTor;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

class ParamStringParser {
    private String connectionString;
    private List<String> orderedKeys;
    private Hashtable<String, ParamEntry> valuesByKey;

    public void parse(String text) throws Exception {
        this.connectionString = text;
        this.orderedKeys = new ArrayList();
        this.valuesByKey = new Hashtable();
        ParamStringParser.Tokenizer tokenizer = new ParamStringParser.Tokenizer(text);

        while(true) {
            String key;
            if ((key = tokenizer.next()) != null) {
                this.expect(tokenizer, "=");
                Object value = this.parseValue(tokenizer);
                // Parsing stops quietly, without error, at the first pair whose key is empty or
                // whose value is missing.
                if (key != null && key.length() > 0 && value != null) {
                    ParamEntry entry = new ParamEntry(key.toUpperCase(), value);
                    this.orderedKeys.add(entry.getKey());
                    // A repeated key replaces the earlier entry in the map but appears twice in
                    // the key list.
                    this.valuesByKey.put(entry.getKey(), entry);
                    continue;
                }
            }

            return;
        }
    }

    public ParamEntry getParameter(String key) {
        return this.valuesByKey.get(key);
    }

    public List<String> getKeys() {
        return this.orderedKeys;
    }

    /**
     * Reads one or more (KEY=value) items while the next token is an opening parenthesis;
     * (HOST=h)(PORT=1) gives a Vector of HOST and PORT entries.
     */
    private Vector parseGroup(ParamStringParser.Tokenizer tokenizer) throws Exception {
        Vector entries = new Vector();

        String token;
        do {
            this.expect(tokenizer, "(");
            token = tokenizer.next();
            this.expect(tokenizer, "=");
            Object value = this.parseValue(tokenizer);
            this.expect(tokenizer, ")");
            entries.add(new ParamEntry(token.toUpperCase(), value));
        } while((token = tokenizer.peek()) != null && token.equals("("));

        return entries;
    }

    private Object parseValue(ParamStringParser.Tokenizer tokenizer) throws Exception {
        String token = tokenizer.peek();
        if (StringUtils.isEmpty(token)) {
            return null;
        } else {
            StringBuilder builder;
            // Quoted text is rebuilt from tokens, and whitespace never reaches a token, so a
            // quoted a b yields ab, while = and parentheses inside the quotes are kept as text.
            if (token.equals("\"")) {
                builder = new StringBuilder();
                tokenizer.next();

                while(true) {
                    String part;
                    while(true) {
                        if ((part = tokenizer.peek()) != null && part.length() != 0) {
                            if (!part.equals("\"")) {
                                tokenizer.next();
                                builder.append(part);
                                continue;
                            }
                        } else {
                            // Reaching the end inside quotes fails here, because expect finds no
                            // closing quote.
                            this.expect(tokenizer, "\"");
                        }

                        if (part.equals("\"")) {
                            tokenizer.next();
                            return builder.toString();
                        }
                        break;
                    }
                }
            } else if (token.equals("(")) {
                return this.parseGroup(tokenizer);
            } else {
                return tokenizer.next();
            }
        }
    }

    /**
     * Consumes one token even on a mismatch, so the reported position is after the offending
     * token.
     */
    private void expect(ParamStringParser.Tokenizer tokenizer, String expected) throws Exception {
        String actual = tokenizer.next();
        if (actual == null || !actual.equals(expected)) {
            this.fail(StringUtils3.format("Expected {0} but found {1} instead at position {2}.", new String[]{expected, actual, "" + tokenizer.currentPosition()}));
        }

    }

    /**
     * The message quotes the whole input text.
     */
    private void fail(String message) throws Exception {
        throw new Exception("Malformed Oracle Parameters: " + this.connectionString + "\r\n " + message);
    }

    class Tokenizer {
        private String text;
        private int position;
        private StringBuilder buffer;

        public Tokenizer(String text) {
            this.text = text;
            this.position = 0;
            this.buffer = new StringBuilder();
        }

        /**
         * next resets its buffer on every return, so restoring the position alone undoes the read.
         */
        public String peek() {
            int savedPosition = this.position;
            String token = this.next();
            this.position = savedPosition;
            return token;
        }

        public String next() {
            // Null comes back only when the position is already at the end; whitespace left after
            // the last token can instead give an empty token.
            if (this.position >= this.text.length()) {
                return null;
            } else {
                while(true) {
                    while(this.position < this.text.length()) {
                        char ch = this.text.charAt(this.position);
                        // Whitespace ends a pending token, and =, (, ) and the double quote are
                        // single-character tokens, so A=(B=1) splits into A, =, (, B, =, 1 and ).
                        if (ch != ' ' && ch != '\r' && ch != '\n' && ch != '\t') {
                            if (ch != '=' && ch != '(' && ch != ')' && ch != '"') {
                                this.buffer.append(ch);
                                ++this.position;
                            } else {
                                // a delimiter is its own token unless it ends the current one
                                if (this.buffer.length() == 0) {
                                    this.buffer.append(ch);
                                    ++this.position;
                                }

                                String token = this.buffer.toString();
                                this.buffer.setLength(0);
                                return token;
                            }
                        } else {
                            ++this.position;
                            if (this.buffer.length() > 0) {
                                String token = this.buffer.toString();
                                this.buffer.setLength(0);
                                return token;
                            }
                        }
                    }

                    // The text ran out inside a word, which is returned as the last token and may
                    // be empty when only whitespace remained.
                    String rest = this.buffer.toString();
                    this.buffer.setLength(0);
                    return rest;
                }
            }
        }

        public int currentPosition() {
            return this.position;
        }
    }
}
