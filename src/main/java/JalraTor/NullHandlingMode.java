/*
 * Parses comma-separated null-handling settings into one bit mask with three fields: read modes in
 * bits 16-23, update modes in bits 8-15 and insert modes in bits 0-7. A parse ORs every named mode
 * into the mask. Then, for each field, it either adds the supplied default when nothing was named
 * or rejects the setting when more than one mode was named. The two static instances hold the
 * all-null and all-empty defaults returned for an empty string, and the name getters map each
 * field back to its mode name.
 */
package JalraTor;

import java.util.Hashtable;

class NullHandlingMode {

    public static final String UPDATE_TO_NULL = "UPDATETONULL";

    public static final String UPDATE_TO_EMPTY = "UPDATETOEMPTY";

    public static final String IGNORE_IN_UPDATE = "IGNOREINUPDATE";

    public static final String INSERT_AS_NULL = "INSERTASNULL";

    public static final String INSERT_AS_EMPTY = "INSERTASEMPTY";

    public static final String IGNORE_IN_INSERT = "IGNOREININSERT";

    public static final String READ_AS_NULL = "READASNULL";

    public static final String READ_AS_EMPTY = "READASEMPTY";

    /**
     * Keys are upper case; addMode upper-cases its input before lookup, so names match
     * case-insensitively.
     */
    private static final Hashtable<String, Integer> modeValues = new Hashtable<>();

    /**
     * Holds only single-bit values, so a field with zero or several bits set has no name here.
     */
    private static final Hashtable<Integer, String> modeNames = new Hashtable<>();

    static {
        modeValues.put("READASNULL", 0x010000);
        modeValues.put("READASEMPTY", 0x020000);
        modeValues.put("UPDATETONULL", 0x000100);
        modeValues.put("UPDATETOEMPTY", 0x000200);
        modeValues.put("IGNOREINUPDATE", 0x000400);
        modeValues.put("INSERTASNULL", 0x000001);
        modeValues.put("INSERTASEMPTY", 0x000002);
        modeValues.put("IGNOREININSERT", 0x000004);

        modeNames.put(0x010000, "READASNULL");
        modeNames.put(0x020000, "READASEMPTY");
        modeNames.put(0x000100, "UPDATETONULL");
        modeNames.put(0x000200, "UPDATETOEMPTY");
        modeNames.put(0x000400, "IGNOREINUPDATE");
        modeNames.put(0x000001, "INSERTASNULL");
        modeNames.put(0x000002, "INSERTASEMPTY");
        modeNames.put(0x000004, "IGNOREININSERT");
    }

    /**
     * 0x010101 sets READASNULL, UPDATETONULL and INSERTASNULL; 0x020202 sets the three EMPTY
     * modes.
     */
    public static final NullHandlingMode NULL_DEFAULTS = new NullHandlingMode(0x010101);
    public static final NullHandlingMode EMPTY_DEFAULTS = new NullHandlingMode(0x020202);

    /**
     * Combined mask; addModes ORs new mode bits into it in place.
     */
    int modeBits;

    private NullHandlingMode(int bits) {
        this.modeBits = bits;
    }

    public static NullHandlingMode parseEmptyDefaults(String modeString) throws Exception {
        // A null or empty string returns the shared EMPTY_DEFAULTS; otherwise any field left unset
        // falls back to its EMPTY mode.
        return (modeString == null || modeString.length() <= 0) ? NullHandlingMode.EMPTY_DEFAULTS
                : NullHandlingMode
                .parseModes(
                        modeString,
                        new int[]{NullHandlingMode.modeValues.get("READASEMPTY").intValue(),
                                NullHandlingMode.modeValues.get("UPDATETOEMPTY").intValue(),
                                NullHandlingMode.modeValues.get("INSERTASEMPTY").intValue()});
    }

    public static NullHandlingMode parseNullDefaults(String modeString) throws Exception {
        return (modeString == null || modeString.length() <= 0) ? NullHandlingMode.NULL_DEFAULTS
                : NullHandlingMode
                .parseModes(
                        modeString,
                        new int[]{NullHandlingMode.modeValues.get("READASNULL").intValue(),
                                NullHandlingMode.modeValues.get("UPDATETONULL").intValue(),
                                NullHandlingMode.modeValues.get("INSERTASNULL").intValue()});
    }

    /**
     * defs holds the read, update and insert defaults, in that order.
     */
    private static NullHandlingMode parseModes(String modeString, int[] defs) throws Exception {
        NullHandlingMode modes = new NullHandlingMode(0);
        modes.addModes(modeString);

        int readBits = modes.getReadBits();
        if (readBits == 0) {
            // Example with null defaults: "ReadAsNull,IgnoreInInsert" gives 0x010004; the update
            // field is empty, so 0x000100 is added, giving 0x010104.
            modes.modeBits |= defs[0];
        } else if (countBits(readBits) > 1) {
            throw ErrorFactory4.create("ConnectionException",
                    "Only one value can be specified. Possible values are ReadAsNull and ReadAsEmpty.", new Object[0]);
        }

        int updBits = modes.getUpdateBits();
        if (updBits == 0) {
            modes.modeBits |= defs[1];
        } else if (countBits(updBits) > 1) {
            throw ErrorFactory4
                    .create("ConnectionException",
                            "Only one value can be specified. Possible values are UpdateToNull, UpdateToEmpty, and IgnoreInUpdate.",
                            new Object[0]);
        }

        int insBits = modes.getInsertBits();
        if (insBits == 0) {
            modes.modeBits |= defs[2];
        } else if (countBits(insBits) > 1) {
            throw ErrorFactory4
                    .create("ConnectionException",
                            "Only one value can be specified. Possible values are InsertAsNull, InsertAsEmpty, and IgnoreInInsert.",
                            new Object[0]);
        }
        return modes;
    }

    private static int countBits(int n) {
        int ret = 0;
        while (n != 0) {
            ++ret;
            // Clears the lowest set bit, so the loop runs once per set bit; 0x06 takes two rounds.
            n &= n - 1;
        }
        return ret;
    }

    public void addModes(String list) throws Exception {
        String[] modes = StringUtils3.split(list, true, ',');
        for (String mode : modes) {
            addMode(mode);
        }
    }

    private void addMode(String mode) throws Exception {
        // If a name is unknown it throws, and the bits from earlier names in the list stay set.
        String tmp = mode.toUpperCase();
        if (!NullHandlingMode.modeValues.containsKey(tmp)) {
            throw ErrorFactory4.create("ConnectionException", "Unknown mode encountered: [{0}]", new Object[]{mode});
        }

        modeBits |= modeValues.get(tmp);
    }

    private int getReadBits() {
        // Shift binds tighter than &, so this is (modeBits >> 16) & 0xFF; for 0x010104 the result
        // is 0x01.
        return (modeBits >> 16 & 0xFF);
    }

    private int getUpdateBits() {
        return (modeBits >> 8 & 0xFF);
    }

    private int getInsertBits() {
        return (modeBits & 0xFF);
    }

    public String getReadModeName() {
        // Keeps the read field unshifted so it matches the modeNames keys; the result is null
        // unless exactly one read mode is set.
        return modeNames.get(modeBits & 0xFF0000);
    }

    public String getUpdateModeName() {
        return modeNames.get(modeBits & 0xFF00);
    }

    public String getInsertModeName() {
        return modeNames.get(modeBits & 0xFF);
    }
}
