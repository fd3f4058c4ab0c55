/*
 * Wraps a ChannelManager behind a flat getter/setter surface for an SSH client and relays the
 * manager's events to an optional listener. The constructor builds the manager with this object as
 * its event handler and loads default algorithm lists, port, timeouts and auth method while the
 * manager's initializing flag is raised. Most setters forward to the manager, to its firewall
 * settings or to its private-key or certificate objects, and rethrow any ProtocolException as
 * ChannelException. Integer codes for proxy type, key type and auth method are turned into names
 * and back by matching switch and if-chains. Channels reach the manager through the SshSession
 * methods near the end, whose data and errors go to the listener.
 */
package JalraTor;

import java.util.Hashtable;

public class SshClient implements ProtocolEventHandler, SshSession {

	public static final int CODE_A = 0;

	public static final int CODE_B = 1;

	public static final int CODE_C = 2;

	public static final int CODE_D = 3;

	public static final int CODE_E = 4;

	public static final int CODE_F = 5;

	public static final int CODE_G = 6;

	public static final int CODE_H = 7;

	/**
	 * The manager that holds every setting and does the protocol work; created once in the
	 * constructor and used by nearly every method without a null check, except close().
	 */
	private ChannelManager session = null;

	/**
	 * Receiver of forwarded events; may be null, in which case each callback below does nothing.
	 * Replaceable at any time through setListener.
	 */
	private ProtocolEventHandler listener = null;

	/**
	 * The lock that attached channels synchronise on.
	 */
	public final Object syncRoot = new Object();

	/**
	 * Builds a client with no listener and no context, so events are dropped until setListener is
	 * called.
	 */
	public SshClient() {
		this(null);
	}

	/**
	 * Builds a client with the given listener and no separate context, so the manager gets this
	 * object as its context.
	 */
	public SshClient(ProtocolEventHandler eventListener) {
		this(eventListener, null);
	}

	/**
	 * Creates the manager and applies the defaults. A null context is replaced by this object
	 * before it reaches the manager, so the manager always receives a non-null context.
	 */
	public SshClient(ProtocolEventHandler eventListener, Object context) {
		listener = eventListener;
		try {
			// The manager receives this object as its event handler, so every callback it raises
			// passes through the forwarding methods below and then reaches the listener, if one is
			// set.
			session = new ChannelManager(this, (context == null) ? this : context);
			// flag is raised while the default settings below are applied
			session.initializing = true;
			// Defaults start here: the manager is switched off, the read timeout is zero and the
			// auth method is code 2, which getAuthMethodName reports as "PASSWORD".
			session.setEnabled(false);
			session.setReadTimeout(0);
			session.setAuthMethod(2);
			((SshSession) (session)).setCompression("none,zlib");
			((SshSession) (session)).setEncryption("aes256-ctr,aes192-ctr,aes128-ctr,aes256-cbc,aes192-cbc,aes128-cbc,3des-ctr,3des-cbc,blowfish-cbc,arcfour256,arcfour128,arcfour,cast128-cbc,aes256-gcm@openssh.com,aes128-gcm@openssh.com,chacha20-poly1305@openssh.com");
			((SshSession) (session)).setLanguage("");
			((SshSession) (session)).setKeyExchange("curve25519-sha256,curve25519-sha256@libssh.org,diffie-hellman-group-exchange-sha256,diffie-hellman-group14-sha256,diffie-hellman-group16-sha512,diffie-hellman-group18-sha512,ecdh-sha2-nistp256,ecdh-sha2-nistp384,ecdh-sha2-nistp521,diffie-hellman-group-exchange-sha1,diffie-hellman-group14-sha1,diffie-hellman-group1-sha1,gss-group14-sha256-toWM5Slw5Ew8Mqkay+al2g==,gss-group16-sha512-toWM5Slw5Ew8Mqkay+al2g==,gss-nistp256-sha256-toWM5Slw5Ew8Mqkay+al2g==,gss-curve25519-sha256-toWM5Slw5Ew8Mqkay+al2g==,gss-group14-sha1-toWM5Slw5Ew8Mqkay+al2g==,gss-gex-sha1-toWM5Slw5Ew8Mqkay+al2g==");
			((SshSession) (session)).setMacAlgorithms("hmac-sha2-256,hmac-sha2-512,hmac-sha1,hmac-md5,hmac-ripemd160,hmac-sha1-96,hmac-md5-96,hmac-sha2-256-96,hmac-sha2-512-96,hmac-ripemd160-96,hmac-sha2-256-etm@openssh.com,hmac-sha2-512-etm@openssh.com,umac-64@openssh.com,umac-64-etm@openssh.com,umac-128@openssh.com,umac-128-etm@openssh.com");
			session.setUsername("");
			// Port 22 is the standard SSH port; setPort can change it before connecting.
			session.setPort(22);
			((SshSession) (session)).setHostKeyAlgorithms("ssh-ed25519,ecdsa-sha2-nistp256,ecdsa-sha2-nistp384,ecdsa-sha2-nistp521,rsa-sha2-256,rsa-sha2-512,ssh-rsa,ssh-ed448,ssh-dss,x509v3-sign-rsa,x509v3-sign-dss");
			session.setPassword("");
			// The catch below is empty, so if any default setter throws, the defaults after it are
			// not applied and the constructor still returns normally.
			session.setConnectTimeout(60);
		} catch (ProtocolException e) {
		}
		// Sits outside the try so the initializing flag is lowered on both the normal path and the
		// swallowed-exception path.
		session.initializing = false;
	}

