package JalraTor;

import java.util.Hashtable;

/**
 * Facade over a ChannelManager. Every call is delegated to that session, and its checked
 * ProtocolException is rethrown as ChannelException so callers never handle the checked type. The
 * class also receives the session's protocol events and relays them to an optional listener.
 */
public class SshClient implements ProtocolEventHandler, SshSession {

	public static final int CODE_A = 0;

	public static final int CODE_B = 1;

	public static final int CODE_C = 2;

	public static final int CODE_D = 3;

	public static final int CODE_E = 4;

	public static final int CODE_F = 5;

	public static final int CODE_G = 6;

	public static final int CODE_H = 7;

	private ChannelManager session = null;

	private ProtocolEventHandler listener = null;

	/**
	 * The lock that attached channels synchronise on.
	 */
	public final Object syncRoot = new Object();

	/**
	 * Builds a client with no listener. Events raised by the session are then dropped until
	 * setListener is called.
	 */
	public SshClient() {
		this(null);
	}

	public SshClient(ProtocolEventHandler eventListener) {
		this(eventListener, null);
	}

	/**
	 * The second argument is handed to the ChannelManager as its context object. When it is null,
	 * this client itself is passed instead, so the session always gets a non-null context.
	 */
	public SshClient(ProtocolEventHandler eventListener, Object argObject) {
		listener = eventListener;
		try {
			// The session is created before any defaults are applied. It receives this object as
			// its event handler, so events raised during setup are relayed to the listener already
			// stored above.
			session = new ChannelManager(this, (argObject == null) ? this : argObject);
			// flag is raised while the default settings below are applied
			session.initializing = true;
			// The defaults in this block are: disabled, read timeout 0, auth method 2 ("PASSWORD"
			// in getAuthMethodName), port 22, connect timeout 60, and empty username, password and
			// language. The compression, cipher, key-exchange, MAC and host-key algorithms are set
			// as comma-separated lists.
			session.setEnabled(false);
			session.setReadTimeout(0);
			// The default auth method is 2, which getAuthMethodName reports as "PASSWORD".
			session.setAuthMethod(2);
			((SshSession) (session)).setCompression("none,zlib");
			((SshSession) (session)).setEncryption("aes256-ctr,aes192-ctr,aes128-ctr,aes256-cbc,aes192-cbc,aes128-cbc,3des-ctr,3des-cbc,blowfish-cbc,arcfour256,arcfour128,arcfour,cast128-cbc,aes256-gcm@openssh.com,aes128-gcm@openssh.com,chacha20-poly1305@openssh.com");
			((SshSession) (session)).setLanguage("");
			((SshSession) (session)).setKeyExchange("curve25519-sha256,curve25519-sha256@libssh.org,diffie-hellman-group-exchange-sha256,diffie-hellman-group14-sha256,diffie-hellman-group16-sha512,diffie-hellman-group18-sha512,ecdh-sha2-nistp256,ecdh-sha2-nistp384,ecdh-sha2-nistp521,diffie-hellman-group-exchange-sha1,diffie-hellman-group14-sha1,diffie-hellman-group1-sha1,gss-group14-sha256-toWM5Slw5Ew8Mqkay+al2g==,gss-group16-sha512-toWM5Slw5Ew8Mqkay+al2g==,gss-nistp256-sha256-toWM5Slw5Ew8Mqkay+al2g==,gss-curve25519-sha256-toWM5Slw5Ew8Mqkay+al2g==,gss-group14-sha1-toWM5Slw5Ew8Mqkay+al2g==,gss-gex-sha1-toWM5Slw5Ew8Mqkay+al2g==");
			((SshSession) (session)).setMacAlgorithms("hmac-sha2-256,hmac-sha2-512,hmac-sha1,hmac-md5,hmac-ripemd160,hmac-sha1-96,hmac-md5-96,hmac-sha2-256-96,hmac-sha2-512-96,hmac-ripemd160-96,hmac-sha2-256-etm@openssh.com,hmac-sha2-512-etm@openssh.com,umac-64@openssh.com,umac-64-etm@openssh.com,umac-128@openssh.com,umac-128-etm@openssh.com");
			// Username and password start as empty strings rather than null, so their getters
			// return "" on a new client.
			session.setUsername("");
			session.setPort(22);
			((SshSession) (session)).setHostKeyAlgorithms("ssh-ed25519,ecdsa-sha2-nistp256,ecdsa-sha2-nistp384,ecdsa-sha2-nistp521,rsa-sha2-256,rsa-sha2-512,ssh-rsa,ssh-ed448,ssh-dss,x509v3-sign-rsa,x509v3-sign-dss");
			session.setPassword("");
			session.setConnectTimeout(60);
		} catch (ProtocolException e) {
		}
		// The flag is cleared outside the try block. It is therefore reset even if one of the
		// setters above threw, and that exception is swallowed. A failure part-way leaves the
		// remaining defaults unapplied, and nothing reports it to the caller.
		session.initializing = false;
	}

	/**
	 * The listener can be replaced or set to null at any time. Each relay method checks for null
	 * on every call, so a null listener silently drops events.
	 */
	public void setListener(ProtocolEventHandler eventListener) {
		listener = eventListener;
	}

	/**
	 * Returns a snapshot array of the option keys. Later changes to the session's options are not
	 * reflected in it.
	 */
	public Object[] getOptionKeys() {
		return session.getOptions().keySet().toArray();
	}

	public boolean hasOption(String argString) {
		return session.getOptions().containsKey(argString);
	}

	/**
	 * The option accessors below cast the map entry to SshChannel. A key that is absent yields
	 * null, and the following call then throws NullPointerException rather than ChannelException.
	 */
	public String getOption(Object argObject) {
		return ((SshChannel) (session.getOptions().get(argObject)))
				.getChannelType();
	}

