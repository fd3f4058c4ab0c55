package JalraTor;

/**
 * Facade over a ProtocolSession that turns checked DriverException2 into unchecked
 * EdiRuntimeException and relays session callbacks to an optional ResultSink3.
 */
public class ProtocolClient implements MessageListener {
	private ProtocolSession session = null;
	
	private ResultSink3 listener = null;
	
	public ProtocolClient() {
		this(null);
	}
	
	public ProtocolClient(ResultSink3 p_listener) {
		this(p_listener, null);
	}
	
	/**
	 * When p_parent is null this client itself is passed to the session as the parent.
	 */
	public ProtocolClient(ResultSink3 p_listener, Object p_parent) {
		listener = p_listener;
		// An initialization failure is swallowed, so construction never throws; the session object
		// still exists afterwards.
		try {
			session = new ProtocolSession(this, p_parent == null ? this : p_parent);
			session.initializing = true;
			session.initialize(false);
		} catch (DriverException2 ex) { }
		// Runs after the try block whether or not initialize threw, so the flag is cleared on both
		// paths.
		session.initializing = false;
	}
	
	/**
	 * The listener may be null; the callback methods below then drop their output.
	 */
	public void setListener(ResultSink3 p_listener) {
		listener = p_listener;
	}
	
	public void clearKey() {
		try {
			session.setKey((PgpKeyPair)null);
		} catch (DriverException2 ex) { throw new EdiRuntimeException(ex); }
	}
	
	public void loadKey(String p_text) {
		try {
			session.setKey(new PgpKeyPair(p_text));
		} catch (DriverException2 ex) { throw new EdiRuntimeException(ex); }
	}
	
	/**
	 * The array is cloned so later changes by the caller do not reach the key; null is passed
	 * through as null.
	 */
	public void loadKey(byte[] p_keyData) {
		try {
			session.setKey(new PgpKeyPair(p_keyData != null ? (byte[])p_keyData.clone() : null));
		} catch (DriverException2 ex) { throw new EdiRuntimeException(ex); }
	}
	
	public void loadKey(String p_keyId, String p_passphrase) {
		try {
			session.setKey(new PgpKeyPair(p_keyId, p_passphrase));
		} catch (DriverException2 ex) { throw new EdiRuntimeException(ex); }
	}
	
	public void loadKey(String p_key, String p_passphrase, String p_algorithm, String p_compression) {
		try {
			session.setKey(new PgpKeyPair(p_key, p_passphrase, p_algorithm, p_compression));
		} catch (DriverException2 ex) { throw new EdiRuntimeException(ex); }
	}
	
	public void loadKey(byte[] p_key, String p_passphrase) {
		try {
			session.setKey(new PgpKeyPair(p_key != null ? (byte[])p_key.clone() : null, p_passphrase));
		} catch (DriverException2 ex) { throw new EdiRuntimeException(ex); }
	}
	
	public String getSecretKeyArmored() {
		return session.getKey().getSecretKeyArmored();
	}
	
	public String getSecretKeyBytes() {
		return session.getKey().getSecretKeyBytes();
	}
	
	public byte[] getKeyBytes() {
		return session.getKey().getKeyBytes();
	}
	
	public void importKey(byte[] p_keyData) {
		try {
			session.getKey().importKey(p_keyData != null ? (byte[])p_keyData.clone() : null);
		} catch (DriverException2 ex) { throw new EdiRuntimeException(ex); }
	}
	
	/**
	 * Only the given range is copied and imported, leaving the caller's array untouched.
	 */
	public void importKey(byte[] p_keyData, int p_offset, int p_length) {
		try {
			session.getKey().importKey(ByteUtil.copyRange(p_keyData, p_offset, p_length));
		} catch (DriverException2 ex) { throw new EdiRuntimeException(ex); }
	}
	
	/**
	 * Uses the platform default charset, so the same text can give different bytes on differently
	 * configured hosts.
	 */
	public void importKeyText(String p_key) {
		try {
			session.getKey().importKey(p_key.getBytes());
		} catch (DriverException2 ex) { throw new EdiRuntimeException(ex); }
	}
	
