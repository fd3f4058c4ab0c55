/*
 * Declares writing callbacks for entries, items, records, codes, pairs, rows, headers, footers,
 * lines, details and a full record, plus a flush with no arguments.
 */
package JalraTor;

public interface ResultWriter {
	void addEntry(String id, String name, int type, String rule);

	void addItem(String id, String name, String value);

	void flush();

	void addRecord(String id, String name, int key, String value);

	void setCode(int key, String value);

	void putPair(String name, String value);

	void addRow(String id, String name, String value, String trigger);

	void addHeader(String name, String time, String block);

	void addFooter(String time, String res, String label);

	void addLine(String line);

	void addDetail(String package2, String module, String count, String inc);

	void addFullRecord(int id, String log, int type, String name, String gate, String element, String status, int count);
}
