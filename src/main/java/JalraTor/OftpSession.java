/*
 * Runs one OFTP connection as a state machine that both sends and receives virtual files over the
 * socket held by the ProtocolConnection2 base class. onDataReceived frames the incoming bytes and
 * passes each packet to handleIncoming, which updates the state and logs it, and then to
 * processCommand, which switches on the command byte at index 4 of buffer. Outgoing packets pass
 * through sendPacket, which feeds them to the same handleIncoming, so sent packets also move
 * sessionState and every R packet in either direction flips the ready flag. Caller actions such as
 * sendFile, sendEndResponse and requestSessionEnd go through transition, which holds syncObject;
 * some of them pump doEvents until the peer's reply has been processed. Outgoing files are signed,
 * compressed and encrypted in processFile, and incoming ones are decoded in processReceivedFile or
 * in a ChunkOutputStream. The SessionOwner host is told of every event and decides file
 * acceptance, SSID validation and several policy flags.
 */
package JalraTor;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * Represents a single OFTP session.
 */

public class OftpSession extends ProtocolConnection2 {

	private static final boolean unixSeparator = '/' == File.separatorChar;
    private SessionOwner host = null;

    /**
     * Holds the packet being received, header included, with the command byte at index 4. It is
     * replaced as soon as the next header is complete, so between packets it still holds the last
     * received one, and dispatchState state 2 reads it right after sending.
     */
    private byte[] buffer = EMPTY_BYTES;
    /**
     * Collects the 4-byte frame header; bytes 1 to 3 carry the total packet length, and that
     * length counts these 4 header bytes.
     */
    private byte[] header = new byte[4];
    /**
     * The 20 random challenge bytes sent in the last A packet, kept so the peer's S answer can be
     * compared against them in processCommand.
     */
    private byte[] sessionKey = EMPTY_BYTES;
    /**
     * bodyPos and headerPos count the bytes copied so far into buffer and header; parseState is 0
     * while a header is read and 1 while a body is read.
     */
    private int bodyPos = 0;
    private int headerPos = 0;
    private int parseState = 0;

    /**
     * State number of the transition being run; dispatchState puts the previous value back when it
     * finishes, so a nested transition does not leave it changed.
     */
    private int currentState = 0;

    /**
     * 0 selects 3DES and 1 AES-CBC-256, both for file encryption and for the authentication
     * challenge; buildSendInfo also derives the cipher suite number from it.
     */
    private int cipherType = 0;
    private int receiptHashType = 0;
    private int fileSecurityLevel = 0;
    /**
     * Compared with 3 to enable the extended header fields and the security features, and with 2
     * for NERP support; setProtocolVersion keeps sessionInfo in step with it.
     */
    private int protocolVersion = 3;
    private boolean compressed = false;
    private boolean overwrite = false;
    private boolean running = false;
    /**
     * True from the end of finishFile until the peer's next R packet; processCommand then sends
     * the end response for an accepted file and clears the flag.
     */
    private boolean authPending = false;
    private boolean signedReceipt = false;
    /**
     * Flipped by toggleReady for every R packet sent or received; isSessionReady also requires
     * sessionState 2.
     */
    private boolean ready = false;
    /**
     * Set when an incoming file starts, and handleDataPacket stores data only while it is true;
     * transition 6 clears it after sending error report 99, so later data packets end the file
     * instead.
     */
    private boolean interruptPending = false;
    /**
     * Set by transition 7 for the length of an outgoing send, and sendFiles goes on sending only
     * while it stays true; transition 6 clears it, which makes the data loop send the end-file
     * packet and return.
     */
    private boolean interrupted = false;
    /**
     * Set by the host in finishFile through the end-of-transfer callback; it goes out as Y or N in
     * the end-file answer and decides whether an end response follows.
     */
    private boolean accepted = true;
    private boolean autoAnswer = true;
    /**
     * Cleared by sendEndResponse and set when the peer's P packet arrives; this ends the wait loop
     * of sendEndResponse.
     */
    private boolean done = false;
    /**
     * encodedFile holds the absolute path produced by the EncodeFile property; decodedFile holds
     * the last intermediate file written by processFile, which sendFiles deletes once it has sent
     * it.
     */
    private String encodedFile = "";
    private String decodedFile = "";

    private String  remoteSsid = "";
    private String localSsid = "";
    private String tempPath = "";
    /**
     * Used as the directory that incoming file names are combined with in handleStartFile; when it
     * is empty, no local file name is built and data can only go to a download stream.
     */
    private String pathSeparator = ".";

    /**
     * A one-element array, so that the host's accept callback can replace the local file name in
     * place.
     */
    private String[] fileNames = new String[1];
    /**
     * Path of the encoded temporary file written while a secured or compressed file is received;
     * it is empty when data goes straight to the final file.
     */
    private String tempFile = "";
    private String fileDescription = "";

    private String sendFile = "";
    private String sendFileName = "";

    /**
     * Counts the data packets received since the last credit packet; handleDataPacket compares it
     * with the credit count.
     */
    private int pendingRecords = 0;
    private int maxRecordSize = 0;
    private int recordCount = 0;
    /**
     * Restart offset sent in the start-file header; on receipt it is taken from the peer's header.
     */
    private int restartPosition = 0;
    private int sfidFormat = 0;
    /**
     * Bytes read from the upload source for the current file; the T packet carries it as the total
     * sent.
     */
    private long sentBytes = 0;
    /**
     * Bytes written for the current received file; it is reset when the local output file is
     * created.
     */
    private long fileOffset = 0;
    /**
     * Open destination for received data. It is created on the first data record and closed by
     * finishFile or onDisconnected.
     */
    private OutputStream fileStream = null;
    /**
     * Certificates stored by function through setRecipientCertificate. encryptCert encrypts
     * outgoing files, signCert verifies incoming signatures, receiptCert verifies signed receipts
     * and recipientCert encrypts the authentication challenge.
     */
    private Certificate2 encryptCert = null;
    private Certificate2 signCert = null;
    private Certificate2 receiptCert = null;
    private Certificate2 recipientCert = null;

    /**
     * Extra certificates for functions 10 and 11. Files are encrypted for both encryption
     * certificates when both are set, and signatures are checked against both signing
     * certificates.
     */
    private Certificate2 secondaryEncryptCert = null;
    private Certificate2 secondarySignCert = null;

    /**
     * Certificate parameters per function number. The setPhase* methods fill them according to
     * phase, and getCertificate turns each set into a Certificate2; functions 0 and 1 share the
     * phase0 set.
     */
    private String phase2Name = null;
    private int phase2Id = 0;
    private String phase2Arg1 = null;
    private String phase2Arg2 = null;
    private String phase10Name = null;
    private int phase10Id = 0;
    private String phase10Arg1 = null;
    private String phase10Arg2 = null;
    private String phase4Name = null;
    private int phase4Id = 0;
    private String phase4Arg1 = null;
    private String phase4Arg2 = null;
    private String phase3Name = null;
    private int phase3Id = 0;
    private String phase3Arg1 = null;
    private String phase3Arg2 = null;
    private String phase0Name = null;
    private int phase0Id = 0;
    private String phase0Arg1 = null;
    private String phase0Arg2 = null;

    /**
     * Selects which parameter set the setPhase* methods write; phase 0 writes the sets for
     * functions 0, 2, 3 and 4 together.
     */
    private int phase = 0;

    private DateTimeValue3 sendTimestamp = null;

    private String sendDateTime = "";
    /**
     * sendInfo is rebuilt for each outgoing file by buildSendInfo and also accumulates its digest;
     * receiveInfo is parsed from the incoming start-file packet and accumulates the received
     * digest.
     */
    private VirtualFileHeader sendInfo = new VirtualFileHeader();
    private VirtualFileHeader receiveInfo = new VirtualFileHeader();
    /**
     * sessionInfo is this side's SSID record, which is written by sendCommand 88;
     * incomingSessionInfo holds the peer's SSID, which is parsed in parseSessionInfo.
     */
    private SsidCommand sessionInfo = new SsidCommand();
    private SsidCommand incomingSessionInfo = new SsidCommand();
    /**
     * Outgoing end response record. A nonzero reason code makes transition 4 send a NERP instead
     * of an EERP, and processReceivedFile sets such codes when decoding fails.
     */
    private VirtualFileRecord sendEnvelope = new VirtualFileRecord();
    private VirtualFileRecord receiveEnvelope = new VirtualFileRecord();
    /**
     * Content of the error and end-session packets; it is reset after every write so stale text is
     * not sent again.
     */
    private EsidRecord errorReport = new EsidRecord();
    private String incomingSsid = "";
    private String incomingPassword = "";
    private String answerCode = "";
    private String answerReason = "";
    private boolean answerPositive = false;
    private boolean overwriteAnswered = false;
    private int fileHashType = 1;

    /**
     * Set in handleIncoming from the command byte of every packet sent or received, and put back
     * to 2 by toggleReady and by some refusals; 2 is the idle value that isSessionReady requires.
     */
    private int sessionState = 0;

    /**
     * sendFiles reads from uploadStream first, then from uploadBytes, and only then opens the file
     * named by sendFile.
     */
    private InputStream uploadStream = null;
    private byte[] uploadBytes = null;
    /**
     * When set, received data is passed through a decoding stream to this output instead of being
     * written to a local file.
     */
    private OutputStream downloadStream = null;
    private byte[] receiptHash = EMPTY_BYTES;
    private String fileName = "";
    private String receiptValue = "";
    private int receiptId = 0;
    private String sessionTag = null;
    /**
     * A canonical timestamp string kept verbatim from setSendTimestamp, so it can be sent and
     * reported without a parse-and-format round trip.
     */
    private String sendTimestampOverride = null;

    /**
     * Asks the base class for a first 4-byte chunk, because onDataReceived starts in the header
     * state and needs exactly the header before it can size the body.
     */
    OftpSession(SessionOwner host, Socket sock, Object s_mutex, String remote) {
        super(host, sock, s_mutex, remote);
        this.host = host;
        expectBytes(4);
        setDefaultPort(3305);
        reset();
    }

    @Override
    public void processStream(InputStream stream) {
    	// The stored stream takes priority over uploadBytes and the sendFile path in sendFiles.
    	uploadStream = stream;
    }

    public void setDownloadStream(OutputStream stream) {
    	downloadStream = stream;
    }

    public OutputStream getDownloadStream() {
    	return downloadStream;
    }

    public InputStream getUploadStream() {
    	return uploadStream;
    }

    public VirtualFileHeader getReceiveInfo() {
    	return receiveInfo;
    }

    public SsidCommand getSessionInfo() {
    	return sessionInfo;
    }

    public SsidCommand getIncomingSessionInfo() {
    	return incomingSessionInfo;
    }

    /**
     * Get phase.
     *
     * @return Returns the phase.
     */
    public int getPhase() {
        return phase;
    }

    /**
     * Sets the phase.
     *
     * @param phase The phase to set.
     */
    public void setPhase(int phase) {
        this.phase = phase;
    }

    /**
     * Returns the certificate configured for the specified function. If none is
     * configured locally, the host's certificate is returned.
     */
    public Certificate2 getCertificate(int function) {
        // Builds a new Certificate2 on every call from the stored parameters, so later changes to
        // them take effect at the next lookup. Functions 0 and 1 both read the phase0 set, 2, 3, 4
        // and 10 read their own, and any other number starts from null. Example: after setPhase(0)
        // and setPhaseName(n), functions 0 to 4 all give certificates named n, while function 10
        // was cleared and falls back to the host default.
        Certificate2 out = null;

        switch (function) {
            case 0:out = phase0Name != null?new Certificate2(phase0Id,
                    phase0Name, phase0Arg1, phase0Arg2):null;
                break;

            case 1:out = phase0Name != null?new Certificate2(phase0Id,
                    phase0Name, phase0Arg1, phase0Arg2):null;
                break;

            case 2:out = phase2Name != null?new Certificate2(phase2Id,
                    phase2Name, phase2Arg1, phase2Arg2):null;
                break;

            case 3:out = phase3Name != null?new Certificate2(phase3Id,
                    phase3Name, phase3Arg1, phase3Arg2):null;
                break;

            case 4:out = phase4Name != null?new Certificate2(phase4Id,
                    phase4Name, phase4Arg1, phase4Arg2):null;
                break;
            case 10:out = phase10Name != null?new Certificate2(phase10Id,
                    phase10Name, phase10Arg1, phase10Arg2):null;
                break;
            default:
        }

        // Without a host the result is returned as is, possibly null. With a host, a missing local
        // certificate is replaced by host.getDefaultCertificate, and a local one is passed to
        // prepareCertificate before it is returned.
        if (host != null) {
            if (out == null) {
                out = host.getDefaultCertificate(function);
            } else {
                host.prepareCertificate(out);
            }
        }

        return out;
    }

    /**
     * Sets the phase name.
     *
     * @param value The value to set.
     */
    public void setPhaseName(String value)
        throws ProtocolException {
        // Phase 0 writes the value into the sets for functions 0, 2, 3 and 4 and clears the
        // function-10 name; phase 1 changes only the phase0 set, which functions 0 and 1 share.
        // Other phase values store nothing.
        switch (phase) {
            case 0:
                phase4Name = phase3Name = phase2Name = phase0Name = value;
                phase10Name = null;

                break;

            case 1:
                phase0Name = value;

                break;

            case 2:
                phase2Name = value;

                break;

            case 3:
                phase3Name = value;

                break;

            case 4:
                phase4Name = value;

                break;

            case 10:
                phase10Name = value;

                break;

            default:
                break;
        }
    }

    /**
     * Sets the ID.
     *
     * @param value The ID to set.
     */
    public void setPhaseId(int value)
        throws ProtocolException {
        // Follows the same phase rules as setPhaseName, with 0 as the cleared value for function
        // 10.
        switch (phase) {
            case 0:
                phase4Id = phase3Id = phase2Id = phase0Id = value;
                phase10Id = 0;

                break;

            case 1:
                phase0Id = value;

                break;

            case 2:
                phase2Id = value;

                break;

            case 3:
                phase3Id = value;

                break;

            case 4:
                phase4Id = value;

                break;

            case 10:
                phase10Id = value;

                break;

            default:
                break;
        }
    }

