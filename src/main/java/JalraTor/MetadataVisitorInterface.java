package JalraTor;

import cdata.sql.IDataMetadata;
import cdata.sql.SqlStatement;

/**
 * A pass over one statement that may look up tables and columns in the metadata.
 */
interface MetadataVisitorInterface {
  void visit(SqlStatement statement, IDataMetadata metadata) throws Exception;
}
