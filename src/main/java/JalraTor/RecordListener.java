/*
 * A callback interface through which each kind of parsed record is delivered as plain scalar and
 * array arguments in one call, rather than as an object. An implementer must provide every method,
 * even for record kinds it ignores. Most methods take a trailing int or boolean array next to
 * their scalar values, so a caller can pass per-item flags, counts or chunk positions with each
 * record.
 */
package JalraTor;

public interface RecordListener {

	public void onHeaderFields(String headerName, int cellIndex, String title, int[] widths, String[] aligns,
			String[] values, String[] types);
	
	public void onFlags(String flags, int count, boolean[] checked);
	
	public void onFileInfo(String size, String inode, String perms, int numlinks, long uid, String user, String gid,
	        int mode, long atime, long mtime, long ctime, int atimeNs, int mtimeNs, String path, boolean isLink,
	        int[] opts);
	
	public void onEntry(String el, String subel, String val, boolean isList, int[] chunk);
	
	public void onEntryRemoved(String el, String subel, String key, boolean isList, int[] chunk);
	
	public void onText(String path, int type, String val);
	
	public void onWarning(String path, int line, String msg);
	
	public void onCounts(String path, String schemeName, String fullName, String full, int[] version);
	
	public void onBinaryEntry(String name, String value, String encrypted, int id, int level, int revision, long size,
	        String uid, String dataClass, int schemeName, long creationTime, long modificationTime, long writeTime,
	        int version, int scheme, String prefix, String[] controls, boolean error, int[] flags);
	
	public void onSize(String name, String el, String subel, long val, int isAttribute, int[] flags);
	
	public void onSkipped(String path, String child, String value, boolean hidden, int[] shadowed);
	
	public void onDetail(String path, String value, String qualifier, String filter, int hints, boolean isRawJson,
	        int[] flags);
	
	public void onAttribute(String path, String name, String child, long val, boolean isList, int[] chunk);
	
	/**
	 * Receives the largest record shape, made of sixteen arguments, most of them arrays of ints,
	 * longs or strings.
	 */
	public void onStreams(String el, String subel, String rootName, int keyCount, int[] orientCounts, long[] rowDataOffsets,
	        String[] recordCounts, String[] rowData, int[] positions, long[] dataSizes, long[] elementSizes,
	        long[] keyIndexOffsets, int[] rowCounts, int[] uids, String[] names, int[] flags);
	
	public void onTitle(String el, int subel, String val, String isAttribute);
	
	public void onSection(String path, String name, String keyPattern, int start, String[] renameMap, int[] stripePrefix);
	
	/**
	 * Mixes string, int, long and boolean arguments for one record, ending with an int array of
	 * options.
	 */
	public void onRecord(String el, String subel, String tableName, int isAttribute, long val, String isList,
	        String chunk, int shadowed, long flags, long bytesAttr, long perFilterWrites,
	        int directIo, int enableFsAudit, String readColumns, boolean hasColumnFilter, int[] options);
	
	public void onPair(String el, String subel);
	
	public void onLabels(String el, String subel, String val, String attribute, String table, boolean[] isFromJson,
	        boolean[] isBinary, String[] indexType, String[] columns, String valuesJson);
	
}
