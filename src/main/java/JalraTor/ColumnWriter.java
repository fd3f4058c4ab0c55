/*
 * Declares column-writing callbacks on top of ParameterSink2: a column definition, a flag array
 * under a code and criteria, key details, a full record and a range.
 */
package JalraTor;

public interface ColumnWriter extends ParameterSink2 {
	void writeColumnDef(String path, String f1, boolean f2, String dpath, int item);

	void writeColumnFlags(int code, int criteria, boolean[] flags);

	void writeColumnKeys(String name, int off, int recordLength, String tag, String seq, boolean ord);

	void writeColumnFull(String header, String name, String inc, String key, int result, String rules, String type, String time, long target, boolean limit);

	void writeColumnRange(String code, String val, String key, boolean notify, int size, int limit);
}
