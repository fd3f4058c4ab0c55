package JalraTor;

import java.util.ArrayList;

/**
 * Receives query results, either one record at a time through the session or as a batch of rows.
 */
public interface RowSink {
  void onRecord(ExecutionSession session) throws ConnectorException;

  void onRecords(ArrayList<ResultRow> rows) throws ConnectorException;
}
