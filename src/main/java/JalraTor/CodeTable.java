package JalraTor;

/**
 * The HPACK Huffman code (RFC 7541, Appendix B): the code length of each octet and of EOS (256).
 * The code is canonical, so the codes follow from the lengths: shorter codes come first, and codes
 * of one length go in symbol order.
 */
final class CodeTable {

    private static final byte[] LENGTHS = {
        13, 23, 28, 28, 28, 28, 28, 28, 28, 24, 30, 28, 28, 30, 28, 28,
        28, 28, 28, 28, 28, 28, 30, 28, 28, 28, 28, 28, 28, 28, 28, 28,
        6, 10, 10, 12, 13, 6, 8, 11, 10, 10, 8, 11, 8, 6, 6, 6,
        5, 5, 5, 6, 6, 6, 6, 6, 6, 6, 7, 8, 15, 6, 12, 10,
        13, 6, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7,
        7, 7, 7, 7, 7, 7, 7, 7, 8, 7, 8, 13, 19, 13, 14, 6,
        15, 5, 6, 5, 6, 5, 6, 6, 6, 5, 7, 7, 6, 6, 6, 5,
        6, 7, 6, 5, 5, 6, 7, 7, 7, 7, 7, 15, 11, 14, 13, 28,
        20, 22, 20, 20, 22, 22, 22, 23, 22, 23, 23, 23, 23, 23, 24, 23,
        24, 24, 22, 23, 24, 23, 23, 23, 23, 21, 22, 23, 22, 23, 23, 24,
        22, 21, 20, 22, 22, 23, 23, 21, 23, 22, 22, 24, 21, 22, 23, 23,
        21, 21, 22, 21, 23, 22, 23, 23, 20, 22, 22, 22, 23, 22, 22, 23,
        26, 26, 20, 19, 22, 23, 22, 25, 26, 26, 26, 27, 27, 26, 24, 25,
        19, 21, 26, 27, 27, 26, 27, 24, 21, 21, 26, 26, 28, 27, 27, 27,
        20, 24, 20, 21, 22, 21, 21, 23, 22, 22, 25, 25, 24, 24, 26, 23,
        26, 27, 26, 26, 27, 27, 27, 27, 27, 28, 27, 27, 27, 27, 27, 26,
        30
    };

    private static final int[] CODES = new int[LENGTHS.length];

    static {
        int code = 0;
        int length = 0;
        for (int bits = 1; bits <= 30; bits++) {
            for (int symbol = 0; symbol < LENGTHS.length; symbol++) {
                if (LENGTHS[symbol] == bits) {
                    code <<= bits - length;
                    length = bits;
                    CODES[symbol] = code++;
                }
            }
        }
    }

    private CodeTable() {
    }

    static int size() {
        return LENGTHS.length;
    }

    /**
     * The code of entry i, one bit a byte (0 or 1), most significant bit first.
     */
    static byte[] getCode(int i) {
        byte[] bits = new byte[LENGTHS[i]];
        for (int b = 0; b < bits.length; b++) {
            bits[b] = (byte) ((CODES[i] >>> (bits.length - 1 - b)) & 1);
        }
        return bits;
    }

    static int lengthOf(int symbol) {
        return LENGTHS[symbol];
    }

    /**
     * The code of the symbol in its lengthOf(symbol) low bits.
     */
    static int codeOf(int symbol) {
        return CODES[symbol];
    }

    static char getSymbol(int i) {
        return (char) i;
    }
}
