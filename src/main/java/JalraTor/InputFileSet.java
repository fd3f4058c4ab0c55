package JalraTor;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

/**
 * Adapter that forwards setters and calls to a ManifestZipOutput, turning its ProtocolException
 * into an unchecked ChannelException, and passes engine callbacks on to an optional listener.
 */
public class InputFileSet implements DataHandler {

	private ManifestZipOutput engine = null;
	private ResultSetSink2 listener = null;

	public InputFileSet() {
		this(null);
	}

	public InputFileSet(ResultSetSink2 listener) {
		this(listener, null);
	}

	public InputFileSet(ResultSetSink2 listener, Object owner) {
		this.listener = listener;
		try {
			// The engine calls back into this object, so callbacks passed to the listener begin as
			// soon as it exists.
			engine = new ManifestZipOutput(this, (owner != null ? owner : this));
			// Marked closed while defaults are set and reopened afterwards; a failed default is
			// ignored, yet closed is still cleared below.
			engine.closed = true;
			engine.validateState(false);
			engine.setSource("");
			engine.setFlags(4);
			engine.setTypeName("");
			((FileArchiver) engine).setBaseDir((String) "");
			engine.setManifest((String) "");
			engine.setComplete((boolean) true);
			((FileArchiver) engine).setRecursive((boolean) true);
		} catch (ProtocolException e) {
		}
		engine.closed = false;
	}

	public void setListener(ResultSetSink2 sink) {
		this.listener = sink;
	}

	public String getSource() {
		return engine.getSource();
	}