	public String getPublicKeyBytes() {
		return session.getKey().getPublicKeyBytes();
	}
	
	public String getPublicKeyArmored() {
		return session.getKey().getPublicKeyArmored();
	}
	
	public String getFingerprint() {
		return session.getKey().getFingerprint();
	}
	
	public String getCreationTime() {
		return session.getKey().getCreationTime();
	}
	
	public String getUserId() {
		return session.getKey().getUserId();
	}
	
	public void setUserId(String p_uid) {
		try {
			session.getKey().setUserId(p_uid);
		} catch (DriverException2 ex) { throw new EdiRuntimeException(ex); }
	}
	
	public String getKeyDump() {
		return session.getKey().getKeyDump();
	}
	
	public String getAlgorithmName() {
		return session.getKey().getAlgorithmName();
	}
	
	public int getKeyLength() {
		return session.getKey().getKeyLength();
	}
	
	public boolean isExpired() {
		return session.getKey().isExpired();
	}
	
	public String getSecretKeyDump() {
		return session.getKey().getSecretKeyDump();
	}
	
	public boolean hasSecretKey() {
		return session.getKey().hasSecretKey();
	}
	
	public String getRevocationKeyText() {
		return session.getKey().getRevocationKeyText();
	}
	
	public int getKeyType() {
		return session.getKey().getKeyType();
	}
	
	public String getPrimaryUserIdText() {
		return session.getKey().getPrimaryUserIdText();
	}
	
	public void setKeyOwner(String p_owner) {
		try {
			session.getKey().setKeyOwner(p_owner);
		} catch (DriverException2 ex) { throw new EdiRuntimeException(ex); }
	}
	
	public String getKeyRingText() {
		return session.getKeyRingText();
	}
	
	public void findKey(String p_id) {
		try {
			session.findKey(p_id);
		} catch (DriverException2 ex) { throw new EdiRuntimeException(ex); }
	}
	
	public void updatePassphrase(String p_passphrase) {
		try {
			session.updatePassphrase(p_passphrase);
		} catch (DriverException2 ex) { throw new EdiRuntimeException(ex); }
	}
	
	public void link(int ld) {
		try {
			session.link(ld);
		} catch (DriverException2 ex) { throw new EdiRuntimeException(ex); }
	}
	
	public void writeFiles(String p_dir) {
		try {
			session.writeFiles(p_dir);
		} catch (DriverException2 ex) { throw new EdiRuntimeException(ex); }
	}
	
	public String lookup(String p_keyId) {
		try {
			return session.lookup(p_keyId);
		} catch (DriverException2 ex) { throw new EdiRuntimeException(ex); }
	}
	
	public void bind(String p_publicKey, String p_secretKey) {
		try {
			session.bind(p_publicKey, p_secretKey);
		} catch (DriverException2 ex) { throw new EdiRuntimeException(ex); }
	}
	
	public void flush() {
		try {
			session.flush();
		} catch (DriverException2 ex) { throw new EdiRuntimeException(ex); }
	}
	
	public void unlock(String p_passphrase) {
		try {
			session.unlock(p_passphrase);
		} catch (DriverException2 ex) { throw new EdiRuntimeException(ex); }
	}
	
	public void setFlag(String p_flag, boolean p_enabled) {
		try {
			session.setFlag(p_flag, p_enabled);
		} catch (DriverException2 ex) { throw new EdiRuntimeException(ex); }
	}
	
	public void setAllowed(String p_value, boolean p_allowed) {
		try {
			session.setAllowed(p_value, p_allowed);
		} catch (DriverException2 ex) { throw new EdiRuntimeException(ex); }
	}
	
	public void sign(String p_input, String p_output) {
		try {
			session.sign(p_input, p_output);
		} catch (DriverException2 ex) { throw new EdiRuntimeException(ex); }
	}
	
