/*
 * Produces a CMS signed-data encoding around content read from a digesting input stream, in one
 * pass. The constructor builds the encoding once with a zero-filled hash to get the prefix. Reads
 * then deliver that prefix, then the source data in length-tagged chunks, then a suffix rebuilt
 * with the source's real digest. state, buffer, bufferPos and bufferLength are the shared cursor
 * that every read method drains through fillBuffer.
 */
package JalraTor;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public class CmsSigningStream extends InputStream {
	private MicDigestInputStream dataSource = null;
	private int hashType = 0;
	private int mode = 0;
	private boolean detached;
	private boolean signed;
	private boolean verifyContent;
	private boolean includeCerts;
	private String contentOid = "1.2.840.113549.1.7.1";
	private boolean includeTime = false;
	private int bufferLength = 0;
	private byte[] buffer = null;
	private byte[] prefix = null;
	private byte[] suffix = null;
	private int bufferPos = 0;
	/**
	 * 0 emits the prefix, 1 copies source chunks, 3 emits the suffix; 4 has no case, so fillBuffer
	 * leaves an empty buffer, which reads treat as end of stream.
	 */
	private int state = 0;
	private Vector certificates = null;
	private BinaryChannel progressListener = null;

	CmsSigningStream(MicDigestInputStream dataSource, boolean detached,
			boolean signed, boolean includeCerts, int hashType,
			Vector certificates, boolean verifyContent, boolean includeTime,
			int mode, String contentOid, BinaryChannel progressListener) {
		this.dataSource = dataSource;
		this.detached = detached;
		this.signed = signed;
		this.includeCerts = includeCerts;
		this.hashType = hashType;
		this.certificates = certificates;
		this.verifyContent = verifyContent;
		this.includeTime = includeTime;
		this.mode = mode;
		this.contentOid = contentOid;
		this.progressListener = progressListener;
		byte[] hash = null;
		// Placeholder size follows hashType: 1→20, 2→16, 3→28, 4→32, 5→48, 6→64 bytes; any other
		// type, including 0, leaves hash null.
		if (hashType == 1)
			hash = new byte[20];
		else if (hashType == 2)
			hash = new byte[16];
		else if (hashType == 4)
			hash = new byte[32];
		else if (hashType == 5)
			hash = new byte[48];
		else if (hashType == 6)
			hash = new byte[64];
		else if (hashType == 3)
			hash = new byte[28];
		// Only this build's prefix is emitted; its suffix is replaced once the real digest is
		// known.
		buildSignature(hash);
	}

	@Override
	public int read() throws IOException {
		if (this.bufferPos >= this.bufferLength) {
			fillBuffer();
			if (this.bufferLength == 0)
				return -1;
		}
		return this.buffer[(this.bufferPos++)] & 0xFF;
	}

	@Override
	public int read(byte[] buf) throws IOException {
		return read(buf, 0, buf.length);
	}

	@Override
	public int read(byte[] buf, int offset, int length) throws IOException {
		int bytesRead = 0;
		while (bytesRead < length) {
			// Refills only after the current buffer is drained; a refill yielding no bytes ends
			// the loop, so a short count comes back at end of stream.
			if (this.bufferPos >= this.bufferLength)
				fillBuffer();
			if (this.bufferLength <= 0)
				break;
			int size = Math.min(length - bytesRead, this.bufferLength
					- this.bufferPos);
			System.arraycopy(this.buffer, this.bufferPos, buf, offset
					+ bytesRead, size);
			bytesRead += size;
			this.bufferPos += size;
		}
		// nothing left to deliver: signal end of stream
		return bytesRead == 0 && length > 0 ? -1 : bytesRead;
	}

	@Override
	public int available() throws IOException {
		// Counts unread buffered bytes plus what the source reports, not chunk headers or the
		// suffix still to come; a negative sum is clamped to 0.
		int result = this.bufferLength - this.bufferPos
				+ this.dataSource.available();
		return result > 0 ? result : 0;
	}

	@Override
	public void close() throws IOException {
		this.dataSource.close();
	}

	private void fillBuffer() throws IOException {
		this.bufferPos = 0;
		this.bufferLength = 0;
		switch (this.state) {
		case 0:
			this.buffer = ByteUtil.copyOf(this.prefix);
			this.bufferLength = this.buffer.length;
			this.state = 1;
			break;
		case 1:
			this.buffer = new byte[65536];
			// A source read of 0 or -1 ends the data stage and falls through to case 3 in the same
			// call, so the suffix follows without an extra empty read.
			this.bufferLength = this.dataSource.read(this.buffer);
			if (this.bufferLength > 0) {
				// Six spare bytes fit the largest header encodeLength writes: tag,
				// length-of-length byte and four length bytes.
				byte[] resizedBuffer = new byte[this.bufferLength + 6];
				int headerLength = encodeLength(resizedBuffer, this.bufferLength);
				System.arraycopy(this.buffer, 0, resizedBuffer, headerLength,
						this.bufferLength);
				this.buffer = resizedBuffer;
				this.bufferLength += headerLength;
				break;
			}
			this.state = 3;
		case 3:
			byte[] hash = null;
			// The source has been read to its end here, so its digest covers all content; with
			// hashType 0 the suffix is rebuilt with no hash.
			if (this.hashType != 0)
				hash = this.dataSource.getDigest();
			buildSignature(hash);
			this.buffer = ByteUtil.copyOf(this.suffix);
			this.bufferLength = this.buffer.length;
			this.state = 4;
			logProgress(this.progressListener, 1, "Signing complete", "INFO");
		}
	}

	private void buildSignature(byte[] hash) {
		// prefix is null only on the constructor's call, so the first build logs the hash
		// algorithm and the second logs each signing certificate.
		boolean wasSigned = this.prefix != null;
		ByteCursor writer = buildSignedData(null, hash, this.detached,
				this.signed, this.includeCerts, this.hashType,
				this.certificates, this.verifyContent, this.includeTime,
				this.mode, this.contentOid, wasSigned, this.progressListener);
		// Bytes before the writer's position become the prefix and the rest the suffix; the
		// streamed chunks go out between them.
		this.prefix = ByteUtil.slice(writer.data, 0, writer.position);
		this.suffix = ByteUtil.slice(writer.data, writer.position, writer.data.length
				- writer.position);
	}

	private static ByteCursor buildSignedData(
			byte[] content, byte[] attrDigest, boolean detached,
			boolean signed, boolean includeCerts, int hashType,
			Vector certificates, boolean verifyContent,
			boolean includeTime, int mode, String contentOid,
			boolean wasReset, BinaryChannel progressListener) {
		DigestAlgorithmIdentifier hashAlgorithm = SignedMimeStream.digestAlgorithmFor(hashType);
		SignedData signedData = new SignedData();
		signedData.version.value = 1;
		signedData.digestAlgorithms.addChild(hashAlgorithm);
		signedData.encapContentInfo.contentType.value = contentOid;
		if (content == null) {
			// This class always passes null here, so an empty constructed octet stream stands in
			// for the data.
			signedData.encapContentInfo.content.nextBlock = new ConstructedOctetStream();
		} else {
			signedData.encapContentInfo.content.nextBlock = new ByteArrayElement(
					content);
		}
		signedData.encapContentInfo.content.setDefinite(true);
		signedData.certificates.setDefinite(signed);
		if (!wasReset) {
			logProgress(progressListener, 1, "Using signature hash algorithm: "
					+ hashAlgorithm.algorithm.value + " ("
					+ OidMapper.hashNameFromOid(hashAlgorithm.algorithm.value) + ")", "SIGN");
		}
		CertificateSetElement certSet = new CertificateSetElement();
		// Each certificate adds one signer info using the same digest; when signed, its chain also
		// goes into certSet, which then replaces the certificates field.
		for (int i = 0; i < certificates.size(); i++) {
			Certificate2 cert = (Certificate2) certificates.get(i);
			if (wasReset) {
				logProgress(progressListener, 1, "Signing with certificate \""
						+ CertificateUtil.formatName(cert.getSubject()) + "\"", "SIGN");
			}
			X509CertificateStructure sid = SignedMimeStream.buildCertificateIdentifier(cert);
			if (signed) {
				SignedMimeStream.addCertificateChain(certSet, cert, sid,
						includeCerts);
			}
			signedData.signerInfos.addChild(SignedMimeStream.buildSignerInfo(attrDigest, hashAlgorithm,
					detached, sid, cert, verifyContent, includeTime, mode, "", contentOid));
		}
		if (signed) {
			signedData.certificates = certSet;
		}
		SignedDataLogger.logSummary(progressListener, "SIGN", signedData);
		SignedDataLogger.logDetails(progressListener, "SIGN", signedData);
		CmsContentInfo contentInfo = new CmsContentInfo();
		contentInfo.contentType.value = "1.2.840.113549.1.7.2";
		contentInfo.content.nextBlock = signedData;
		return contentInfo.getValue();
	}

	private static int encodeLength(byte[] buffer, int length) {
		int pos = 0;
		buffer[(pos++)] = 4;
		// Worked lengths: 100 gives 04 64; 300 gives 04 82 01 2C; 65536 gives 04 83 01 00 00, the
		// highest non-zero byte setting the count and bytes written most significant first.
		if (length < 128) {
			buffer[(pos++)] = (byte) length;
		} else {
			int lengthOfLength = 0;
			for (int i = 0; i < 4; i++)
				if (length >>> 8 * i != 0)
					lengthOfLength = i + 1;
			buffer[(pos++)] = (byte) (0x80 | lengthOfLength);
			for (int i = lengthOfLength; i > 0; i--)
				buffer[(pos++)] = (byte) (length >>> 8 * i - 8 & 0xFF);
		}
		return pos;
	}

	private static void logProgress(BinaryChannel binaryChannel, int level,
			String msg, String type) {
		// Entries are passed on only when a listener is present, its available() is at least the
		// level, and isClosed() returns true.
		if ((binaryChannel != null) && (binaryChannel.available() >= level)
				&& (binaryChannel.isClosed()))
			binaryChannel.logEntry(level, msg, type);
	}
}
