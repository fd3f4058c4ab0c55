package JalraTor;

import cdata.sql.IResultSet;

final class UnsupportedInformationSchemaResult extends SelectQueryBase {

   @Override
   protected IResultSet executeUncached() throws Exception {
      // Every query of this kind fails, and the error echoes the original SQL text.
      throw ErrorFactory4.create("INFORMATION_SCHEMA", "The SQL statement '{0}' is not supported.", parser.getOriginal());
   }
}
