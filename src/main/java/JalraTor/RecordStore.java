/*
 * Storage contract for text records: store a record under a key, query by index or by a ResultRow
 * template, load and save ResultRow values, run named functions and flush to a path. All methods
 * but flush2 report failure with ConnectorException; flush2 throws IOException.
 */
package JalraTor;

import java.io.IOException;

public interface RecordStore
{
  void flush2(String path) throws IOException;

  void store(String record, String key, String data) throws ConnectorException;

  String execute(String function, String text, String[] parms) throws ConnectorException;

  String query(String record, String[] includes, String[] index) throws ConnectorException;

  String queryWith(String record, ResultRow template, String[] includes) throws ConnectorException;

  ResultRow load(String type) throws ConnectorException;

  void save(String path, ResultRow values) throws ConnectorException;
}
