/*
 * Keeps one growable text in a StringBuilder and offers many alias methods that lead into a few
 * core operations: setText, append, appendBytes, getBytes, removeStart and keepRange. Every
 * int-returning setter ends in setText, setBytes or clear and so returns 0. The multiLine flag is
 * read only by append(String) and the methods that reach it, such as write, appendText and
 * appendFormat; setText, prepend, appendChar and appendBytes keep line breaks as they are.
 */
package JalraTor;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Locale;

/**
 * Mutable string holder; setText turns null into "", so getters never return null.
 * <p>
 * The buffer also holds bytes: each byte is kept as one character from 0 to 255, so text and
 * bytes share one length and one index. Bytes read back from text that holds characters above
 * 255 are that text in UTF-8.
 */
public class TextBuffer {

    /**
     * Final, so emptying and refilling happen in place; append(TextBuffer) reads another
     * instance's builder directly.
     */
    private final StringBuilder text = new StringBuilder();
    /**
     * On by default, so text is stored as given until setMultiLine(false).
     */
    private boolean multiLine = true;

    public int length() {
        return text.length();
    }

    public int size() {
        return text.length();
    }

    public int getLength() {
        return text.length();
    }

    public int clear() {
        text.setLength(0);
        return 0;
    }

    public void reset() {
        clear();
    }

    /**
     * Overwrites the held characters before emptying the buffer, so secrets don't stay behind.
     */
    public void wipe() {
        for (int i = 0; i < text.length(); i++)
            text.setCharAt(i, '\0');
        text.setLength(0);
    }

    /**
     * Nothing is held apart from the text itself, so there is nothing to write out.
     */
    public void flush() {
    }

    /**
     * Makes room for capacity characters and sets the length to it; new positions hold 0.
     */
    public void allocate(int capacity) {
        // A capacity below the current length cuts the text; a negative one throws.
        text.setLength(capacity);
    }

    /**
     * With multiLine off, line breaks in appended text become spaces.
     */
    public void setMultiLine(boolean multiLine) {
        this.multiLine = multiLine;
    }

    // ---- text out ----

    public String getValue() {
        // Each getter builds a fresh String, so later edits don't change a value already returned.
        return text.toString();
    }

    public String getContent() {
        return text.toString();
    }

    public String getString() {
        return text.toString();
    }

    public String getText() {
        return text.toString();
    }

    public String asString() {
        return text.toString();
    }

    public String contents() {
        return text.toString();
    }

    public String toText() {
        return text.toString();
    }

    public String value() {
        return text.toString();
    }

    public String get() {
        return text.toString();
    }

    @Override
    public String toString() {
        return text.toString();
    }

    public char[] getChars() {
        char[] chars = new char[text.length()];
        text.getChars(0, text.length(), chars, 0);
        return chars;
    }

    public char charAt(int index) {
        return text.charAt(index);
    }

    public String substring(int start) {
        // A start beyond the length throws StringIndexOutOfBoundsException; a start equal to it
        // gives "".
        return text.substring(start);
    }

    public String substringFrom(int start) {
        return text.substring(start);
    }

    /**
     * The held text as a number; 0 when it is empty or not a number.
     */
    public int toInt() {
        try {
            // Both the default passed in and the caught DataFormatException give 0, so a held "0"
            // and a non-number can't be told apart.
            return StringUtils3.parseInt(getText(), 0);
        } catch (DataFormatException e) {
            return 0;
        }
    }

    public long toLong() {
        try {
            return StringUtils3.parseLong(getText(), 0L);
        } catch (DataFormatException e) {
            return 0L;
        }
    }

    /**
     * The seed held as decimal text, or 0 when the buffer doesn't hold a number.
     */
    public int getSeedInt() {
        return toInt();
    }

    // ---- text in ----

    public int setText(String str) {
        // A null becomes "", and setLength(0) before the append makes this a replace; line breaks
        // are kept even with multiLine off.
        if (str == null)
            str = "";
        text.setLength(0);
        text.append(str);
        return 0;
    }

    public int setText(long value) {
        return setText(Long.toString(value));
    }

