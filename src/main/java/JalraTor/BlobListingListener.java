package JalraTor;

/**
 * Receives what a blob listing reads: each blob, each folder and prefix, the metadata of a blob
 * and the progress of a chunked read.
 */
interface BlobListingListener {

	void addEntry(String path, String name, int kind, String etag, long size, String contentType, String contentEncoding, String lastModified, String creationTime, boolean deleted, boolean snapshot, int pos);

	void onChunk(String name, int index, int count);

	void addFolder(String path, String lastModified, String etag, boolean deleted, int kind);

	void onMetadata(String path, String key, String value, String owner, String extra);

	void addPrefix(String path);
}