    /**
     * Sets the arg1 value.
     *
     * @param value The arg1 to set.
     */
    public void setPhaseArg1(String value)
        throws ProtocolException {
        // Follows the same phase rules as setPhaseName; phase 0 clears the function-10 arg1.
        switch (phase) {
            case 0:
                phase4Arg1 = phase3Arg1 = phase2Arg1 = phase0Arg1 = value;
                phase10Arg1 = null;

                break;

            case 1:
                phase0Arg1 = value;

                break;

            case 2:
                phase2Arg1 = value;

                break;

            case 3:
                phase3Arg1 = value;

                break;

            case 4:
                phase4Arg1 = value;

                break;

            case 10:
                phase10Arg1 = value;

                break;

            default:
                break;
        }
    }

    /**
     * Sets the arg2 value.
     *
     * @param value The arg2 to set.
     */
    public void setPhaseArg2(String value)
        throws ProtocolException {
        // Follows the same phase rules as setPhaseName; phase 0 clears the function-10 arg2.
        switch (phase) {
            case 0:
                phase4Arg2 = phase3Arg2 = phase2Arg2 = phase0Arg2 = value;
                phase10Arg2 = null;

                break;

            case 1:
                phase0Arg2 = value;

                break;

            case 2:
                phase2Arg2 = value;

                break;

            case 3:
                phase3Arg2 = value;

                break;

            case 4:
                phase4Arg2 = value;

                break;

            case 10:
                phase10Arg2 = value;

                break;

            default:
                break;
        }
    }

    /**
     * Returns value of compressed.
     */
    public boolean isCompressed() {
        return compressed;
    }

    /**
     * Sets value of compressed.
     */
    public void setCompressed(boolean value) {
        compressed = value;
    }

    /**
     * Returns the directory in which received files are stored.
     */
    public String getPathSeparator() {
        return pathSeparator;
    }

    /**
     * Sets the directory in which received files are stored.
     */
    public void setPathSeparator(String value) {
        // null is stored as an empty string, which makes handleStartFile build no local file name.
        if (null == value) {
            value = "";
        }

        pathSeparator = value;
    }

    /**
     * Returns the cipher type.
     */
    public int getCipherType() {
        return cipherType;
    }

    /**
     * Sets the cipher type.
     */
    public void setCipherType(int value) {
        cipherType = value;
    }

    /**
     * Sets the hash algorithm for the receipt.
     */
    public void setReceiptHashType(int value) {
        // Values outside 0 to 2 are rejected with code 682 and the old value is kept; the stored
        // value selects the cipher suite in buildSendInfo.
        if (value < 0 || value > 2) {
            throw new ProtocolException(682, "Invalid receipt hash algorithm value. " +
                "Valid values are 0 (SHA1), 1 (SHA256) and 2 (SHA512).");
        }

        receiptHashType = value;
    }

    /**
     * Returns the hash algorithm used for the file.
     */
    public int getFileHashType() {
        return fileHashType;
    }

    /**
     * Sets the hash algorithm for the file.
     */
    public void setFileHashType(int value) {
        // Values outside 0 to 2 are rejected with code 682; the stored value becomes the signing
        // algorithm name through hashAlgorithmName in processFile.
        if (value < 0 || value > 2) {
            throw new ProtocolException(682, "Invalid file hash algorithm value. " +
                "Valid values are 0 (SHA1), 1 (SHA256) and 2 (SHA512).");
        }

        fileHashType = value;
    }

    /**
     * Returns the name of the hash algorithm from the specified value.
     */
    private String hashAlgorithmName(int value) {
        // Any value outside 0 to 2 gives an empty name.
        if (value == 0) {
            return "SHA1";
        } else if (value == 1) {
            return "SHA256";
        } else if (value == 2) {
            return "SHA512";
        } else {
            return "";
        }
    }

    /**
     * Returns the maximum record size.
     */
    public int getMaxRecordSize() {
        return maxRecordSize;
    }

    /**
     * Sets the maximum record size.
     */
    public void setMaxRecordSize(int value) {
        maxRecordSize = value;
    }

    /**
     * Returns the file description.
     */
    public String getFileDescription() {
        return fileDescription;
    }

    /**
     * Sets the file description.
     */
    public void setFileDescription(String value) {
        fileDescription = value;
    }

    /**
     * Returns true if session is 'ready'
     */
    @Override
    public boolean isSessionReady() {
        // ready alone is not enough. Start-file, end-file and end-response packets move
        // sessionState away from 2 until toggleReady or a refusal sets it back.
        return ready && sessionState == 2;
    }

    /**
     * Gets the recipient certificate for the function set in host.
     */
    public Certificate2 getRecipientCertificate() {
        // Reads the slot selected by host.getCertificateFunction; functions 0 and 1 both return
        // recipientCert, and without a host the result is null.
        if (host == null) {
            return null;
        }

        switch (host.getCertificateFunction()) {
            case 0:return recipientCert;

            case 1:return recipientCert;

            case 2:return encryptCert;

            case 3:return signCert;

            case 4:return receiptCert;

            case 10:return secondaryEncryptCert;

            case 11:return secondarySignCert;

            default:return null;
        }
    }

    /**
     * Sets the recipient certificate based on the function set in host.
     */
    public void setRecipientCertificate(Certificate2 value)
        throws ProtocolException {
        if (host == null) {
            return;
        }

        // Function 0 puts one certificate into the four main slots and clears both secondary ones;
        // every other listed function sets a single slot. Without a host nothing is stored.
        switch (host.getCertificateFunction()) {
            case 0:encryptCert = recipientCert = signCert = receiptCert = value;
                secondarySignCert = null;
                secondaryEncryptCert = null;
                break;

            case 1:recipientCert = value;

                break;

            case 2:encryptCert = value;

                break;

            case 3:signCert = value;

                break;

            case 4:receiptCert = value;

                break;

            case 10:secondaryEncryptCert = value;

                break;

            case 11:secondarySignCert = value;

                break;

            default:
        }
    }

    /**
     * Returns the receipt value for comparison.
     */
    public String getReceiptValue() {
        return receiptValue;
    }

    /**
     * Sets the receipt value for comparison.
     */
    public void setReceiptValue(String value) {
        // receiptId, receiptHash and fileName are read here, so they must be set first. The
        // certificate goes to the slot selected by the host's current certificate function, and
        // the stored receiptValue becomes that certificate's subject rather than the text passed
        // in.
        receiptValue = value;

        // Create a certificate based on the receipt value.
        Certificate2 cert = new Certificate2(receiptId, receiptHash, fileName,
                receiptValue);
        setRecipientCertificate(cert);
        receiptValue = cert.getSubject();
    }

    /**
     * Returns the receipt hash.
     */
    public byte[] getReceiptHash() {
        return receiptHash;
    }

    /**
     * Sets the receipt hash.
     */
    public void setReceiptHash(byte[] value) {
        // Stores a copy of the array, so later changes by the caller do not affect the session.
        receiptHash = ByteUtil.copy(value);
    }

    /**
     * Returns the receipt ID
     */
    public int getReceiptId() {
        return receiptId;
    }

    /**
     * Sets the receipt ID.
     */
    public void setReceiptId(int value) {
        receiptId = value;
    }

    /**
     * Returns the file name used for the receipt.
     */
    public String getFileName() {
        return fileName;
    }

    /**
     * Sets the file name used for the receipt.
     */
    public void setFileName(String value) {
        fileName = value;
    }

    /**
     * Returns whether a ready packet is sent automatically when the peer
     * signals it is ready to receive while this side holds the turn.
     */
    public boolean isAutoAnswer() {
        return autoAnswer;
    }

    /**
     * Sets whether a ready packet is sent automatically when the peer
     * signals it is ready to receive while this side holds the turn.
     */
    public void setAutoAnswer(boolean value) {
        autoAnswer = value;
    }

    /**
     * Returns the flag sent as 'Y' or 'N' with a refused start-file answer.
     */
    public boolean isAnswerPositive() {
        return answerPositive;
    }

    /**
     * Sets the flag sent as 'Y' or 'N' with a refused start-file answer.
     */
    public void setAnswerPositive(boolean value) {
        answerPositive = value;
    }

    /**
     * Returns whether the last refusal from the destination carried a 'Y' flag.
     */
    public boolean isOverwriteAnswered() {
        return overwriteAnswered;
    }

    /**
     * Sets whether the last refusal from the destination carried a 'Y' flag.
     */
    public void setOverwriteAnswered(boolean value) {
        overwriteAnswered = value;
    }

    /**
     * Sends the 'ready' packet to the server.
     */
    public void sendReadyPacket() {
        // The R packet passes through sendPacket and handleIncoming, so sending it also flips
        // ready through toggleReady.
        sendCommand(82);
    }

    /**
     * Returns whether secure authentication is enabled.
     */
    public boolean isSecureAuth() {
        // The flag is stored in sessionInfo, so it goes out in this side's SSID; under version 3,
        // parseSessionInfo overwrites it from the peer's SSID.
        return sessionInfo.isSecureAuthentication();
    }

    /**
     * If set to true, the session uses secure authentication.
     */
    public void setSecureAuth(boolean value) {
        sessionInfo.setSecureAuthentication(value);
    }

    /**
     * Reads and writes the password field of this side's SSID record.
     */
    public String getSessionRemoteId() {
        return sessionInfo.getPassword();
    }

    public void setSessionRemoteId(String value) {
        sessionInfo.setPassword(value);
    }

    /**
     * Returns the "outgoing" local SSID.
     */
    public String getLocalSsid() {
        return localSsid;
    }

    /**
     * Sets the Local SSID used for sending.
     */
    public void setLocalSsid(String value) {
        localSsid = value;
    }

    /**
     * Reads and writes the SSID code field of this side's SSID record; isRemoteProcessing compares
     * that value with the local SSID.
     */
    public String getSessionPassword() {
        return sessionInfo.getSsidCode();
    }

    public void setSessionPassword(String pwd) {
        sessionInfo.setSsidCode(pwd);
    }

    /**
     * Returns whether a signed receipt is expected.
     */
    public boolean isSignedReceipt() {
        return signedReceipt;
    }

    /**
     * Set to true if a signed receipt is expected.
     */
    public void setSignedReceipt(boolean value) {
        signedReceipt = value;
    }

    /**
     * Returns the temporary file location.
     */
    public String getTempPath() {
        return tempPath;
    }

    /**
     * Sets the temporary file location.
     */
    public void setTempPath(String value) {
        tempPath = value;
    }

    /**
     * Returns the remote ID.
     */
    public String getRemoteId() {
        return getRemoteSsid();
    }

    /**
     * Sets the remote ID.
     */
    public void setRemoteId(String value) {
        setRemoteSsid(value);
    }

    /**
     * Returns the remote SSID.
     */
    public String getRemoteSsid() {
        return remoteSsid;
    }

    /**
     * Sets the remote SSID.
     */
    public void setRemoteSsid(String value) {
        remoteSsid = value;
    }

    /**
     * Returns the SSID code received from the peer.
     */
    public String getIncomingSsid() {
        return incomingSsid;
    }

    /**
     * Sets the SSID code received from the peer.
     */
    public void setIncomingSsid(String value) {
        incomingSsid = value;
    }

    /**
     * Returns the credit count.
     */
    public int getCreditCount() {
        return sessionInfo.getCreditCount();
    }

    /**
     * Sets the credit count.
     */
    public void setCreditCount(int value) {
        sessionInfo.setCreditCount(value);
    }

    /**
     * Returns true if the current session is not closed.
     */
    public boolean isNotClosed() {
        // Connection state 3 counts as closed; closeConnection calls finishSession only while this
        // returns true.
        return getConnectionState() != 3;
    }

    /**
     * Returns the OFTP protocol version.
     */
    public int getProtocolVersion() {
        return protocolVersion;
    }

    /**
     * Sets the OFTP protocol version.
     */
    public void setProtocolVersion(int value) {
        // sessionInfo is updated too, so the next SSID this side sends carries the same version.
        protocolVersion = value;
        sessionInfo.setProtocolVersion(value);
    }

    /**
     * Returns the send date/time formatted with the host's date format.
     */
    public String getSendTimestamp() {
        if (sendTimestamp == null) {
            return "";
        }

        // Below version 2 the value is printed with a fixed pattern, parsed back and printed with
        // the host's format, so only the fields of that pattern survive.
        if (protocolVersion < 2) {
            String fmt = sendTimestamp.format5("MM/dd/yyyy HH:mm:ss");

            return new DateTimeValue3(DateTimeValue3.parseAny(fmt, false)).format5(host.getDateFormat());
        } else {
        	// A canonical override is returned verbatim only when the host's date format is itself
        	// a timestamp pattern; otherwise the parsed value is formatted.
        	if ( sendTimestampOverride != null && VirtualFileHeader.isTimestampPattern(host.getDateFormat()) ) {
            	return sendTimestampOverride; 
            }
        	return sendTimestamp.format5(host.getDateFormat());
        }
    }

    /**
     * Sets the send date/time.
     */
    public void setSendTimestamp(String value) {
    	// A canonical value is kept verbatim as the override. For parsing, a 0 is inserted after
    	// its first 14 characters and anything past the 17th character is dropped, so a
    	// 17-character value becomes 18 characters. An empty string clears the timestamp, and
    	// other text is parsed directly by parseAny.
    	sendTimestampOverride = VirtualFileHeader.isCanonicalTimestamp(value) ? value : null; 
    	if ( VirtualFileHeader.isCanonicalTimestamp(value) ) {
			String parserString = value.substring(0,14) + "0" + value.substring(14,17);
			value = parserString;
		}
        if (value.length() == 0) {
            sendTimestamp = null;
        } else {
            sendTimestamp = new DateTimeValue3(DateTimeValue3.parseAny(value, false));
        }
    }

    /**
     * Returns the value for SFID format.
     */
    public int getSfidFormat() {
        return sfidFormat;
    }

    /**
     * Sets the SFID format.
     */
    public void setSfidFormat(int value) {
        // Out-of-range values fall back to 0 instead of failing; for example, 7 is stored as 0.
        if (value < 0 || value > 3) {
            value = 0;
        }

        sfidFormat = value;
    }