	public void importBytes(byte[] p_keyData, String p_passphrase) {
		try {
			session.importBytes(p_keyData, p_passphrase);
		} catch (DriverException2 ex) { throw new EdiRuntimeException(ex); }
	}
	
	public String exportKey() {
		try {
			return session.exportKey();
		} catch (DriverException2 ex) { throw new EdiRuntimeException(ex); }
	}
	
	public String exportPublic() {
		try {
			return session.exportPublic();
		} catch (DriverException2 ex) { throw new EdiRuntimeException(ex); }
	}
	
	public String exportSecret() {
		try {
			return session.exportSecret();
		} catch (DriverException2 ex) { throw new EdiRuntimeException(ex); }
	}
	
	public void verify(String p_signature) {
		try {
			session.verify(p_signature);
		} catch (DriverException2 ex) { throw new EdiRuntimeException(ex); }
	}
	
	public void importKeys(byte[] p_keyData, byte[] p_passwords) {
		try {
			session.importKeys(p_keyData, p_passwords);
		} catch (DriverException2 ex) { throw new EdiRuntimeException(ex); }
	}
	
	public void clearState() {
		try {
			session.clearState();
		} catch (DriverException2 ex) { throw new EdiRuntimeException(ex); }
	}
	
	public String lookupOwner(String p_ownerId) {
		try {
			return session.lookupOwner(p_ownerId);
		} catch (DriverException2 ex) { throw new EdiRuntimeException(ex); }
	}
	
	public void removeKey(String p_key) {
		try {
			session.removeKey(p_key);
		} catch (DriverException2 ex) { throw new EdiRuntimeException(ex); }
	}
	
	public void addSignature(String p_userId, String p_otherKey) {
		try {
			session.addSignature(p_userId, p_otherKey);
		} catch (DriverException2 ex) { throw new EdiRuntimeException(ex); }
	}
	
	public boolean isValid(String p_key) {
		try {
			return session.isValid(p_key);
		} catch (DriverException2 ex) { throw new EdiRuntimeException(ex); }
	}
	
	/**
	 * Tolerates a null session, which the shown constructor never leaves.
	 */
	public void close() {
		try {
			if (session != null) {
				session.close();
			}
		} catch (DriverException2 ex) { throw new EdiRuntimeException(ex); }
	}
	
	/**
	 * Callback from the session; each of these is a no-op while no listener is set.
	 */
	@Override
	public void writeValue(int p_id, String p_value) {
		if (listener != null) {
			listener.writeMessage(p_id, p_value);
		}
	}

	/**
	 * Relays to addColumn although the callback is writeIndex; arguments pass through in the same
	 * order.
	 */
	@Override
	public void writeIndex(String p_pkTable, String p_fkSchema, String p_fkTable, boolean p_isPk, String p_fkName, int p_key, String p_args) {
		if (listener != null) {
			listener.addColumn(p_pkTable, p_fkSchema, p_fkTable, p_isPk, p_fkName, p_key, p_args);
		}
	}

	@Override
	public void writeKeys(String p_catalog, String p_schema, String[] p_keys) {
		if (listener != null) {
			listener.setOptions(p_catalog, p_schema, p_keys);
		}
	}

	/**
	 * Relays to addIndex although the callback is writeColumn.
	 */
	@Override
	public void writeColumn(String p_args1, String p_args2, String p_args3, String p_args4, String p_args5, String p_args6, String p_args7, int mode, int qid) {
		if (listener != null) {
			listener.addIndex(p_args1, p_args2, p_args3, p_args4, p_args5, p_args6, p_args7, mode, qid);
		}
	}

	@Override
	public void writeComment(String p_comment) {
		if (listener != null) {
			listener.writeLine(p_comment);
		}
	}

	@Override
	public void writeForeignKey(String p_state, String p_name, String p_desc, int p_origin, String p_zone, int shift, String p_issuer, String p_subject, String p_key, boolean p_flag) {
		if (listener != null) {
			listener.addForeignKey(p_state, p_name, p_desc, p_origin, p_zone, shift, p_issuer, p_subject, p_key, p_flag);
		}
	}
}
