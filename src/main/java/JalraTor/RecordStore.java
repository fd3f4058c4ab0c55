package JalraTor;

import java.io.IOException;

/**
 * Storage operations keyed by record names and paths.
 */
public interface RecordStore
{
  void flush2(String path) throws IOException;

  void store(String record, String key, String data) throws SqlException;

  String execute(String function, String text, String[] parms) throws SqlException;

  String query(String record, String[] includes, String[] index) throws SqlException;

  String queryWith(String record, ResultRow template, String[] includes) throws SqlException;

  ResultRow load(String type) throws SqlException;

  void save(String path, ResultRow values) throws SqlException;
}