    /**
     * Returns the file security level.
     */
    public int getFileSecurityLevel() {
        return fileSecurityLevel;
    }

    /**
     * Sets the file security level.
     */
    public void setFileSecurityLevel(int value) {
        fileSecurityLevel = value;
    }

    /**
     * Sets the envelope flag on both the outgoing and incoming receipt records.
     */
    public void setEnvelopeFlag(boolean flag) {
        // Both records get the flag, so outgoing and incoming end responses are handled the same
        // way.
        sendEnvelope.setEnveloped(flag);
        receiveEnvelope.setEnveloped(flag);
    }

    /**
     * Returns the local name of the received file.
     */
    public String getReceivedFileName() {
        // Returns the name chosen in handleStartFile or by the host's accept callback; it is empty
        // when data went to a download stream.
        return (fileNames.length > 0) ? fileNames[0] : "";
    }

    /**
     * Gets the session tag.
     */
    public String getSessionTag() {
        return sessionTag;
    }

    /**
     * Sets the session tag.
     */
    public void setSessionTag(String tag) {
        sessionTag = tag;
    }

	public int getSendRecordCount() {
		// Reads the reason code of the outgoing end response record; a nonzero value makes
		// transition 4 send a NERP.
		return sendEnvelope.getReasonCode();
	}

	public void setSendRecordCount(int value) {
		if (sendEnvelope != null) {
			sendEnvelope.setReasonCode(value);
		}
	}

	public String getSendNotice() {
		// Reads the reason text of the outgoing end response record, which goes out with a NERP.
		return sendEnvelope.getReasonText();
	}

	public void setSendNotice(String value) {
		if (sendEnvelope != null) {
			sendEnvelope.setReasonText(value);
		}
	}

    /**
     * Checks that the settings needed for the requested operation are present.
     */
    private void validateSettings(int operation) throws ProtocolException {
        // Operation 0 checks secure authentication: it needs protocolVersion 3, a certificate for
        // function 1 or 10 to decrypt the peer's challenge, and recipientCert to encrypt this
        // side's challenge.
        if (operation == 0 && isSecureAuth()) {
            if (protocolVersion < 3) {
                throw new ProtocolException(688, "SecureAuthentication is only supported when using OFTP version 2.0.");
            }
            if (getCertificate(1) == null && getCertificate(10) == null) {
                throw new ProtocolException(689, "Certificate must be set for secure authentication.");
            }
            if (recipientCert == null) {
                throw new ProtocolException(689, "RecipientCert must be set for secure authentication.");
            }
        }
        // Operation 1 checks the settings for sending. Signed receipts need receiptCert, and file
        // security needs a signing certificate and an encryption certificate as the level
        // requires. Both checks are skipped when isRemoteProcessing passes files through
        // unchanged.
        if (operation == 1) {
            if (signedReceipt && !isRemoteProcessing()) {
                if (protocolVersion < 3) {
                    throw new ProtocolException(688, "SignedReceipt is only supported when using OFTP version 2.0.");
                }
                if (receiptCert == null) {
                    throw new ProtocolException(689, "RecipientCert must be set for receipt signature verification.");
                }
            }
            if (fileSecurityLevel != 0 && !isRemoteProcessing()) {
                if (protocolVersion < 3) {
                    throw new ProtocolException(688, "VirtualFileSecurityLevel is only supported when using OFTP version 2.0.");
                }
                if (isSignedFile() && getCertificate(3) == null) {
                    throw new ProtocolException(689, "Certificate must be set in order to sign the file.");
                }
                if (isEncryptedFile() && encryptCert == null && secondaryEncryptCert == null) {
                    throw new ProtocolException(689, "RecipientCert must be set in order to encrypt the file.");
                }
            }
        }
    }

    /**
     * Sends a file to the specified remote SSID.
     */
    public void sendFile(String remoteId, String localFile, String virtualFile)
        throws ProtocolException {
        // The settings are checked before any state changes, so a missing certificate fails before
        // anything is sent.
        validateSettings(1);

        // If this side does not hold the turn and the session has started, the base class is asked
        // for it first. The readiness check below then fails with 687 if the turn or the idle
        // state was not reached.
        if (!ready && sessionState != 0) {
            requestTurn();
        }

        if (!isSessionReady()) {
            throw new ProtocolException(687, "The client is not ready to receive files.");
        }

        remoteSsid = remoteId;
        sendFile = localFile == null ? "" : localFile;

        // An empty virtualFile falls back to the base name of the local file; for example,
        // localFile /out/inv.txt with an empty virtualFile is sent as inv.txt.
        String baseName = localFile != null && localFile.length() != 0 ? new File(localFile).getName() : "";

        sendFileName = virtualFile.length() == 0 ? baseName : virtualFile;

        // A timestamp set through setSendTimestamp is kept; otherwise a default-constructed
        // DateTimeValue3 is used. reset clears it again for the next file.
        if (sendTimestamp == null) {
            sendTimestamp = new DateTimeValue3();
        }

        overwriteAnswered = false;
        // Transition 7 sends the start-file packet and blocks until the transfer ends. The data
        // itself goes out from processCommand when the accept answer arrives during that wait.
        transition(7);
    }

    /**
     * Sends an end-to-end response (or a negative one when a reason code is set)
     * and waits until the peer has answered.
     */
    public void sendEndResponse(String virtualFile, String dateTime, String destination,
        String originator, String creator, int reasonCode, String reasonText,
        String hashText, String signatureText) {
        // Fills the outgoing end response record; a nonzero reasonCode turns the packet sent by
        // transition 4 into a NERP.
        sendEnvelope.setName(virtualFile);
        sendEnvelope.setTimestamp(dateTime, protocolVersion);
        sendEnvelope.setDestination(destination);
        sendEnvelope.setOriginator(originator);
        sendEnvelope.setCreator(creator);
        sendEnvelope.initReasonCode(reasonCode);
        sendEnvelope.initReasonText(reasonText);
        sendEnvelope.setUserData(hashText);
        sendEnvelope.setUserDataExtra(signatureText);
        // The peer's P packet sets done in processCommand; the loop pumps events so that this
        // packet can be read while this thread waits.
        done = false;
        transition(4);

        while (!done) {
            doEvents();
        }
    }

    /**
     * Ends the session.
     */
    public void requestSessionEnd()
        throws ProtocolException {
        // Transition 8 sends the end-session packet when this side holds the turn, and an R packet
        // otherwise.
        transition(8);
    }

    /**
     * Reset properties to initial values.
     */
    @Override
    public void reset()
        throws ProtocolException {
        // Clears only the fields of the file being sent; certificates, SSIDs and the other session
        // settings are kept.
        sendFileName = "";
        sendFile = "";
        sendTimestamp = null;
        sendDateTime = "";
        sendTimestampOverride = null;
    }

    /**
     * Interrupts the current transfer.
     */
    @Override
    void interruptTransfer() {
        // Transition 6 stops whichever transfer is running; dispatchState also sends transition 0
        // here.
        transition(6);
    }

    /**
     * Function overridden to supply properties.
     */
    @Override
    protected String handleProperty(PropertyReader p)
        throws ProtocolException {
        // A get on a recognised name returns its value; a set stores it and ends with the empty
        // string at the bottom. Unrecognised names go to the base class.
        if (p.isNamed("SFIDFormat")) {
            if (p.isGet()) {
                // Maps 0, 1, 2 and 3 to U, T, F and V when read.
                switch (sfidFormat) {
                    case 0:return "U";

                    case 1:return "T";

                    case 2:return "F";

                    case 3:return "V";

                    default:
                        break;
                }
            }

            // Setting maps the same letters back through setSfidFormat, for example V to 3; any
            // other letter leaves the format unchanged.
            String w = p.getValueString();

            if (w.equals("U")) {
                setSfidFormat(0);
            } else if (w.equals("T")) {
                setSfidFormat(1);
            } else if (w.equals("V")) {
                setSfidFormat(3);
            } else if (w.equals("F")) {
                setSfidFormat(2);
            }
        } else if (p.isNamed("RestartSupported")) {
            if (p.isGet()) {
                return sessionInfo.getRestartSupported();
            } else {
                sessionInfo.setRestartSupported(p.getValueString());
            }
        } else if (p.isNamed("RestartPosition")) {
            if (p.isGet()) {
                return restartPosition + "";
            } else {
                restartPosition = p.getInt();
            }
        } else if (p.isNamed("MaxRecordSize")) {
            if (p.isGet()) {
                return maxRecordSize + "";
            } else {
                maxRecordSize = p.getInt();
            }
        } else if (p.isNamed("RecordCount")) {
            if (p.isGet()) {
                return recordCount + "";
            } else {
                recordCount = p.getInt();
            }
        } else if (p.isNamed("CreditCount")) {
            if (p.isGet()) {
                return getCreditCount() + "";
            } else {
                setCreditCount(p.getInt());
            }
        } else if (p.isNamed("FileDescription")) {
            if (p.isGet()) {
                return fileDescription;
            } else {
                fileDescription = p.getRawValue();
            }
        } else if (p.isNamed("TempPath")) {
            if (p.isGet()) {
                return tempPath;
            } else {
                tempPath = p.getRawValue();
            }
        } else if (p.isNamed("EncodeFile")) {
            // Setting EncodeFile runs the send-side signing, compression and encryption on a disk
            // file and returns the path of the .processed result; a get returns an empty string.
            if (!p.isGet()) {
                String in = p.getRawValue();
                InputStream inStream = null;

                try {
                    inStream = new FileInputStream(in);
                    processFile(inStream, in, true);
                } catch (Exception ex) {
                    throw new ProtocolException(679, "Error encoding file: " +
                        ProtocolException.describe(ex));
                } finally {
                    if (inStream != null) {
                        try {
                            inStream.close();
                        } catch (Exception ex) {
                        }

                        inStream = null;
                    }
                }

                return encodedFile;
            }
        } else if (p.isNamed("DecodeFile")) {
            // Setting DecodeFile decodes the named file in place, because the same path is passed
            // as the encoded input and as the final output.
            if (!p.isGet()) {
                String in = p.getRawValue();

                return processReceivedFile(in, in);
            }
        } else if (p.isNamed("ConnectionType")) {
            if (p.isGet()) {
                return sessionInfo.getConnectionType() + "";
            } else {
                sessionInfo.setConnectionType(p.getInt());
            }
        } else if (p.isNamed("SendingFileDateTime")) {
            if (p.isGet()) {
                return sendDateTime;
            } else {
                sendDateTime = p.getValueString();
            }
        } else if (p.isNamed("ReceivedFileDateTime") && p.isGet()) {
            return receiveInfo.getFileDate() +
                receiveInfo.getFileTime();
        } else { // Pass it on to the base class
            return super.handleProperty(p);
        }

        return "";
    }

    /**
     * Implements the state machine.
     * @exception ProtocolException
     */
    public void transition(int newState)
        throws ProtocolException {
        // Public entry point of the state machine; every state change goes through dispatchState.
        dispatchState(newState);
    }

    /**
     *  Dispatches the state change.
     */
    private void dispatchState(int newState)
        throws ProtocolException {
        // Runs under syncObject, so a transition started from another thread waits for the current
        // one. Nested calls on the same thread, such as transition(4) from processCommand,
        // re-enter the lock because Java monitors are reentrant.
        int origState = currentState;

        synchronized (syncObject) {
            // State 0 only interrupts the current transfer.
            if (newState == 0) {
                interruptTransfer();
                return;
            }

            beginOperation();

            // When the connection is gone the request is dropped before currentState changes.
            if (!isConnected()) {
                return;
            }

            currentState = newState;

            try {
                switch (newState) {
                    // sendCommand does not wait for the answer, so this switch reads the command
                    // byte of the most recently received packet: 50 starts the data, 51 raises the
                    // rejection, and anything else is handled as a normal command.
                    case 2:
                        buildSendInfo();
                        sendCommand(72);

                        switch (buffer[4]) {
                            case 50:
                                handleAcceptAck();
                                sendFiles();

                                break;

                            case 51:
                                handleReject();
                                transition(2);

                                break;

                            default:
                                processCommand();

                                break;
                        }

                        break;

                    case 3:

                        // R is sent only while this side holds the turn. running is cleared when
                        // the connection has dropped or when the latest received packet is itself
                        // R.
                        if (ready) {
                            sendCommand(82);
                        }

                        if (isConnected() && (char) buffer[4] != 'R') {
                            break;
                        }

                        running = false;

                        break;

                    case 4:

                        // Pumps events until this side holds the turn, then sends a NERP if a
                        // reason code was set, for example 33 after a failed decryption in
                        // processReceivedFile, and an EERP otherwise.
                        while (!ready) {
                            doEvents();
                        }

                        if (sendEnvelope.getReasonCode() != 0) {
                            sendCommand(78);
                        } else {
                            sendCommand(69);
                        }

                        // Mode 1 marks the end response as sent by this side; received ones are
                        // reported with mode 0 in handleReceiptPacket and handleNerp.
                        if (host != null && host.isReceiptEventEnabled()) {
                            VirtualFileRecord venv = sendEnvelope;
                            notifySessionStart(venv.getName(),
                                venv.getDateTime(host.getDateFormat()),
                                venv.getDestination(), venv.getOriginator(),
                                venv.getCreator(), venv.getReasonCode(),
                                venv.getReasonText(),
                                new String[] { venv.getUserDataText() },
                                venv.getUserDataExtraText(), 1);
                        }

                        break;

                    case 5:
                        // Sends the ready greeting text followed by the base class line ending.
                        sendCommand(22);

                        break;

                    case 6:

                        // An incoming transfer is aborted with error report 99 and stops storing
                        // data. For an outgoing transfer interrupted is cleared, which makes the
                        // sendFiles loop send the end-file packet and return.
                        if (interruptPending) {
                            sendErrorReport(99, "Server interrupt.");
                            interruptPending = false;
                        } else if (interrupted) {
                            interrupted = false;
                        }

                        break;

                    case 7:
                        // interrupted is set before the start-file packet goes out and stays set
                        // while sendFiles runs from the event loop below. If it is false once the
                        // session is ready again, transition 6 cleared it, and the send is
                        // reported as interrupted with 671. The finally leaves it false for the
                        // next file.
                        interrupted = true;
                        buildSendInfo();
                        sendCommand(72);

                        try {
                            while (!isSessionReady()) {
                                doEvents();
                            }

                            if (!interrupted) {
                                throw new ProtocolException(671,
                                    "Unspecified OFTP protocol error. (Server interrupt.)");
                            }
                        } finally{
                            interrupted = false;
                        }

                        break;

                    case 8:

                        // While holding the turn this side ends the session with the errorReport
                        // content and may close the socket, as the host decides; otherwise it only
                        // sends R.
                        if (ready) {
                            sendCommand(70);

                            if (host != null && host.isCloseOnEndSession()) {
                                closeConnection();
                            }
                        } else {
                            sendCommand(82);
                        }

                        break;

                    default:
                        break;
                }
            } catch (ProtocolException ex) {
                // Errors from the states are stored instead of thrown, so the block below handles
                // them in one place.
                setError(ex);
            }

            try {
                // A pending error with code 201, the value handleProtocolError uses for a peer
                // timeout, also disconnects; a failure to disconnect is ignored, and
                // throwPendingErrors then raises the error.
                if (currentError != null) {
                    if (currentError.getCode() == 201) {
                        try {
                            disconnect(false, true);
                        } catch (ProtocolException ex) {
                        }
                    }

                    throwPendingErrors();
                }
            } finally {
                // Restored even when an error is raised, so the previous state survives a failed
                // nested transition.
                currentState = origState;
                endOperation();
            }
        }
    }

