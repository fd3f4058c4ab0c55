/*
 * Runs local-view statements. verifyPassthrough rejects creating, altering and dropping local
 * views on connections without capability 4096. executeQuery3 hands the parsed statement to the
 * data access layer and keeps the statement it creates.
 */
package JalraTor;

import cdata.sql.IDataAccess;
import cdata.sql.IResultSet;
import cdata.sql.SQLQuery;

class LocalViewQuery extends BaseStatement2 {

   @Override
   protected void verifyPassthrough() throws Exception {
      // The base checks run first, so their errors take precedence over this one.
      super.verifyPassthrough();
      if(this.checkPassthrough && !this.connection.hasCapability(4096)) {
         // Label placed into {0} of the error message; a parse matching none of the three forms
         // reports "Unknown".
         String statementType = "Unknown";
         if(this.parser.getCreateView() != null) {
            statementType = "CREATE LOCAL VIEW";
         } else if(this.parser.getAlterView() != null) {
            statementType = "ALTER LOCAL VIEW";
         } else if(this.parser.getDrop() != null && StringUtils3.equalsIgnoreCase(this.parser.getDrop().dropTargetType(), "LOCAL VIEW")) {
            statementType = "DROP LOCAL VIEW";
         }

         throw ErrorFactory4.create("UpdateViewStatement", "The provider does not allow the \"{0}\" operation.", new Object[]{statementType});
      }
   }

   @Override
   protected IResultSet executeQuery3() throws Exception {
      SQLQuery query = new SQLQuery(this.parser, this.resultSetType, null, null);
      IDataAccess access = this.getDataAccess();
      // Kept in the field rather than a local, so other members of the class can reach the created
      // statement.
      this.statement = access.createStatement(query);
      return access.executeQuery(this.statement, this.parameters, this.executionMode);
   }
}
