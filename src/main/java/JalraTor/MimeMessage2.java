/*
 * Wraps a MimeEncoder behind unchecked accessors: each call goes straight to the encoder, and any
 * ProtocolException it throws is rethrown inside ChannelException, so callers need no throws
 * clause. Headers and parts are reached by position in the encoder's collections and cast to
 * NamedValue or MimePart. The object is also the encoder's listener and passes its data and status
 * callbacks on to an optional ResultSender. Several accessors use encoder members with different
 * names; for example, getBody reads the encoder's boundary.
 */
package JalraTor;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

public class MimeMessage2 implements ResponseListener2 {
	/**
	 * Holds all message state; it is set once in the constructor and used by every accessor.
	 */
	private MimeEncoder session = null;
	/**
	 * Receives forwarded events; it may stay null, and then events are dropped.
	 */
	private ResultSender listener = null;

	/**
	 * Chains with a null sender, so events are ignored until setListener is called.
	 */
	public MimeMessage2() {
		this(null);
	}

	public MimeMessage2(ResultSender tcpClientAdapter) {
		this(tcpClientAdapter, null);
	}

	/**
	 * With a null component the message passes itself as the encoder's second argument.
	 */
	public MimeMessage2(ResultSender tcpClientAdapter, Object mimeMessageComponent) {
		listener = tcpClientAdapter;
		try {
			session = new MimeEncoder(this, (mimeMessageComponent == null) ? this : mimeMessageComponent);
			// The closed flag is raised while the blank defaults below are applied and lowered
			// again at the end of the constructor.
			session.closed = true;
			// These calls share one try, so a ProtocolException from any of them silently skips
			// the rest.
			session.validateState(false);
			session.setBoundary("");
			session.setContentType("");
			session.setCharset("");
			session.setRootComment("");
		} catch (ProtocolException e) {
		}
		// This runs outside the try, so the flag is lowered whether or not every default was
		// applied.
		session.closed = false;
	}

	/**
	 * The sender can be replaced at any time; later events go to the new one, and null stops
	 * forwarding.
	 */
	public void setListener(ResultSender tcpClientAdapter) {
		listener = tcpClientAdapter;
	}

	public String getBody() {
		// Reads the encoder's boundary value.
		return session.getBoundary();
	}

