/*
 * Builds Ed448 values into static fields: base constants, a list of 448 successive doublings, the
 * index words in indexBits, and a table of precomputed points. Each init method uses
 * double-checked locking on its own lock object, so concurrent callers build a value once.
 * initConstants must run before initPoints and initTables, because buildPoints starts from
 * oneValue and buildTables from tempValue, and both are filled there.
 */
package JalraTor;

// Builds and caches precomputed point tables.
class TableGenerator {

    public static int rowCount;
    public static int columnCount;
    public static int depthCount;
    public static volatile ExpandedPoint[] tables = null;

    public static Ed448Point[] points;
    public static int[] indexBits;

    public static Parameters parameters = null;

    private static IntArrayPair zeroValue = new IntArrayPair();
    private static Ed448Point oneValue = new Ed448Point();
    private static Ed448Field tempValue = new Ed448Field();

    private static final int[] SEED_VALUES = {
            1420278541,
            -595116691,
            1916432554,
            -560775795,
            1361693039,
            1001465014,
            -2093622250
    };

    private static volatile Boolean initialized = false;
    private static Object initLock = new Object();
    private static Object tableLock = new Object();
    private static Object pointLock = new Object();

    public static void initConstants()
            throws CryptoException {

        if (!initialized) {
            synchronized (initLock) {
                if (!initialized) {
                    EdMath.initPair(zeroValue);
                    EdMath.pointFromPair(oneValue, zeroValue);
                    EdMath.fieldFromPoint(tempValue, oneValue);
                    initialized = true;
                }
            }
        }

    }

    public static void initTables()
            throws CryptoException {

        // A null or empty table means it is not built yet; if buildTables returns null, tables
        // stays null and the next call tries again.
        if (tables == null || tables.length == 0) {
            synchronized (tableLock) {
                if (tables == null || tables.length == 0) {
                    // 8 rows, 4 columns and depth 14 give 8 * 4 * 14 = 448 bits, above the 446
                    // minimum that buildTables checks, and 8 << 3 = 64 table entries.
                    rowCount = 8;
                    columnCount = 4;
                    depthCount = 14;
                    tables = buildTables(rowCount, columnCount, depthCount);
                }
            }
        }

    }

    public static void initPoints()
            throws CryptoException {

        if (points == null || points.length == 0) {
            synchronized (pointLock) {
                if (points == null || points.length == 0) {
                    points = buildPoints();
                }
            }
        }

    }

    public static Ed448Point[] buildPoints()
            throws CryptoException {

        if (points != null && points.length != 0) {
            return points;
        }

        Ed448Point point = new Ed448Point();
        EdMath.copyPoint(point, oneValue);

        Ed448Point[] result = new Ed448Point[448];

        for (int i = 0; i < result.length; i++) {
            result[i] = new Ed448Point();
        }

        EdMath.copyPoint(result[0], point);

        // Entry i holds the starting point doubled i times, so result[0] is oneValue and
        // result[447] has been doubled 447 times.
        for (int i = 1; i <= result.length - 1; i++) {
            EdMath.doublePoint(point);
            EdMath.copyPoint(result[i], point);
        }

        return result;
    }

