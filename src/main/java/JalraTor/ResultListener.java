/*
 * Declares five callbacks for passing a numbered response code, a catalog and column pair, and
 * records carrying text, byte or array data to an implementer.
 */
package JalraTor;

public interface ResultListener
{
   void onCode(int resultNumber, String responseCode);

   void onPair(String catalogName, String columnName);

   void onRecord(String catalogName, String schemaName, String tableName, String columnName);

   void onBinaryRecord(String catalogName, String schemaName, String tableName, byte[] columnValue);

   void onArrayRecord(String catalogName, String[] nameParts, String parameterType, boolean[] isNullable);
}
