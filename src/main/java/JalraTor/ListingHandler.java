/*
 * Turns blob listing callbacks into items on the inherited target, with each path made relative to
 * the output's prefix. addEntry and addPrefix do nothing while the output is probing and drop the
 * entry equal to the prefix itself. Both strip a trailing slash and record it as a directory flag.
 * addFolder passes its path through unchanged.
 */
package JalraTor;

class ListingHandler extends BaseListener implements BlobListingListener {
	private AzureBlobFileOps output;

	public ListingHandler(final ConnectionContext4 context) {
		super(context);
	}

	public void setOutput(final AzureBlobFileOps o) {
		this.output = o;
	}

	@Override
	protected boolean isReady() {
		// Ready only once setOutput has given an output that is not cancelled.
		return this.output != null && !this.output.isCancelled();
	}

	@Override
	public void addEntry(String path, final String name, final int kind, final String etag, final long size, final String contentType, final String contentEncoding, final String lastModified, final String creationTime, final boolean deleted, final boolean snapshot, final int pos) {
		if (this.target != null && !this.output.isProbing) {
			final TextBuffer b2 = new TextBuffer();
			b2.setValue(this.output.getPrefix());
			if (b2.equalsValue(path)) {
				return;
			}
			// For prefix "docs/" and path "docs/a/", the trailing slash marks a directory and is
			// cut to give "docs/a", then the prefix is removed to leave "a".
			final boolean dir = path.endsWith("/");
			if (dir) {
				path = path.substring(0, path.length() - 1);
			}
			if (b2.length() > 0 && path.startsWith(b2.getValue())) {
				path = path.substring(b2.length());
			}
			this.target.addItem(path, dir, size, lastModified, "");
		}
	}

	@Override
	public void onChunk(final String s, final int i, final int j) {
	}

	@Override
	public void addFolder(final String path, final String lastModified, final String p, final boolean b, final int i) {
		if (this.target != null) {
			this.target.addItem(path, true, 0L, lastModified, "");
		}
	}

	@Override
	public void onMetadata(final String key, final String k, final String v, final String o, final String x) {
	}

	@Override
	public void addPrefix(String path) {
		if (this.target != null && !this.output.isProbing) {
			final TextBuffer b2 = new TextBuffer();
			b2.setValue(this.output.getPrefix());
			if (b2.equalsValue(path)) {
				return;
			}
			final boolean dir = path.endsWith("/");
			if (dir) {
				path = path.substring(0, path.length() - 1);
			}
			if (b2.length() > 0 && path.startsWith(b2.getValue())) {
				path = path.substring(b2.length());
			}
			// Prefix entries carry no size or modification time, so zero and empty strings are
			// passed.
			this.target.addItem(path, dir, 0L, "", "");
		}
	}
}
