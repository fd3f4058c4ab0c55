/*
 * Output contract for sending query results and status back to a client. It covers column and key
 * headers; named, typed and paired values; flag arrays and index details; status, warning and
 * error messages; raw row bytes; and an end marker. It also inherits the methods of BlobSink.
 */
package JalraTor;

public interface ResultWriter3 extends BlobSink {
    
    public void sendColumnNames(String tableName, String schemaName, String[] columnNames, String[] types);
    public void sendKeyNames(String[] keyNames, String[] refs);
    public void sendStatusMessage(int statusCode,String statusMessage);
    public void sendNamedValue(String name, int jdbcType,String value);
    public void sendWarning(int statusCode,String statusMessage);
    public void sendCode(int statusCode);
    public void sendErrorText(int type,String message);
    public void sendPair(String name, String value);
    public void sendFlags(String name, boolean[] values);
    public void sendIndexInfo(String name,String columnNames,String isAscending, String cardinality, String pageCount, boolean isUnique);
    public void sendTypedValue(String name, int jdbcType,String value);
    public void sendTypedMessage(int statusCode, String statusMessage, String value);
    public void sendEnd(int rowSize);
    public void sendRawData(int  rowNumber, long rowSize,int columnNumber, byte[] bytes);
    
}
