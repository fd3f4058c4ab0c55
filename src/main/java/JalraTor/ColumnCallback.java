/*
 * Callback taking one column's position, names, type, size, digits and flags.
 */
package JalraTor;

interface ColumnCallback
{
    void onColumn(int position, String name, int type, String label, String originalName
        , String originalTableName, String schemaName, int size, int decimalDigits, int flags);
}