    /**
     * Processes the incoming commands.
     * @exception ProtocolException
     */
    private void processCommand()
        throws ProtocolException {
        // Runs once per fully framed packet. Each case reads fixed offsets of buffer, and several
        // cases reply at once through sendCommand, which can flip ready before the next packet is
        // read.
        switch (buffer[4]) {
            case 50:
                handleAcceptAck();
                sendFiles();

                break;

            case 51:
                handleReject();

                break;

            case 52:
                handleSignedAnswer();

                break;

            // The peer ended the file with an error: the session is closed, after sending the
            // end-session packet if this side holds the turn, and the peer's reason is then
            // reported through handleEndError.
            case 53:
                running = false;

                if (isConnected()) {
                    if (ready) {
                        sendCommand(70);
                    }

                    closeConnection();
                }

                handleEndError();

                break;

            case 65:
                handleAuthChallenge();

                break;

            case 68:
                handleDataPacket();

                break;

            // The received end response is parsed and checked, then acknowledged with a P packet.
            case 69:
                handleReceiptPacket();
                sendCommand(80);

                break;

            // The peer ended the session: the socket is closed first, and then the reason code in
            // the packet is mapped and reported.
            case 70:
                running = false;
                closeConnection();
                handleProtocolError();

                break;

            case 72:
                handleStartFile();

                break;

            // The peer asked for authentication. 20 random bytes are encrypted for recipientCert
            // and sent in an A packet whose two bytes after the letter give the encrypted length,
            // high byte first; for example, 300 bytes are written as 0x01 0x2C.
            case 74: {

                if (recipientCert == null) {
                    throw new ProtocolException(671,
                        "Authentication failed: session authentication certificate is not set.");
                }

                byte[] challenge = new byte[20];
                CryptoUtils.nextBytes(challenge);

                HeaderUtil succ = new HeaderUtil(new SessionEventAdapter(
                            this), new Object());
                succ.setEncodeOutput(false);

                succ.configure("IncludeHeaders=false");
                succ.configure("IncludeInternalHeaders=false");
                succ.setInputBytes(challenge);

                succ.getRecipientCertificates().add(recipientCert);

                switch (cipherType) {
                    case 0:succ.setEncryptionAlgorithm("3DES");

                        break;

                    case 1:succ.setEncryptionAlgorithm("AESCBC256");

                        break;

                    default:
                        break;
                }

                succ.encrypt();

                byte[] response = succ.getOutputBytes();

                // The plain challenge is stored in sessionKey only after sending; the S answer it
                // is compared with can only arrive in a later packet.
                PacketBuffer packet = new PacketBuffer(true);
                packet.writeString("A");
                packet.writeByte((response.length >> 8) & 0xFF);
                packet.writeByte(response.length & 0xFF);
                packet.writeBytes(response);
                sendPacket(packet);
                sessionKey = challenge;

                break;
            }

            // Parses and checks the negative end response, then acknowledges it with a P packet
            // just as for a positive one.
            case 78:
                handleNerp();
                sendCommand(80);

                break;

            case 80:

                // A P packet acknowledges this side's end response. It releases sendEndResponse
                // through done and, when this side holds the turn and autoAnswer is on, sends R.
                if (ready && autoAnswer) {
                    sendCommand(82);
                }

                done = true;

                break;

            case 82:

                // handleIncoming has already flipped ready for this R, so the end response sent
                // through transition 4 sees the new turn. It goes out only for accepted files and
                // is built from the received header, and clearing authPending makes it run once
                // per file.
                if (authPending) {

                    if (accepted) {
                        sendEnvelope.copyFrom(receiveInfo);
                        transition(4);
                    }

                    authPending = false;
                }

                break;

            case 83:

                // Bytes 5 to 24 of the S packet must equal the 20 challenge bytes; a match is
                // confirmed with a J packet, and a mismatch fails with 671.
                if (!ByteQueue.bytesEqual(ByteUtil.slice(buffer, 5, 20), sessionKey)) {
                    throw new ProtocolException(671,
                        "Authentication failed: Incorrect response data, " +
                        "possible incorrect session authentication certificate.");
                }

                sendCommand(74);

                break;

            case 84:
                finishFile();
                sendCommand(52);

                break;

            case 88: {
                // The peer's SSID is parsed first, so the version and the secure-authentication
                // flag tested below are the peer's. Host mode 2 accepts either setting; any other
                // mode must equal the flag as 1 or 0, or error report 12 is sent and no SSID reply
                // follows.
                parseSessionInfo();

                if (protocolVersion == 3 &&
                        host.getSecureAuthMode() != 2 &&
                        (isSecureAuth() ? 1 : 0) != host.getSecureAuthMode()) {
                    sendErrorReport(12, "Secure authentication requirements incompatible");

                    break;
                }

                // One-element arrays let the host change the version and the verdict. The version
                // it returns is adopted before the reply, so the answering SSID carries that
                // version.
                int[] proVer = { getProtocolVersion() };
                boolean[] valid = { true };
                int[] code = { 0 };
                String[] message = { "" };
                requestFileValidation(incomingSsid, incomingPassword,
                    getProtocolVersion(), proVer, valid, code, message);
                setProtocolVersion(proVer[0]);

                if (!valid[0]) {
                    sendErrorReport(code[0], message[0]);

                    break;
                }

                sendCommand(88);

                break;
            }

            default:
                break;
        }
    }

    /**
     * Toggles the ready state
     */
    private void toggleReady() {
        // Runs for every R packet in either direction. States 7 and 9, and state 6 after a refused
        // file, fall back to idle state 2, so the session can become ready again; the host is told
        // only when both conditions of isSessionReady hold.
        ready = !ready;

        if (sessionState == 7) {
            sessionState = 2;
        }

        if ((sessionState == 6) &&
                !accepted) {
            sessionState = 2;
        }

        if (sessionState == 9) {
            sessionState = 2;
        }

        if (isSessionReady()) {
            notifyStateChange();
        }
    }

    /**
     * Returns true if the file has to be compressed.
     */
    private boolean isCompressing() {
        // Compression, signed receipts and file security all need protocolVersion 3 or above, so
        // these checks report false for an older peer even when the settings are on.
        return compressed && (protocolVersion >= 3);
    }

    /**
     * Returns true if signed mode is set for the file transfer.
     */
    private boolean isSignedMode() {
        return signedReceipt && (protocolVersion >= 3);
    }

    /**
     * Returns true if the file has to be signed.
     */
    private boolean isSignedFile() {
        // Security level 1 means encrypt, 2 means sign and 3 means both. For example, level 3
        // under version 3 makes isSignedFile, isEncryptedFile and isSecuredFile all true.
        return ((fileSecurityLevel == 2) ||
        (fileSecurityLevel == 3)) && (protocolVersion >= 3);
    }

    /**
     * Returns true if the file has to be encrypted.
     */
    private boolean isEncryptedFile() {
        return ((fileSecurityLevel == 1) ||
        (fileSecurityLevel == 3)) && (protocolVersion >= 3);
    }

    /**
     * Returns true if the file has to be secured (signed or encrypted)
     */
    private boolean isSecuredFile() {
        return (fileSecurityLevel != 0) && (protocolVersion >= 3);
    }

    /**
     * Returns true if no file processing has to be performed (sending plain files)
     */
    private boolean isRemoteProcessing() {
        // Only a pass-through host can turn this on, and only when the SSID code in sessionInfo
        // differs from the local SSID. When it is on, files are sent and stored without signing,
        // compression, encryption or digest work.
        if (host != null && host.isPassThrough()) {
            return !getSessionPassword().equals(getLocalSsid());
        } else {
            return false;
        }
    }

    /**
     * Returns whether data notifications are reported once per packet.
     */
    private boolean isNotifyEnabled() {
        // When true, handleDataPacket reports progress once per packet; when false, writeFileData
        // reports each record together with its bytes.
        return (host != null && host.isPacketProgress());
    }

    /**
     * Returns the upload stream size in kilo bytes
     */
    private int getUploadSizeKb() {
        // Sizes are whole kilobytes rounded down, for example 5000 bytes gives 4. A failure is
        // reported as 688 and counts as 0.
        if (uploadStream != null) {
            try {
            	return uploadStream.available() / 1024;
            }catch (Exception e) {
            	final String msg = "Failed to get the size of upload stream.(" + ProtocolException.describe(e) + ")";
            	onError(688, msg);
            	return 0;
            }
        }
        try {
        	return (int) (new File(sendFile).length() / 1024);
        } catch(Exception e) {
        	final String msg = "Failed to get the size of sending file.(" + ProtocolException.describe(e) + ")";
        	onError(688, msg);
        }
	return 0;
    }

    /**
     * Builds the send file information.
     */
    private void buildSendInfo() {
        // Called right before each start-file packet, so every file is described from the current
        // settings.
        sendInfo.reset();
        sendInfo.setVirtualFileName(sendFileName);
        sendInfo.setTimestampFromClock(sendTimestamp, protocolVersion);
        if (sendTimestampOverride != null) {
          sendInfo.setTimestampFromString(sendTimestampOverride, protocolVersion);
        }
        sendInfo.setOriginator(localSsid);
        sendInfo.setDestination(remoteSsid);
        // Secured or compressed files go out with format code 0 whatever sfidFormat says, and the
        // record size comes from FileTypeTable for the same combination.
        sendInfo.setFileFormat((isSecuredFile() || isCompressing()) ? 0 : sfidFormat);

        sendInfo.setMaximumRecordSize(FileTypeTable.getRecordSize(
                sfidFormat,
                isCompressing() || isSecuredFile(),
                maxRecordSize));

        // A compact date/time set through the SendingFileDateTime property is applied after the
        // clock value and after the override.
        if (sendDateTime.length() > 0) {
            sendInfo.setTimestampFromCompact(sendDateTime, protocolVersion);
        }

        // Version 3 adds the original size, security level, cipher suite, compression, enveloping,
        // signed-receipt request and description. Sizes get 1 added; for example, a 5000-byte file
        // gives 4 + 1 = 5.
        if (protocolVersion != 3) {
            sendInfo.setFileSize(getUploadSizeKb() + 1);
            sendInfo.setRestartPosition(restartPosition);
        } else {
            sendInfo.setFileSize(getUploadSizeKb() + 1);
            sendInfo.setOriginalFileSize(getUploadSizeKb() + 1);
            sendInfo.setRestartPosition(restartPosition);
            sendInfo.setSecurityLevel(fileSecurityLevel);

            // A cipher suite is needed when the file is secured or a signed receipt is requested.
            // With cipherType 0 the receipt hash types 0, 1 and 2 give suites 1, 3 and 5; with
            // cipherType 1 they give 2, 4 and 6. For example, AES with SHA256 gives 4.
            if (!(!isSecuredFile() && !isSignedMode())) {
                switch (cipherType) {
                    case 0:
                        if (receiptHashType == 0) {
                            sendInfo.setCipherSuite(1);
                        } else if (receiptHashType == 1) {
                            sendInfo.setCipherSuite(3);
                        } else if (receiptHashType == 2) {
                            sendInfo.setCipherSuite(5);
                        } else {
                            throw new ProtocolException(682, "Invalid receipt hash algorithm.");
                        }
                        break;

                    case 1:
                        if (receiptHashType == 0) {
                            sendInfo.setCipherSuite(2);
                        } else if (receiptHashType == 1) {
                            sendInfo.setCipherSuite(4);
                        } else if (receiptHashType == 2) {
                            sendInfo.setCipherSuite(6);
                        } else {
                            throw new ProtocolException(682, "Invalid receipt hash algorithm.");
                        }
                        break;
                    default:
                        break;
                }
            } else {
                sendInfo.setCipherSuite(0);
            }

            sendInfo.setCompressionAlgorithm((isCompressing() ? 1 : 0));
            sendInfo.setEnvelopingFormat((isSecuredFile() || isCompressing()) ? 1 : 0);
            sendInfo.setSignedEerpRequest((isSignedMode() ? "Y" : "N"));
            sendInfo.setDescription(fileDescription);
        }
    }

    /**
     * Sends a packet.
     */
    private void sendPacket(PacketBuffer packet) {
        // finish completes the packet before its bytes are sent. The same bytes then go through
        // handleIncoming with direction 1, so outgoing packets update sessionState, flip ready on
        // R and are logged like incoming ones.
        packet.finish();
        sendBytes(packet.toByteArray(), 1);
        handleIncoming(1, packet.toByteArray());
    }

    /**
     * Prepares the file to send.
     */
    private InputStream prepareUpload(InputStream inStream)
        throws Exception {
        // In pass-through mode the raw stream is sent unchanged.
        if (isRemoteProcessing()) {
            return inStream;
        }

        return processFile(inStream, "", false);
    }

