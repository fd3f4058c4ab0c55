package JalraTor;

import java.util.ArrayList;

/**
 * A snapshot of a MySQL server's binary logs for one table: the log files with their sizes, and
 * the file and position the server writes at now.
 */
class BinlogInfo {
    public String schema;
    public String table;
    public ArrayList<String> binlogFiles = new ArrayList<String>();
    public ArrayList<String> fileSizes = new ArrayList<String>();
    public String currentFile;
    public String currentPosition;
}
