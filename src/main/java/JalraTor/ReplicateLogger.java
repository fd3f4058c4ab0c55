package JalraTor;

/**
 * Sink for replication log output; the level and entry type strings are passed through as given.
 */
public interface ReplicateLogger
{
	void writeEntry(String level, String entryType,
		int replicatedCount, String value);

	void writeNote(String level, String entryType,
        String value);
	void flush();
	void writeWarning(String level, String entryType,
            int replicatedCount, String value);
	void logCode(int code, String value);
	void logPair(String level, String value);
	void writeRecord(String level, String entryType, String code,
		String value);
	void writeLine(String level, String entryType,
        String value);
	void writeMessage(String level, String entryType,
        String value);
	void logText(String value);
	void writeDetail(String level, String entryType, String value,
            String money);
	void writeRow(int level, String value,
		int replicatedCount, String entry, String entryType,
		String code, String value2, int money);
}