    public int setNumber(long value) {
        return setText(value);
    }

    /**
     * Holds the qualified name "first.second", or only second when first is empty.
     */
    public int setPair(String first, String second) {
        // For example ("dbo", "Orders") gives "dbo.Orders", (null, "Orders") gives "Orders", and
        // ("dbo", null) gives "dbo.null" since concatenation writes null as text.
        return setText(first == null || first.length() == 0 ? second : first + "." + second);
    }

    public int set(String str) {
        return setText(str);
    }

    public int setValue(String str) {
        return setText(str);
    }

    public int setString(String str) {
        return setText(str);
    }

    public TextBuffer write(String str) {
        return append(str);
    }

    public int copyFrom(TextBuffer other) {
        // The String is taken before setText clears, so copyFrom(this) leaves the text as it was.
        return setText(other.getString());
    }

    public int assign(TextBuffer other) {
        return copyFrom(other);
    }

    public TextBuffer append(String str) {
        // A null appends nothing here, whereas setText(null) empties the buffer.
        if (str == null)
            return this;
        // "\r\n" is replaced first so a Windows line end becomes one space, not two: "a\r\nb"
        // gives "a b", and a lone '\r' or '\n' each gives one space.
        text.append(multiLine ? str : str.replace("\r\n", " ").replace('\r', ' ').replace('\n', ' '));
        return this;
    }

    public TextBuffer append(char c) {
        // Single characters and numbers skip the multiLine check, so appendChar('\n') adds a real
        // line break.
        text.append(c);
        return this;
    }

    public TextBuffer append(int value) {
        text.append(value);
        return this;
    }

    public TextBuffer append(long value) {
        text.append(value);
        return this;
    }

    public TextBuffer append(TextBuffer other) {
        text.append(other.text);
        return this;
    }

    public TextBuffer appendText(String str) {
        return append(str);
    }

    public TextBuffer appendString(String str) {
        return append(str);
    }

    public TextBuffer appendValue(String str) {
        // Replaces the whole text through setText rather than adding to it, so earlier content is
        // lost and null empties the buffer.
        setText(str);
        return this;
    }

    public TextBuffer appendChar(char c) {
        return append(c);
    }

    public TextBuffer appendInt(int value) {
        return append(value);
    }

    public TextBuffer appendLong(long value) {
        return append(value);
    }

    public TextBuffer appendBuffer(TextBuffer other) {
        return append(other);
    }

    /**
     * Appends the text URL-encoded (UTF-8, a space as %20).
     */
    public TextBuffer appendEncoded(String str) {
        if (str != null)
            text.append(URLEncoder.encode(str, StandardCharsets.UTF_8).replace("+", "%20"));
        return this;
    }

    public TextBuffer prepend(String str) {
        if (str != null)
            text.insert(0, str);
        return this;
    }

    /**
     * Replaces the text with the String.format result of format and args.
     */
    public int setFormat(String format, Object... args) {
        // Locale.ROOT keeps numbers the same on every host, e.g. %.2f of 1.5 is "1.50" even where
        // the default locale writes a decimal comma.
        return setText(String.format(Locale.ROOT, format, args));
    }

    public int format(String format, Object... args) {
        return setFormat(format, args);
    }

    public TextBuffer appendFormat(String format, Object... args) {
        return append(String.format(Locale.ROOT, format, args));
    }

    // ---- bytes ----

    public int setBytes(byte[] bytes) {
        // A null array counts as length 0, so setBytes(null) empties the buffer.
        return setBytes(bytes, bytes == null ? 0 : bytes.length);
    }

    /**
     * Holds the first length bytes of bytes.
     */
    public int setBytes(byte[] bytes, int length) {
        text.setLength(0);
        appendBytes(bytes, length);
        return 0;
    }

    public int set(byte[] bytes) {
        return setBytes(bytes);
    }

    public int set(byte[] bytes, int length) {
        return setBytes(bytes, length);
    }

    public int setData(byte[] bytes, int length) {
        return setBytes(bytes, length);
    }

