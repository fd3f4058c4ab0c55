/*
 * Signals a connection-level failure with SQLSTATE "08001" and error code 1, optionally carrying
 * per-property client-info statuses, and converts itself into a JDBC SQLClientInfoException.
 */
package JalraTor;

import java.sql.ClientInfoStatus;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Map;

public class ClusterException extends SqlExceptionBase {

  private Map<String, ClientInfoStatus> clientInfoStatuses;

  public ClusterException(String message, String context) {
    super(1, "08001", message, context, null);
  }

  public ClusterException(String message, String context, Throwable cause) {
    super(1, "08001", message, context, cause);
  }

  public ClusterException(String message, String context, Map<String, ClientInfoStatus> statuses, Throwable cause) {
    super(1, "08001", message, context, cause);
    this.clientInfoStatuses = statuses;
  }

  @Override
  public SQLException toSqlException() {
    // A null map is replaced by an empty Hashtable and kept in the field, so the JDBC exception
    // never receives null and later calls reuse that map.
    if (clientInfoStatuses == null) {
      clientInfoStatuses = new Hashtable<>();
    }
    return new SQLClientInfoException(this.getMessage(), this.getSqlState(), clientInfoStatuses, getCause());
  }
}
