package JalraTor;

import cdata.sql.IDataStatement;
import cdata.sql.SQLQuery;

import java.util.Hashtable;

/**
 * Builds the managed connection for one parsed statement; the meaning of flags is set by the
 * callers, and any failure is reported as a ConnectorException.
 */
public interface StatementFactory {
   public ManagedConnection create(
      ConnectionFactory context,
      ConnectionContext connection,
      OperationContext session,
      Hashtable parameters,
      IDataStatement statement,
      SQLQuery query,
      Object metaData,
      int flags)
   throws ConnectorException;
}
