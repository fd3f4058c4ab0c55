/*
 * Computes a hash or HMAC over a file, a byte array or a caller's stream, chosen by a numeric
 * algorithm code. processStream opens the input, feeds it through processBytes in 256 KiB chunks
 * with progress notices, and then finalizes; processBytes can also be called directly, with
 * doFinal set on the last call. A state field decides when the crypto engines are rebuilt.
 * Algorithm, platform-hash or FIPS changes force a rebuild, and any call after a final one starts
 * a fresh digest. The raw digest is kept in output, and getDigest converts it to encoded text, or
 * back, on demand.
 */
package JalraTor;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class HashStream extends SettingsBase {
	/**
	 * Receives progress and error messages; stays null unless the constructor's listener argument
	 * is a ProgressListener2.
	 */
	protected ProgressListener2 listener = null;

	/**
	 * Used for plain hashes; macEngine handles codes 10 to 16.
	 */
	protected CryptoFacade hashEngine;

	private CryptoFacade macEngine;

	private int algorithm;

	protected InputStream inputStream = null;

	protected TextBuffer fileName = new TextBuffer();

	protected BinaryBuffer data = new BinaryBuffer();

	/**
	 * Holds the raw digest after a final step, and the encoded form once getDigest converts it.
	 */
	private TextBuffer output = new TextBuffer();

	/**
	 * Read only when the engines are initialized, so setKey takes effect at the next
	 * initialization, not on a digest in progress.
	 */
	private TextBuffer key = new TextBuffer();

	// 0: engines need initialization, 1: initialized, 2: digest finalized
	private int state;

	/**
	 * Taken from the file length or available(); -1 when unknown, in which case progress reports
	 * -1 percent.
	 */
	private long totalBytes;

	private long processedBytes;

	private boolean encodeOutput;

	private boolean useMac;

	/**
	 * Decided for each run by prepareInput and consulted by closeInput.
	 */
	private boolean closeInputWhenDone = false;

	/**
	 * Applies only to a caller-supplied stream; streams opened here are always closed.
	 */
	private boolean closeStreamAfterProcessing;

	private boolean usePlatformHash;

	private boolean useKeccak;

	/**
	 * The last three settings are outside resetState, so reset() keeps their current values.
	 */
	public HashStream(Object pListener, Object pSettings) {
		super(pSettings);
		if (pListener instanceof ProgressListener2)
			this.listener = (ProgressListener2) pListener;
		resetState();
		this.closeStreamAfterProcessing = true;
		this.usePlatformHash = false;
		this.useKeccak = false;
	}

	public byte[] getData() {
		return this.data.getBytes();
	}

	public void setData(byte[] value) {
		this.data.insertBytes(value);
	}

	public String getFileName() {
		return this.fileName.getText();
	}

	public void setFileName(String value) {
		this.fileName.setText(value);
	}

	/**
	 * Compares the output length to the raw digest size, which is the hash size divided by 8 (e.g.
	 * 256 gives 32 bytes). Raw output is encoded when encodeOutput is true, and encoded output is
	 * decoded back through writeHexDecoded when it is false. The conversion is stored back into
	 * output, so repeated calls return the same form.
	 */
	public byte[] getDigest() {
		if (this.output.length() != getHashSize() / 8 || this.encodeOutput) {
			TextBuffer tbuffer = new TextBuffer();
			tbuffer.append(this.output.getBytes(), this.output.length());
			if (this.encodeOutput && this.output.length() == getHashSize() / 8) {
				this.output.clear();
				StringUtil2.writeEncodedBytes(tbuffer.getBytes(), tbuffer.length(),
						this.output);
			} else if (!this.encodeOutput && this.output.length() != getHashSize() / 8) {
				this.output.clear();
				StringUtil2.writeHexDecoded(tbuffer.getText(), this.output);
			}
		}
		return this.output.getBytes();
	}

	/**
	 * A different algorithm code forces the engines to be rebuilt on the next processBytes.
	 */
	public void setAlgorithm(int value) {
		if (value != this.algorithm)
			this.state = 0;
		this.algorithm = value;
	}

	public int getAlgorithm() {
		return this.algorithm;
	}

	public void setKey(byte[] value) {
		this.key.setBytes(value);
	}

	public byte[] getKey() {
		return this.key.getBytes();
	}

	public void setEncodeOutput(boolean value) {
		this.encodeOutput = value;
	}

	public boolean isEncodeOutput() {
		return this.encodeOutput;
	}

	/**
	 * Looks the size up by algorithm name, so an unknown code throws 101 here.
	 */
	public int getHashSize() {
		return CryptoUtils.getHashSize(algorithmName());
	}

	public void setPlatformHash(boolean value) {
		if (value != this.usePlatformHash) {
			this.usePlatformHash = value;
			this.state = 0;
		}
	}

	/**
	 * Starts from a cleared output and a freshly chosen input; the input is closed and dropped in
	 * the finally block even on failure.
	 */
	public void processStream() throws ProtocolException {
		byte[] bl = new byte[262144];
		int bytesRead = 0;
		this.output.clear();
		prepareInput();
		try {
			do {
				bytesRead = this.inputStream.read(bl);
				if (bytesRead > 0) {
					// The chunk is copied to its exact length so the engine never sees stale bytes
					// from a previous read.
					byte[] bufTmp = ByteUtil.subArray(bl, 0, bytesRead);
					processBytes(bufTmp, false);
				}
				updateProgress(bytesRead);
			} while (bytesRead > 0);
			// The final call passes EMPTY_BYTES to produce the digest after all chunks.
			processBytes(EMPTY_BYTES, true);
		} catch (IOException e) {
			throw new ProtocolException(104, "An I/O exception has occurred: "
					+ ProtocolException.describe(e));
		} finally {
			closeInput();
		}
	}

	/**
	 * Returns an empty result for intermediate calls and the raw digest or MAC on the final call,
	 * which also sets state 2.
	 */
	public byte[] processBytes(byte[] pData, boolean doFinal) {
		this.output.clear();
		// State 2 also reinitializes, so the next call after a final one begins a new digest;
		// state 0 covers first use and setting changes.
		if (this.state == 0 || this.state == 2)
			initEngines();
		if (doFinal)
			try {
				if (this.useMac) {
					this.macEngine.updateMac(pData, true);
					this.output.setBytes(this.macEngine.doMacFinal());
				} else {
					this.hashEngine.updateHash(pData, true);
					this.output.setBytes(this.hashEngine.getDigest());
				}
				this.state = 2;
			} catch (Exception ex) {
				// Engine failures are wrapped as ProtocolException with code 0.
				throw new ProtocolException(0, ProtocolException.describe(ex));
			}
		else
			try {
				if (this.useMac)
					this.macEngine.updateMac(pData, false);
				else
					this.hashEngine.updateHash(pData, false);
			} catch (Exception ex) {
				throw new ProtocolException(0, ProtocolException.describe(ex));
			}
		return this.output.getBytes();
	}

	/**
	 * Restores the defaults: algorithm code 2 (sha256), encoded output, and an empty key, data,
	 * file name and digest.
	 */
	public void reset()

	{
		resetState();
	}

	/**
	 * The stream is consumed once and processStream sets the field back to null, so set it again
	 * before each run.
	 */
	public void setInputStream(InputStream value) {
		this.inputStream = value;
	}

	/**
	 * Returns the queried value as text for queries and the empty string after a set; unknown
	 * names go to the base class.
	 */
	@Override
	protected String processConfig(PropertyReader config)
			throws ProtocolException {
		String retval = "";
		if (config.nameIs("HashSize") && config.isQuery())
			return getHashSize() + "";
		// Changing this does not reset state, so it applies at the next engine initialization.
		if (config.nameIs("SHA3UseKeccak")) {
			if (config.isQuery())
				return this.useKeccak + "";
			this.useKeccak = config.booleanValue();
		} else if (config.nameIs("CloseInputStreamAfterProcessing")) {
			if (config.isQuery())
				return this.closeStreamAfterProcessing + "";
			this.closeStreamAfterProcessing = config.booleanValue();
		} else if (config.nameIs("UseFIPSCompliantAPI")) {
			if (config.isQuery())
				return super.processConfig(config);
			// Only a real change is passed on and resets state, which avoids a rebuild when the
			// value is unchanged.
			if (this.useFipsCompliantApi != config.booleanValue()) {
				super.processConfig(config);
				this.state = 0;
			}
		} else if (config.nameIs("UsePlatformHash")) {
			if (config.isQuery())
				return this.usePlatformHash ? "True" : "False";
			setPlatformHash(config.booleanValue());
		} else
			return super.processConfig(config);
		return retval;
	}

	protected void resetState() throws ProtocolException {
		this.algorithm = 2;
		this.key.clear();
		this.data.clear();
		this.fileName.clear();
		this.output.clear();
		closeInput();
		this.processedBytes = 0L;
		this.totalBytes = 0L;
		this.state = 0;
		this.encodeOutput = true;
		this.useMac = false;
		this.hashEngine = null;
		this.macEngine = null;
	}

	/**
	 * Builds new engines each time, so any partial digest is discarded; hmode is 2 with the
	 * platform hash and 0 otherwise.
	 */
	protected void initEngines() {
		int hmode = 0;
		this.useMac = false;
		this.hashEngine = new CryptoFacade();
		this.macEngine = new CryptoFacade();
		if (this.usePlatformHash)
			hmode = 2;
		try {
			switch (this.algorithm) {
			case 0:
				this.hashEngine.initHashMode("sha1", hmode);
				break;
			case 1:
				this.hashEngine.initHashMode("sha224", hmode);
				break;
			case 2:
				this.hashEngine.initHashMode("sha256", hmode);
				break;
			case 3:
				this.hashEngine.initHashMode("sha384", hmode);
				break;
			case 4:
				this.hashEngine.initHashMode("sha512", hmode);
				break;
			case 5:
				this.hashEngine.initHashMode("md2", hmode);
				break;
			case 6:
				this.hashEngine.initHashMode("md4", hmode);
				break;
			case 7:
				this.hashEngine.initHashMode("md5", hmode);
				break;
			case 8:
				this.hashEngine.initHashMode("ripemd160", hmode);
				break;
			case 9:
				this.hashEngine.initHashMode("md5sha1", hmode);
				break;
			case 10:
				this.macEngine.initMac("hmacmd5", this.key.getBytes());
				this.useMac = true;
				break;
			case 11:
				this.macEngine.initMac("hmacsha1", this.key.getBytes());
				this.useMac = true;
				break;
			case 12:
				this.macEngine.initMac("hmacsha224", this.key.getBytes());
				this.useMac = true;
				break;
			case 13:
				this.macEngine.initMac("hmacsha256", this.key.getBytes());
				this.useMac = true;
				break;
			case 14:
				this.macEngine.initMac("hmacsha384", this.key.getBytes());
				this.useMac = true;
				break;
			case 15:
				this.macEngine.initMac("hmacsha512", this.key.getBytes());
				this.useMac = true;
				break;
			case 16:
				this.macEngine.initMac("hmacripemd160", this.key.getBytes());
				this.useMac = true;
				break;
			case 17:
				this.hashEngine.initHashMode(this.useKeccak ? "keccak224" : "sha3_224", hmode);
				break;
			case 18:
				this.hashEngine.initHashMode(this.useKeccak ? "keccak256" : "sha3_256", hmode);
				break;
			case 19:
				this.hashEngine.initHashMode(this.useKeccak ? "keccak384" : "sha3_384", hmode);
				break;
			case 20:
				this.hashEngine.initHashMode(this.useKeccak ? "keccak512" : "sha3_512", hmode);
				break;
			case 21:
				this.hashEngine.initHashMode("SHA512/224", hmode);
				break;
			case 22:
				this.hashEngine.initHashMode("SHA512/256", hmode);
				break;
			default:
				this.state = 1;
				throw new ProtocolException(101, "Unsupported algorithm");
			}
		} catch (CryptoException e) {
			// Codes 10 to 16 use macEngine. An engine that is still uninitialized after the
			// failure reports the algorithm as unsupported; otherwise the failure is reported as
			// an initialization error.
			if (this.algorithm >= 10 && this.algorithm <= 16) {
				if (this.macEngine.isUninitialized())
					throw new ProtocolException(101, "Unsupported algorithm");
				throw new ProtocolException(
						101,
						"Initialization error");

			}
			if (this.hashEngine.isUninitialized())
				throw new ProtocolException(101, "Unsupported algorithm");
			throw new ProtocolException(
					101,
					"Initialization error");

		}
		this.state = 1;
	}

	/**
	 * The input source is chosen in this order: a caller's stream, then the file name when
	 * non-empty, then the data bytes.
	 */
	private void prepareInput() {
		this.processedBytes = 0L;
		this.totalBytes = 0L;
		this.closeInputWhenDone = false;
		boolean useFile = false;
		if (this.inputStream == null) {
			this.closeInputWhenDone = true;
			if (this.fileName.length() > 0) {
				useFile = true;
				try {
					this.inputStream = new FileInputStream(this.fileName.getText());
				} catch (FileNotFoundException e) {
					throw new ProtocolException(305,
							"An I/O exception has occurred: " + ProtocolException.describe(e));
				}
			} else
				this.inputStream = new ByteArrayInputStream(this.data.getBytes());
		} else
			this.closeInputWhenDone = this.closeStreamAfterProcessing;
		try {
			if (useFile) {
				this.totalBytes = StringUtil2.fileLength(this.fileName.getText());
			} else
				this.totalBytes = this.inputStream.available();
		} catch (Exception e) {
			// An unknown size falls back to -1, so progress reports percent -1 instead of failing.
			this.totalBytes = (-1L);
		}
	}

	/**
	 * inputStream is set to null even when closing is skipped or fails.
	 */
	private void closeInput() {
		try {
			if (this.closeInputWhenDone && this.inputStream != null) {
				this.inputStream.close();
			}
		} catch (IOException e) {
			throw new ProtocolException(304,
					"Error writing data.");
		} finally {
			this.inputStream = null;
		}
	}

	/**
	 * Supplies names for CryptoUtils.getHashSize; an unknown code throws ProtocolException 101.
	 */
	private String algorithmName() {
		switch (this.algorithm) {
		case 0:
			return "sha1";
		case 1:
			return "sha224";
		case 3:
			return "sha384";
		case 4:
			return "sha512";
		case 5:
			return "md2";
		case 6:
			return "md4";
		case 7:
			return "md5";
		case 8:
			return "ripemd160";
		case 2:
			return "sha256";
		case 9:
			return "md5sha1";
		case 10:
			return "hmacmd5";
		case 11:
			return "hmacsha1";
		case 12:
			return "hmacsha224";
		case 13:
			return "hmacsha256";
		case 14:
			return "hmacsha384";
		case 15:
			return "hmacsha512";
		case 16:
			return "hmacripemd160";
		case 17:
			return "sha3_224";
		case 18:
			return "sha3_256";
		case 19:
			return "sha3_384";
		case 20:
			return "sha3_512";
		case 21:
			return "sha512_224";
		case 22:
			return "sha512_256";
		}
		this.state = 1;
		throw new ProtocolException(
				101, "Unsupported algorithm");
	}

	/**
	 * Ignores zero and end-of-stream counts. For example, 524288 processed of 1048576 total
	 * reports 50, and the cap at 100 covers a total from available() that was too small.
	 */
	public void updateProgress(long delta) {
		if (delta <= 0L)
			return;
		this.processedBytes += delta;
		int percent = -1;
		if (this.totalBytes > 0L) {
			percent = (int) (this.processedBytes * 100L / this.totalBytes);
			if (percent > 100)
				percent = 100;
		}
		notifyProgress(this.processedBytes, percent);
	}

	/**
	 * Errors go to the listener as messages; without a listener they are dropped.
	 */
	@Override
	public void onError(int errCode, String errMessage) {
		if (this.listener != null)
			this.listener.onMessage(errCode, errMessage);
	}

	public void notifyProgress(long bytesProcessed, int percentComplete) {
		if (this.listener != null)
			this.listener.onProgress(bytesProcessed, percentComplete);
	}
}
