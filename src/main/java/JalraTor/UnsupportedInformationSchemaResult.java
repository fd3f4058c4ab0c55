package JalraTor;

import cdata.sql.IResultSet;
import cdata.sql.SqlValueExpression;
import cdata.sql.SqlValueType;

final class UnsupportedInformationSchemaResult extends SelectQueryBase {

   /**
    * Limits the SELECT of the parser set before to the given number of rows.
    */
   public void setRowLimit(int rows) {
      parser.getSelect().setLimitExpr(new SqlValueExpression(SqlValueType.NUMBER, rows + ""));
   }

   @Override
   protected IResultSet executeUncached() throws Exception {
      // Every query of this kind fails, and the error echoes the original SQL text.
      throw ErrorFactory4.create("INFORMATION_SCHEMA", "The SQL statement '{0}' is not supported.", parser.getOriginal());
   }
}