    /**
     * Signs, compresses or encrypts the file and returns the resulting stream
     * or null if the encoded file is saved to disk file.
     */
    private InputStream processFile(InputStream inStream,
        String sourceFile, boolean saveToFile)
        throws Exception {
    	// Each stage reads the current stream, writes nameSource plus a suffix, deletes the
    	// previous intermediate file and reopens its own output as the next input. The order is
    	// sign, compress, encrypt, and only the last intermediate file is left at the end.
    	String nameSource = "";
        String current = "";

        // isSignedFile and isEncryptedFile both imply isSecuredFile, so no stage runs without the
        // temporary name created here.
        if (isSecuredFile() || isCompressing()) {
            nameSource = FileTypeTable.createTempFile(tempPath, sourceFile,
                    syncObject);
        }

        // Sign file.
        if (isSignedFile()) {
            // The signing certificate comes from function 3, falling back to the host default
            // through getCertificate.
            if (getCertificate(3) == null) {
                throw new ProtocolException(686,
                    "No certificate was specified.");
            }
            // Create the output stream for the signed file.
            FileOutputStream signedStream = new FileOutputStream(nameSource +
                    ".signed");

            HeaderUtil sign = new HeaderUtil(new SessionEventAdapter(
                        this), new Object());
            sign.setSigningAlgorithm(hashAlgorithmName(fileHashType));
            sign.setEncodeOutput(false);

            sign.configure("IncludeHeaders=false");
            sign.configure("IncludeInternalHeaders=false");

            // The signature is not detached, so the signed file carries the content that the next
            // stage reads.
            sign.setDetached(false);
            sign.setCertificate(getCertificate(3));
            sign.setInputStream(inStream);
            sign.setOutputStream(signedStream);
            sign.sign();

            // Clean up.
            inStream.close();
            signedStream.close();

            if (current.length() > 0) {
                new File(current).delete();
            }

            // Show the signed file as the current file.
            current = nameSource + ".signed";
            inStream = new FileInputStream(current);
        }

        // Compress file.
        if (isCompressing()) {
            OutputStream compressedStream = new FileOutputStream(nameSource +
                    ".compressed");

            // The compressing stream yields compressed bytes as it is read, and they are copied
            // out in 64 KiB blocks.
            InputStream comp = new CompressedInputStream(inStream,
                    "", null);

            int len = 0;
            byte[] buffer = new byte[65536];

            while ((len = comp.read(buffer, 0, buffer.length)) > 0) {
                compressedStream.write(buffer, 0, len);
            }

            comp.close();
            compressedStream.close();

            if (current.length() > 0) {
                new File(current).delete();
            }

            // Show the compressed file as the current file.
            current = nameSource + ".compressed";
            inStream = new FileInputStream(current);
        }

        // Encrypt file.
        if (isEncryptedFile()) {
            // Check for a valid encryption certificate.
            if (encryptCert == null && secondaryEncryptCert == null) {
                throw new ProtocolException(685,
                    "No certificate was specified.");
            }

            // Create the output stream for the encrypted file.
            FileOutputStream encryptedStream = new FileOutputStream(nameSource +
                    ".encrypted");

            HeaderUtil enc = new HeaderUtil(new SessionEventAdapter(
                        this), new Object());
            enc.setEncodeOutput(false);

            enc.configure("IncludeHeaders=false");
            enc.configure("IncludeInternalHeaders=false");

            enc.setInputStream(inStream);
            enc.setOutputStream(encryptedStream);

            // Both certificates are added when set, so the file can be decrypted with the key of
            // either one.
            if (encryptCert != null) {
                enc.getRecipientCertificates().add(encryptCert);
            }

            if (secondaryEncryptCert != null) {
                enc.getRecipientCertificates().add(secondaryEncryptCert);
            }

            switch (cipherType) {
                case 0:enc.setEncryptionAlgorithm("3DES");

                    break;

                case 1:enc.setEncryptionAlgorithm("AESCBC256");

                    break;

                default:
                    break;
            }

            enc.encrypt();

            // Clean up.
            inStream.close();
            encryptedStream.close();

            if (current.length() > 0) {
                new File(current).delete();
            }

            // Show the encrypted file as the current file.
            current = nameSource + ".encrypted";
            inStream = new FileInputStream(current);
        }

        // Save to file, if requested.
        if (saveToFile) {
            // Release the file locks and move the result file to
            // the requested destination file.
            inStream.close();

            // The result is moved next to the last intermediate file under the source name plus
            // .processed, and the method returns null. In the other branch the last intermediate
            // path stays in decodedFile so that sendFiles can delete it after sending.
            File sourceFileObj = new File(current);
            String destFile = FileNameUtil.combine(sourceFileObj.getParent(), sourceFile + ".processed");
            MapUtil.moveFile(current, destFile);
            encodedFile = new File(destFile).getAbsolutePath();
            inStream = null;
        } else {
            // Return the file stream.
            decodedFile = current;
        }

        return inStream;
    }

    /**
     * Sends file to connection.
     * @exception ProtocolException
     */
    private void sendFiles()
        throws ProtocolException {
        // Called from processCommand when the accept answer arrives; it sends the whole file as D
        // packets and ends with a T packet.
        sentBytes = 0;

        // Read once, so every notification for this file reports the same timestamp.
        String ts = getSendTimestamp();

        notifyFileNames(1, new String[] { sendFile },
            sendFileName, ts, sendInfo.getDestination(),
            sendInfo.getOriginator());

        InputStream inFile = uploadStream;

        try {
            // Source priority: the stream from processStream, then uploadBytes, then the file at
            // sendFile.
            if (inFile == null && uploadBytes != null) {
                inFile = new ByteArrayInputStream(uploadBytes);
            } else if (inFile == null && uploadBytes == null) {
                inFile = new FileInputStream(sendFile);
            }

            // The digest starts before prepareUpload and is updated with the bytes actually sent,
            // so for a signed receipt it covers the encoded data on the wire.
            if (isSignedMode() && !isRemoteProcessing()) {
                sendInfo.initDigest();
            }

            decodedFile = "";
            inFile = prepareUpload(inFile);

            // Progress is reported against the encoded temporary file when one was made, and
            // against the original path otherwise.
            String effectiveFile = (decodedFile.length() > 0) ? decodedFile : sendFile;

            int pending = 1;
            recordCount = 0;
            sentBytes = 0;

            // Compute the effective record size.
            int maxRecSize = FileTypeTable.getRecordSize(sfidFormat,
                    isCompressing() || isSecuredFile(), maxRecordSize);

            // Each read fills at most one record when a record size is set; without one, reads of
            // up to 4096 bytes are used.
            byte[] data = (maxRecSize > 0) ? new byte[maxRecSize] : new byte[4096];

            // The wrapper lets the end-of-record test below ask whether more data is already
            // buffered.
            inFile = new PeekableInputStream(inFile);

            PacketBuffer packet = new PacketBuffer(true);
            // Every data packet starts with the letter D, so a length of 1 means the packet holds
            // no subrecords yet.
            packet.writeString("D");

            while (true) {
                int length = inFile.read(data);

                if (length < 0) {
                    // Sends the remaining data if any.
                    if (packet.getLength() > 1) {
                        sendPacket(packet);
                        notifyFileData(1, effectiveFile,
                            sendFileName, ts,
                            sendInfo.getDestination(), sendInfo.getOriginator(), sentBytes, EMPTY_BYTES);
                        pending = (pending == getCreditCount()) ? 1 : (pending + 1);
                    }

                    break;
                }

                int progress = 0;
                // Packet size limit taken from sessionInfo, which parseSessionInfo copies from the
                // peer's SSID.
                int maxNsdu = sessionInfo.getBufferSize();
                sentBytes += length;

                // Splits the chunk into subrecords of at most 63 bytes that also fit the space
                // left in the packet, counting one flag byte. Example with buffer size 100: the
                // first subrecord takes min(63, 98) = 63 bytes and the length becomes 65; the
                // second takes min(63, 100 - 66) = 34, the length reaches 100 and the packet is
                // sent.
                while (progress < length) { // There is still more data to send.
                    // Check the interrupt flag every block.
                    if (!interrupted) {
                        sendCommand(84);
                        return;
                    }

                    // At most 63 bytes per subrecord, leaving 1 byte for the flag.
                    int dlen = Math.min(Math.min(63, length - progress),
                            maxNsdu - (packet.getLength() + 1));

                    // With fixed records, the last subrecord of each chunk closes a record and is
                    // counted. With record size 0 nothing is counted, and the end-of-record bit is
                    // set only on the last subrecord of a chunk when the stream reports nothing
                    // more buffered.
                    boolean isRor = maxRecSize == 0 ? false : progress + dlen >= length;

                    if (isRor) {
                        recordCount++;
                    }

                    if (maxRecSize == 0) {
                        isRor = progress + dlen >= length &&
                            !((PeekableInputStream) inFile).hasBuffered();
                    }

                    // The flag byte comes right before its data, the layout that handleDataPacket
                    // reads on the other side.
                    packet.writeByte(makeDataFlag(isRor, false, dlen));

                    // Only the bytes of this subrecord are added, so the digest follows the data
                    // in the order it is sent.
                    if (isSignedMode() && !isRemoteProcessing()) {
                        sendInfo.updateDigest(ByteUtil.slice(data, progress,
                                dlen));
                    }

                    // Copy the data to the packet.
                    packet.writeBytes(data, progress, dlen);
                    progress += dlen;

                    // Send the packet once it is at its maximum size.
                    if (packet.getLength() >= maxNsdu) {
                        synchronized (syncObject) {
                            sendPacket(packet);
                        }

                        // The offset counts only bytes that are already in sent packets. For
                        // example, after two 4096-byte reads sentBytes is 8192, and with 1000
                        // bytes of the second chunk placed the report is 8192 - 3096 = 5096.
                        notifyFileData(1, effectiveFile,
                            sendFileName, ts,
                            sendInfo.getDestination(),
                            sendInfo.getOriginator(), sentBytes - (length - progress),
                            EMPTY_BYTES);

                        pending = (pending == getCreditCount()) ? 1 : (pending + 1);

                        // Create a new packet.
                        packet = new PacketBuffer(true);
                        packet.writeString("D");
                    }
                }
            }
        } catch (Exception e) {
            throw new ProtocolException(679, "Error sending files specified: " +
                ProtocolException.describe(e));
        } finally {

            	// A stream opened here is closed in every case; a caller's upload stream is closed
            	// only when the host asks. The encoded temporary file is deleted together with the
            	// stream.
            	if (inFile != null && (host.isCloseUploadStream() || uploadStream == null)) {
            		try {
            			inFile.close();
            			if (getLength(decodedFile)>0) {
            				new File(decodedFile).delete();
            			}
            		} catch (IOException e) {
            		}
            		inFile = null;
            	}

            // The digest is finished even when sending failed, so sendInfo holds a finished value
            // in either case.
            if (isSignedMode() && !isRemoteProcessing()) {
                sendInfo.finishDigest();
            }
        }

        // Notify that the send is complete.
        notifySendComplete(1,
            sendFile, sendFileName, ts,
            sendInfo.getDestination(),
            sendInfo.getOriginator(),
            0, "", sentBytes,
            sendInfo.getDataAsString(),
            new boolean[] { true });

        // The end-file packet carries recordCount and sentBytes, and is sent after the host has
        // been told the file was sent.
        sendCommand(84);
    }

    /**
     * Build data flag.
     */
    private byte makeDataFlag(boolean flagEor, boolean isOdd, int len) {
        // Bit 128 marks end of record, the one caller never sets bit 64, and the low six bits hold
        // the length. For example, end of record with 63 bytes gives 128 + 63 = 191, and a length
        // of 70 would be cut to 70 & 63 = 6, which is why sendFiles caps subrecords at 63.
        int f = 0;
        f += (flagEor ? 128 : 0);
        f += (isOdd ? 64 : 0);
        f += len & 63;

        return (byte) f;
    }

    /**
     * Sends an error report.
     */
    private void sendErrorReport(int reason, String text) {
        // Used for session-level failures such as a failed challenge (12), an interrupt (99) or a
        // host rejection during SSID validation; the record is reset afterwards so that a later
        // end-session packet starts empty.
        PacketBuffer buf = new PacketBuffer(true);
        errorReport.setEsidType(reason);
        errorReport.setEsidReason(text);
        errorReport.writeTo(buf, protocolVersion);
        sendPacket(buf);
        errorReport.reset();
    }

