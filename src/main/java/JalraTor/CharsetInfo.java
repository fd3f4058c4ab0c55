package JalraTor;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * One MySQL collation: its protocol id, its character set, and the Java charset that reads and
 * writes that character set's bytes. Single-byte character sets that Java lacks are read as
 * ISO-8859-1, which keeps each byte.
 */
public class CharsetInfo {
    public static final Charset DEFAULT_CHARSET = StandardCharsets.UTF_8;

    /** The default collation of each character set. */
    public static final CharsetInfo[] ENTRIES = {
        new CharsetInfo(1, "big5_chinese_ci", "big5", "Big5 Traditional Chinese", 2, 1, "Big5"),
        new CharsetInfo(3, "dec8_swedish_ci", "dec8", "DEC West European", 1, 1, null),
        new CharsetInfo(4, "cp850_general_ci", "cp850", "DOS West European", 1, 1, "IBM850"),
        new CharsetInfo(6, "hp8_english_ci", "hp8", "HP West European", 1, 1, null),
        new CharsetInfo(7, "koi8r_general_ci", "koi8r", "KOI8-R Relcom Russian", 1, 1, "KOI8-R"),
        new CharsetInfo(8, "latin1_swedish_ci", "latin1", "cp1252 West European", 1, 1, "windows-1252"),
        new CharsetInfo(9, "latin2_general_ci", "latin2", "ISO 8859-2 Central European", 1, 1, "ISO-8859-2"),
        new CharsetInfo(10, "swe7_swedish_ci", "swe7", "7bit Swedish", 1, 1, null),
        new CharsetInfo(11, "ascii_general_ci", "ascii", "US ASCII", 1, 1, "US-ASCII"),
        new CharsetInfo(12, "ujis_japanese_ci", "ujis", "EUC-JP Japanese", 3, 1, "EUC-JP"),
        new CharsetInfo(13, "sjis_japanese_ci", "sjis", "Shift-JIS Japanese", 2, 1, "Shift_JIS"),
        new CharsetInfo(16, "hebrew_general_ci", "hebrew", "ISO 8859-8 Hebrew", 1, 1, "ISO-8859-8"),
        new CharsetInfo(18, "tis620_thai_ci", "tis620", "TIS620 Thai", 1, 4, "TIS-620"),
        new CharsetInfo(19, "euckr_korean_ci", "euckr", "EUC-KR Korean", 2, 1, "EUC-KR"),
        new CharsetInfo(22, "koi8u_general_ci", "koi8u", "KOI8-U Ukrainian", 1, 1, "KOI8-U"),
        new CharsetInfo(24, "gb2312_chinese_ci", "gb2312", "GB2312 Simplified Chinese", 2, 1, "GB2312"),
        new CharsetInfo(25, "greek_general_ci", "greek", "ISO 8859-7 Greek", 1, 1, "ISO-8859-7"),
        new CharsetInfo(26, "cp1250_general_ci", "cp1250", "Windows Central European", 1, 1, "windows-1250"),
        new CharsetInfo(28, "gbk_chinese_ci", "gbk", "GBK Simplified Chinese", 2, 1, "GBK"),
        new CharsetInfo(30, "latin5_turkish_ci", "latin5", "ISO 8859-9 Turkish", 1, 1, "ISO-8859-9"),
        new CharsetInfo(32, "armscii8_general_ci", "armscii8", "ARMSCII-8 Armenian", 1, 1, null),
        new CharsetInfo(33, "utf8_general_ci", "utf8", "UTF-8 Unicode", 3, 1, "UTF-8"),
        new CharsetInfo(35, "ucs2_general_ci", "ucs2", "UCS-2 Unicode", 2, 1, "UTF-16BE"),
        new CharsetInfo(36, "cp866_general_ci", "cp866", "DOS Russian", 1, 1, "IBM866"),
        new CharsetInfo(37, "keybcs2_general_ci", "keybcs2", "DOS Kamenicky Czech-Slovak", 1, 1, null),
        new CharsetInfo(38, "macce_general_ci", "macce", "Mac Central European", 1, 1, "x-MacCentralEurope"),
        new CharsetInfo(39, "macroman_general_ci", "macroman", "Mac West European", 1, 1, "x-MacRoman"),
        new CharsetInfo(40, "cp852_general_ci", "cp852", "DOS Central European", 1, 1, "IBM852"),
        new CharsetInfo(41, "latin7_general_ci", "latin7", "ISO 8859-13 Baltic", 1, 1, "ISO-8859-13"),
        new CharsetInfo(45, "utf8mb4_general_ci", "utf8mb4", "UTF-8 Unicode", 4, 1, "UTF-8"),
        new CharsetInfo(51, "cp1251_general_ci", "cp1251", "Windows Cyrillic", 1, 1, "windows-1251"),
        new CharsetInfo(54, "utf16_general_ci", "utf16", "UTF-16 Unicode", 4, 1, "UTF-16BE"),
        new CharsetInfo(56, "utf16le_general_ci", "utf16le", "UTF-16LE Unicode", 4, 1, "UTF-16LE"),
        new CharsetInfo(57, "cp1256_general_ci", "cp1256", "Windows Arabic", 1, 1, "windows-1256"),
        new CharsetInfo(59, "cp1257_general_ci", "cp1257", "Windows Baltic", 1, 1, "windows-1257"),
        new CharsetInfo(60, "utf32_general_ci", "utf32", "UTF-32 Unicode", 4, 1, "UTF-32"),
        new CharsetInfo(63, "binary", "binary", "Binary pseudo charset", 1, 1, "ISO-8859-1"),
        new CharsetInfo(92, "geostd8_general_ci", "geostd8", "GEOSTD8 Georgian", 1, 1, null),
        new CharsetInfo(95, "cp932_japanese_ci", "cp932", "SJIS for Windows Japanese", 2, 1, "windows-31j"),
        new CharsetInfo(97, "eucjpms_japanese_ci", "eucjpms", "UJIS for Windows Japanese", 3, 1, "x-eucJP-Open"),
        new CharsetInfo(248, "gb18030_chinese_ci", "gb18030", "China National Standard GB18030", 4, 2, "GB18030")
    };

