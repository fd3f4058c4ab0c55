/*
 * Declares write callbacks that carry column counts, column names, SQL type codes, sizes, raw byte
 * data and nullability flags, plus a flush that takes no arguments; the interface holds no state
 * and fixes no call order.
 */
package JalraTor;

/**
 * Receives the events of an MqttConnection, which names the event each method stands for.
 */
public interface MqttConnectionListener {

public void writeError(int columnCount, String columnName);
public void writeNamedInt( String name, int columnCount, String columnName);
public void writeWarning(int columnCount, String columnName);
public void writeNote(int columnCount, String columnName);
public void writePair( int columnCount, String columnName, String displayName);
public void writeRange(int columnCount, int sqlType, int columnSize, int precision);
/**
 * writeBlob and writeBlobRow share one parameter list, so only the method called tells an
 * implementer which event it got.
 */
public void writeBlob(int columnCount, String columnName, int sqlType, byte[] columnData, boolean columnsNullable, boolean signed);
public void writeBlobRow(int columnCount, String columnName, int sqlType, byte[] columnData, boolean columnsNullable, boolean signed);
public void flush();
public void writeKey(byte[] rowData, String tableName, String criteria, String rowKey, boolean[] isNullable);
public void writeText(String I_RowDataProvider);
public void writeTriple( String catalog, int contextId, int num);

public void writeNumber(String cols, int rows);

}