    public int setFromBytes(byte[] bytes, int length) {
        return setBytes(bytes, length);
    }

    public int assign(byte[] bytes, int length) {
        return setBytes(bytes, length);
    }

    public int setBytesPrefix(byte[] bytes, int length) {
        return setBytes(bytes, length);
    }

    public TextBuffer appendBytes(byte[] bytes) {
        return appendBytes(bytes, bytes == null ? 0 : bytes.length);
    }

    public TextBuffer appendBytes(byte[] bytes, int length) {
        // Masking with 0xFF maps a signed byte to 0..255, e.g. (byte) 0xC3 is -61 and becomes char
        // 195. A null array adds nothing; a length past the array's end throws after the bytes
        // before it were already appended.
        if (bytes != null)
            for (int i = 0; i < length; i++)
                text.append((char) (bytes[i] & 0xFF));
        return this;
    }

    public TextBuffer append(byte[] bytes) {
        return appendBytes(bytes);
    }

    public TextBuffer append(byte[] bytes, int length) {
        return appendBytes(bytes, length);
    }

    public TextBuffer appendRange(byte[] bytes, int length) {
        return appendBytes(bytes, length);
    }

    public TextBuffer appendBytesPrefix(byte[] bytes, int length) {
        return appendBytes(bytes, length);
    }

    public TextBuffer write(byte[] bytes) {
        return appendBytes(bytes);
    }

    public TextBuffer write(byte[] bytes, int length) {
        return appendBytes(bytes, length);
    }

    public int setRange(byte[] bytes, int length) {
        return setBytes(bytes, length);
    }

    public int copyBytes(byte[] bytes, int length) {
        return setBytes(bytes, length);
    }

    public TextBuffer writeBytes(byte[] bytes, int length) {
        return appendBytes(bytes, length);
    }

    /**
     * Appends the first length characters of str.
     */
    public TextBuffer appendChars(String str, int length) {
        // A length past the end of str throws IndexOutOfBoundsException.
        text.append(str, 0, length);
        return this;
    }

    /**
     * Appends length bytes from offset as upper-case hexadecimal, two digits a byte.
     */
    public TextBuffer appendHex(byte[] bytes, int offset, int length) {
        // The shift sign-extends, so the 0xF mask is needed: (byte) 0xAB is -85, (-85 >> 4) & 0xF
        // is 10 and -85 & 0xF is 11, giving "AB"; forDigit yields lower case, hence toUpperCase.
        for (int i = offset; i < offset + length; i++)
            text.append(Character.toUpperCase(Character.forDigit((bytes[i] >> 4) & 0xF, 16)))
                .append(Character.toUpperCase(Character.forDigit(bytes[i] & 0xF, 16)));
        return this;
    }

    public TextBuffer appendStringPrefix(String str, int length) {
        return appendChars(str, length);
    }

    public TextBuffer writeAll(byte[] bytes) {
        return appendBytes(bytes);
    }

    public TextBuffer appendUrlEncoded(String str) {
        return appendEncoded(str);
    }

    /**
     * The held bytes from offset to the end.
     */
    public byte[] bytesFrom(int offset) {
        // Offsets count getBytes output, so once the text holds a character above 255 they are
        // UTF-8 byte positions, not character positions; an offset equal to the byte count gives
        // an empty array.
        byte[] all = getBytes();
        return java.util.Arrays.copyOfRange(all, offset, all.length);
    }

    public boolean equalsBytes(byte[] bytes, int length) {
        return contentEquals(bytes, length);
    }

    public TextBuffer append(byte b) {
        // Overload resolution picks between this and append(int): append((byte) 65) adds 'A', but
        // append(65) adds "65".
        text.append((char) (b & 0xFF));
        return this;
    }

    public TextBuffer appendByte(byte b) {
        return append(b);
    }

    public TextBuffer writeByte(byte b) {
        return append(b);
    }

    public void setByteAt(int index, byte b) {
        text.setCharAt(index, (char) (b & 0xFF));
    }

    public void setCharAt(int index, char c) {
        text.setCharAt(index, c);
    }

