package JalraTor;

class BracketEscaper {
    /**
     * 双写的方括号在最外层合并为一个，单个方括号前加反斜杠转义。
     */
    static String escapeBrackets(String str) {
        int depth = 0;
        String ret = "";
        int i;
        // Looks at pairs (prev, c); a doubled bracket consumes both characters by skipping i
        // forward.
        for (i = 1; i < str.length(); i++) {
            char prev = str.charAt(i - 1);
            char c = str.charAt(i);
            if (prev == '[') {
                if (c == '[') {
                    ret = ret + '[';
                    i++;
                    // Only the outermost "[[" becomes a single "["; nested pairs keep both
                    // characters.
                    if (depth++ != 0) {
                        ret = ret + '[';
                    }
                } else {
                    String escaped = ret + '\\';
                    ret = escaped + '[';
                }
            } else if (prev == ']') {
                if (c == ']') {
                    ret = ret + ']';
                    i++;
                    // Closing mirrors opening: the "]]" that brings depth back to zero becomes a
                    // single "]".
                    if (depth-- != 1) {
                        ret = ret + ']';
                    }
                } else {
                    String escaped = ret + '\\';
                    ret = escaped + ']';
                }
            } else {
                ret = ret + prev;
            }
        }
        // When the last character was not used up by a pair, it is added here (escaped if it is a
        // bracket); a string shorter than two characters returns "" or its only character, escaped
        // the same way.
        if (i == str.length()) {
            char last = str.charAt(str.length() - 1);
            if (last == '[' || last == ']') {
                ret = ret + '\\';
            }
            ret = ret + last;
        }
        return ret;
    }
}
