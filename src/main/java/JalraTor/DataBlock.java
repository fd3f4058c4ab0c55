/*
 * Holds a byte payload with an array of parse tokens. copy gives a new payload array and new
 * tokens with offset, length, value and type assigned field by field, and clone delegates to copy.
 */
package JalraTor;

public class DataBlock {
	public byte[] payload;
	public ParseToken[] entries;

	/**
	 * Every slot gets a fresh token, which copy relies on before assigning fields.
	 */
	public void allocateEntries(int len) {
		this.entries = new ParseToken[len];
		for (int i = 0; i < len; i++)
			this.entries[i] = new ParseToken();
	}

	public void clearEntries() {
		this.entries = null;
	}

	/**
	 * True before any allocation and after clearEntries.
	 */
	public boolean isUnallocated() {
		return this.entries == null;
	}

	public DataBlock copy() {
		DataBlock db = new DataBlock();

		if (this.payload != null) {
			db.payload = new byte[this.payload.length];
			System.arraycopy(this.payload, 0, db.payload, 0,
					this.payload.length);
		}

		if (this.entries != null) {
			db.allocateEntries(this.entries.length);

			for (int i = 0; i < this.entries.length; i++) {
				db.entries[i].offset = this.entries[i].offset;
				db.entries[i].length = this.entries[i].length;
				db.entries[i].value = this.entries[i].value;
				db.entries[i].type = this.entries[i].type;
			}
		}

		return db;
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		return copy();
	}
}
