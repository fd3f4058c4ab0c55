package JalraTor;

import cdata.jdbc.jdbcodbc.Pointer;

// Holds a pointer together with its type and size
class BoundHandle {

	/**
	 * The type and size are stored as supplied and are never checked against the pointer.
	 */
	protected Pointer handle;
	protected short type;
	protected long size;

	public BoundHandle (Pointer oraHandle, short type, long size) {
		this.handle = oraHandle;
		this.type = type;
		this.size = size;
	}

	public Pointer getHandle() {
		return handle;
	}

	public short getType() {
		return type;
	}

	public long getSize() {
		return size;
	}
}