	/**
	 * Replaces the listener; passing null silences all forwarded events from then on.
	 */
	public void setListener(ProtocolEventHandler eventListener) {
		listener = eventListener;
	}

	/**
	 * Snapshot of the current option keys as an array; keys added or removed later do not change
	 * the returned array.
	 */
	public Object[] getOptionKeys() {
		return session.getOptions().keySet().toArray();
	}

	/**
	 * Lets a caller test for a key before using the option methods below, which dereference the
	 * looked-up SshChannel without checking it for null.
	 */
	public boolean hasOption(String key) {
		return session.getOptions().containsKey(key);
	}

	/**
	 * Each option value is an SshChannel; this reads its channel type as the option's string
	 * value.
	 */
	public String getOption(Object key) {
		return ((SshChannel) (session.getOptions().get(key)))
				.getChannelType();
	}

	/**
	 * Writes a copy of the caller's array to the option channel, so later changes to the caller's
	 * array do not reach it; null is passed through as null.
	 */
	public void setOptionBytes(Object key, byte[] value) {
		try {
			((SshChannel) (session.getOptions().get(key)))
					.write((value != null) ? value.clone() : null);
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	/**
	 * Writes only the slice that ByteUtil.copyRange returns for startIndex and stopIndex.
	 */
	public void setOptionBytesRange(Object key, byte[] value, int startIndex, int stopIndex) {
		try {
			((SshChannel) (session.getOptions().get(key)))
					.write(ByteUtil.copyRange(value, startIndex, stopIndex));
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	/**
	 * Converts the text with String.getBytes(), which uses the platform default charset; a null
	 * value throws NullPointerException before the channel is reached.
	 */
	public void setOptionText(Object key, String value) {
		try {
			((SshChannel) (session.getOptions().get(key)))
					.write(value.getBytes());
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	/**
	 * Reports the option channel's isIdle() as the option's enabled state.
	 */
	public boolean isOptionEnabled(Object key) {
		return ((SshChannel) (session.getOptions().get(key)))
				.isIdle();
	}

	/**
	 * The integer value of an option is its channel's packet length, and setOptionInt writes the
	 * same property.
	 */
	public int getOptionInt(Object key) {
		return ((SshChannel) (session.getOptions().get(key)))
				.getPacketLength();
	}

	public void setOptionInt(Object key, int value) {
		try {
			((SshChannel) (session.getOptions().get(key)))
					.setPacketLength(value);
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	/**
	 * The text value of an option is its channel's label.
	 */
	public String getOptionText(Object key) {
		return ((SshChannel) (session.getOptions().get(key)))
				.getLabel();
	}

	public boolean isConnected() {
		return session.isConnected();
	}

	/**
	 * Each setter below follows the same pattern: a ProtocolException from the manager is rethrown
	 * as ChannelException, which these methods throw without declaring it.
	 */
	public void setLogging(boolean logging) {
		try {
			session.setLogging(logging);
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	/**
	 * Removes the firewall settings by passing null, while resetAuthenticator installs a fresh
	 * FirewallSettings; the proxy accessors below read getFirewallSettings() without a null check.
	 */
	public void clearAuthenticator() {
		try {
			session.setFirewallSettings((FirewallSettings) null);
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	/**
	 * Replaces any proxy configuration with a new FirewallSettings object, discarding host, port,
	 * user and password set earlier.
	 */
	public void resetAuthenticator() {
		try {
			session.setFirewallSettings(new FirewallSettings());
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	/**
	 * All proxy getters and setters work on whatever object getFirewallSettings() returns at the
	 * time of the call.
	 */
	public boolean isProxyEnabled() {
		return session.getFirewallSettings().isFirewallEnabledFlag();
	}

	public void setProxyEnabled(boolean value) {
		try {
			session.getFirewallSettings().setFirewallEnabled(value);
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	/**
	 * Returns the raw proxy type code; getProxyTypeName maps it to a name.
	 */
	public int getProxyType() {
		return session.getFirewallSettings().getType();
	}

	/**
	 * Maps the code to its name, for example 3 gives "SOCKS5" and 10 gives "SOCKS4A". Codes 4 to
	 * 9, and any other code not listed, reach the default branch and come back as
	 * ChannelException.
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
					// The ProtocolException thrown here is caught by the enclosing catch and
					// rethrown wrapped, so callers only ever see ChannelException.
					throw new ProtocolException(((("The Enum value '" + i) + "' is") + " invalid."));
			}
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	/**
	 * Stores the code as given; the name mapping is not consulted, so only getProxyTypeName
	 * reports an unlisted code as invalid.
	 */
	public void setProxyType(int value) {
		try {
			session.getFirewallSettings().setType(value);
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	/**
	 * Inverse of getProxyTypeName, matched without regard to case: "socks4a" and "SOCKS4A" both
	 * set code 10. Null or an unknown name raises ChannelException and leaves the type unchanged.
	 */
	public void setProxyTypeName(String value) {
		try {
			if (value == null) {
				throw new ProtocolException("The Enum string value can't be null.");
			} else if (value.equalsIgnoreCase("NONE")) {
				setProxyType(0);
			} else if (value.equalsIgnoreCase("TUNNEL")) {
				setProxyType(1);
			} else if (value.equalsIgnoreCase("SOCKS4")) {
				setProxyType(2);
			} else if (value.equalsIgnoreCase("SOCKS5")) {
				setProxyType(3);
			} else if (value.equalsIgnoreCase("SOCKS4A")) {
				setProxyType(10);
			} else {
				throw new ProtocolException(((("The Enum string value '" + value) + "' is") + " invalid."));
			}
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	/**
	 * Proxy host, user, port and password are read from and written to the same firewall settings
	 * object, so clearAuthenticator or resetAuthenticator discards them all at once.
	 */
	public String getProxyHost() {
		return session.getFirewallSettings().getHost();
	}

	public void setProxyHost(String value) {
		try {
			session.getFirewallSettings().setHost(value);
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	public String getProxyUser() {
		return session.getFirewallSettings().getUser();
	}

	public void setProxyUser(String value) {
		try {
			session.getFirewallSettings().setUser(value);
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	public int getProxyPort() {
		return session.getFirewallSettings().getPort();
	}

	public void setProxyPort(int port) {
		try {
			session.getFirewallSettings().setPort(port);
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	public String getProxyPassword() {
		return session.getFirewallSettings().getPassword();
	}

	public void setProxyPassword(String password) {
		try {
			session.getFirewallSettings().setPassword(password);
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	/**
	 * The remote banner can be both read and set; setRemoteBanner passes the value to the manager.
	 */
	public String getRemoteBanner() {
		return session.getRemoteBanner();
	}

	public void setRemoteBanner(String remoteBanner) {
		try {
			session.setRemoteBanner(remoteBanner);
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	/**
	 * Read timeout is zero right after construction, because the constructor sets it so.
	 */
	public int getReadTimeout() {
		return session.getReadTimeout();
	}

	public void setReadTimeout(int readTimeout) {
		try {
			session.setReadTimeout(readTimeout);
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	/**
	 * Removes the key by handing the manager null, while resetKey hands it an empty Certificate2.
	 */
	public void clearKey() {
		try {
			session.setKey((Certificate2) null);
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	public void resetKey() {
		try {
			session.setKey(new Certificate2());
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	/**
	 * Builds the key from an encoded string, and the manager stores the resulting Certificate2.
	 */
	public void setKeyText(String encoded) {
		try {
			session.setKey(new Certificate2(encoded));
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	/**
	 * Copies the encoded array before building the Certificate2, so later changes to the caller's
	 * array do not affect the stored key; null is passed on as null.
	 */
	public void setKeyBytes(byte[] encoded) {
		try {
			session.setKey(new Certificate2((encoded != null) ? encoded.clone() : null));
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	/**
	 * Builds the key from a store type, a store location given as a string, the store password and
	 * a subject; the type codes are those listed in getPrivateKeyTypeName.
	 */
	public void setKeyParts(int storeType, String store, String storePassword, String subject) {
		try {
			session.setKey(new Certificate2(storeType, store, storePassword, subject));
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	/**
	 * Same as setKeyParts with an extra password for the key itself.
	 */
	public void setKeyPartsPassphrase(int storeType, String store, String storePassword, String subject, String keyPassword) {
		try {
			session.setKey(new Certificate2(storeType, store, storePassword, subject, keyPassword));
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	/**
	 * Store given as a string, key given as encoded bytes, which are copied first.
	 */
	public void setKeyPartsBytes(int storeType, String store, String storePassword, byte[] encoded) {
		try {
			session.setKey(new Certificate2(storeType, store, storePassword, (encoded != null) ? encoded.clone() : null));
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	/**
	 * Store given as bytes, which are copied before use, and key selected by subject.
	 */
	public void setKeyBytesParts(int storeType, byte[] store, String storePassword, String subject) {
		try {
			session.setKey(new Certificate2(storeType, (store != null) ? store.clone() : null, storePassword, subject));
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	/**
	 * Byte-array store with subject and a separate key password; the store array is copied.
	 */
	public void setKeyBytesPartsPassphrase(int storeType, byte[] store, String storePassword, String subject, String keyPassword) {
		try {
			session.setKey(new Certificate2(storeType, (store != null) ? store.clone() : null, storePassword, subject, keyPassword));
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	/**
	 * Both the store and the encoded key are bytes, and each is copied independently so either may
	 * be null.
	 */
	public void setKeyBytesPair(int storeType, byte[] store, String storePassword, byte[] encoded) {
		try {
			session.setKey(new Certificate2(storeType, (store != null) ? store.clone() : null, storePassword, (encoded != null) ? encoded.clone() : null));
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	/**
	 * The private-key accessors all go through getPrivateKey() on each call and do no null check
	 * of their own.
	 */
	public String getPrivateKeyPath() {
		return session.getPrivateKey().getPath();
	}

	public byte[] getPrivateKeyBytes() {
		return session.getPrivateKey().getBytes();
	}

	/**
	 * Stores a copy of the caller's bytes as the private key's content; null is passed on as null.
	 */
	public void setPrivateKeyBytes(byte[] bytes) {
		try {
			session.getPrivateKey().setBytes((bytes != null) ? bytes.clone() : null);
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	/**
	 * Stores only the slice that ByteUtil.copyRange returns for the given indices.
	 */
	public void setPrivateKeyBytesRange(byte[] bytes, int startIndex, int stopIndex) {
		try {
			session.getPrivateKey().setBytes(ByteUtil.copyRange(bytes, startIndex, stopIndex));
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	/**
	 * Encodes the text with the platform default charset; a null value throws NullPointerException
	 * rather than ChannelException.
	 */
	public void setPrivateKeyText(String value) {
		try {
			session.getPrivateKey().setBytes(value.getBytes());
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

	public void setPrivateKeyAlias(String alias) {
		try {
			session.getPrivateKey().setAlias(alias);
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

	public void setPrivateKeyComment(String comment) {
		try {
			session.getPrivateKey().setComment(comment);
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

	public void setPrivateKeyCurve(String curve) {
		try {
			session.getPrivateKey().setCurve(curve);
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

	/**
	 * Copies the caller's array before setting it as the private key's blob.
	 */
	public void setPrivateKeyBlob(byte[] blob) {
		try {
			session.getPrivateKey().setBlob((blob != null) ? blob.clone() : null);
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	/**
	 * Sets the blob to the slice that ByteUtil.copyRange returns for the given indices.
	 */
	public void setPrivateKeyBlobRange(byte[] blob, int startIndex, int stopIndex) {
		try {
			session.getPrivateKey().setBlob(ByteUtil.copyRange(blob, startIndex, stopIndex));
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	/**
	 * Sets the blob from text encoded with the platform default charset.
	 */
	public void setPrivateKeyBlobText(String value) {
		try {
			session.getPrivateKey().setBlob(value.getBytes());
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	public String getPrivateKeyUsage() {
		return session.getPrivateKey().getUsage();
	}

	public void setPrivateKeyUsage(String usage) {
		try {
			session.getPrivateKey().setUsage(usage);
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	/**
	 * Raw type code of the private key; getPrivateKeyTypeName turns it into a name.
	 */
	public int getPrivateKeyCode() {
		return session.getPrivateKey().getTypeCode();
	}

	/**
	 * Maps codes 0 to 23 and 99 to names, for example 14 gives "PPKFILE" and 99 gives "AUTO".
	 * Codes 24 to 98, and any other value, come back as ChannelException.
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

	/**
	 * Stores the code without checking it against the name table.
	 */
	public void setPrivateKeyType(int typeCode) {
		try {
			session.getPrivateKey().setTypeCode(typeCode);
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	/**
	 * Case-insensitive inverse of getPrivateKeyTypeName: "pemkey_file" sets code 6. The chain is
	 * checked top to bottom and stops at the first match; null or an unknown name raises
	 * ChannelException.
	 */
	public void setPrivateKeyTypeName(String value) {
		try {
			if (value == null) {
				throw new ProtocolException("The Enum string value can't be null.");
			} else if (value.equalsIgnoreCase("USER")) {
				setPrivateKeyType(0);
			} else if (value.equalsIgnoreCase("MACHINE")) {
				setPrivateKeyType(1);
			} else if (value.equalsIgnoreCase("PFXFILE")) {
				setPrivateKeyType(2);
			} else if (value.equalsIgnoreCase("PFXBLOB")) {
				setPrivateKeyType(3);
			} else if (value.equalsIgnoreCase("JKSFILE")) {
				setPrivateKeyType(4);
			} else if (value.equalsIgnoreCase("JKSBLOB")) {
				setPrivateKeyType(5);
			} else if (value.equalsIgnoreCase("PEMKEY_FILE")) {
				setPrivateKeyType(6);
			} else if (value.equalsIgnoreCase("PEMKEY_BLOB")) {
				setPrivateKeyType(7);
			} else if (value.equalsIgnoreCase("PUBLIC_KEY_FILE")) {
				setPrivateKeyType(8);
			} else if (value.equalsIgnoreCase("PUBLIC_KEY_BLOB")) {
				setPrivateKeyType(9);
			} else if (value.equalsIgnoreCase("SSHPUBLIC_KEY_BLOB")) {
				setPrivateKeyType(10);
			} else if (value.equalsIgnoreCase("P7BFILE")) {
				setPrivateKeyType(11);
			} else if (value.equalsIgnoreCase("P7BBLOB")) {
				setPrivateKeyType(12);
			} else if (value.equalsIgnoreCase("SSHPUBLIC_KEY_FILE")) {
				setPrivateKeyType(13);
			} else if (value.equalsIgnoreCase("PPKFILE")) {
				setPrivateKeyType(14);
			} else if (value.equalsIgnoreCase("PPKBLOB")) {
				setPrivateKeyType(15);
			} else if (value.equalsIgnoreCase("XMLFILE")) {
				setPrivateKeyType(16);
			} else if (value.equalsIgnoreCase("XMLBLOB")) {
				setPrivateKeyType(17);
			} else if (value.equalsIgnoreCase("JWKFILE")) {
				setPrivateKeyType(18);
			} else if (value.equalsIgnoreCase("JWKBLOB")) {
				setPrivateKeyType(19);
			} else if (value.equalsIgnoreCase("SECURITY_KEY")) {
				setPrivateKeyType(20);
			} else if (value.equalsIgnoreCase("BCFKSFILE")) {
				setPrivateKeyType(21);
			} else if (value.equalsIgnoreCase("BCFKSBLOB")) {
				setPrivateKeyType(22);
			} else if (value.equalsIgnoreCase("PKCS11")) {
				setPrivateKeyType(23);
			} else if (value.equalsIgnoreCase("AUTO")) {
				setPrivateKeyType(99);
			} else {
				throw new ProtocolException(((("The Enum string value '" + value) + "' is") + " invalid."));
			}
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	public String getPrivateKeyOwner() {
		return session.getPrivateKey().getOwner();
	}

	public void setPrivateKeyOwner(String owner) {
		try {
			session.getPrivateKey().setOwner(owner);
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

	public void setPrivateKeySignature(String signature) {
		try {
			session.getPrivateKey().setSignature(signature);
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	public int getPrivateKeyVersion() {
		return session.getPrivateKey().getVersion();
	}

	public void setPrivateKeyVersion(int version) {
		try {
			session.getPrivateKey().setVersion(version);
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	public String getPrivateKeyDescription() {
		return session.getPrivateKey().getDescription();
	}

	/**
	 * Auth method code; it is 2 ("PASSWORD") after construction unless changed.
	 */
	public int getAuthMethod() {
		return session.getAuthMethod();
	}

	/**
	 * Codes 0 to 7 map to names, for example 3 gives "PUBLIC_KEY" and 7 gives "GSSAPIKEYEX".
	 * Anything else is reported as ChannelException.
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

	/**
	 * Stores the code as given; only getAuthMethodName checks it against the table.
	 */
	public void setAuthMethod(int authMethod) {
		try {
			session.setAuthMethod(authMethod);
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	/**
	 * Case-insensitive name lookup, so "public_key" sets code 3. Null or an unknown name raises
	 * ChannelException and the auth method stays as it was.
	 */
	public void setAuthMethodName(String value) {
		try {
			if (value == null) {
				throw new ProtocolException("The Enum string value can't be null.");
			} else if (value.equalsIgnoreCase("NONE")) {
				setAuthMethod(0);
			} else if (value.equalsIgnoreCase("MULTI_FACTOR")) {
				setAuthMethod(1);
			} else if (value.equalsIgnoreCase("PASSWORD")) {
				setAuthMethod(2);
			} else if (value.equalsIgnoreCase("PUBLIC_KEY")) {
				setAuthMethod(3);
			} else if (value.equalsIgnoreCase("KEYBOARD_INTERACTIVE")) {
				setAuthMethod(4);
			} else if (value.equalsIgnoreCase("GSSAPIWITH_MIC")) {
				setAuthMethod(5);
			} else if (value.equalsIgnoreCase("CUSTOM")) {
				setAuthMethod(6);
			} else if (value.equalsIgnoreCase("GSSAPIKEYEX")) {
				setAuthMethod(7);
			} else {
				throw new ProtocolException(((("The Enum string value '" + value) + "' is") + " invalid."));
			}
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	/**
	 * Clears the host key by handing the manager null through its SshSession view, while
	 * resetHostKey installs an empty Certificate2.
	 */
	public void clearHostKey() {
		try {
			((SshSession) (session)).setHostKey((Certificate2) null);
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	public void resetHostKey() {
		try {
			((SshSession) (session)).setHostKey(new Certificate2());
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	/**
	 * The host-key setters build a Certificate2 the same way as the setKey variants above, but
	 * store it through setHostKey on the manager's SshSession view.
	 */
	public void setHostKeyText(String encoded) {
		try {
			((SshSession) (session)).setHostKey(new Certificate2(encoded));
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	/**
	 * Copies the encoded array before building the host key; null is passed on as null.
	 */
	public void setHostKeyBytes(byte[] encoded) {
		try {
			((SshSession) (session)).setHostKey(new Certificate2((encoded != null) ? encoded.clone() : null));
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	/**
	 * Host key from a string store, store password and subject.
	 */
	public void setHostKeyParts(int storeType, String store, String storePassword, String subject) {
		try {
			((SshSession) (session)).setHostKey(new Certificate2(storeType, store, storePassword, subject));
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	public void setHostKeyPartsPassphrase(int storeType, String store, String storePassword, String subject, String keyPassword) {
		try {
			((SshSession) (session)).setHostKey(new Certificate2(storeType, store, storePassword, subject, keyPassword));
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	public void setHostKeyPartsBytes(int storeType, String store, String storePassword, byte[] encoded) {
		try {
			((SshSession) (session)).setHostKey(new Certificate2(storeType, store, storePassword, (encoded != null) ? encoded.clone() : null));
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	public void setHostKeyBytesParts(int storeType, byte[] store, String storePassword, String subject) {
		try {
			((SshSession) (session)).setHostKey(new Certificate2(storeType, (store != null) ? store.clone() : null, storePassword, subject));
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	public void setHostKeyBytesPartsPassphrase(int storeType, byte[] store, String storePassword, String subject, String keyPassword) {
		try {
			((SshSession) (session)).setHostKey(new Certificate2(storeType, (store != null) ? store.clone() : null, storePassword, subject, keyPassword));
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	/**
	 * Host key built from a byte-array store and encoded bytes, each copied on its own so either
	 * may be null.
	 */
	public void setHostKeyBytesPair(int storeType, byte[] store, String storePassword, byte[] encoded) {
		try {
			((SshSession) (session)).setHostKey(new Certificate2(storeType, (store != null) ? store.clone() : null, storePassword, (encoded != null) ? encoded.clone() : null));
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	/**
	 * The certificate accessors mirror the private-key ones but work on getCertificate(), fetched
	 * again on each call.
	 */
	public String getCertificatePath() {
		return session.getCertificate().getPath();
	}

	public byte[] getCertificateBytes() {
		return session.getCertificate().getBytes();
	}

	/**
	 * Stores a copy of the caller's bytes; null is passed on as null.
	 */
	public void setCertificateBytes(byte[] bytes) {
		try {
			session.getCertificate().setBytes((bytes != null) ? bytes.clone() : null);
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	/**
	 * Stores the slice that ByteUtil.copyRange returns for the given indices.
	 */
	public void setCertificateBytesRange(byte[] bytes, int startIndex, int stopIndex) {
		try {
			session.getCertificate().setBytes(ByteUtil.copyRange(bytes, startIndex, stopIndex));
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	/**
	 * Encodes the text with the platform default charset; null throws NullPointerException.
	 */
	public void setCertificateText(String value) {
		try {
			session.getCertificate().setBytes(value.getBytes());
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

	public void setCertificateAlias(String alias) {
		try {
			session.getCertificate().setAlias(alias);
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

	public void setCertificateComment(String comment) {
		try {
			session.getCertificate().setComment(comment);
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

	public void setCertificateCurve(String curve) {
		try {
			session.getCertificate().setCurve(curve);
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

	public void setCertificateBlob(byte[] blob) {
		try {
			session.getCertificate().setBlob((blob != null) ? blob.clone() : null);
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	public void setCertificateBlobRange(byte[] blob, int startIndex, int stopIndex) {
		try {
			session.getCertificate().setBlob(ByteUtil.copyRange(blob, startIndex, stopIndex));
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	public void setCertificateBlobText(String value) {
		try {
			session.getCertificate().setBlob(value.getBytes());
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	public String getCertificateUsage() {
		return session.getCertificate().getUsage();
	}

	public void setCertificateUsage(String usage) {
		try {
			session.getCertificate().setUsage(usage);
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	/**
	 * Raw certificate type code, which uses the same table as the private key.
	 */
	public int getCertificateCode() {
		return session.getCertificate().getTypeCode();
	}

	/**
	 * Same code-to-name table as getPrivateKeyTypeName: 2 gives "PFXFILE" and 99 gives "AUTO".
	 * Codes outside the table raise ChannelException.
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

	public void setCertificateType(int typeCode) {
		try {
			session.getCertificate().setTypeCode(typeCode);
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	/**
	 * Case-insensitive inverse of getCertificateTypeName; null or an unknown name raises
	 * ChannelException and leaves the code unchanged.
	 */
	public void setCertificateTypeName(String value) {
		try {
			if (value == null) {
				throw new ProtocolException("The Enum string value can't be null.");
			} else if (value.equalsIgnoreCase("USER")) {
				setCertificateType(0);
			} else if (value.equalsIgnoreCase("MACHINE")) {
				setCertificateType(1);
			} else if (value.equalsIgnoreCase("PFXFILE")) {
				setCertificateType(2);
			} else if (value.equalsIgnoreCase("PFXBLOB")) {
				setCertificateType(3);
			} else if (value.equalsIgnoreCase("JKSFILE")) {
				setCertificateType(4);
			} else if (value.equalsIgnoreCase("JKSBLOB")) {
				setCertificateType(5);
			} else if (value.equalsIgnoreCase("PEMKEY_FILE")) {
				setCertificateType(6);
			} else if (value.equalsIgnoreCase("PEMKEY_BLOB")) {
				setCertificateType(7);
			} else if (value.equalsIgnoreCase("PUBLIC_KEY_FILE")) {
				setCertificateType(8);
			} else if (value.equalsIgnoreCase("PUBLIC_KEY_BLOB")) {
				setCertificateType(9);
			} else if (value.equalsIgnoreCase("SSHPUBLIC_KEY_BLOB")) {
				setCertificateType(10);
			} else if (value.equalsIgnoreCase("P7BFILE")) {
				setCertificateType(11);
			} else if (value.equalsIgnoreCase("P7BBLOB")) {
				setCertificateType(12);
			} else if (value.equalsIgnoreCase("SSHPUBLIC_KEY_FILE")) {
				setCertificateType(13);
			} else if (value.equalsIgnoreCase("PPKFILE")) {
				setCertificateType(14);
			} else if (value.equalsIgnoreCase("PPKBLOB")) {
				setCertificateType(15);
			} else if (value.equalsIgnoreCase("XMLFILE")) {
				setCertificateType(16);
			} else if (value.equalsIgnoreCase("XMLBLOB")) {
				setCertificateType(17);
			} else if (value.equalsIgnoreCase("JWKFILE")) {
				setCertificateType(18);
			} else if (value.equalsIgnoreCase("JWKBLOB")) {
				setCertificateType(19);
			} else if (value.equalsIgnoreCase("SECURITY_KEY")) {
				setCertificateType(20);
			} else if (value.equalsIgnoreCase("BCFKSFILE")) {
				setCertificateType(21);
			} else if (value.equalsIgnoreCase("BCFKSBLOB")) {
				setCertificateType(22);
			} else if (value.equalsIgnoreCase("PKCS11")) {
				setCertificateType(23);
			} else if (value.equalsIgnoreCase("AUTO")) {
				setCertificateType(99);
			} else {
				throw new ProtocolException(((("The Enum string value '" + value) + "' is") + " invalid."));
			}
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	public String getCertificateOwner() {
		return session.getCertificate().getOwner();
	}

	public void setCertificateOwner(String owner) {
		try {
			session.getCertificate().setOwner(owner);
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

	public void setCertificateSignature(String signature) {
		try {
			session.getCertificate().setSignature(signature);
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	public int getCertificateVersion() {
		return session.getCertificate().getVersion();
	}

	public void setCertificateVersion(int version) {
		try {
			session.getCertificate().setVersion(version);
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	/**
	 * The value comes from the certificate's getDescription().
	 */
	public String getCertificateChecksum() {
		return session.getCertificate().getDescription();
	}

	/**
	 * The value comes from the manager's compression property, which the constructor sets to
	 * "none,zlib".
	 */
	public String getServerVersion() {
		return session.getCompression();
	}

	public void setCompression(String value) {
		try {
			((SshSession) (session)).setCompression(value);
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	/**
	 * Returns the manager's encryption list; after construction this is the list set in the
	 * constructor unless setEncryption changed it.
	 */
	public String getEncryption() {
		return session.getEncryption();
	}

	public void setEncryption(String value) {
		try {
			((SshSession) (session)).setEncryption(value);
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	/**
	 * The value comes from the manager's language property, which the constructor sets.
	 */
	public String getCompression() {
		return session.getLanguage();
	}

	public void setLanguage(String value) {
		try {
			((SshSession) (session)).setLanguage(value);
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	/**
	 * The value comes from the manager's key-exchange property.
	 */
	public String getMacAlgorithms() {
		return session.getKeyExchange();
	}

	public void setKeyExchange(String value) {
		try {
			((SshSession) (session)).setKeyExchange(value);
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	/**
	 * The value comes from the manager's MAC algorithm property.
	 */
	public String getKeyExchange() {
		return session.getMacAlgorithms();
	}

	public void setMacAlgorithms(String value) {
		try {
			((SshSession) (session)).setMacAlgorithms(value);
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	/**
	 * The value comes from the manager's username.
	 */
	public String getLanguage() {
		return session.getUsername();
	}

	public void setUsername(String username) {
		try {
			session.setUsername(username);
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	/**
	 * The value comes from the manager's port, 22 after construction.
	 */
	public int getTransportState() {
		return session.getPort();
	}

	public void setPort(int port) {
		try {
			session.setPort(port);
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	/**
	 * The value comes from the manager's host-key algorithm list.
	 */
	public String getCipherSuite() {
		return session.getHostKeyAlgorithms();
	}

	public void setHostKeyAlgorithms(String value) {
		try {
			((SshSession) (session)).setHostKeyAlgorithms(value);
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	/**
	 * The value comes from the manager's password property.
	 */
	public String getServerBanner() {
		return session.getPassword();
	}

	public void setPassword(String password) {
		try {
			session.setPassword(password);
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	/**
	 * The value comes from the manager's connect timeout, 60 after construction.
	 */
	public int getLocalPort() {
		return session.getConnectTimeout();
	}

	public void setConnectTimeout(int connectTimeout) {
		try {
			session.setConnectTimeout(connectTimeout);
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	/**
	 * Passes the algorithm name and level through to the manager unchanged; this class does no
	 * range check on the level.
	 */
	public void setCompressionLevel(String algorithm, int level) {
		try {
			((SshSession) (session)).setCompressionLevel(algorithm, level);
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	public void setClientVersion(String clientVersion) {
		try {
			session.setClientVersion(clientVersion);
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	/**
	 * Generic named-setting lookup; the name is passed through as is, and failures come back as
	 * ChannelException.
	 */
	public String getSetting(String name) {
		try {
			return session.getSetting(name);
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	/**
	 * flush, resetSession, authenticate, openChannel and connect each delegate one call to the
	 * manager and only convert its exception type.
	 */
	public void flush() {
		try {
			session.flush();
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	public byte[] getSettingBytes(String name) {
		try {
			return ((SshSession) (session)).getSettingBytes(name);
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	/**
	 * Calls reset() on the manager; what it clears is decided there.
	 */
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

	/**
	 * Encoding helpers go through the manager's SshSession view, and the charset names are passed
	 * through unchanged.
	 */
	public String encodeToText(byte[] data) {
		try {
			return ((SshSession) (session)).encodeToText(data);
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

	public String encodeWithCharset(byte[] data, String charset) {
		try {
			return ((SshSession) (session)).encodeWithCharset(data, charset);
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	public byte[] decodeWithCharset(byte[] data, String charset) {
		try {
			return ((SshSession) (session)).decodeWithCharset(data, charset);
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	public String getSettingText(String name) {
		try {
			return session.getSettingText(name);
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	/**
	 * Returns whatever string the manager produces for the new tunnel.
	 */
	public String openTunnel(String origHost, int origPort, String remoteHost, int remotePort) {
		try {
			return session.openTunnel(origHost, origPort, remoteHost, remotePort);
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	/**
	 * The remote flag picks the direction of the forward and label names it; all arguments are
	 * passed through as given.
	 */
	public void addPortForward(String bindAddress, String host, int listenPort, int targetPort, boolean remote, String label) {
		try {
			session.addPortForward(bindAddress, host, listenPort, targetPort, remote, label);
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	/**
	 * Runs with the settings applied so far, so host, credentials and algorithm lists must be set
	 * before this call.
	 */
	public void connect() {
		try {
			session.connect();
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	/**
	 * The setting writers pass byte arrays through without copying, unlike the key and certificate
	 * setters above.
	 */
	public void setSettingBytes(String name, byte[] value) {
		try {
			((SshSession) (session)).setSettingBytes(name, value);
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	public void setRawSetting(String name, byte[] value) {
		try {
			((SshSession) (session)).setRawSetting(name, value);
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	public void setIndexedSetting(String name, int index, byte[] value) {
		try {
			((SshSession) (session)).setIndexedSetting(name, index, value);
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	public void setSettingText(String name, String value) {
		try {
			((SshSession) (session)).setSettingText(name, value);
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	/**
	 * Converts data from one charset to another through the manager, with no local checks.
	 */
	public byte[] transformBytes(byte[] data, String fromCharset, String toCharset) {
		try {
			return ((SshSession) (session)).transformBytes(data, fromCharset, toCharset);
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	/**
	 * Delegates disposal to the manager; the session field keeps its reference afterwards.
	 */
	public void dispose() {
		try {
			session.dispose();
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	public void setSettingInt(String name, int value) {
		try {
			session.setSettingInt(name, value);
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	/**
	 * Sets host, username and password in one manager call.
	 */
	public void setCredentials(String host, String username, String password) {
		try {
			session.setCredentials(host, username, password);
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	/**
	 * The only method that checks the manager for null before using it.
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
	 * Each callback the manager raises is forwarded unchanged to the listener when one is set;
	 * when the listener is null the event is dropped.
	 */
	@Override
	public void setStatusMessage(int code, String message) {
		if (listener != null) {
			listener.setStatusMessage(code, message);
		}
	}

	@Override
	public void addEntry(String name, int value, String text) {
		if (listener != null) {
			listener.addEntry(name, value, text);
		}
	}

	@Override
	public void setErrorMessage(int code, String message) {
		if (listener != null) {
			listener.setErrorMessage(code, message);
		}
	}

	@Override
	public void setWarningMessage(int code, String message) {
		if (listener != null) {
			listener.setWarningMessage(code, message);
		}
	}

	@Override
	public void onChannelEvent(int index, String name, String type) {
		if (listener != null) {
			listener.onChannelEvent(index, name, type);
		}
	}

	@Override
	public void removeEntry(String name) {
		if (listener != null) {
			listener.removeEntry(name);
		}
	}

	@Override
	public void putBytes(String name, byte[] data) {
		if (listener != null) {
			listener.putBytes(name, data);
		}
	}

	@Override
	public void flushEntry(String name) {
		if (listener != null) {
			listener.flushEntry(name);
		}
	}

	@Override
	public void clearEntry(String name) {
		if (listener != null) {
			listener.clearEntry(name);
		}
	}

	/**
	 * The data and flags arrays are handed to the listener as is, so the listener sees the same
	 * arrays the manager passed in.
	 */
	@Override
	public void putEncryptedBytes(String name, String key, byte[] data, boolean[] flags) {
		if (listener != null) {
			listener.putEncryptedBytes(name, key, data, flags);
		}
	}

	@Override
	public void deleteEntry(String name) {
		if (listener != null) {
			listener.deleteEntry(name);
		}
	}

	@Override
	public void updateEncryptedBytes(String name, String key, byte[] data, boolean[] flags) {
		if (listener != null) {
			listener.updateEncryptedBytes(name, key, data, flags);
		}
	}

	@Override
	public void putBytesWithKey(String name, String key, byte[] data) {
		if (listener != null) {
			listener.putBytesWithKey(name, key, data);
		}
	}

	@Override
	public void onOptions(String[] names) {
		if (listener != null) {
			listener.onOptions(names);
		}
	}

	/**
	 * Forwards a challenge with its field names and readOnly flag.
	 */
	@Override
	public void onChallenge(String tag, String name, String type, String[] fields, boolean readOnly) {
		if (listener != null) {
			listener.onChallenge(tag, name, type, fields, readOnly);
		}
	}

	/**
	 * Forwards an identity record; the flags array is shared with the caller.
	 */
	@Override
	public void onIdentity(byte[] data, String type, String name, String path, String size, String continuation, boolean[] flags) {
		if (listener != null) {
			listener.onIdentity(data, type, name, path, size, continuation, flags);
		}
	}

	@Override
	public void onProgress(String name) {
		if (listener != null) {
			listener.onProgress(name);
		}
	}


	/**
	 * Methods from here on serve attached channels. They call the manager directly with no
	 * exception conversion, unlike the public setters above.
	 */
	public Hashtable getChannels() {
		return session.getChannels();
	}

	/**
	 * Unlike clearHostKey and its siblings, this passes the caller's Certificate2 straight
	 * through, without a try block.
	 */
	public void setHostKey(Certificate2 hostKey) {
		session.setHostKey(hostKey);
	}

	public boolean isFlowControlSupported() {
		return session.isFlowControlSupported();
	}

	public int getSendMode() {
		return session.getSendMode();
	}

	/**
	 * Registers a channel together with its arguments with the manager; detachChannel removes it.
	 */
	public void addChannel(SshChannel2 channel, Object[] args) {
		session.addChannel(channel, args);
	}

	public void detachChannel(SshChannel2 channel) {
		session.detachChannel(channel);
	}

	/**
	 * Hands a received packet for the channel to the manager.
	 */
	public void onChannelPacket(SshChannel2 channel, PacketBuffer3 packet) {
		session.onChannelPacket(channel, packet);
	}

	public void sendPacket(PacketBuffer3 packet) {
		session.sendPacket(packet);
	}

	/**
	 * sendImmediate and sendWindowed both pass the same data, index and length to the manager,
	 * which decides how each one is sent.
	 */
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

	/**
	 * Extended data goes to the listener under the same label, with the key "stderr", so a
	 * listener can tell it apart from onChannelData output.
	 */
	public void onChannelExtendedData(String label, SshChannel2 channel, byte[] data) {
		if (listener != null) {
			listener.putBytesWithKey(label, "stderr", data);
		}
	}

	/**
	 * The label is put in brackets before the message, for example label "shell" with message
	 * "closed" becomes "[shell] closed" under the given code.
	 */
	public void reportError(String label, int code, String message) {
		if (listener != null) {
			listener.setErrorMessage(code, "[" + label + "] " + message);
		}
	}

	/**
	 * Set through the "IgnoreKeepAlive" setting: keepalive@openssh.com requests then get no reply.
	 */
	public boolean suppressesKeepaliveReply() {
		// A missing setting gives false because equalsIgnoreCase returns false for null, and
		// "TRUE" or "True" count the same as "true".
		return "true".equalsIgnoreCase(session.getSetting("IgnoreKeepAlive"));
	}
}
