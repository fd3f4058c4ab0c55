package JalraTor;

import java.io.InputStream;

/**
 * One entry of an archive: its path, size, position in the list, compression method and
 * attributes, and the stream its data is read from.
 */
class ArchiveEntry {

	public String name = "";
	public String fileName = "";
	public int index;
	public long size;
	public long offset;
	public int mode;
	public int attributes;
	public boolean directory;
	public boolean complete;
	public boolean stored;
	public boolean encrypted;
	public InputStream stream;
	public byte[] extraField;
	public long lastModified;

	public ArchiveEntry() {
	}

	/**
	 * A name ending in a separator marks a directory entry.
	 */
	public ArchiveEntry(String name) {
		this.name = name;
		this.fileName = name;
		this.directory = name.endsWith("/") || name.endsWith("\\");
	}

	public void setExtraField(byte[] extraField) {
		this.extraField = extraField;
	}

	/**
	 * Method 0 stores the data as it is; any other method compresses it.
	 */
	public void setMethod(int method) {
		this.mode = method;
		this.stored = method == 0;
	}

	public void setAttributes(int attributes) {
		this.attributes = attributes;
	}

	/**
	 * Stamps the entry with the current time as its modification time.
	 */
	public void touch() {
		this.lastModified = System.currentTimeMillis();
	}
}