    /**
     * Sends an OFTP command using data stored in class fields.
     * NERPs are refused in protocol versions 1.2 and 1.3.
     * @exception ProtocolException Error in preparing or sending data.
     */
    private void sendCommand(int code)
        throws ProtocolException {
        // The NERP check happens before anything is built, so for protocolVersion below 2 the
        // caller gets 688 and nothing is sent.
        if ((code == 78) &&
                (protocolVersion < 2)) {
            throw new ProtocolException(688,
                "NERPs are unsupported in protocol version 1.2 and 1.3.");
        }

        // Where a case writes a literal letter, the code is that letter's character value, for
        // example 82 writes R and 84 writes T; other cases write a whole record object. Any
        // failure while building or sending, a ProtocolException included, is rethrown as 678.
        PacketBuffer packet = new PacketBuffer(true);

        try {
            switch (code) {
                case 22:
                    packet.writeString("IODETTE FTP READY ");
                    packet.writeString(lineEnd);
                    packet.finish();

                    break;

                case 50:

                    // Accepts the start-file request with a zero number, 17 characters wide under
                    // version 3 and 9 otherwise.
                    if (protocolVersion == 3) {
                        packet.writeString("2");
                        packet.writeNumber(0L, 17, "");
                    } else {
                        packet.writeString("2");
                        packet.writeNumber(0L, 9, "");
                    }

                    break;

                // Refuses with answerCode and the Y or N flag. Version 3 adds the reason length in
                // a three-character field, followed by the text; for example, a 42-character
                // reason writes 42 and then the reason.
                case 51:
                    packet.writeString("3");
                    packet.writeString(answerCode);
                    packet.writeString(answerPositive ? "Y" : "N");

                    if (protocolVersion == 3) {
                        packet.writeNumber(answerReason.length(),
                            3, "Answer Reason Length");
                        packet.writeString(answerReason);
                    }

                    break;

                // Answers the end-file packet with the host's verdict from finishFile; a refusal
                // returns this side to idle state 2 first.
                case 52:
                    packet.writeString("4");
                    packet.writeString(accepted ? "Y" : "N");

                    if (!accepted) {
                        sessionState = 2;
                    }

                    break;

                case 53:
                    packet.writeString("5");
                    packet.writeNumber(99L, 2, "");

                    break;

                case 67:
                    packet.writeString("C");
                    packet.writeField("", 2, "Reserved");

                    break;

                // The end response is signed with the function-4 certificate only in signed mode;
                // otherwise a null certificate is passed.
                case 69: {
                    Certificate2 cert = isSignedMode() ? getCertificate(4)
                                                : null;
                    sendEnvelope.writeHeader(packet, protocolVersion, cert,
                        syncObject, isRemoteProcessing());

                    break;
                }

                // Carries whatever errorReport holds at this point, and the record is reset after
                // being written.
                case 70:
                    errorReport.writeTo(packet, protocolVersion);
                    errorReport.reset();

                    break;

                case 72:
                    sendInfo.writeTo(packet, protocolVersion);

                    break;

                case 74:
                    packet.writeString("J");

                    break;

                case 78: {
                    Certificate2 cert = isSignedMode() ? getCertificate(4)
                                  : null;
                    sendEnvelope.writeReasonHeader(packet, protocolVersion,
                        cert, syncObject,
                        isRemoteProcessing());

                    break;
                }

                case 80:
                    packet.writeString("P");

                    break;

                case 82:
                    packet.writeString("R");

                    break;

                case 84:

                    // Version 3 writes the record count and byte total 17 characters wide; older
                    // versions use 9 and 12.
                    if (protocolVersion == 3) {
                        packet.writeString("T");
                        packet.writeNumber(recordCount, 17, "");
                        packet.writeNumber(sentBytes, 17, "Total Sent");
                    } else {
                        packet.writeString("T");
                        packet.writeNumber(recordCount, 9, "");
                        packet.writeNumber(sentBytes, 12, "Total Sent");
                    }

                    break;

                case 88:
                    sessionInfo.write(packet);

                    break;

                default:
                    break;
            }

            // Send the coded packet data.
            sendPacket(packet);
        } catch (Exception e) {
            throw new ProtocolException(678, "Error building packet to send: " +
                ProtocolException.describe(e));
        }
    }

    /**
     * Closes the connection.
     */
    private void closeConnection() {
        // finishSession runs only while the connection is not yet in state 3; the socket is closed
        // either way.
        if (isNotClosed()) {
            finishSession();
        }

        super.closeSocket();
    }

    /**
     * Parses the session info.
     * @exception ProtocolException Error parsing session info.
     */
    private void parseSessionInfo()
        throws ProtocolException {
        // Reads the peer's SSID from offset 4 and copies its version, buffer size and restart flag
        // into sessionInfo, so later data packets fit the peer's buffer. A credit count above 999
        // fails with 671 before it is stored.
        incomingSessionInfo.parse(buffer, 4);
        setProtocolVersion(incomingSessionInfo.getProtocolVersion());
        incomingSsid = incomingSessionInfo.getSsidCode();
        incomingPassword = incomingSessionInfo.getPassword();
        sessionInfo.setBufferSize(incomingSessionInfo.getBufferSize());
        sessionInfo.setRestartSupported(incomingSessionInfo.getRestartSupported());

        if (incomingSessionInfo.getCreditCount() > 999) {
            throw new ProtocolException(671,
                "OFTP protocol error.");
        }

        setCreditCount(incomingSessionInfo.getCreditCount());

        // The secure-authentication flag is taken from the peer only under version 3.
        if (protocolVersion == 3) {
            setSecureAuth(incomingSessionInfo.isSecureAuthentication());
        }
    }

    /**
     * Decrypts the authentication challenge and sends the response.
     */
    private void handleAuthChallenge() {
        // Bytes 5 and 6 give the length of the encrypted challenge, which starts at byte 7. It is
        // decrypted with the certificates for functions 1 and 10 and returned in plain in an S
        // packet; if that fails, error report 12 is sent and 671 is reported instead.
        int byteLen = PacketBuffer.readLength(buffer[5],
                buffer[6]);
        byte[] sig = ByteUtil.slice(buffer, 7, byteLen);

        HeaderUtil dec = new HeaderUtil(new SessionEventAdapter(this),new Object());
        try {
            dec.setInputBytes(sig);
            dec.setCertificate(getCertificate(1));
            dec.setSecondaryCertificate(getCertificate(10));
            dec.configure("parseInternalHeaders=false");
            dec.decrypt();
        } catch (Exception ex) {
            final String evt4 = "Authentication failed: " + ProtocolException.describe(ex);
            sendErrorReport(12, evt4);
            onError(671, evt4);

            return;
        }
        PacketBuffer buff3 = new PacketBuffer(true);
        buff3.writeString("S");
        buff3.writeBytes(dec.getOutputBytes());
        sendPacket(buff3);
    }

    /**
     * Handles the start of a file.
     * @exception ProtocolException Error handling file.
     */
    private void handleStartFile()
        throws ProtocolException {
        // Receiving starts here: interruptPending lets handleDataPacket store data, and
        // authPending stays false until finishFile.
        interruptPending = true;
        authPending = false;

        receiveInfo.readFromBytes(buffer, 4, protocolVersion);

        remoteSsid = receiveInfo.getOriginator();
        localSsid = receiveInfo.getDestination();
        sfidFormat = receiveInfo.getFileFormatCode();

        // Formats 2 and 3 count records again from zero; handleDataPacket counts them per
        // subrecord.
        if ((sfidFormat == 2) || (sfidFormat == 3)) {
            recordCount = 0;
        }

        maxRecordSize = receiveInfo.getMaximumRecordSize();

        // Under version 3 the peer's security, compression and receipt settings replace the local
        // ones, so this side decodes with the same features; older versions change only the
        // restart offset.
        if (protocolVersion == 3) {
            restartPosition = receiveInfo.getRestartPosition();
            fileSecurityLevel = receiveInfo.getSecurityLevel();
            compressed = ((receiveInfo.getCompressionAlgorithm() == 1));
            signedReceipt = StringUtils3.equalsText(receiveInfo.getSignedEerpRequest(), "Y");
            fileDescription = receiveInfo.getDescription();
        } else {
            restartPosition = receiveInfo.getRestartPosition();
        }

        // The local name is the receive directory combined with a name built from the header and
        // the session tag; it stays empty when no directory is set.
        fileNames[0] = pathSeparator.length() > 0
            ? FileNameUtil.combine(pathSeparator, receiveInfo.buildLocalFileName(sessionTag)) : "";

        // One-element arrays let the host accept or refuse, rename the local file, change
        // overwrite and give a refusal code and reason.
        boolean[] acc = { true };
        boolean[] overwr = { overwrite };
        int[] code = { 0 };
        String[] resp = { "" };

        requestFileAccept(receiveInfo.getVirtualFileName(),
            receiveInfo.getDateTime(host.getDateFormat()),
            receiveInfo.getDestination(), receiveInfo.getOriginator(),
            acc, fileNames, overwr, code, resp);

        // The digest starts after the host has answered, and only in signed mode when files are
        // not passed through.
        if (isSignedMode() && !isRemoteProcessing()) {
            receiveInfo.initDigest();
        }

        overwrite = overwr[0];
        answerCode = "";

        // The answer is chosen in this order: a host refusal with its code and reason, or the
        // table reason when none is given; then a download stream, which clears the local name;
        // then refusal 13 when the local file exists and overwrite is off.
        if (!acc[0]) {
            answerCode = FileTypeTable.formatAnswerCode(code[0]);
            answerReason = resp[0];

            if ((answerReason == null) || (answerReason.length() == 0)) {
                answerReason = FileTypeTable.getAnswerReason(answerCode);
            }
        } else if (downloadStream != null) { // Check if we have downloadStream.
            fileNames[0] = "";
        } else if (!overwr[0] && (new File(fileNames[0])).exists()) { // Verify our response again.
            answerCode = "13";
            answerReason = "File exists and overwrite is set to false.";
        }

        // An empty answerCode means the file is accepted, so the host is told the transfer starts
        // and the credit counter is reset before the accept answer goes out.
        if (answerCode.length() > 0) {
            sendCommand(51);
        } else {
            notifyFileNames(0, fileNames,
                receiveInfo.getVirtualFileName(),
                receiveInfo.getDateTime(host.getDateFormat()),
                receiveInfo.getDestination(),
                receiveInfo.getOriginator());
            pendingRecords = 0;
            sendCommand(50);
        }
    }

    /**
     * Handles the Accept-Ack command msg.
     * @exception ProtocolException Invalid Data.
     */
    private void handleAcceptAck()
        throws ProtocolException {
        ByteUtil.getString(buffer, 5, buffer.length - 5);
    }

    /**
     * Handles the File Reject Reponse msg
     * @exception ProtocolException
     */
    private void handleReject()
        throws ProtocolException {
        // Reads a two-digit reason code at byte 5 and the Y/N flag at byte 7; version 3 adds a
        // three-digit reason length at byte 8 and text from byte 11. The method ends by throwing
        // 671, with the peer's text when it sent some and the table text for the code otherwise.
        int code = Integer.parseInt(ByteUtil.getString(buffer, 5, 2));

        if (ByteUtil.getString(buffer, 7, 1).equalsIgnoreCase("y")) {
            overwriteAnswered = true;
        }

        if (protocolVersion == 3) {
            int len = Integer.parseInt(ByteUtil.getString(buffer, 8, 3));

            if (len > 0) {
                String reason = (len > 0) ? ByteUtil.getString(buffer, 11, len) : "";
                throw new ProtocolException(671,
                    code + ": " + reason);
            }
        }

        String message = FileTypeTable.getRejectText(code);

        if (code == 13) { // file exists and overwrite is set to false.
            message = "File exists and overwrite is set to false.";
        }

        throw new ProtocolException(671, message);
    }

    /**
     * Handle the Signed Response msg
     */
    private void handleSignedAnswer() {
        // A Y answer, or a host that forces a change of direction, sends R; otherwise the session
        // only returns to idle state 2.
        String answer = ByteUtil.getString(buffer, 5, 1);
        boolean host_sign = ((host != null) && host.isForceChangeDirection());

        if (!answer.equals("Y") && !host_sign) {
            sessionState = 2;
        } else {
            sendCommand(82);
        }
    }

    /**
     * Handles the Receipt Packet msg
     * @exception ProtocolException
     */
    private void handleReceiptPacket()
        throws ProtocolException {
        // Parses the peer's end response, takes its destination and originator as the local and
        // remote SSIDs, and reports it to the host with mode 0. Failures of the hash and signature
        // checks below are reported through onError and not thrown.
        receiveEnvelope.parseHeader(buffer, 4, protocolVersion);
        setLocalSsid(receiveEnvelope.getDestination());
        setRemoteSsid(receiveEnvelope.getOriginator());

        String[] r = { receiveEnvelope.getUserDataText() };

        notifySessionStart(receiveEnvelope.getName(),
            receiveEnvelope.getDateTime(host.getDateFormat()),
            receiveEnvelope.getDestination(),
            receiveEnvelope.getOriginator(),
            receiveEnvelope.getCreator(),
            receiveEnvelope.getReasonCode(),
            receiveEnvelope.getReasonText(),
            r, receiveEnvelope.getUserDataExtraText(), 0);

        // Read from r[0] after the host callback, so if the host changes that element, the changed
        // value is compared. It is checked against sendInfo.getData() and only when not passing
        // files through.
        byte[] hash = ByteUtil.toBytes((r[0]));
        byte[] firstBytes = receiveEnvelope.getUserDataExtra();

        // If we have a hash value to verify then do so.
        if (hash.length > 0 &&!isRemoteProcessing()) {
            if (!ByteQueue.bytesEqual(hash, sendInfo.getData())) {
                onError(682,
                    "Invalid hash.");
            }

            // Verify the receipt signature.
            try {
                HeaderUtil dec = new HeaderUtil(new SessionEventAdapter(
                            this), new Object());
                dec.setEncodeOutput(false);
                dec.setInputBytes(firstBytes);
                dec.setSignerCertificate(receiptCert);
                dec.configure("parseInternalHeaders=false");
                dec.verify();
            } catch (Exception ex) {
                onError(683,
                    ProtocolException.describe(ex));
            }
        }
    }

    /**
     * Handles the negative end response msg.
     * @exception ProtocolException
     */
    private void handleNerp()
        throws ProtocolException {
        // Performs the same parsing, reporting and hash and signature checks as
        // handleReceiptPacket for a negative end response.
        receiveEnvelope.parseReasonHeader(buffer, 4, protocolVersion);
        setLocalSsid(receiveEnvelope.getDestination());
        setRemoteSsid(receiveEnvelope.getOriginator());

        String[] r = { receiveEnvelope.getUserDataText() };

        notifySessionStart(receiveEnvelope.getName(),
            receiveEnvelope.getDateTime(host.getDateFormat()),
            receiveEnvelope.getDestination(),
            receiveEnvelope.getOriginator(),
            receiveEnvelope.getCreator(),
            receiveEnvelope.getReasonCode(),
            receiveEnvelope.getReasonText(),
            r, receiveEnvelope.getUserDataExtraText(), 0);

        byte[] hash = ByteUtil.toBytes(r[0]);
        byte[] array = receiveEnvelope.getUserDataExtra();

        // If we have a hash value to verify then do so.
        if (hash.length > 0 &&!isRemoteProcessing()) {
            if (!ByteQueue.bytesEqual(hash, sendInfo.getData())) {
                onError(682,
                    "Invalid hash.");
            }

            // Verify the receipt signature.
            try {
                HeaderUtil dec = new HeaderUtil(new SessionEventAdapter(
                            this), new Object());
                dec.setEncodeOutput(false);
                dec.setInputBytes(array);
                dec.setSignerCertificate(receiptCert);
                dec.configure("parseInternalHeaders=false");
                dec.verify();
            } catch (Exception ex) {
                onError(683,
                    ProtocolException.describe(ex));
            }
        }

        // If processing is local then report the error right away.
        if (!isRemoteProcessing()) {
            // Unless files are passed through, the peer's reason code becomes an error message
            // reported as 671.
            String message = FileTypeTable.getErrorText(receiveEnvelope.getReasonCode());
        	onError(671, message);
        }
    }