    /**
     * The held bytes: one a character, or the text in UTF-8 when a character is above 255.
     */
    public byte[] getBytes() {
        int n = text.length();
        byte[] bytes = new byte[n];
        for (int i = 0; i < n; i++) {
            char c = text.charAt(i);
            // One character above 255 drops the partly filled array and encodes the whole text in
            // UTF-8, so the result length can differ from length(): "é" alone gives one byte,
            // 0xE9, while "é€" gives five.
            if (c > 0xFF)
                return getText().getBytes(StandardCharsets.UTF_8);
            bytes[i] = (byte) c;
        }
        return bytes;
    }

    public byte[] toBytes() {
        return getBytes();
    }

    public byte[] toByteArray() {
        return getBytes();
    }

    public byte[] getBuffer() {
        return getBytes();
    }

    public byte[] getData() {
        return getBytes();
    }

    public byte[] array() {
        return getBytes();
    }

    public byte[] getRaw() {
        return getBytes();
    }

    public boolean equalsRaw(byte[] bytes) {
        // Goes through getBytes, so text above 255 is compared as UTF-8, whereas contentEquals
        // compares character by character.
        return java.util.Arrays.equals(getBytes(), bytes);
    }

    /**
     * True when the buffer holds exactly the first length bytes of bytes.
     */
    public boolean contentEquals(byte[] bytes, int length) {
        // A held character above 255 never equals a masked byte, so such text always gives false
        // here.
        if (text.length() != length)
            return false;
        for (int i = 0; i < length; i++)
            if (text.charAt(i) != (char) (bytes[i] & 0xFF))
                return false;
        return true;
    }

    public boolean contentEquals(String str) {
        return equalsText(str);
    }

    /**
     * Replaces the base64 text held with the bytes it stands for.
     */
    public void decode() {
        // The MIME decoder skips line breaks inside the base64; input it can't decode throws
        // IllegalArgumentException before setBytes runs, leaving the text unchanged.
        setBytes(Base64.getMimeDecoder().decode(getText().trim()));
    }

    // ---- search ----

    public int indexOf(String str) {
        // A null str throws NullPointerException here; contains, startsWith and endsWith check for
        // null first.
        return text.indexOf(str);
    }

    public int indexOf(String str, int from) {
        return text.indexOf(str, from);
    }

    public int indexOf(char c) {
        return text.indexOf(String.valueOf(c));
    }

    public int indexOfChar(char c) {
        return indexOf(c);
    }

    public int indexOfText(String str) {
        return indexOf(str);
    }

    public int indexOfIgnoreCase(String str) {
        // The index is taken in the lower-cased copy; a character whose lower case is longer, such
        // as U+0130, shifts every later position by one.
        return getText().toLowerCase(Locale.ROOT).indexOf(str.toLowerCase(Locale.ROOT));
    }

    public int lastIndexOf(char c) {
        return text.lastIndexOf(String.valueOf(c));
    }

    public int lastIndexOf(String str) {
        return text.lastIndexOf(str);
    }

    public int lastIndexOfChar(char c) {
        return lastIndexOf(c);
    }

    public boolean contains(String str) {
        return str != null && text.indexOf(str) >= 0;
    }

    public boolean containsText(String str) {
        return contains(str);
    }

    public boolean containsIgnoreCase(String str) {
        return str != null && indexOfIgnoreCase(str) >= 0;
    }

    public boolean startsWith(String str) {
        return str != null && getText().startsWith(str);
    }

    public boolean endsWith(String str) {
        return str != null && getText().endsWith(str);
    }

    // ---- comparison ----

    public boolean equalsText(String str) {
        // String.equals gives false for null, so equalsText(null) is false even on an empty
        // buffer.
        return getText().equals(str);
    }

    public boolean equals(String str) {
        // An overload, not an override of equals(Object): a String passed as Object, or any
        // collection lookup, still uses Object identity.
        return equalsText(str);
    }

    public boolean equalsValue(String str) {
        return equalsText(str);
    }

    public boolean textEquals(String str) {
        return equalsText(str);
    }

    public boolean isText(String str) {
        return equalsText(str);
    }