	/**
	 * A non-null array is cloned before being passed on, so later changes by the caller do not
	 * reach the channel. A null array is passed through as null.
	 */
	public void setOptionBytes(Object argObject, byte[] argByteA) {
		try {
			((SshChannel) (session.getOptions().get(argObject)))
					.write((argByteA != null) ? argByteA.clone() : null);
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	/**
	 * Only the slice from startIndex to stopIndex is written, as chosen by ByteUtil.copyRange. The
	 * caller's array is not handed over itself.
	 */
	public void setOptionBytesRange(Object argObject, byte[] argByteA, int startIndex, int stopIndex) {
		try {
			((SshChannel) (session.getOptions().get(argObject)))
					.write(ByteUtil.copyRange(argByteA, startIndex, stopIndex));
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	/**
	 * The text is converted with String.getBytes(), which uses the platform default charset, so
	 * non-ASCII text can encode differently on different hosts. A null string throws
	 * NullPointerException before the try block can wrap anything.
	 */
	public void setOptionText(Object argObject, String argString) {
		try {
			((SshChannel) (session.getOptions().get(argObject)))
					.write(argString.getBytes());
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	public boolean isOptionEnabled(Object argObject) {
		return ((SshChannel) (session.getOptions().get(argObject)))
				.isIdle();
	}

	public int getOptionInt(Object argObject) {
		return ((SshChannel) (session.getOptions().get(argObject)))
				.getPacketLength();
	}

	public void setOptionInt(Object argObject, int argInt) {
		try {
			((SshChannel) (session.getOptions().get(argObject)))
					.setPacketLength(argInt);
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	public String getOptionText(Object argObject) {
		return ((SshChannel) (session.getOptions().get(argObject)))
				.getLabel();
	}

	public boolean isConnected() {
		return session.isConnected();
	}

	public void setLogging(boolean argBool) {
		try {
			session.setLogging(argBool);
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	/**
	 * Sets the firewall settings to null. After this call, the proxy getters below dereference
	 * null unless resetAuthenticator runs first.
	 */
	public void clearAuthenticator() {
		try {
			session.setFirewallSettings((FirewallSettings) null);
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	/**
	 * Replaces the firewall settings with a fresh default FirewallSettings instance. Any proxy
	 * host, port, user, password and type configured earlier are discarded.
	 */
	public void resetAuthenticator() {
		try {
			session.setFirewallSettings(new FirewallSettings());
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	/**
	 * Reads through getFirewallSettings(). After clearAuthenticator this throws
	 * NullPointerException, which is not wrapped in ChannelException.
	 */
	public boolean isProxyEnabled() {
		return session.getFirewallSettings().isFirewallEnabledFlag();
	}

	public void setProxyEnabled(boolean argBool) {
		try {
			session.getFirewallSettings().setFirewallEnabled(argBool);
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	public int getProxyType() {
		return session.getFirewallSettings().getType();
	}

	/**
	 * Maps the numeric proxy type to its name: 0 NONE, 1 TUNNEL, 2 SOCKS4, 3 SOCKS5, 10 SOCKS4A.
	 * The codes 4 to 9 have no name. Any code without a name raises ChannelException rather than
	 * returning null.
	 */
	public String getProxyTypeName() {
		try {
			int i = getProxyType();
			switch (i) {
				case 0: return "NONE";
				case 1: return "TUNNEL";
				case 2: return "SOCKS4";
				case 3: return "SOCKS5";
				case 10: return "SOCKS4A";
				default:
					// This exception is thrown and caught within the same method only so that it
					// leaves as ChannelException, like every other failure in this class.
					throw new ProtocolException(((("The Enum value '" + i) + "' is") + " invalid."));
			}
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	public void setProxyType(int argInt) {
		try {
			session.getFirewallSettings().setType(argInt);
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	/**
	 * Name matching is case-insensitive, so "socks5" and "SOCKS5" both select 3. The names and
	 * codes must stay in step with getProxyTypeName. A null or unknown name raises
	 * ChannelException.
	 */
	public void setProxyTypeName(String argString) {
		try {
			if (argString == null) {
				throw new ProtocolException("The Enum string value can't be null.");
			} else if (argString.equalsIgnoreCase("NONE")) {
				// This calls the public setter, which wraps its own failure in ChannelException.
				// Such an exception passes through the catch below unchanged.
				setProxyType(0);
			} else if (argString.equalsIgnoreCase("TUNNEL")) {
				setProxyType(1);
			} else if (argString.equalsIgnoreCase("SOCKS4")) {
				setProxyType(2);
			} else if (argString.equalsIgnoreCase("SOCKS5")) {
				setProxyType(3);
			} else if (argString.equalsIgnoreCase("SOCKS4A")) {
				setProxyType(10);
			} else {
				throw new ProtocolException(((("The Enum string value '" + argString) + "' is") + " invalid."));
			}
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	public String getProxyHost() {
		return session.getFirewallSettings().getHost();
	}

	public void setProxyHost(String argString) {
		try {
			session.getFirewallSettings().setHost(argString);
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	public String getProxyUser() {
		return session.getFirewallSettings().getUser();
	}

	public void setProxyUser(String argString) {
		try {
			session.getFirewallSettings().setUser(argString);
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	public int getProxyPort() {
		return session.getFirewallSettings().getPort();
	}

	public void setProxyPort(int argInt) {
		try {
			session.getFirewallSettings().setPort(argInt);
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	public String getProxyPassword() {
		return session.getFirewallSettings().getPassword();
	}

	public void setProxyPassword(String argString) {
		try {
			session.getFirewallSettings().setPassword(argString);
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	public String getRemoteBanner() {
		return session.getRemoteBanner();
	}

	public void setRemoteBanner(String argString) {
		try {
			session.setRemoteBanner(argString);
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	public int getReadTimeout() {
		return session.getReadTimeout();
	}

	public void setReadTimeout(int argInt) {
		try {
			session.setReadTimeout(argInt);
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	/**
	 * Sets the key to null. After this, reads through getPrivateKey() may dereference null.
	 */
	public void clearKey() {
		try {
			session.setKey((Certificate2) null);
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	/**
	 * Replaces the key with an empty default Certificate. Everything configured earlier is
	 * dropped.
	 */
	public void resetKey() {
		try {
			session.setKey(new Certificate2());
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	/**
	 * The setKey variants below each build a new Certificate and replace the current one as a
	 * whole. None of them edits the existing certificate in place.
	 */
	public void setKeyText(String argString) {
		try {
			session.setKey(new Certificate2(argString));
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	/**
	 * Byte arrays are cloned on the way in, so the Certificate never shares storage with the
	 * caller. Null is passed through unchanged.
	 */
	public void setKeyBytes(byte[] argByteA) {
		try {
			session.setKey(new Certificate2((argByteA != null) ? argByteA.clone() : null));
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	public void setKeyParts(int argInt, String argString, String argString1, String argString2) {
		try {
			session.setKey(new Certificate2(argInt, argString, argString1, argString2));
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	public void setKeyPartsPassphrase(int argInt, String argString, String argString1, String argString2, String argString3) {
		try {
			session.setKey(new Certificate2(argInt, argString, argString1, argString2, argString3));
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	public void setKeyPartsBytes(int argInt, String argString, String argString1, byte[] argByteA) {
		try {
			session.setKey(new Certificate2(argInt, argString, argString1, (argByteA != null) ? argByteA.clone() : null));
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	public void setKeyBytesParts(int argInt, byte[] argByteA, String argString, String argString1) {
		try {
			session.setKey(new Certificate2(argInt, (argByteA != null) ? argByteA.clone() : null, argString, argString1));
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	public void setKeyBytesPartsPassphrase(int argInt, byte[] argByteA, String argString, String argString1, String argString2) {
		try {
			session.setKey(new Certificate2(argInt, (argByteA != null) ? argByteA.clone() : null, argString, argString1, argString2));
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	/**
	 * Both byte arrays are cloned independently, and either one may be null.
	 */
	public void setKeyBytesPair(int argInt, byte[] argByteA, String argString, byte[] argByteA1) {
		try {
			session.setKey(new Certificate2(argInt, (argByteA != null) ? argByteA.clone() : null, argString, (argByteA1 != null) ? argByteA1.clone() : null));
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	public String getPrivateKeyPath() {
		return session.getPrivateKey().getPath();
	}

	/**
	 * The array is returned as getPrivateKey() gives it. This class does not clone on the way out,
	 * unlike the setters, which clone on the way in.
	 */
	public byte[] getPrivateKeyBytes() {
		return session.getPrivateKey().getBytes();
	}

	public void setPrivateKeyBytes(byte[] argByteA) {
		try {
			session.getPrivateKey().setBytes((argByteA != null) ? argByteA.clone() : null);
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	/**
	 * The stored bytes are the copyRange slice of the caller's array, not the whole array.
	 */
	public void setPrivateKeyBytesRange(byte[] argByteA, int startIndex, int stopIndex) {
		try {
			session.getPrivateKey().setBytes(ByteUtil.copyRange(argByteA, startIndex, stopIndex));
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	/**
	 * The text becomes bytes through the platform default charset. A null string throws
	 * NullPointerException, which is not wrapped.
	 */
	public void setPrivateKeyText(String argString) {
		try {
			session.getPrivateKey().setBytes(argString.getBytes());
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	public String getPrivateKeyPassword() {
		return session.getPrivateKey().getPassword();
	}

	public String getPrivateKeyAlias() {
		return session.getPrivateKey().getAlias();
	}

	public void setPrivateKeyAlias(String argString) {
		try {
			session.getPrivateKey().setAlias(argString);
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	public String getPrivateKeyAlgorithm() {
		return session.getPrivateKey().getAlgorithm();
	}

	public String getPrivateKeyFingerprint() {
		return session.getPrivateKey().getFingerprint();
	}

	public String getPrivateKeyComment() {
		return session.getPrivateKey().getComment();
	}

	public String getPrivateKeyPublic() {
		return session.getPrivateKey().getPublicKey();
	}

	public String getPrivateKeyFormatName() {
		return session.getPrivateKey().getFormatName();
	}

	public void setPrivateKeyComment(String argString) {
		try {
			session.getPrivateKey().setComment(argString);
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	public String getPrivateKeyEncryption() {
		return session.getPrivateKey().getEncryption();
	}

	public boolean isPrivateKeyEncrypted() {
		return session.getPrivateKey().isEncrypted();
	}

	public String getPrivateKeyHash() {
		return session.getPrivateKey().getHash();
	}

	public String getPrivateKeyCurve() {
		return session.getPrivateKey().getCurve();
	}

	public String getPrivateKeyFormat() {
		return session.getPrivateKey().getFormat();
	}

	public void setPrivateKeyCurve(String argString) {
		try {
			session.getPrivateKey().setCurve(argString);
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	public int getPrivateKeyBits() {
		return session.getPrivateKey().getBits();
	}

	public String getPrivateKeyLabel() {
		return session.getPrivateKey().getLabel();
	}

	public String getPrivateKeyDigest() {
		return session.getPrivateKey().getDigest();
	}

	public byte[] getPrivateKeyBlob() {
		return session.getPrivateKey().getBlob();
	}

	public void setPrivateKeyBlob(byte[] argByteA) {
		try {
			session.getPrivateKey().setBlob((argByteA != null) ? argByteA.clone() : null);
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	public void setPrivateKeyBlobRange(byte[] argByteA, int startIndex, int stopIndex) {
		try {
			session.getPrivateKey().setBlob(ByteUtil.copyRange(argByteA, startIndex, stopIndex));
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	/**
	 * As with setPrivateKeyText, the text is encoded with the default charset and null is not
	 * accepted.
	 */
	public void setPrivateKeyBlobText(String argString) {
		try {
			session.getPrivateKey().setBlob(argString.getBytes());
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	public String getPrivateKeyUsage() {
		return session.getPrivateKey().getUsage();
	}

	public void setPrivateKeyUsage(String argString) {
		try {
			session.getPrivateKey().setUsage(argString);
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	public int getPrivateKeyCode() {
		return session.getPrivateKey().getTypeCode();
	}

	/**
	 * Codes 0 to 23 and 99 ("AUTO") have names. Codes 24 to 98 and all other values raise
	 * ChannelException. This table must match setPrivateKeyTypeName and the certificate type
	 * tables below.
	 */
	public String getPrivateKeyTypeName() {
		try {
			int i = getPrivateKeyCode();
			switch (i) {
				case 0: return "USER";
				case 1: return "MACHINE";
				case 2: return "PFXFILE";
				case 3: return "PFXBLOB";
				case 4: return "JKSFILE";
				case 5: return "JKSBLOB";
				case 6: return "PEMKEY_FILE";
				case 7: return "PEMKEY_BLOB";
				case 8: return "PUBLIC_KEY_FILE";
				case 9: return "PUBLIC_KEY_BLOB";
				case 10: return "SSHPUBLIC_KEY_BLOB";
				case 11: return "P7BFILE";
				case 12: return "P7BBLOB";
				case 13: return "SSHPUBLIC_KEY_FILE";
				case 14: return "PPKFILE";
				case 15: return "PPKBLOB";
				case 16: return "XMLFILE";
				case 17: return "XMLBLOB";
				case 18: return "JWKFILE";
				case 19: return "JWKBLOB";
				case 20: return "SECURITY_KEY";
				case 21: return "BCFKSFILE";
				case 22: return "BCFKSBLOB";
				case 23: return "PKCS11";
				case 99: return "AUTO";
				default:
					throw new ProtocolException(((("The Enum value '" + i) + "' is") + " invalid."));
			}
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	public void setPrivateKeyType(int argInt) {
		try {
			session.getPrivateKey().setTypeCode(argInt);
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	/**
	 * Case-insensitive inverse of getPrivateKeyTypeName. "AUTO" maps to 99, not 24. A null or
	 * unknown name raises ChannelException.
	 */
	public void setPrivateKeyTypeName(String argString) {
		try {
			if (argString == null) {
				throw new ProtocolException("The Enum string value can't be null.");
			} else if (argString.equalsIgnoreCase("USER")) {
				setPrivateKeyType(0);
			} else if (argString.equalsIgnoreCase("MACHINE")) {
				setPrivateKeyType(1);
			} else if (argString.equalsIgnoreCase("PFXFILE")) {
				setPrivateKeyType(2);
			} else if (argString.equalsIgnoreCase("PFXBLOB")) {
				setPrivateKeyType(3);
			} else if (argString.equalsIgnoreCase("JKSFILE")) {
				setPrivateKeyType(4);
			} else if (argString.equalsIgnoreCase("JKSBLOB")) {
				setPrivateKeyType(5);
			} else if (argString.equalsIgnoreCase("PEMKEY_FILE")) {
				setPrivateKeyType(6);
			} else if (argString.equalsIgnoreCase("PEMKEY_BLOB")) {
				setPrivateKeyType(7);
			} else if (argString.equalsIgnoreCase("PUBLIC_KEY_FILE")) {
				setPrivateKeyType(8);
			} else if (argString.equalsIgnoreCase("PUBLIC_KEY_BLOB")) {
				setPrivateKeyType(9);
			} else if (argString.equalsIgnoreCase("SSHPUBLIC_KEY_BLOB")) {
				setPrivateKeyType(10);
			} else if (argString.equalsIgnoreCase("P7BFILE")) {
				setPrivateKeyType(11);
			} else if (argString.equalsIgnoreCase("P7BBLOB")) {
				setPrivateKeyType(12);
			} else if (argString.equalsIgnoreCase("SSHPUBLIC_KEY_FILE")) {
				setPrivateKeyType(13);
			} else if (argString.equalsIgnoreCase("PPKFILE")) {
				setPrivateKeyType(14);
			} else if (argString.equalsIgnoreCase("PPKBLOB")) {
				setPrivateKeyType(15);
			} else if (argString.equalsIgnoreCase("XMLFILE")) {
				setPrivateKeyType(16);
			} else if (argString.equalsIgnoreCase("XMLBLOB")) {
				setPrivateKeyType(17);
			} else if (argString.equalsIgnoreCase("JWKFILE")) {
				setPrivateKeyType(18);
			} else if (argString.equalsIgnoreCase("JWKBLOB")) {
				setPrivateKeyType(19);
			} else if (argString.equalsIgnoreCase("SECURITY_KEY")) {
				setPrivateKeyType(20);
			} else if (argString.equalsIgnoreCase("BCFKSFILE")) {
				setPrivateKeyType(21);
			} else if (argString.equalsIgnoreCase("BCFKSBLOB")) {
				setPrivateKeyType(22);
			} else if (argString.equalsIgnoreCase("PKCS11")) {
				setPrivateKeyType(23);
			} else if (argString.equalsIgnoreCase("AUTO")) {
				setPrivateKeyType(99);
			} else {
				throw new ProtocolException(((("The Enum string value '" + argString) + "' is") + " invalid."));
			}
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	public String getPrivateKeyOwner() {
		return session.getPrivateKey().getOwner();
	}

	public void setPrivateKeyOwner(String argString) {
		try {
			session.getPrivateKey().setOwner(argString);
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	public String getPrivateKeyPurpose() {
		return session.getPrivateKey().getPurpose();
	}

	public String getPrivateKeyPublicData() {
		return session.getPrivateKey().getPublicData();
	}

	public String getPrivateKeyPrivateData() {
		return session.getPrivateKey().getPrivateData();
	}

	public String getPrivateKeyParams() {
		return session.getPrivateKey().getParams();
	}

	public String getPrivateKeySignature() {
		return session.getPrivateKey().getSignature();
	}

	public void setPrivateKeySignature(String argString) {
		try {
			session.getPrivateKey().setSignature(argString);
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	public int getPrivateKeyVersion() {
		return session.getPrivateKey().getVersion();
	}

	public void setPrivateKeyVersion(int argInt) {
		try {
			session.getPrivateKey().setVersion(argInt);
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	public String getPrivateKeyDescription() {
		return session.getPrivateKey().getDescription();
	}

	public int getAuthMethod() {
		return session.getAuthMethod();
	}

	/**
	 * Codes 0 to 7 have names. The constructor's default of 2 reads back as "PASSWORD". Any other
	 * value raises ChannelException.
	 */
	public String getAuthMethodName() {
		try {
			int i = getAuthMethod();
			switch (i) {
				case 0: return "NONE";
				case 1: return "MULTI_FACTOR";
				case 2: return "PASSWORD";
				case 3: return "PUBLIC_KEY";
				case 4: return "KEYBOARD_INTERACTIVE";
				case 5: return "GSSAPIWITH_MIC";
				case 6: return "CUSTOM";
				case 7: return "GSSAPIKEYEX";
				default:
					throw new ProtocolException(((("The Enum value '" + i) + "' is") + " invalid."));
			}
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	public void setAuthMethod(int argInt) {
		try {
			session.setAuthMethod(argInt);
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	/**
	 * Case-insensitive inverse of getAuthMethodName. A null or unknown name raises
	 * ChannelException.
	 */
	public void setAuthMethodName(String argString) {
		try {
			if (argString == null) {
				throw new ProtocolException("The Enum string value can't be null.");
			} else if (argString.equalsIgnoreCase("NONE")) {
				setAuthMethod(0);
			} else if (argString.equalsIgnoreCase("MULTI_FACTOR")) {
				setAuthMethod(1);
			} else if (argString.equalsIgnoreCase("PASSWORD")) {
				setAuthMethod(2);
			} else if (argString.equalsIgnoreCase("PUBLIC_KEY")) {
				setAuthMethod(3);
			} else if (argString.equalsIgnoreCase("KEYBOARD_INTERACTIVE")) {
				setAuthMethod(4);
			} else if (argString.equalsIgnoreCase("GSSAPIWITH_MIC")) {
				setAuthMethod(5);
			} else if (argString.equalsIgnoreCase("CUSTOM")) {
				setAuthMethod(6);
			} else if (argString.equalsIgnoreCase("GSSAPIKEYEX")) {
				setAuthMethod(7);
			} else {
				throw new ProtocolException(((("The Enum string value '" + argString) + "' is") + " invalid."));
			}
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	/**
	 * The host-key setters below cast the session to SshSession, so they rely on the
	 * ChannelManager built in the constructor also being an SshSession. If it were not, they would
	 * throw ClassCastException, which is not wrapped.
	 */
	public void clearHostKey() {
		try {
			((SshSession) (session)).setHostKey((Certificate2) null);
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	/**
	 * Installs an empty default Certificate as the host key, replacing any earlier one.
	 */
	public void resetHostKey() {
		try {
			((SshSession) (session)).setHostKey(new Certificate2());
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	public void setHostKeyText(String argString) {
		try {
			((SshSession) (session)).setHostKey(new Certificate2(argString));
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	/**
	 * The host-key byte arrays are cloned just as the client-key variants clone theirs. Null is
	 * passed through unchanged.
	 */
	public void setHostKeyBytes(byte[] argByteA) {
		try {
			((SshSession) (session)).setHostKey(new Certificate2((argByteA != null) ? argByteA.clone() : null));
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	public void setHostKeyParts(int argInt, String argString, String argString1, String argString2) {
		try {
			((SshSession) (session)).setHostKey(new Certificate2(argInt, argString, argString1, argString2));
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	public void setHostKeyPartsPassphrase(int argInt, String argString, String argString1, String argString2, String argString3) {
		try {
			((SshSession) (session)).setHostKey(new Certificate2(argInt, argString, argString1, argString2, argString3));
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	public void setHostKeyPartsBytes(int argInt, String argString, String argString1, byte[] argByteA) {
		try {
			((SshSession) (session)).setHostKey(new Certificate2(argInt, argString, argString1, (argByteA != null) ? argByteA.clone() : null));
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	public void setHostKeyBytesParts(int argInt, byte[] argByteA, String argString, String argString1) {
		try {
			((SshSession) (session)).setHostKey(new Certificate2(argInt, (argByteA != null) ? argByteA.clone() : null, argString, argString1));
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	public void setHostKeyBytesPartsPassphrase(int argInt, byte[] argByteA, String argString, String argString1, String argString2) {
		try {
			((SshSession) (session)).setHostKey(new Certificate2(argInt, (argByteA != null) ? argByteA.clone() : null, argString, argString1, argString2));
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	public void setHostKeyBytesPair(int argInt, byte[] argByteA, String argString, byte[] argByteA1) {
		try {
			((SshSession) (session)).setHostKey(new Certificate2(argInt, (argByteA != null) ? argByteA.clone() : null, argString, (argByteA1 != null) ? argByteA1.clone() : null));
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	public String getCertificatePath() {
		return session.getCertificate().getPath();
	}

	public byte[] getCertificateBytes() {
		return session.getCertificate().getBytes();
	}

	/**
	 * Edits the current certificate in place, unlike the setKey variants, which replace it. Null
	 * bytes are passed through.
	 */
	public void setCertificateBytes(byte[] argByteA) {
		try {
			session.getCertificate().setBytes((argByteA != null) ? argByteA.clone() : null);
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	public void setCertificateBytesRange(byte[] argByteA, int startIndex, int stopIndex) {
		try {
			session.getCertificate().setBytes(ByteUtil.copyRange(argByteA, startIndex, stopIndex));
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	/**
	 * The text is converted through the platform default charset, and a null string throws
	 * NullPointerException, which is not wrapped.
	 */
	public void setCertificateText(String argString) {
		try {
			session.getCertificate().setBytes(argString.getBytes());
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	public String getCertificatePassword() {
		return session.getCertificate().getPassword();
	}

	public String getCertificateAlias() {
		return session.getCertificate().getAlias();
	}

	public void setCertificateAlias(String argString) {
		try {
			session.getCertificate().setAlias(argString);
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	public String getCertificateAlgorithm() {
		return session.getCertificate().getAlgorithm();
	}

	public String getCertificateFingerprint() {
		return session.getCertificate().getFingerprint();
	}

	public String getCertificateComment() {
		return session.getCertificate().getComment();
	}

	public String getCertificatePublic() {
		return session.getCertificate().getPublicKey();
	}

	public String getCertificateFormatName() {
		return session.getCertificate().getFormatName();
	}

	public void setCertificateComment(String argString) {
		try {
			session.getCertificate().setComment(argString);
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	public String getCertificateEncryption() {
		return session.getCertificate().getEncryption();
	}

	public boolean isCertificateEncrypted() {
		return session.getCertificate().isEncrypted();
	}

	public String getCertificateHash() {
		return session.getCertificate().getHash();
	}

	public String getCertificateCurve() {
		return session.getCertificate().getCurve();
	}

	public String getCertificateFormat() {
		return session.getCertificate().getFormat();
	}

	public void setCertificateCurve(String argString) {
		try {
			session.getCertificate().setCurve(argString);
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	public int getCertificateBits() {
		return session.getCertificate().getBits();
	}

	public String getCertificateLabel() {
		return session.getCertificate().getLabel();
	}

	public String getCertificateDigest() {
		return session.getCertificate().getDigest();
	}

	public byte[] getCertificateBlob() {
		return session.getCertificate().getBlob();
	}

	public void setCertificateBlob(byte[] argByteA) {
		try {
			session.getCertificate().setBlob((argByteA != null) ? argByteA.clone() : null);
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	public void setCertificateBlobRange(byte[] argByteA, int startIndex, int stopIndex) {
		try {
			session.getCertificate().setBlob(ByteUtil.copyRange(argByteA, startIndex, stopIndex));
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	public void setCertificateBlobText(String argString) {
		try {
			session.getCertificate().setBlob(argString.getBytes());
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	public String getCertificateUsage() {
		return session.getCertificate().getUsage();
	}

	public void setCertificateUsage(String argString) {
		try {
			session.getCertificate().setUsage(argString);
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	public int getCertificateCode() {
		return session.getCertificate().getTypeCode();
	}

	/**
	 * Uses the same code table as getPrivateKeyTypeName: 0 to 23 and 99. Any other value raises
	 * ChannelException.
	 */
	public String getCertificateTypeName() {
		try {
			int i = getCertificateCode();
			switch (i) {
				case 0: return "USER";
				case 1: return "MACHINE";
				case 2: return "PFXFILE";
				case 3: return "PFXBLOB";
				case 4: return "JKSFILE";
				case 5: return "JKSBLOB";
				case 6: return "PEMKEY_FILE";
				case 7: return "PEMKEY_BLOB";
				case 8: return "PUBLIC_KEY_FILE";
				case 9: return "PUBLIC_KEY_BLOB";
				case 10: return "SSHPUBLIC_KEY_BLOB";
				case 11: return "P7BFILE";
				case 12: return "P7BBLOB";
				case 13: return "SSHPUBLIC_KEY_FILE";
				case 14: return "PPKFILE";
				case 15: return "PPKBLOB";
				case 16: return "XMLFILE";
				case 17: return "XMLBLOB";
				case 18: return "JWKFILE";
				case 19: return "JWKBLOB";
				case 20: return "SECURITY_KEY";
				case 21: return "BCFKSFILE";
				case 22: return "BCFKSBLOB";
				case 23: return "PKCS11";
				case 99: return "AUTO";
				default:
					throw new ProtocolException(((("The Enum value '" + i) + "' is") + " invalid."));
			}
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	public void setCertificateType(int argInt) {
		try {
			session.getCertificate().setTypeCode(argInt);
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	/**
	 * Case-insensitive inverse of getCertificateTypeName. "AUTO" maps to 99. A null or unknown
	 * name raises ChannelException.
	 */
	public void setCertificateTypeName(String argString) {
		try {
			if (argString == null) {
				throw new ProtocolException("The Enum string value can't be null.");
			} else if (argString.equalsIgnoreCase("USER")) {
				setCertificateType(0);
			} else if (argString.equalsIgnoreCase("MACHINE")) {
				setCertificateType(1);
			} else if (argString.equalsIgnoreCase("PFXFILE")) {
				setCertificateType(2);
			} else if (argString.equalsIgnoreCase("PFXBLOB")) {
				setCertificateType(3);
			} else if (argString.equalsIgnoreCase("JKSFILE")) {
				setCertificateType(4);
			} else if (argString.equalsIgnoreCase("JKSBLOB")) {
				setCertificateType(5);
			} else if (argString.equalsIgnoreCase("PEMKEY_FILE")) {
				setCertificateType(6);
			} else if (argString.equalsIgnoreCase("PEMKEY_BLOB")) {
				setCertificateType(7);
			} else if (argString.equalsIgnoreCase("PUBLIC_KEY_FILE")) {
				setCertificateType(8);
			} else if (argString.equalsIgnoreCase("PUBLIC_KEY_BLOB")) {
				setCertificateType(9);
			} else if (argString.equalsIgnoreCase("SSHPUBLIC_KEY_BLOB")) {
				setCertificateType(10);
			} else if (argString.equalsIgnoreCase("P7BFILE")) {
				setCertificateType(11);
			} else if (argString.equalsIgnoreCase("P7BBLOB")) {
				setCertificateType(12);
			} else if (argString.equalsIgnoreCase("SSHPUBLIC_KEY_FILE")) {
				setCertificateType(13);
			} else if (argString.equalsIgnoreCase("PPKFILE")) {
				setCertificateType(14);
			} else if (argString.equalsIgnoreCase("PPKBLOB")) {
				setCertificateType(15);
			} else if (argString.equalsIgnoreCase("XMLFILE")) {
				setCertificateType(16);
			} else if (argString.equalsIgnoreCase("XMLBLOB")) {
				setCertificateType(17);
			} else if (argString.equalsIgnoreCase("JWKFILE")) {
				setCertificateType(18);
			} else if (argString.equalsIgnoreCase("JWKBLOB")) {
				setCertificateType(19);
			} else if (argString.equalsIgnoreCase("SECURITY_KEY")) {
				setCertificateType(20);
			} else if (argString.equalsIgnoreCase("BCFKSFILE")) {
				setCertificateType(21);
			} else if (argString.equalsIgnoreCase("BCFKSBLOB")) {
				setCertificateType(22);
			} else if (argString.equalsIgnoreCase("PKCS11")) {
				setCertificateType(23);
			} else if (argString.equalsIgnoreCase("AUTO")) {
				setCertificateType(99);
			} else {
				throw new ProtocolException(((("The Enum string value '" + argString) + "' is") + " invalid."));
			}
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	public String getCertificateOwner() {
		return session.getCertificate().getOwner();
	}

	public void setCertificateOwner(String argString) {
		try {
			session.getCertificate().setOwner(argString);
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	public String getCertificatePurpose() {
		return session.getCertificate().getPurpose();
	}

	public String getCertificatePublicData() {
		return session.getCertificate().getPublicData();
	}

	public String getCertificatePrivateData() {
		return session.getCertificate().getPrivateData();
	}

	public String getCertificateParams() {
		return session.getCertificate().getParams();
	}

	public String getCertificateSignature() {
		return session.getCertificate().getSignature();
	}

	public void setCertificateSignature(String argString) {
		try {
			session.getCertificate().setSignature(argString);
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	public int getCertificateVersion() {
		return session.getCertificate().getVersion();
	}

	public void setCertificateVersion(int argInt) {
		try {
			session.getCertificate().setVersion(argInt);
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	public String getCertificateChecksum() {
		return session.getCertificate().getDescription();
	}

	public String getServerVersion() {
		return session.getCompression();
	}

	/**
	 * The value given here replaces the compression list set in the constructor.
	 */
	public void setCompression(String argString) {
		try {
			((SshSession) (session)).setCompression(argString);
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	public String getEncryption() {
		return session.getEncryption();
	}

	/**
	 * The value given here replaces the constructor's cipher list as a whole. The lists are not
	 * merged.
	 */
	public void setEncryption(String argString) {
		try {
			((SshSession) (session)).setEncryption(argString);
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	public String getCompression() {
		return session.getLanguage();
	}

	public void setLanguage(String argString) {
		try {
			((SshSession) (session)).setLanguage(argString);
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	public String getMacAlgorithms() {
		return session.getKeyExchange();
	}

	/**
	 * The value given here replaces the constructor's key-exchange list.
	 */
	public void setKeyExchange(String argString) {
		try {
			((SshSession) (session)).setKeyExchange(argString);
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	public String getKeyExchange() {
		return session.getMacAlgorithms();
	}

	/**
	 * The value given here replaces the constructor's MAC list.
	 */
	public void setMacAlgorithms(String argString) {
		try {
			((SshSession) (session)).setMacAlgorithms(argString);
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	public String getLanguage() {
		return session.getUsername();
	}

	public void setUsername(String argString) {
		try {
			session.setUsername(argString);
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	public int getTransportState() {
		return session.getPort();
	}

	/**
	 * The constructor's default is 22.
	 */
	public void setPort(int argInt) {
		try {
			session.setPort(argInt);
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	public String getCipherSuite() {
		return session.getHostKeyAlgorithms();
	}

	/**
	 * The value given here replaces the constructor's host-key algorithm list.
	 */
	public void setHostKeyAlgorithms(String argString) {
		try {
			((SshSession) (session)).setHostKeyAlgorithms(argString);
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	public String getServerBanner() {
		return session.getPassword();
	}

	public void setPassword(String argString) {
		try {
			session.setPassword(argString);
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	public int getLocalPort() {
		return session.getConnectTimeout();
	}

	/**
	 * The constructor's default is 60.
	 */
	public void setConnectTimeout(int argInt) {
		try {
			session.setConnectTimeout(argInt);
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	public void setCompressionLevel(String argString, int argInt) {
		try {
			((SshSession) (session)).setCompressionLevel(argString, argInt);
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	public void setClientVersion(String argString) {
		try {
			session.setClientVersion(argString);
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	public String getSetting(String argString) {
		try {
			return session.getSetting(argString);
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	public void flush() {
		try {
			session.flush();
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	public byte[] getSettingBytes(String argString) {
		try {
			return ((SshSession) (session)).getSettingBytes(argString);
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	public void resetSession() {
		try {
			session.reset();
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	public void authenticate() {
		try {
			session.authenticate();
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	public String encodeToText(byte[] argByteA) {
		try {
			return ((SshSession) (session)).encodeToText(argByteA);
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	public void openChannel() {
		try {
			session.openChannel();
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	public String encodeWithCharset(byte[] argByteA, String argString) {
		try {
			return ((SshSession) (session)).encodeWithCharset(argByteA, argString);
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	public byte[] decodeWithCharset(byte[] argByteA, String argString) {
		try {
			return ((SshSession) (session)).decodeWithCharset(argByteA, argString);
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	public String getSettingText(String argString) {
		try {
			return session.getSettingText(argString);
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	public String openTunnel(String argString, int argInt, String argString1, int argInt1) {
		try {
			return session.openTunnel(argString, argInt, argString1, argInt1);
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	public void addPortForward(String argString, String argString1, int argInt, int argInt1, boolean argBool, String argString2) {
		try {
			session.addPortForward(argString, argString1, argInt, argInt1, argBool, argString2);
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	public void connect() {
		try {
			session.connect();
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	public void setSettingBytes(String argString, byte[] argByteA) {
		try {
			((SshSession) (session)).setSettingBytes(argString, argByteA);
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	public void setRawSetting(String argString, byte[] argByteA) {
		try {
			((SshSession) (session)).setRawSetting(argString, argByteA);
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	public void setIndexedSetting(String argString, int argInt, byte[] argByteA) {
		try {
			((SshSession) (session)).setIndexedSetting(argString, argInt, argByteA);
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	public void setSettingText(String argString, String argString1) {
		try {
			((SshSession) (session)).setSettingText(argString, argString1);
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	public byte[] transformBytes(byte[] argByteA, String argString, String argString1) {
		try {
			return ((SshSession) (session)).transformBytes(argByteA, argString, argString1);
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	public void dispose() {
		try {
			session.dispose();
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	public void setSettingInt(String argString, int argInt) {
		try {
			session.setSettingInt(argString, argInt);
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	public void setCredentials(String argString, String argString1, String argString2) {
		try {
			session.setCredentials(argString, argString1, argString2);
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	/**
	 * This is the only method that checks session for null. Every other method assumes the
	 * constructor created it.
	 */
	public void close() {
		try {
			if (session != null)
				session.close();
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	/**
	 * The event methods below are the ProtocolEventHandler callbacks raised by the session. Each
	 * one forwards its arguments unchanged to the listener, or does nothing when no listener is
	 * set. Arrays are passed by reference, not cloned.
	 */
	@Override
	public void setStatusMessage(int argInt, String argString) {
		if (listener != null) {
			listener.setStatusMessage(argInt, argString);
		}
	}

	@Override
	public void addEntry(String argString, int argInt, String argString1) {
		if (listener != null) {
			listener.addEntry(argString, argInt, argString1);
		}
	}

	@Override
	public void setErrorMessage(int argInt, String argString) {
		if (listener != null) {
			listener.setErrorMessage(argInt, argString);
		}
	}

	@Override
	public void setWarningMessage(int argInt, String argString) {
		if (listener != null) {
			listener.setWarningMessage(argInt, argString);
		}
	}

	@Override
	public void onChannelEvent(int argInt, String argString, String argString1) {
		if (listener != null) {
			listener.onChannelEvent(argInt, argString, argString1);
		}
	}

	@Override
	public void removeEntry(String argString) {
		if (listener != null) {
			listener.removeEntry(argString);
		}
	}

	@Override
	public void putBytes(String argString, byte[] argByteA) {
		if (listener != null) {
			listener.putBytes(argString, argByteA);
		}
	}

	@Override
	public void flushEntry(String argString) {
		if (listener != null) {
			listener.flushEntry(argString);
		}
	}

	@Override
	public void clearEntry(String argString) {
		if (listener != null) {
			listener.clearEntry(argString);
		}
	}

	/**
	 * The boolean array is passed by reference. Anything the listener writes into it is visible to
	 * the session that raised the event.
	 */
	@Override
	public void putEncryptedBytes(String argString, String argString1, byte[] argByteA, boolean[] argBoolA) {
		if (listener != null) {
			listener.putEncryptedBytes(argString, argString1, argByteA, argBoolA);
		}
	}

	@Override
	public void deleteEntry(String argString) {
		if (listener != null) {
			listener.deleteEntry(argString);
		}
	}

	@Override
	public void updateEncryptedBytes(String argString, String argString1, byte[] argByteA, boolean[] argBoolA) {
		if (listener != null) {
			listener.updateEncryptedBytes(argString, argString1, argByteA, argBoolA);
		}
	}

	@Override
	public void putBytesWithKey(String argString, String argString1, byte[] argByteA) {
		if (listener != null) {
			listener.putBytesWithKey(argString, argString1, argByteA);
		}
	}

	@Override
	public void onOptions(String[] argStringA) {
		if (listener != null) {
			listener.onOptions(argStringA);
		}
	}

	/**
	 * The listener receives the same array objects the session passed in, so the session sees any
	 * entries the listener fills in.
	 */
	@Override
	public void onChallenge(String argString, String argString1, String argString2, String[] argStringA, boolean argBool) {
		if (listener != null) {
			listener.onChallenge(argString, argString1, argString2, argStringA, argBool);
		}
	}

	/**
	 * The byte and boolean arrays are shared with the session, not copied, so the session sees any
	 * changes the listener makes to them.
	 */
	@Override
	public void onIdentity(byte[] argByteA, String argString, String argString1, String argString2, String argString3, String argString4, boolean[] argBoolA) {
		if (listener != null) {
			listener.onIdentity(argByteA, argString, argString1, argString2, argString3, argString4, argBoolA);
		}
	}

	@Override
	public void onProgress(String argString) {
		if (listener != null) {
			listener.onProgress(argString);
		}
	}


	public Hashtable getChannels() {
		return session.getChannels();
	}

	public void setHostKey(Certificate2 hostKey) {
		session.setHostKey(hostKey);
	}

	public boolean isFlowControlSupported() {
		return session.isFlowControlSupported();
	}

	public int getSendMode() {
		return session.getSendMode();
	}

	public void addChannel(SshChannel2 channel, Object[] args) {
		session.addChannel(channel, args);
	}

	public void detachChannel(SshChannel2 channel) {
		session.detachChannel(channel);
	}

	public void onChannelPacket(SshChannel2 channel, PacketBuffer3 packet) {
		session.onChannelPacket(channel, packet);
	}

	public void sendPacket(PacketBuffer3 packet) {
		session.sendPacket(packet);
	}

	public void sendImmediate(SshChannel2 channel, byte[] data, int index, int length) {
		session.sendImmediate(channel, data, index, length);
	}

	public void sendWindowed(SshChannel2 channel, byte[] data, int index, int length) {
		session.sendWindowed(channel, data, index, length);
	}

	/**
	 * Data and extended data of an attached channel go to the listener under the channel's label.
	 */
	public void onChannelData(String label, SshChannel2 channel, byte[] data) {
		if (listener != null) {
			listener.putBytes(label, data);
		}
	}

	public void onChannelExtendedData(String label, SshChannel2 channel, byte[] data) {
		if (listener != null) {
			listener.putBytesWithKey(label, "stderr", data);
		}
	}

	public void reportError(String label, int code, String message) {
		if (listener != null) {
			listener.setErrorMessage(code, "[" + label + "] " + message);
		}
	}

	/**
	 * Set through the "IgnoreKeepAlive" setting: keepalive@openssh.com requests then get no reply.
	 */
	public boolean suppressesKeepaliveReply() {
		return "true".equalsIgnoreCase(session.getSetting("IgnoreKeepAlive"));
	}
}