	/**
	 * Like every setter here, this turns the encoder's checked ProtocolException into
	 * ChannelException.
	 */
	public void setBody(String nativeVal) {
		try {
			session.setBoundary(nativeVal);
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	public String getSubject() {
		// Reads the encoder's content type.
		return session.getContentType();
	}

	public void setSubject(String nativeVal) {
		try {
			session.setContentType(nativeVal);
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	public String getSender() {
		// Reads the encoder's charset.
		return session.getCharset();
	}

	public void setSender(String nativeVal) {
		try {
			session.setCharset(nativeVal);
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	public byte[] getRawBytes() {
		return session.getRootBody();
	}

	/**
	 * Stores a copy, so later changes to the caller's array do not reach the message; null is
	 * passed on as null.
	 */
	public void setRawBytes(byte[] value) {
		try {
			session.setRootBody((value != null) ? value.clone() : (byte[])null);
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	/**
	 * Passes only the slice of numElements bytes starting at startIndex, through
	 * ByteUtil.copyRange.
	 */
	public void setRawBytesRange(byte[] value, int startIndex, int numElements) {
		try {
			session.setRootBody(ByteUtil.copyRange(value, startIndex, numElements));
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	public void setBodyWithCharset(String value) {
		try {
			// Encodes the text with the encoder's encoding in effect at this call, so the stored
			// bytes depend on that setting.
			session.setRootBody(ByteUtil.getBytes(value, session.getEncoding()));
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	/**
	 * Header methods address the encoder's root header list by position; an index out of range
	 * fails in that list, not here.
	 */
	public void removeHeader(int index) {
		session.getRootHeaders().removeElementAt(index);
	}

	public void clearHeaders() {
		session.getRootHeaders().clear();
	}

	public void addEmptyHeader() {
		// Appends a blank NamedValue whose name and text can then be set by index.
		session.getRootHeaders().add(new NamedValue());
	}

	public void addHeaderPair(String name, String value) {
		session.getRootHeaders().add(new NamedValue(name, value));
	}

	public int getHeaderCount() {
		return session.getRootHeaders().size();
	}

	public String getHeaderName(int index) {
		return ((NamedValue)session.getRootHeaders().elementAt(index)).getName();
	}

	public void setHeaderName(int index, String value) {
		try {
			((NamedValue)session.getRootHeaders().elementAt(index)).setName(value);
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	public String getHeaderValue(int index) {
		return ((NamedValue)session.getRootHeaders().elementAt(index)).getText();
	}

	public void setHeaderValue(int index, String value) {
		try {
			((NamedValue)session.getRootHeaders().elementAt(index)).setText(value);
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	public String getContentType() {
		// Reads the encoder's root comment.
		return session.getRootComment();
	}

	public void setContentType(String value) {
		try {
			session.setRootComment(value);
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	public void removePart(int index) {
		// Part methods likewise address the encoder's part list by position and cast each entry to
		// MimePart.
		session.getParts().removeElementAt(index);
	}

	public void clearParts() {
		session.getParts().clear();
	}

	public void addPart() {
		session.getParts().add(new MimePart());
	}

	public void addPartText(String text) {
		session.getParts().add(new MimePart(text));
	}

	public void addPartBytes(byte[] bytes) {
		// Copies the array before building the part, like setRawBytes.
		session.getParts().add(new MimePart((bytes != null) ? bytes.clone() : (byte[])null));
	}

	public void addPartStream(InputStream stream) {
		session.getParts().add(new MimePart(stream));
	}

	public void addPartStreamNamed(InputStream stream, String name) {
		session.getParts().add(new MimePart(stream, name));
	}

	public int getPartCount() {
		return session.getParts().size();
	}

	public String getPartName(int index) {
		return ((MimePart)session.getParts().elementAt(index)).getContentDisposition();
	}

	public void setPartName(int index, String value) {
		try {
			((MimePart)session.getParts().elementAt(index)).setContentDisposition(value);
		} catch(ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	public String getPartContentType(int index) {
		return ((MimePart)session.getParts().elementAt(index)).getDispositionHeader();
	}

	public void setPartContentType(int index, String value) {
		// Writes through setDispositionParams, which differs from the getDispositionHeader member
		// read by getPartContentType.
		try {
			((MimePart)session.getParts().elementAt(index)).setDispositionParams(value);
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	public String getPartEncoding(int index) {
		return ((MimePart)session.getParts().elementAt(index)).getContentId();
	}

	public void setPartEncoding(int index, String value) {
		try {
			((MimePart)session.getParts().elementAt(index)).setContentId(value);
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	public String getPartFileName(int index) {
		return ((MimePart)session.getParts().elementAt(index)).getContentType();
	}

	public void setPartFileName(int index, String value) {
		try {
			((MimePart)session.getParts().elementAt(index)).setContentType(value);
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	public String getPartCharset(int index) {
		return ((MimePart)session.getParts().elementAt(index)).getContentTypeHeader();
	}

	public void setPartCharset(int index, String value) {
		// Writes through setContentTypeParams, while getPartCharset reads getContentTypeHeader.
		try {
			((MimePart)session.getParts().elementAt(index)).setContentTypeParams(value);
		} catch(ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	public String getPartDescription(int index) {
		return ((MimePart)session.getParts().elementAt(index)).getFile();
	}

	public void setPartDescription(int index, String value) {
		try {
			((MimePart)session.getParts().elementAt(index)).setFile(value);
		} catch(ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	public byte[] getPartBytes(int index) {
		return ((MimePart)session.getParts().elementAt(index)).getContent();
	}

	public String getPartString(int index) {
		// The encoder's encoding is read before the part content; the ternary chooses between it
		// and the platform default charset.
		String charset = session.getEncoding();
		try {
			byte[] tmpBytes = ((MimePart)session.getParts().elementAt(index)).getContent();
			return charset != "" ? new String(tmpBytes, charset) : new String(tmpBytes);
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		} catch (UnsupportedEncodingException e2) {
			// An unknown charset name is reported as a ProtocolException inside ChannelException,
			// with the charset quoted in the message.
			throw new ChannelException(new ProtocolException("Cannot get Parts_DecodedString as String using charset '"+ charset + "'. " + e2.getMessage()));
		}
	}

	public void setPartBytes(int index, byte[] moreData) {
		try {
			((MimePart)session.getParts().elementAt(index)).setData((moreData != null) ? moreData.clone() : (byte[])null);
		} catch(ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	public void setPartBytesRange(int index, byte[] moreData, int startIndex, int numElements) {
		try {
			((MimePart)session.getParts().elementAt(index)).setData(ByteUtil.copyRange(moreData, startIndex, numElements));
		} catch(ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	/**
	 * Encodes with the platform default charset through String.getBytes, unlike
	 * setBodyWithCharset, which uses the encoder's encoding.
	 */
	public void setPartString(int index, String value) {
		try {
			((MimePart)session.getParts().elementAt(index)).setData(value.getBytes());
		} catch(ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	public int getPartSize(int index) {
		// Returns the part's encoding index.
		return ((MimePart)session.getParts().elementAt(index)).getEncodingIndex();
	}

	public void setPartLength(int index, int value) {
		try {
			((MimePart)session.getParts().elementAt(index)).setEncodingIndex(value);
		} catch(ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	public String getPartId(int index) {
		return ((MimePart)session.getParts().elementAt(index)).getFileName();
	}

	public void setPartId(int index, String value) {
		try {
			((MimePart)session.getParts().elementAt(index)).setFileName(value);
		} catch(ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	public String getPartLocation(int index) {
		// Returns the part's headers as one string; setPartLocation parses such text back into
		// headers.
		return ((MimePart)session.getParts().elementAt(index)).getHeadersAsString();
	}

	public void setPartLocation(int index, String value) {
		try {
			((MimePart)session.getParts().elementAt(index)).parseHeaders(value);
		} catch(ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	public String getPartUrl(int index) {
		return ((MimePart)session.getParts().elementAt(index)).getName();
	}

	public void setPartUrl(int index, String value) {
		try {
			((MimePart)session.getParts().elementAt(index)).setName(value);
		} catch(ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	public InputStream getPartStream(int index) {
		return ((MimePart)session.getParts().elementAt(index)).getInputStream();
	}

	public void setPartStream(int index, InputStream value) {
		try {
			((MimePart)session.getParts().elementAt(index)).setInputStreamAndType(value);
		} catch(ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	public OutputStream getPartOutputStream(int index) {
		return ((MimePart)session.getParts().elementAt(index)).getOutputStream();
	}

	public void setPartOutputStream(int index, OutputStream value) {
		// Passes the stream to the part's writeTo and keeps no reference to it here.
		try {
			((MimePart)session.getParts().elementAt(index)).writeTo(value);
		} catch(ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	public int getPartFlags(int index) {
		// Returns the part's size.
		return ((MimePart)session.getParts().elementAt(index)).getSize();
	}

	public String lookupField(String path) {
		try {
			// Hands the path to the encoder's applyConfigProperty and returns its string result.
			return session.applyConfigProperty(path);
		} catch(ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	/**
	 * Each I/O method maps to one encoder call: readAll to parseFile, readFrom to setInputStream,
	 * build to parseBytes, save to writeFile, writeTo to setOutputStream and load to writeBytes.
	 */
	public void readAll() {
		try {
			session.parseFile();
		} catch(ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	public void readFrom(InputStream stream) {
		try {
			session.setInputStream(stream);
		} catch(ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	public void build() {
		try {
			session.parseBytes();
		} catch(ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	public byte[] getPartRaw(int part) {
		try {
			// getPartRaw, getPartFile and writePart use the encoder's own lookups by part number
			// instead of the part list.
			return session.getPartRaw(part);
		} catch(ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	public String getPartFile(int part) {
		try {
			return session.getPartFile(part);
		} catch(ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	public void writePart(int part, OutputStream output) {
		try {
			session.writePartData(part, output);
		} catch(ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	public void save() {
		try {
			session.writeFile();
		} catch(ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	public void writeTo(OutputStream output) {
		try {
			session.setOutputStream(output);
		} catch(ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	public void load() {
		try {
			session.writeBytes();
		} catch(ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	public void reset() {
		try {
			session.reset();
		} catch(ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	public void finish() {
		try {
			// finish maps to the encoder's clear, while reset maps to its reset.
			session.clear();
		} catch(ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	public void dispose() {
		try {
			// The null check skips the call when there is no encoder; otherwise the encoder's
			// toggleClosed is invoked.
			if (session != null) {
				session.toggleClosed();
			}
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	public void notifyEvent(int status, String notification) {
		// Like the event hooks below, this forwards only when a sender is set and does nothing
		// otherwise.
		if (listener != null) {
			listener.sendMessage(status, notification);
		}
	}

	@Override
	public void onData(int n, String status, byte[] theBytes) {
		if (listener != null) {
			// Passes all three arguments to sendMessageWithData unchanged.
			listener.sendMessageWithData(n, status, theBytes);
		}
	}

	@Override
	public void onStatus(int n) {
		if (listener != null) {
			// Forwards the code alone through sendCode.
			listener.sendCode(n);
		}
	}
}
