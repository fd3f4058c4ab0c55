package JalraTor;

import java.util.ArrayList;

/**
 * Callback surface for writing row counts, field descriptions, column names and labels, null flags
 * and large objects; it also receives query results, either one record at a time through the
 * session or as a batch of rows.
 */
public interface RowSink
{
	void setNullFlags(int offset, boolean[] value);
	void writeRowCount(int rowCount);
	void writeField(String comment, int encoding, int length, String text, boolean[] value);
	void writeNames(String[] names, boolean[] flags);
	void writeLabels(int offset, String[] names);
	void writeLob(byte[] columnCount, String fieldName, long text, int length);

	void processRow(OperationContext session) throws ConnectorException;

	void onRecords(ArrayList<ResultRow> rows) throws ConnectorException;
}