	public void setSource(String source) {
		try {
			engine.setSource(source);
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	public int getFlags() {
		return engine.getFlags();
	}

	public void setFlags(int flags) {
		try {
			engine.setFlags(flags);
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	public String getTypeName() {
		return engine.getTypeName();
	}

	public void setTypeName(String typeName) {
		try {
			engine.setTypeName(typeName);
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	public String getDescription() {
		return engine.getBaseDir();
	}

	public void setDescription(String desc) {
		try {
			((FileArchiver) engine).setBaseDir(desc);
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	public void removeItem(int i) {
		// Item index i is not checked here; an out-of-range index fails inside the item list.
		engine.getFiles().removeElementAt(i);
	}

	public void clearItems() {
		engine.getFiles().clear();
	}

	public void addBlankItem() {
		engine.getFiles().add(new MimeData());
	}

	public void addItem(String fileName) {
		engine.getFiles().add(new MimeData(fileName));
	}

	public void addNamedItem(String name, String content) {
		engine.getFiles().add(new MimeData(name, content));
	}

	public void addStreamItem(String name, InputStream in) {
		engine.getFiles().add(new MimeData(name, in));
	}

	public int getItemCount() {
		return engine.getFiles().size();
	}

	public long getItemSize(int i) {
		return ((MimeData) engine.getFiles().elementAt(i)).getSize();
	}

	public void setItemSize(int i, long size) {
		try {
			((MimeData) engine.getFiles().elementAt(i)).setSize(size);
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	public String getItemName(int i) {
		return ((MimeData) engine.getFiles().elementAt(i)).getName();
	}

	public void setItemName(int i, String name) {
		try {
			((MimeData) engine.getFiles().elementAt(i)).setName(name);
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	public long getItemLength(int i) {
		return ((MimeData) engine.getFiles().elementAt(i)).getLength();
	}

	public String getItemType(int i) {
		return ((MimeData) engine.getFiles().elementAt(i)).getType();
	}

	public void setItemType(int i, String contentType) {
		try {
			((MimeData) engine.getFiles().elementAt(i)).setType(contentType);
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	public long getItemLastModified(int i) {
		return ((MimeData) engine.getFiles().elementAt(i)).getLastModified();
	}

	public byte[] getItemBytes(int i) {
		return ((MimeData) engine.getFiles().elementAt(i)).getData();
	}

	public String getItemText(int i) {
		String encoding = engine.getEncoding();
		try {
			byte[] tempBytes = ((MimeData) engine.getFiles().elementAt(i)).getData();
			// An empty engine encoding falls back to the platform default charset.
			if (!"".equals(encoding)) {
				return new String(tempBytes, encoding);
			} else {
				return new String(tempBytes);
			}
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		} catch (UnsupportedEncodingException e) {
			throw new ChannelException(new ProtocolException(
					"Cannot get Files_InputData as String using charset '" + encoding + "'. " + e.getMessage()));
		}
	}

	public void setItemBytes(int i, byte[] tempBytes) {
		try {
			((MimeData) engine.getFiles().elementAt(i))
					.setData((byte[]) (tempBytes != null ? (byte[]) tempBytes.clone() : (byte[]) null));
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	public void setItemBytesRange(int i, byte[] obj, int start, int length) {
		try {
			((MimeData) engine.getFiles().elementAt(i)).setData(ByteUtil.copyRange(obj, start, length));
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	public void setItemText(int i, String text) {
		// Unlike setDataText, this encodes with the platform default charset rather than the
		// engine encoding.
		try {
			((MimeData) engine.getFiles().elementAt(i)).setData(text.getBytes());
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	public InputStream getItemStream(int i) {
		return ((MimeData) engine.getFiles().elementAt(i)).getInputStream();
	}

	public void setItemStream(int i, InputStream in) {
		try {
			((MimeData) engine.getFiles().elementAt(i)).setInputStream(in);
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	public void setData(byte[] tempBytes) {
		try {
			engine.writeRawBytes((byte[]) (tempBytes != null ? (byte[]) tempBytes.clone() : (byte[]) null));
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	public void setDataRange(byte[] val, int offset, int length) {
		try {
			engine.writeRawBytes(ByteUtil.copyRange(val, offset, length));
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	public void setDataText(String text) {
		try {
			// Text is encoded with the engine's encoding, the same one getItemText decodes with.
			engine.writeRawBytes(ByteUtil.encode(text, engine.getEncoding()));
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	public String getContentEncoding() {
		return engine.getManifest();
	}

	public void setContentEncoding(String enc) {
		try {
			engine.setManifest(enc);
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	public boolean isComplete() {
		return engine.isComplete();
	}

	public void setComplete(boolean complete) {
		try {
			engine.setComplete(complete);
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	public boolean isEnabled() {
		return engine.isRecursive();
	}

	public void setEnabled(boolean enabled) {
		try {
			((FileArchiver) engine).setRecursive(enabled);
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	public void reset() {
		try {
			engine.reset();
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	public void flush() {
		try {
			engine.flush();
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	public void finish() {
		try {
			engine.finish();
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	public String evaluate(String val) {
		try {
			return engine.applyConfigProperty(val);
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	public void setLocation(String inLocation) {
		try {
			engine.setLocation(inLocation);
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	public void setAlias(String newAlias) {
		try {
			((FileArchiver) engine).extractTo(newAlias);
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	public void commit() {
		try {
			engine.commit();
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	public void setKey(String key) {
		try {
			engine.setKey(key);
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	public void dispose() {
		try {
			engine.dispose();
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	public void release() {
		try {
			engine.release();
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	public void readFrom(InputStream in) {
		try {
			((StreamingSink) engine).setInputStream(in);
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	public void writeTo(OutputStream out) {
		try {
			((StreamingSink) engine).setOutputStream(out);
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	public void shutdown() {
		try {
			// Does nothing if the engine was never created; toggles its closed state rather than
			// setting it.
			if (engine != null) {
				engine.toggleClosed();
			}
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	@Override
	public void onFlags(int field, boolean[] val) {
		if (listener != null) {
			listener.setNullFlags(field, val);
		}
	}

	@Override
	public void onCode(int code) {
		if (listener != null) {
			listener.setRowCount(code);
		}
	}

	@Override
	public void onStatus(String content, int size, int recordCount, String contentType, boolean[] error) {
		if (listener != null) {
			listener.addRow(content, size, recordCount, contentType, error);
		}
	}

	@Override
	public void onHeaders(String[] headers, boolean[] isNull) {
		if (listener != null) {
			listener.setColumnNames(headers, isNull);
		}
	}

	@Override
	public void onChunk(byte[] val, String field, long size, int type) {
		if (listener != null) {
			listener.addBlock(val, field, size, type);
		}
	}
}