    /**
     * Handles the Protocol Error msg.
     * @exception ProtocolException
     */
    private void handleProtocolError()
        throws ProtocolException {
        // Reads a two-digit code at byte 5. Codes 3 and 4 map to 675 and 677, timeout code 9 to
        // 201 and the other listed codes to 671; an unlisted code reports nothing and only clears
        // running.
        int reason = 671;
        int code = Integer.parseInt(ByteUtil.getString(buffer, 5, 2));
        String message = "";

        switch (code) {
            case 1:
                message = message + "Command not recognized.";
                reason = 671;

                break;

            case 2:
                message = message + "Protocol violation.";
                reason = 671;

                break;

            case 3:
                message = message + "Invalid client SSID code.";
                reason = 675;

                break;

            case 4:
                message = message + "Invalid client password.";
                reason = 677;

                break;

            case 5:
                message = message + "Local site emergency close down.";
                reason = 671;

                break;

            case 6:
                message = message + "Command contained invalid data.";
                reason = 671;

                break;

            case 7:
                message = message + "Exchange Buffer size error.";
                reason = 671;

                break;

            case 8:
                message = message + "Resources not available.";
                reason = 671;

                break;

            case 9:
                message = message + "Timeout.";
                reason = 201;

                break;

            case 10:
                message = message + "Mode or capabilities incompatible.";
                reason = 671;

                break;

            case 11:
                message = message + "Invalid challenge response.";
                reason = 671;

                break;

            case 12:
                message = message + "Secure authentication requirements incompatible";
                reason = 671;

                break;

            case 99:
                message = message + "Unspecified OFTP protocol error.";
                reason = 671;

                break;

            default:
                break;
        }

        // Version 3 packets longer than 10 bytes carry a three-digit text length at byte 7 and
        // text from byte 10, which is added in brackets.
        if (protocolVersion == 3 && buffer.length > 10) {
            int len = Integer.parseInt(ByteUtil.getString(buffer, 7, 3));
            String text = ByteUtil.getString(buffer, 10, len);

            if (text.length() > 0) {
                message = message + " (" + text + ")";
            }
        }

        switch (code) {
            case 1:
                onError(reason, message);

                break;

            case 2:
                onError(reason, message);

                break;

            case 3:
                onError(reason, message);

                break;

            case 4:
                onError(reason, message);

                break;

            case 5:
                onError(reason, message);

                break;

            case 6:
                onError(reason, message);

                break;

            case 7:
                onError(reason, message);

                break;

            case 8:
                onError(reason, message);

                break;

            case 9:
                onError(reason, message);

                break;

            case 10:
                onError(reason, message);

                break;

            case 11:
                onError(reason, message);

                break;

            case 12:
                onError(reason, message);

                break;

            case 99:
                onError(reason, message);

                break;

            default:
                break;
        }

        running = false;
    }

    /**
     * Handles End Error.
     */
    private void handleEndError() {
        // Builds a message such as [EFNA:5] followed by the table text and, under version 3, the
        // peer's text in brackets; it is reported as 671.
        int code = Integer.parseInt(ByteUtil.getString(buffer, 5, 2));
        String msg = "[EFNA:" + code + "] ";
        msg += FileTypeTable.getEfnaText(code);

        if (protocolVersion == 3 && (buffer.length > 10)) {
            int len = Integer.parseInt(ByteUtil.getString(buffer, 7, 3));
            String text = ByteUtil.getString(buffer, 10, len);

            if (text.length() > 0) {
                msg = msg + " (" + text + ")";
            }
        }

        onError(671, msg);

        running = false;
    }

    /**
     * Returns the length of the data in the record.
     */
    private static int getDataLength(byte[] f)
    {
      // Keeps the low six bits of the flag byte, so the result is 0 to 63; for example, 0xBF gives
      // 63 and 0x85 gives 5.
      return (0x3F & ((((short)f[0]) & 0xFF)));
    }

    /**
     * Handles the data packet.
     * @exception ProtocolException
     */
    private void handleDataPacket()
        throws ProtocolException {

    	// A data packet that arrives when no transfer is accepting data ends the file instead of
    	// being written, unless finishFile has already run for it.
    	if (!interruptPending) {
    		if (!authPending) {
    			finishFile();
    		}
    		return;
    	}

        // Check if overwrite is set to false and throw an exception if the local file exists.
        if ((fileStream == null) && (downloadStream == null) && !overwrite &&
                (fileNames[0].length() > 0) &&
                (new File(fileNames[0])).exists()) {
            throw new ProtocolException(681,
                "Local file exists and overwrite is set to false.");
        }

        // Write the data to the file...
        pendingRecords++;

        // Walks subrecords from byte 5: one flag byte, then as many data bytes as its low six bits
        // say. Example: D, flag 0x85, 5 bytes, flag 0x03, 3 bytes moves i from 5 to 6, 11, 12 and
        // 15, which ends the loop for a 15-byte packet.
        for (int i = 5; i < buffer.length;) {
        	if (!interruptPending) {
        		if (!authPending) {
        			finishFile();
        		}
        		return;
        	}
            int recLen = getDataLength(ByteUtil.slice(buffer,
                        i, 1));

	    ++i; // Move to first byte of data after flag.

            if (isSignedMode() && !isRemoteProcessing()) {
                receiveInfo.updateDigest(ByteUtil.slice(buffer, i, recLen));
            }

            writeFileData(buffer, i, recLen);
            i += recLen;

            // Records are counted per subrecord, and only for plain files in formats 2 and 3.
            if (!isSecuredFile() && !isCompressing() &&
                (sfidFormat == 2 || sfidFormat == 3)) {
                recordCount++;
            }
        }

        // With packet progress on, the host gets one report per packet with the running offset and
        // no data.
        if (isNotifyEnabled()) {
            notifyFileData(0, fileNames[0],
                receiveInfo.getVirtualFileName(),
                receiveInfo.getDateTime(host.getDateFormat()),
                receiveInfo.getDestination(),
                receiveInfo.getOriginator(), fileOffset, EMPTY_BYTES);
        }

        // Send a credit packet once the credit count is used up.
        if (pendingRecords >= getCreditCount()) {
            // For example, with credit count 7 every seventh data packet triggers a C packet and
            // starts the count again.
            try {
                PacketBuffer buf = new PacketBuffer(true);
                buf.writeString("C");
                buf.writeField("",
                2, "Reserved");
                sendPacket(buf);

                pendingRecords = 0;
            } catch (Exception e) {
                throw new ProtocolException(678, "Error sending packet: " +
                    ProtocolException.describe(e));
            }
        }
    }

    /**
     * Finishes the current file and performs processing as necessary.
     * @exception ProtocolException
     */
    private void finishFile()
        throws ProtocolException {
        // Closes the digest and the output and decodes a temporary encoded file into the final
        // name. It then asks the host whether the file is accepted, and sets authPending so that
        // the peer's next R packet sends the end response.
        if (isSignedMode() && !isRemoteProcessing()) {
            receiveInfo.finishDigest();
        }

        try {
            if (fileStream != null) {
                fileStream.close();
            } else if ((downloadStream != null) && autoCloseStreams) {
                downloadStream.close();
            }

            fileStream = null;

            // tempFile is cleared before decoding, so onDisconnected will not delete it afterwards
            // and a repeated call does not decode it twice.
            if (tempFile.length() > 0) {
                String received = tempFile;
                tempFile = "";
                processReceivedFile(fileNames[0], received);
            }
        } catch (Exception ex) {
            onError(679, "Error closing file: " +
                ProtocolException.describe(ex));
            throw new ProtocolException(679, "Error closing file: " +
                ProtocolException.describe(ex));
        }

        // Notify that the receive operation is finished.
        accepted = true;

        // accepted starts as true and the host may turn it to false; processCommand then sends
        // this value in the end-file answer.
        boolean[] acc = { accepted };
        notifySendComplete(0, fileNames[0],
            receiveInfo.getVirtualFileName(),
            receiveInfo.getDateTime(host.getDateFormat()),
            receiveInfo.getDestination(),
            receiveInfo.getOriginator(),
            sendEnvelope.getReasonCode(),
            sendEnvelope.getReasonText(),
            fileOffset, receiveInfo.getDataAsString(),
            acc);
        accepted = acc[0];

        // A kept encoded copy is decoded as well, but only when the file's destination equals this
        // side's SSID code.
        if (receiveInfo.hasEncodedCopy() &&
                receiveInfo.getDestination().equals(sessionInfo.getSsidCode())) {
            processReceivedFile(fileNames[0], receiveInfo.getEncodedFileName());
        }

        // Threads waiting on syncObject are woken so they can see the finished file.
        authPending = true;
        running = false;
        MapUtil.wakeAll(syncObject);
    }

    /**
     * Decrypts, decompresses and verifies the received file as necessary.
     */
    private String processReceivedFile(String localFile, String encodedFile) {
        // Reverses processFile: decrypt, then decompress, then verify, each stage writing a new
        // temporary file and deleting its input on success. A failing stage stores reason 33, 32
        // or 31 in sendEnvelope, so the later end response goes out as a NERP, and the remaining
        // stages are skipped.
        FileInputStream inStream = null;
        FileOutputStream outStream = null;
        boolean errorOccurred = false;

        String nameDecrypted = "";
        String nameDecompressed = "";
        String nameVerified = "";

        try {
            // Decrypt the file as necessary.
            if (isEncryptedFile()) {
                try {
                    nameDecrypted = FileTypeTable.createTempFile(tempPath,
                            localFile + ".decrypted", syncObject);

                    HeaderUtil ph4Dec = new HeaderUtil(new SessionEventAdapter(
                                this), new Object());

                    // Decryption uses the certificates for functions 2 and 10, so either key can
                    // open the file.
                    ph4Dec.setCertificate(getCertificate(2));
                    ph4Dec.setSecondaryCertificate(getCertificate(10));

                    ph4Dec.configure("parseInternalHeaders=false");
                    ph4Dec.setInputFile(encodedFile);
                    ph4Dec.setOutputFile(nameDecrypted);
                    ph4Dec.decrypt();

                    // No problems so delete the source file.
                    new File(encodedFile).delete();
                    encodedFile = nameDecrypted;
                } catch (Exception decryptError) {
                    sendEnvelope.initReasonCode(33);
                    sendEnvelope.initReasonText(FileTypeTable.getErrorText(33));

                    onError(671,
								"33:" + FileTypeTable.getErrorText(33) + " ("
										+ ProtocolException.describe(decryptError) + ")");

                    errorOccurred = true;
                } finally {
                    // The decrypted temporary file is removed only when this stage did not finish;
                    // on success it becomes the next stage's input.
                    if (!encodedFile.equals(nameDecrypted)) {
                        FileTypeTable.deleteFile(nameDecrypted);
                    }
                }
            }

            // Decompress file as necessary.
            if (!errorOccurred && isCompressing()) {
                try {
                	nameDecompressed = FileTypeTable.createTempFile(tempPath,
                			localFile + ".decompressed", syncObject);

                	inStream = new FileInputStream(encodedFile);
                	outStream = new FileOutputStream(nameDecompressed);

                	// Only decompression is on here, because decryption and verification are
                	// separate stages.
                	ChunkOutputStream dec = new ChunkOutputStream(null,
                			syncObject, outStream);
                	dec.setConnected(isOpen());
                	dec.setDecrypt(false);
                	dec.setVerify(false);
                	dec.setEncodeOutput(false);

                	dec.process("Content-Type: application/pkcs7-mime; smime-type=compressed-data;", inStream);

                	inStream.close();
                	inStream = null;

                	outStream.close();
                	outStream = null;

                	new File(encodedFile).delete();

                	encodedFile = nameDecompressed;
                } catch (Exception decompressError) {

                	sendEnvelope.initReasonCode(32);
					sendEnvelope.initReasonText(FileTypeTable.getErrorText(32));

					onError(671,
							"32:" + FileTypeTable.getErrorText(32) + " ("
									+ ProtocolException.describe(decompressError) + ")");

					errorOccurred = true;

                }
			        finally {
			        	if (inStream != null) {
			        		try {
								inStream.close();
								inStream = null;
							} catch (IOException e) {
							}
			        	}
			        	if (outStream != null) {
			        		try {
								outStream.close();
								outStream = null;
							} catch (IOException e) {
							}
			        	}
			        	if (!encodedFile.equals(nameDecompressed)) {
                        FileTypeTable.deleteFile(nameDecompressed);
			        	}
			        }
            }

            // Verify the digital signature as necessary.
            if (!errorOccurred && isSignedFile()) {
                try {
                    nameVerified = FileTypeTable.createTempFile(tempPath,
                            localFile + ".verified", syncObject);
                    inStream = new FileInputStream(encodedFile);
                    outStream = new FileOutputStream(nameVerified);

                    HeaderUtil ver = new HeaderUtil(new SessionEventAdapter(
                                this), new Object());

                    // Both signing certificates are offered, so a signature by either one passes.
                    if (secondarySignCert != null) {
                        ver.getSignerCertificates().add(secondarySignCert);
                    }

                    if (signCert != null) {
                        ver.getSignerCertificates().add(signCert);
                    }

                    ver.setInputStream(inStream);
                    ver.setOutputStream(outStream);

                    ver.configure("parseInternalHeaders=false");
                    ver.verify();

                    // Clean up.
                    inStream.close();
                    inStream = null;
                    outStream.close();
                    outStream = null;

                    // Delete the source file.
                    new File(encodedFile).delete();

                    encodedFile = nameVerified;
                } catch (Exception verifyError) {
                    sendEnvelope.initReasonCode(31);
                    sendEnvelope.initReasonText(FileTypeTable.getErrorText(31));
                    onError(671,
								"31:" + FileTypeTable.getErrorText(31) + " ("
										+ ProtocolException.describe(verifyError) + ")");
                    errorOccurred = true;
                } finally {
                	if (inStream != null) {
                		try {
                			inStream.close();
                			inStream = null;
						} catch (IOException e) {
						}
                	}
                	if (outStream != null) {
                		try {
                			outStream.close();
                			outStream = null;
						} catch (IOException e) {
						}
                	}
                	if (!encodedFile.equals(nameVerified)) {
                		FileTypeTable.deleteFile(nameVerified);
                	}
                }
            }

            // A plain file was written straight to its final name, so it is returned untouched.
            if (!isSecuredFile() && !isCompressing()) {
                return localFile;
            }

            // On error the encoded file is kept unless the host asks for deletion. On success an
            // existing local file is deleted when overwrite is on, and the result is moved into
            // its place; a failed move is reported as 679.
            if (errorOccurred) {
                if (host.isDeleteOnError()) {
                    new File(encodedFile).delete();
                }
            } else { // Delete the local file if overwriting and perform the rename.
                if (overwrite) {
                    new File(localFile).delete();
                }

                if (!MapUtil.moveFile(
                            encodedFile, localFile)) {
                    final String msg = "Error processing file: " +
                        "Failed to move the result file from '" + encodedFile +
                        "' to '" + localFile + "'.";
                    onError(679, msg);
                    throw new ProtocolException(679, msg);
                }
            }

            return localFile;
        } catch (Exception e) {
            onError(679, "Error processing file: " + ProtocolException.describe(e));
            throw new ProtocolException(679,
                "Error processing file: " + ProtocolException.describe(e));
        }
    }