    public boolean isEqualTo(String str) {
        return equalsText(str);
    }

    public boolean equalsIgnoreCase(String str) {
        return getText().equalsIgnoreCase(str);
    }

    public boolean isValue(String str) {
        return equalsIgnoreCase(str);
    }

    public boolean matchesText(String str) {
        return equalsIgnoreCase(str);
    }

    /**
     * Matches str against the held text as a wildcard pattern ('*' any run, '?' one character),
     * ignoring case.
     */
    public boolean matches(String str) {
        return StringUtils3.wildcardMatch(getText(), str, true);
    }

    // ---- editing ----

    public TextBuffer replace(String oldText, String newText) {
        // The guard matters because String.replace with an empty target inserts between every
        // character: "ab".replace("", "-") is "-a-b-". A null newText deletes each match.
        if (oldText == null || oldText.length() == 0)
            return this;
        setText(getText().replace(oldText, newText == null ? "" : newText));
        return this;
    }

    public void trim() {
        // String.trim strips every character up to and including the space from both ends, control
        // characters included.
        setText(getText().trim());
    }

    public void trimAll() {
        trim();
    }

    public void trimLeft() {
        setText(StringUtils3.trimLeading(getText()));
    }

    public void trimRight() {
        setText(StringUtils3.trimEnd(getText()));
    }

    public void trimEnd(char c) {
        int n = text.length();
        // Only the trailing run of c goes, e.g. "1.500" with '0' becomes "1.5"; an empty buffer
        // stays empty.
        while (n > 0 && text.charAt(n - 1) == c)
            n--;
        text.setLength(n);
    }

    public void toLower() {
        // Locale.ROOT keeps "TITLE" lowering to "title" even where the default locale is Turkish
        // and would give a dotless i.
        setText(getText().toLowerCase(Locale.ROOT));
    }

    public void toLowerCase2() {
        toLower();
    }

    public void toLowerCase() {
        toLower();
    }

    /**
     * Removes the first count characters.
     */
    public void removeStart(int count) {
        // A count past the length empties the buffer; a negative count throws
        // StringIndexOutOfBoundsException.
        text.delete(0, Math.min(count, text.length()));
    }

    public void removeFirst(int count) {
        removeStart(count);
    }

    public void removeLeading(int count) {
        removeStart(count);
    }

    public void deleteBefore(int count) {
        removeStart(count);
    }

    public void dropBefore(int count) {
        removeStart(count);
    }

    public void deleteLeading(int count) {
        removeStart(count);
    }

    public void deleteTo(int count) {
        removeStart(count);
    }

    public void discard(int count) {
        removeStart(count);
    }

    public void removeHead(int count) {
        removeStart(count);
    }

    /**
     * Cuts the buffer to length characters, or pads it with 0 characters up to length.
     */
    public void setLength(int length) {
        text.setLength(length);
    }

    public void delete(int start, int end) {
        text.delete(start, end);
    }

    /**
     * Keeps only the characters from start up to, not including, end.
     */
    public void keepRange(int start, int end) {
        // Cutting the end before deleting the start keeps both indexes at their original
        // positions: "abcdef" with (2, 4) becomes "abcd" and then "cd". A start past the cut end
        // empties the buffer, since delete clamps its end.
        text.setLength(Math.min(end, text.length()));
        text.delete(0, start);
    }

    public void retainRange(int start, int end) {
        keepRange(start, end);
    }

    public void retain(int start, int end) {
        keepRange(start, end);
    }

    public void sliceRange(int start, int end) {
        keepRange(start, end);
    }

    public void cut(int start, int end) {
        keepRange(start, end);
    }

    /**
     * Keeps the first length characters.
     */
    public void truncate(int length) {
        // Unlike setLength it never pads; a length at or above the current one changes nothing.
        if (length < text.length())
            text.setLength(length);
    }

    /**
     * Turns backslashes into slashes and each run of slashes into one.
     */
    public void normalize() {
        setText(getText().replace('\\', '/').replaceAll("/{2,}", "/"));
    }

    public void normalizePath() {
        normalize();
    }
}
