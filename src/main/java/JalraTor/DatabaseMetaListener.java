/*
 * Declares the callbacks a metadata session uses to report database catalog results: table lists,
 * catalogs, schemas, column, procedure, key and index details, row counts, type, UDT and function
 * info, blobs, special columns, renames, status, data chunks, and extended errors, warnings and
 * info. Every method returns void. A caller can therefore get values back only through the array
 * arguments, which the implementer may write into because Java passes arrays by reference. Several
 * callbacks carry a group of int and String arrays next to a boolean flag. An implementer should
 * read each array as its own argument and not assume any fixed layout beyond what the caller
 * supplies.
 */
package JalraTor;

public abstract interface DatabaseMetaListener {
    public abstract void onTableList(String paramString1, String paramString2, String paramString3,
            String[] paramArrayOfString);

    public abstract void onCatalog(String paramString);

    /**
     * The boolean array here is the only way this callback can send an answer back to the caller.
     */
    public abstract void onPrompt(String paramString, int paramInt, boolean[] paramArrayOfBoolean);

    public abstract void onColumnDetails(String paramString1, String paramString2, String paramString3,
            boolean paramBoolean, int[] paramArrayOfInt, String[] paramArrayOfString);

    public abstract void onProcedureDetails(String paramString1, String paramString2, boolean paramBoolean,
            int[] paramArrayOfInt, String[] paramArrayOfString);

    /**
     * Takes a flag plus three String arrays and one int array.
     */
    public abstract void onForeignKeys(String paramString1, String paramString2, String paramString3,
            boolean paramBoolean, String[] paramArrayOfString1, String[] paramArrayOfString2, int[] paramArrayOfInt,
            String[] paramArrayOfString3);

    public abstract void onPrimaryKeys(String paramString1, String paramString2, boolean paramBoolean,
            int[] paramArrayOfInt, String[] paramArrayOfString);

    public abstract void onSchema(String paramString);

    public abstract void onIndexInfo(String paramString1, String paramString2, int paramInt1, int paramInt2,
            String paramString3);

    public abstract void onTableType(String paramString1, int paramInt, String paramString2);

    public abstract void onIndexColumns(String paramString1, String paramString2, boolean paramBoolean,
            int[] paramArrayOfInt, String[] paramArrayOfString);

    /**
     * Combines a long count with a flag and two String arrays around an int array.
     */
    public abstract void onRowCount(String paramString1, String paramString2, long paramLong, boolean paramBoolean,
            String[] paramArrayOfString1, int[] paramArrayOfInt, String[] paramArrayOfString2);

    public abstract void onTypeInfo(String paramString1, String paramString2, boolean paramBoolean,
            String[] paramArrayOfString1, int[] paramArrayOfInt, String[] paramArrayOfString2);

    public abstract void onUdtInfo(String paramString1, String paramString2, boolean paramBoolean,
            String[] paramArrayOfString1, int[] paramArrayOfInt, String[] paramArrayOfString2);

    public abstract void onSuperTypes(String paramString1, String paramString2, String paramString3,
            boolean paramBoolean, int[] paramArrayOfInt, String[] paramArrayOfString);

    /**
     * Takes three booleans and a long along with the usual int and String arrays.
     */
    public abstract void onFunctionInfo(String paramString1, String paramString2, long paramLong,
            boolean paramBoolean1, boolean paramBoolean2, boolean paramBoolean3, String[] paramArrayOfString1,
            int[] paramArrayOfInt, String[] paramArrayOfString2);

    public abstract void onExtendedError(String paramString1, int paramInt, String paramString2, String paramString3);

    public abstract void onExtendedWarning(String paramString1, int paramInt, String paramString2);

    /**
     * Receives a byte array together with a boolean array, which the implementer can set to send a
     * result back.
     */
    public abstract void onBlob(String paramString1, byte[] paramArrayOfByte, String paramString2, String paramString3,
            String paramString4, boolean[] paramArrayOfBoolean);

    /**
     * Takes no boolean flag, unlike most detail callbacks. It passes an int array followed by
     * three String arrays.
     */
    public abstract void onSpecialColumns(String paramString1, String paramString2, String paramString3,
            int[] paramArrayOfInt, String[] paramArrayOfString1, String[] paramArrayOfString2,
            String[] paramArrayOfString3);

    public abstract void onRename(String paramString1, String paramString2);

    public abstract void onStatus(String paramString1, String paramString2, int paramInt);

    public abstract void onData(String paramString1, String paramString2, int paramInt, long paramLong,
            byte[] paramArrayOfByte);

    /**
     * Carries two String arrays and a boolean array, and the boolean array can be written by the
     * implementer to return a result.
     */
    public abstract void onExtendedInfo(String paramString1, String paramString2, int paramInt, String paramString3,
            String paramString4, String[] paramArrayOfString1, String[] paramArrayOfString2, boolean[] paramArrayOfBoolean);
}