    /**
     * Writes received file data to the download stream or the local file.
     * @exception ProtocolException Error writing to file.
     */
    private void writeFileData(byte[] bytes, int start, int length)
        throws ProtocolException {
        try {
            // On the first record with a download stream, that stream is wrapped in a
            // ChunkOutputStream that decrypts, decompresses and verifies as data arrives, unless
            // files are passed through; the wrapper stays fileStream until finishFile.
            if ((fileStream == null) && (downloadStream != null)) {
                ChunkOutputStream outStream = new ChunkOutputStream(new SessionEventAdapter(
                            this),
                        syncObject, downloadStream);
                outStream.setConnected(isOpen());
                outStream.setDecrypt(!isRemoteProcessing() &&
                    isEncryptedFile());
                outStream.setDecompress(!isRemoteProcessing() &&
                    isCompressing());
                outStream.setVerify(!isRemoteProcessing() &&
                    isSignedFile());
                outStream.setCertificate(getCertificate(2));

                outStream.setSecondaryCertificate(getCertificate(10));

                if (secondarySignCert != null) {
                    outStream.addSignerCertificate(secondarySignCert);
                }

                if (signCert != null) {
                    outStream.addSignerCertificate(signCert);
                }

                outStream.setEncodeOutput(false);
                fileStream = new ForwardingOutputStream(outStream, autoCloseStreams);
            }

            // Otherwise the first record creates the output file. Encoded data goes to a .tmp file
            // in tempPath that finishFile decodes later, and plain data goes straight to the final
            // name; with neither a stream nor a name, data is only reported.
            if ((fileStream == null) && (fileNames[0].length() > 0)) {
                // Create the file.
                fileOffset = 0;

                String fileName = fileNames[0];

                if ((isSecuredFile() || isCompressing()) &&
                        !isRemoteProcessing()) {
                    // If the file is to be decoded then save it to a temporary file.
                    fileName = FileTypeTable.createTempFile(tempPath,
                            fileName + ".tmp", syncObject);
                    tempFile = fileName;
                } else {
                    tempFile = "";
                }

                fileStream = new FileOutputStream(fileName);
            }

            // The offset grows even when nothing is written, so the reports still show progress.
            fileOffset += length;

            String fileName = (tempFile.length() > 0) ? tempFile : fileNames[0];

            // Without packet progress, every record is reported with a copy of its bytes.
            if (!isNotifyEnabled()) {
                notifyFileData(0, fileName,
                    receiveInfo.getVirtualFileName(),
                    receiveInfo.getDateTime(host.getDateFormat()),
                    receiveInfo.getDestination(),
                    receiveInfo.getOriginator(), fileOffset,
                    ByteUtil.slice(bytes, start, length));
            }

            // Write to file.
            if (fileStream != null) {
                fileStream.write(bytes, start, length);
            }
        } catch (Exception ex) {
            onError(679, "Error writing data to file: " +
                ProtocolException.describe(ex));
            throw new ProtocolException(679,
                "Error writing data to file: " + ProtocolException.describe(ex));
        }
    }

    /**
     * Receives data.
     */
    @Override
    public void onDataReceived(byte[] in, boolean opt) {
        // Rebuilds packets in two steps, first the 4-byte header and then the body. Each time it
        // asks the base class for the remaining count, because one call may deliver fewer bytes
        // than requested.
        try {
            switch (parseState) {
                case 0: // Header.
                    System.arraycopy(in, 0, header, headerPos, in.length);
                    headerPos += in.length;

                    if (headerPos < header.length) { // Not finished
                        expectBytes(header.length - headerPos);

                        break;
                    }

                    // Bytes 1 to 3 hold the total length including the header; for example, 120
                    // allocates a 120-byte buffer, copies the header and asks for 116 more. A
                    // length below 4 is a protocol error, and exactly 4 is an empty packet that is
                    // skipped.
                    int size = ByteUtil.readInt(header, 1, 3);

                    if (size < header.length) {
                        expectBytes(4);

                        headerPos = 0;

                        throw new ProtocolException(671,
                            "OFTP protocol error.");
                    }

                    if ((size - headerPos) == 0) {
                        expectBytes(4);

                        headerPos = 0;

                        break;
                    }

                    buffer = new byte[size];

                    System.arraycopy(header, 0, buffer, 0, header.length);
                    expectBytes(size - headerPos);

                    bodyPos = 4;
                    parseState = 1;

                    break;

                case 1: // Body
                    System.arraycopy(in, 0, buffer, bodyPos, in.length);
                    bodyPos += in.length;

                    if (bodyPos < buffer.length) { // Not finished.
                        expectBytes(buffer.length - bodyPos);

                        break;
                    }

                    // The reader is set back to the header state before processCommand runs,
                    // because handling a packet can pump events and read the next packet on this
                    // same object.
                    handleIncoming(0, buffer);
                    expectBytes(4);

                    parseState = 0;
                    headerPos = 0;

                    processCommand();

                    break;

                default:
            }
        } catch (Exception e) {
            // Any failure is stored as the pending error and also sent to the peer as error report
            // 99 with its message; a failure to send that report is ignored.
            setError((e instanceof ProtocolException)
                ? ((ProtocolException) e)
                : new ProtocolException(e));

            String evt4 = e.getMessage();

            try {
                sendErrorReport(99, evt4);
            } catch (Exception ex) {
            }
        }

        // Waiters are woken after every chunk, whether or not it completed a packet.
        MapUtil.wakeAll(syncObject);
        super.onDataReceived(in, opt);
    }

    /**
     * Connection closed event.
     */
    @Override
    public void onDisconnected(int code, String message) {
        // Closes any open output and deletes a partly written temporary file. Close errors are
        // raised only for code 0, and the base handler runs in every case.
        try {
            if (fileStream != null) {
                fileStream.close();
            } else if ((downloadStream != null) && autoCloseStreams) {
                downloadStream.close();
            }

            fileStream = null;

            if (tempFile.length() > 0) {
                new File(tempFile).delete();
            }
        } catch (Throwable ex) {
            // Close errors are raised only when code is 0; for any other code they are dropped.
            if (code == 0) {
                onError(679, "Error closing file: " +
                    ProtocolException.describe(ex));
                throw new ProtocolException(679,
                    "Error closing file: " + ProtocolException.describe(ex));
            }
        } finally {
            super.onDisconnected(code, message);
        }
    }

    /**
     * Updates the session state for a sent or received packet and reports it.
     */
    private void handleIncoming(int dir, byte[] loginSign) {
        // Called with direction 0 for received packets and 1 for sent ones. The command byte sets
        // sessionState in both directions; 51 and 53 are reported as 687 either way, but the NERP
        // error only when received.
        final byte f = loginSign[4];
        boolean incoming = (dir == 0);

        switch (f) {
            case 50:
                sessionState = 4;

                break;

            case 51:
                sessionState = 9;

                final String msg = "File was not accepted by the destination.";
                onError(687, msg);

                break;

            case 52:
                sessionState = 6;

                break;

            case 53:
                sessionState = 6;

                final String msg1 = "File was not successfully received by the destination.";

                onError(687, msg1);
                break;

            case 69:
                sessionState = 7;

                break;

            case 70:
                sessionState = 8;

                break;

            case 72:
                sessionState = 3;

                break;

            case 73:
                sessionState = 1;

                break;

            case 78:
                sessionState = 7;

                if (incoming) {
                    final String msg2 = "The file was not processed successfully by the destination.";
                    onError(687, msg2);
                }

                break;

            case 84:
                sessionState = 5;

                break;

            case 88:
                if (!incoming) {
                    sessionState = 2;
                }

                break;

            default:
                break;
        }

        // SSID packets are masked before the host or the log sees them.
        if (host.isMaskPasswords() && (f == 88)) {
            loginSign = ControlCodes.maskPassword(loginSign);
        }

        if ((null != host) && host.isReplaceControlChars()) {
            loginSign = ControlCodes.replaceControlChars(loginSign);
        }

        String evt1 = FileTypeTable.getCommandName(f);

        notifyPacket(dir, loginSign, f, evt1);

        if ((null != host) && (host.getLogLevel() >= 1)) {
            String evt2 = (dir == 0) ? "Incoming ["
                                     : "Outgoing [";
            onLog(1, evt2 + f + "] " + evt1, "OFTP");
        }

        // The hex dump always shows control characters replaced, whether or not the packet bytes
        // were already replaced above.
        if ((null != host) && (host.getLogLevel() >= 3)) {
            String evt3 = (null != host && host.isReplaceControlChars()) ? ByteUtil.toHexDump(loginSign)
                                                : ByteUtil.toHexDump(ControlCodes.replaceControlChars(
                            loginSign));
            onLog(1, evt3, "OFTP");
        }

        // ready is flipped last, after the packet has been reported and logged.
        if (f == 82) {
            toggleReady();
        }
    }

    /**
     * Sends the ready message.
     */
    @Override
    public void fireReadyToSend() {
        // Reading starts again with a header before the greeting is sent, so the peer's first
        // reply is framed correctly.
        expectBytes(4);
        sendCommand(22);
    }

    /**
     * Notifies the session owner that the session is ready.
     */
    public void notifyStateChange() {
        // The host is told with this connection's id once isSessionReady holds.
        host.fireReady(connectionId);
    }

    /**
     * Asks the host to validate the peer's SSID code and password and to
     * choose the protocol version to be used.
     */
    public void requestFileValidation(String remoteId,
        String remotePwd, int protocolVer, int[] reply,
        boolean[] positive, int[] errorCode, String[] errorReason) {
        // The host writes its verdict, error code and reason into the one-element arrays, and
        // processCommand reads them back.
        host.fireValidateSsid(connectionId, remoteId, remotePwd,
            protocolVer, reply, positive, errorCode, errorReason);
    }

    /**
     * Provides information about the incoming file and gets an
     * answer on whether to accept the file or not.
     */
    public void requestFileAccept(String srcId,
        String srcDate, String destId, String destPwd,
        boolean[] accept, String[] destFiles, boolean[] overwrite,
        int[] errorCode, String[] errorReason) {
        // The host answers through the arrays: accept flag, local file name, overwrite, code and
        // reason.
        host.fireAcceptFile(connectionId, srcId, srcDate, destId, destPwd,
            accept, destFiles, overwrite, errorCode, errorReason);
    }

    /**
     * Sends notification event on sent/received packets.
     */
    public void notifyPacket(int mode, byte[] msg, int code, String name) {
        // Forwards each sent or received packet to the host together with connectionId.
        host.firePacket(connectionId, mode, msg, code, name);
    }

    /**
     * Sends a log message to the owner.
     */
    @Override
    public void onLog(int level, String msg, String component) {
        host.fireLog(connectionId, level, msg, component);
    }

    /**
     * Notifies the owner that a transfer is starting.
     */
    public void notifyFileNames(int mode, String[] outgoing,
        String srcName, String streamFileDate, String dest, String srcPwd) {
        host.fireStartTransfer(connectionId, mode, outgoing, srcName,
            streamFileDate, dest, srcPwd);
    }

    /**
     * Sends notification event as file data is transferred.
     */
    public void notifyFileData(int mode, String outFile,
        String srcName, String date, String dest, String originator,
        long offset, byte[] data) {
        // Forwards progress to the host; data is empty for per-packet reports and holds the record
        // bytes for per-record ones.
        host.fireTransfer(connectionId, mode, outFile, srcName, date,
            dest, originator, offset, data);
    }

    /**
     * Provides a notification event when a transfer completes.
     */
    public void notifySendComplete(int mode, String inFile,
        String outStream, String date, String fileDate,
        String dest, int offset, String recipient,
        long bytes, String receipt, boolean[] errorCode) {
        host.fireEndTransfer(connectionId, mode, inFile, outStream, date,
            fileDate, dest, offset, recipient, bytes,
            receipt, errorCode);
    }

    /**
     * Notifies the owner of a sent or received end-to-end response.
     */
    public void notifySessionStart(String version, String date,
        String srcId, String ownId, String destId, int respCode,
        String respText, String[] udata, String cert, int nodf) {
        // Forwards a sent or received end response to the host; the last argument is 1 for sent
        // and 0 for received.
        host.fireEndResponse(connectionId, version, date, srcId, ownId,
            destId, respCode, respText, udata, cert, nodf);
    }

    /**
     * Reports a record count for the given file to the owner.
     */
    public void notifyRecordCount(String fileName, int count) {
        host.fireRecordCount(connectionId, fileName, count);
    }
}