    /** The default collations, then the other collations clients commonly ask for. */
    public static final CharsetInfo[] COLLATIONS = withOthers(
        new CharsetInfo(47, "latin1_bin", "latin1", 1),
        new CharsetInfo(48, "latin1_general_ci", "latin1", 1),
        new CharsetInfo(65, "ascii_bin", "ascii", 1),
        new CharsetInfo(83, "utf8_bin", "utf8", 1),
        new CharsetInfo(192, "utf8_unicode_ci", "utf8", 8),
        new CharsetInfo(46, "utf8mb4_bin", "utf8mb4", 1),
        new CharsetInfo(224, "utf8mb4_unicode_ci", "utf8mb4", 8),
        new CharsetInfo(255, "utf8mb4_0900_ai_ci", "utf8mb4", 0));

    private final int id;
    private final String collationName;
    private final String charsetName;
    private final String description;
    private final boolean isDefault;
    private final int maxBytesPerChar;
    private final int sortLength;
    private final String javaName;

    private CharsetInfo(int id, String collationName, String charsetName, String description, int maxBytesPerChar,
                        int sortLength, String javaName) {
        this.id = id;
        this.collationName = collationName;
        this.charsetName = charsetName;
        this.description = description;
        this.isDefault = true;
        this.maxBytesPerChar = maxBytesPerChar;
        this.sortLength = sortLength;
        this.javaName = javaName;
    }

    /**
     * A collation other than its character set's default; the rest is taken from the default one.
     */
    private CharsetInfo(int id, String collationName, String charsetName, int sortLength) {
        CharsetInfo base = forCharset(charsetName);
        this.id = id;
        this.collationName = collationName;
        this.charsetName = charsetName;
        this.description = base.description;
        this.isDefault = false;
        this.maxBytesPerChar = base.maxBytesPerChar;
        this.sortLength = sortLength;
        this.javaName = base.javaName;
    }

    private static CharsetInfo[] withOthers(CharsetInfo... others) {
        CharsetInfo[] all = new CharsetInfo[ENTRIES.length + others.length];
        System.arraycopy(ENTRIES, 0, all, 0, ENTRIES.length);
        System.arraycopy(others, 0, all, ENTRIES.length, others.length);
        return all;
    }

    /**
     * The default collation of the named character set, or null.
     */
    public static CharsetInfo forCharset(String charsetName) {
        for (CharsetInfo info : ENTRIES) {
            if (info.charsetName.equalsIgnoreCase(charsetName)) {
                return info;
            }
        }
        return null;
    }

    public static CharsetInfo forCollation(String collationName) {
        for (CharsetInfo info : COLLATIONS) {
            if (info.collationName.equalsIgnoreCase(collationName)) {
                return info;
            }
        }
        return null;
    }

    public static CharsetInfo forId(int id) {
        for (CharsetInfo info : COLLATIONS) {
            if (info.id == id) {
                return info;
            }
        }
        return null;
    }

    /**
     * Looks a name up as a MySQL character set first, then as a Java charset name.
     */
    public static CharsetInfo find(String name) {
        CharsetInfo info = forCharset(name);
        if (info != null) {
            return info;
        }
        for (CharsetInfo entry : ENTRIES) {
            if (entry.javaName != null && entry.javaName.equalsIgnoreCase(name)) {
                return entry;
            }
        }
        return null;
    }

    /**
     * Decodes bytes in the character set of the collation id; an unknown id reads as the default.
     */
    public static String decode(byte[] bytes, int id) {
        return new String(bytes, charsetOf(id));
    }

    /**
     * The bytes that end a zero-terminated string: as wide as a character of the collation id.
     */
    public static byte[] getTerminator(int id) {
        return "\0".getBytes(charsetOf(id));
    }

    private static Charset charsetOf(int id) {
        CharsetInfo info = forId(id);
        return info != null ? info.getCharset() : DEFAULT_CHARSET;
    }

    public Charset getCharset() {
        return javaName != null ? Charset.forName(javaName) : StandardCharsets.ISO_8859_1;
    }

    /**
     * The name of the Java charset that reads this character set.
     */
    public String getName() {
        return getCharset().name();
    }

    public int getId() {
        return id;
    }

    public String getCollationName() {
        return collationName;
    }

    public String getCharsetName() {
        return charsetName;
    }

    public String getDescription() {
        return description;
    }

    public boolean isDefault() {
        return isDefault;
    }

    /**
     * Every collation listed here is built into the server.
     */
    public boolean isCompiled() {
        return true;
    }

    public int getSortLength() {
        return sortLength;
    }

    public int getMaxBytesPerChar() {
        return maxBytesPerChar;
    }
}