    private static ExpandedPoint[] buildTables(int rows, int columns, int depth)
            throws CryptoException {

        if (rows < 1 || columns < 1
                || depth < 1 || (rows * columns * depth < 446)) {
            return null;
        }

        Ed448Field y = new Ed448Field();
        Ed448Field t = new Ed448Field();

        Ed448Scalar s = new Ed448Scalar();
        int[] w = new int[16];

        if (parameters == null) {
            initParams();
        }

        EdMath.copyField(y, tempValue);

        Ed448Scalar[] b = new Ed448Scalar[columns - 1];

        for (int i = 0; i < b.length; i++) {
            b[i] = new Ed448Scalar();
        }

        // rows << columns - 1 parses as rows << (columns - 1), one block of 2^(columns-1) entries
        // per row: 8 << 3 = 64.
        int[][] leftLongs = new int[rows << columns - 1][];
        int[][] rightLongs = new int[rows << columns - 1][];

        ExpandedPoint[] qk = new ExpandedPoint[rows << columns - 1];

        for (int i = 0; i < qk.length; i++) {
            qk[i] = new ExpandedPoint();
        }
        for (int i = 0; i < leftLongs.length; i++) {
            leftLongs[i] = new int[16];
            rightLongs[i] = new int[16];
        }

        int[] sk = new int[28];
        int d = (rows * columns * depth) / 32 + 1;

        if (d < 14) {
            throw new CryptoException("Should not happen.");
        }

        int[] temp = new int[d];
        int tempVal = -1;

        for (int i = 0; i < d; i++) {
            temp[i] = tempVal;
        }

        // Adds 1 << (bits % 32) to the top word. For 448 bits that is 1 << 0, so the all-ones top
        // word wraps to 0 in the int cast (0xFFFFFFFF + 1 = 0x100000000).
        temp[d - 1] = (int) ((temp[d - 1] & 0xffffffffL) + ((1 << (rows * columns * depth) % 32) & 0xffffffffL));

        EdMath.reduceModulo(temp, d, 0, parameters);

        // n and p are 0 and 14 in an order chosen by the low bit of temp[0]. The reduced words go
        // into one 14-word half of sk, and combineWords writes the other half.
        int n = 14 * (temp[0] & 1);
        int p = 14 * (~temp[0] & 1);

        for (int i = 0; i <= 13; i++) {
            sk[n + i] = temp[i];
        }

        EdMath.combineWords(sk, p, temp, 14, parameters.fixedWords, parameters.fixedWordCount, -1);

        // With fixedBitLength 30, this adds 1 << 30 to word p + 13, the top word of the combined
        // half.
        if (parameters.fixedBitLength > 0) {
            sk[p + parameters.wordLength - 1] = (int) ((sk[p + parameters.wordLength - 1] & 0xffffffffL) + (1 << parameters.fixedBitLength & 0xffffffffL));
        }

        indexBits = sk;

        int i = 0;
        int j, m, l, k = 0;

        // For each row, t is built from column values spaced depth doublings of y apart, and b[j]
        // keeps y after the first doubling in column step j. These are the base values that the
        // Gray code walk below combines.
        while (i <= rows - 1) {

            for (j = 0; j <= columns - 1; j++) {
                if (j > 0) {
                    EdMath.fieldFromScalar(s, y);
                    EdMath.fieldMul(t, s);
                } else {
                    EdMath.copyField(t, y);
                }

                if (j == columns - 1 && i == rows - 1) break;

                EdMath.doubleField(y);

                if (j < columns - 1) {
                    EdMath.fieldFromScalar(b[j], y);
                }

                for (k = 0; k <= depth - 2; k++) {
                    EdMath.doubleField(y);
                }
            }

            j = 0;

            // Walk the Gray code sequence, adding or subtracting one base value per step.
            while (true) {
                l = j ^ j >>> 1;
                // The Gray code l is placed in row i's block by XOR with that block's last index:
                // for i = 0, j = 1 gives l = 1 and m = 7 ^ 1 = 6.
                m = (i + 1 << columns - 1) - 1 ^ l;

                EdMath.fieldFromScalar(s, t);
                EdMath.setExpanded(qk[m], s.point);
                EdMath.copyWords(leftLongs[m], s.scale);

                if (j >= (1 << columns - 1) - 1) {
                    i++;
                    break;
                }

                // n is the one bit where the next Gray code differs from l, and the loop below
                // turns it into its index k. Example: going from j = 1 (code 1) to j + 1 = 2 (code
                // 3) gives n = 2 and k = 1.
                n = j + 1 ^ j + 1 >>> 1 ^ l;
                k = 0;

                while (n > 1) {
                    n >>>= 1;
                    k++;
                }

                if ((l & 1 << k) > 0) {
                    EdMath.fieldMul(t, b[k]);
                } else {
                    EdMath.subtractScalar(t, b[k]);
                }

                j++;
            }
        }

        // Batch-inverts all rows << (columns - 1) stored scale words into rightLongs, then
        // multiplies each entry's x, y and t by its inverse and normalizes the result.
        EdMath.invertAll(rightLongs, leftLongs, rows << columns - 1);

        m = 0;

        while (m <= (rows << columns - 1) - 1) {
            EdMath.multiply(w, qk[m].x, rightLongs[m]);
            EdMath.normalize(w);
            EdMath.copyWords(qk[m].x, w);
            EdMath.multiply(w, qk[m].y, rightLongs[m]);
            EdMath.normalize(w);
            EdMath.copyWords(qk[m].y, w);
            EdMath.multiply(w, qk[m].t, rightLongs[m]);
            EdMath.normalize(w);
            EdMath.copyWords(qk[m].t, w);
            m++;
        }

        if (EdMath.checkZero(rightLongs[0]) != 0) {
            throw new CryptoException("Should not happen.");
        }

        return qk;
    }

    /**
     * Builds the parameters once, with word length 14, fixed bit length 30 and the seven
     * SEED_VALUES words; buildTables calls this when parameters is still null.
     */
    public static void initParams() {

        if (parameters == null) {
            int wordLen = 14;
            int fixedBitLen = 30;
            int fixedWordLen = SEED_VALUES.length;
            parameters =
                    new Parameters(
                            wordLen,
                            fixedBitLen,
                            fixedWordLen,
                            SEED_VALUES);
        }

    }

}
