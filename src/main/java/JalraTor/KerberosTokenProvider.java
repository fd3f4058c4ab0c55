/*
 * Obtains a Kerberos token through JAAS login and GSS-API, in one of two ways. The static
 * acquireTokenVia logs in with an in-memory Krb5LoginModule configuration and runs the whole
 * exchange as the logged-in Subject, handing each outgoing token to the subclass's processToken
 * and feeding its reply back. The instance path splits this: acquireToken logs in, keeps the login
 * and GSS context in fields and produces only the first token, and completeContext must follow
 * with the server's reply and the message to sign. Both paths set the realm and KDC system
 * properties only for the call and restore them afterwards.
 */
package JalraTor;

import java.security.PrivilegedAction;
import java.util.HashMap;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.MessageProp;
import org.ietf.jgss.Oid;

import sun.security.krb5.Config;

abstract class KerberosTokenProvider {
	// SPNEGO: Simple and Protected GSSAPI Negotiation Mechanism
	private static Oid SPNEGO_OID = null;
	private static Oid KERBEROS_OID = null;

	static {
		// A GSSException while parsing is swallowed, leaving the field null, and the getters then
		// return null.
		try {
			SPNEGO_OID = new Oid("1.3.6.1.5.5.2");
			KERBEROS_OID = new Oid("1.2.840.113554.1.2.2");
		} catch (GSSException ignored){
		}
	}

	/**
	 * Used only by the instance path: acquireToken fills loginContext, gssContext and token, and
	 * completeContext sets mic and then clears both contexts.
	 */
	private LoginContext loginContext = null;
	private GSSContext gssContext = null;
	private byte[] token = null;
	private byte[] mic = null;

	public Oid getSpnegoOid() {
		return SPNEGO_OID;
	}

	public Oid getKerberosOid() {
		return KERBEROS_OID;
	}

	/**
	 * In acquireTokenVia, receives each outgoing token and returns the peer's reply; returning
	 * null ends the exchange.
	 */
	public abstract byte[] processToken(byte[] token);

	/**
	 * The default null means acquireTokenVia computes no MIC; a subclass returns the data to sign.
	 */
	public byte[] getMessage() {
		return null;
	}

	/**
	 * Called by acquireTokenVia with the computed MIC; the default ignores it.
	 */
	public void setMic(byte[] mic) {

	}

	/**
	 * Called by acquireTokenVia with the established context's source name; the default ignores
	 * it.
	 */
	public void setPrincipal(String principal) {
	}

	/**
	 * Every progress and error message of both token paths goes through here.
	 */
	public abstract void log(String message);

	public static void acquireTokenVia(KerberosTokenProvider provider, String userName0, String authDomain, String password, String spn, String configOptions, String realm, String kdc,
									   boolean autoSet) {
		StringBuffer sb = new StringBuffer();
		sb.append("Starting get Kerberos authentication token.").append("\r\n");
		sb.append("Parameters:").append("\r\n");
		sb.append("\tname=\"").append(userName0).append("\", domain=\"").append(authDomain).append("\"");
		// Only the password length, or "null", goes into the log, never its text.
		sb.append(", password(len)=\"").append(password == null ? "null" : password.length() + "").append("\"");
		sb.append(", spn=\"").append(spn).append("\", options=\"").append(configOptions).append("\"");
		sb.append(", realm=\"").append(realm).append("\", kdc=\"").append(kdc).append("\"");
		sb.append(", autoSet=\"").append(autoSet).append("\"");
		provider.log(sb.toString());
		// Original values are captured before any change so finally can restore them; a null value
		// means the property was absent and is restored by clearing it.
		String realmTemp = System.getProperty("java.security.krb5.realm");
		boolean realm_modified = false;
		String kdcTemp = System.getProperty("java.security.krb5.kdc");
		boolean kdc_modified = false;
		try {
			final String userName = toUserPrincipal(userName0);
			provider.log("UserName: " + userName);
			// These become the Krb5LoginModule options: configOptions is split on ";" and each
			// piece on "=", and a piece with fewer than two parts is skipped.
			final HashMap options = new HashMap();
			String[] pairs = ByteUtil.split(configOptions, ";", true, false);
			for (int i = 0; i < pairs.length; i++) {
				String[] pair = ByteUtil.split(pairs[i], "=", true,false);
				if (pair.length >= 2) {
					options.put(pair[0], pair[1]);
				}
			}
			try {
				// When the Kerberos configuration loads, its default realm and KDC list are only
				// logged. When it throws and autoSet is on, a missing realm and KDC are derived
				// from the inputs.
				final Config config0 = Config.getInstance();
				provider.log("Realm(config): " + config0.getDefaultRealm());
				provider.log("KDC(config): " + config0.getKDCList(config0.getDefaultRealm()));
			}
			catch(Throwable t0) {
				if (autoSet) {
					if(ByteUtil.isNullOrEmpty(realm)) {
						if (ByteUtil.isNullOrEmpty(authDomain)) {
							int pos = userName.lastIndexOf("@");
							if (pos >= 0) {
								realm = userName.substring(pos + 1);
							}
						} else {
							realm = authDomain;
						}
					}
					if (ByteUtil.isNullOrEmpty(kdc)){
						// The KDC is the raw spn after its last "/", or after its last "@" when
						// there is no "/". Example: "svc/hostname" yields "hostname".
						int pos = spn.lastIndexOf("/");
						if (pos < 0) {
							pos = spn.lastIndexOf("@");
						}
						if (pos >= 0) {
							kdc = spn.substring(pos + 1);
						}
					}
				}
			};
			// Explicit or derived values become JVM-wide properties, and the flags make finally
			// restore only what was changed.
			if(!ByteUtil.isNullOrEmpty(realm)) {
				realm_modified = true;
				System.setProperty("java.security.krb5.realm", realm);
				provider.log("Realm: " + realm);
			}
			if(!ByteUtil.isNullOrEmpty(kdc)) {
				kdc_modified = true;
				System.setProperty("java.security.krb5.kdc", kdc);
				provider.log("KDC: " + kdc);
			}

			if (sb != null) {
				sb.append("Starting login.").append("\r\n");
			}
			// A NameCallback is answered only when userName is non-empty and is otherwise left
			// unanswered; a PasswordCallback gets the password.
			final CallbackHandler cbh = new CallbackHandler() {
				public void handle(Callback[] callbacks) throws java.io.IOException, UnsupportedCallbackException {
					for (int i = 0; i < callbacks.length; i++) {
						if ((callbacks[i] instanceof NameCallback) && !ByteUtil.isNullOrEmpty(userName)) {
							((NameCallback) callbacks[i]).setName(userName);
						} else {
							if (callbacks[i] instanceof PasswordCallback) {
								((PasswordCallback) callbacks[i]).setPassword(password.toCharArray());
							}
						}
					}
				}
			};
			// Returns the same single REQUIRED Krb5LoginModule entry with the parsed options,
			// whatever application name is asked for.
			final Configuration conf = new Configuration() {
				public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
					AppConfigurationEntry krb5Entry = new AppConfigurationEntry("com.sun.security.auth.module.Krb5LoginModule", AppConfigurationEntry.LoginModuleControlFlag.REQUIRED,
							options);
					return new AppConfigurationEntry[] { krb5Entry };
				}

				public void refresh() {
				}
			};
			LoginContext lc = new LoginContext(KerberosTokenProvider.class.getName(), null, cbh, conf);
			lc.login();
			final Subject subject = lc.getSubject();
			provider.log("Finished login.");
			provider.log("Starting get security context.");
			provider.log("SPN: " + toServicePrincipal(spn));
			final GSSManager manager = GSSManager.getInstance();
			// The spn is first turned into "service@host" form and named as a host-based service
			// with the SPNEGO OID; the context uses the Kerberos OID, default credentials (null)
			// and the default lifetime.
			final GSSContext secContext = manager.createContext(manager.createName(toServicePrincipal(spn), GSSName.NT_HOSTBASED_SERVICE, provider.getSpnegoOid()), provider.getKerberosOid(), null, GSSContext.DEFAULT_LIFETIME);
			try {
				// Run through Subject.doAs so GSS-API draws on the logged-in Subject's
				// credentials; performAuth returns null, and its results leave only through the
				// provider hooks.
				PrivilegedAction a  = new PrivilegedAction() {
					public byte[] performAuth(){
						try {
							// The context flags must be requested before the first initSecContext
							// call.
							secContext.requestMutualAuth(true);
							secContext.requestConf(true);
							secContext.requestInteg(true);
							secContext.requestReplayDet(true);
							secContext.requestSequenceDet(true);

							// exchange tokens with the provider until the context is established or no reply comes back
							byte[] inToken = new byte[0];
							while(inToken != null && !secContext.isEstablished()) {
								final byte[] outToken = secContext.initSecContext(inToken, 0, inToken.length);
								inToken = provider.processToken(outToken);
							}
							if(secContext.isEstablished()) {
								provider.setPrincipal(secContext.getSrcName().toString());
								byte[] data = provider.getMessage();
								if(data != null) {
									// The MIC covers all of getMessage's data, with QOP 0 and
									// privacy requested.
									byte[] mic = secContext.getMIC(data, 0, data.length, new MessageProp(0, true));
									provider.setMic(mic);
								}
							}
						} catch(GSSException  e) {
							// GSS failures are printed and rethrown, so the caller sees the error.
							e.printStackTrace();
							throw new ProtocolException(e, 0, "Cannot get Kerberos authentication token.");
						}
						return null;
					}
					public Object run(){
							return performAuth();
					}
				};
				Subject.doAs(subject,a);
			}finally {
					// The context is disposed whether the exchange succeeded or threw.
					secContext.dispose();
			}
			provider.log("Finished get security context.");
		} catch (Throwable t) {
			// Any failure, including a ProtocolException from inside doAs, is logged and wrapped
			// again in a new ProtocolException.
			provider.log("ERROR: " + t.getMessage());
			throw new ProtocolException(t, 0, "Cannot get Kerberos authentication token.");
		} finally {
			provider.log("Finished get Kerberos authentication token.");
			if (realm_modified) {
				if (realmTemp != null) {
					System.setProperty("java.security.krb5.realm", realmTemp);
				} else {
					System.clearProperty("java.security.krb5.realm");
				}
			}
			if (kdc_modified) {
				if (kdcTemp != null) {
					System.setProperty("java.security.krb5.kdc", kdcTemp);
				} else {
					System.clearProperty("java.security.krb5.kdc");
				}
			}
		}
	}

	/**
	 * Returns the first output token from acquireToken, or null before it has run.
	 */
	public byte[] getToken() {
		return token;
	}

	/**
	 * Set by completeContext only when the context becomes established.
	 */
	public byte[] getMic() {
		return mic;
	}

	/**
	 * Same setup and login as acquireTokenVia, but the login and GSS contexts are kept in fields
	 * and not disposed, because completeContext continues with them.
	 */
	public void acquireToken(String userName0, String authDomain, String password, String spn, String configOptions, String realm, String kdc,
							   boolean autoSet) {
		final StringBuffer sb = new StringBuffer();
		sb.append("Starting get Kerberos authentication token.").append("\r\n");
		sb.append("Parameters:").append("\r\n");
		sb.append("\tname=\"").append(userName0).append("\", domain=\"").append(authDomain).append("\"");
		sb.append(", password(len)=\"").append(password == null ? "null" : password.length() + "").append("\"");
		sb.append(", spn=\"").append(spn).append("\", options=\"").append(configOptions).append("\"");
		sb.append(", realm=\"").append(realm).append("\", kdc=\"").append(kdc).append("\"");
		sb.append(", autoSet=\"").append(autoSet).append("\"");
		log(sb.toString());
		String realmTemp = System.getProperty("java.security.krb5.realm");
		boolean realm_modified = false;
		String kdcTemp = System.getProperty("java.security.krb5.kdc");
		boolean kdc_modified = false;
		try {
			final String userName = toUserPrincipal(userName0);
			log("UserName: " + userName);
			final HashMap options = new HashMap();
			String[] pairs = ByteUtil.split(configOptions, ";", true, false);
			for (int i = 0; i < pairs.length; i++) {
				String[] pair = ByteUtil.split(pairs[i], "=", true,false);
				if (pair.length >= 2) {
					options.put(pair[0], pair[1]);
				}
			}
			try {
				final Config config0 = Config.getInstance();
				log("Realm(config): " + config0.getDefaultRealm());
				log("KDC(config): " + config0.getKDCList(config0.getDefaultRealm()));
			}
			catch(Throwable t0) {
				if (autoSet) {
					if(ByteUtil.isNullOrEmpty(realm)) {
						if (ByteUtil.isNullOrEmpty(authDomain)) {
							int pos = userName.lastIndexOf("@");
							if (pos >= 0) {
								realm = userName.substring(pos + 1);
							}
						} else {
							realm = authDomain;
						}
					}
					if (ByteUtil.isNullOrEmpty(kdc)){
						int pos = spn.lastIndexOf("/");
						if (pos < 0) {
							pos = spn.lastIndexOf("@");
						}
						if (pos >= 0) {
							kdc = spn.substring(pos + 1);
						}
					}
				}
			};
			if(!ByteUtil.isNullOrEmpty(realm)) {
				realm_modified = true;
				System.setProperty("java.security.krb5.realm", realm);
				log("Realm: " + realm);
			}
			if(!ByteUtil.isNullOrEmpty(kdc)) {
				kdc_modified = true;
				System.setProperty("java.security.krb5.kdc", kdc);
				log("KDC: " + kdc);
			}

			if (sb != null) {
				sb.append("Starting login.").append("\r\n");
			}

			loginContext = new LoginContext(KerberosTokenProvider.class.getName(), null,
					new CallbackHandler() {
						public void handle(Callback[] callbacks) throws java.io.IOException, UnsupportedCallbackException {
							for (int i = 0; i < callbacks.length; i++) {
								if ((callbacks[i] instanceof NameCallback) && !ByteUtil.isNullOrEmpty(userName)) {
									((NameCallback) callbacks[i]).setName(userName);
								} else {
									if (callbacks[i] instanceof PasswordCallback) {
										((PasswordCallback) callbacks[i]).setPassword(password.toCharArray());
									}
								}
							}
						}
					},
					new Configuration() {
						public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
							AppConfigurationEntry krb5Entry = new AppConfigurationEntry("com.sun.security.auth.module.Krb5LoginModule", AppConfigurationEntry.LoginModuleControlFlag.REQUIRED,
									options);
							return new AppConfigurationEntry[] { krb5Entry };
						}

						public void refresh() {
						}
					});
			loginContext.login();
			final Subject subject = loginContext.getSubject();
			log("Finished login.");
			log("Starting get security context.");
			log("SPN: " + toServicePrincipal(spn));
			final GSSManager manager = GSSManager.getInstance();
			// Kept open in the field; completeContext disposes it.
			gssContext = manager.createContext(manager.createName(toServicePrincipal(spn), GSSName.NT_HOSTBASED_SERVICE, getSpnegoOid()), getKerberosOid(), null, GSSContext.DEFAULT_LIFETIME);
			PrivilegedAction a  = new PrivilegedAction() {
				public byte[] performAuth(){
					try {
						gssContext.requestMutualAuth(true);
						gssContext.requestConf(true);
						gssContext.requestInteg(true);
						gssContext.requestReplayDet(true);
						gssContext.requestSequenceDet(true);

						// only the first token is produced here; completeContext finishes the exchange
						token = new byte[0];
						// An empty input token starts the initiator side; a GSSException is
						// rethrown to the caller.
						token = gssContext.initSecContext(token, 0, token.length);
					} catch(GSSException  e) {
						e.printStackTrace();
						throw new ProtocolException(e, 0, "Cannot get Kerberos authentication token.");
					}
					return null;
				}
				public Object run(){
					return performAuth();
				}
			};
			// After doAs, token holds the first output token for getToken to return; the peer's
			// reply then goes to completeContext.
			Subject.doAs(subject, a);
			log("Finished get security context.");
		} catch (Throwable t) {
			log("ERROR: " + t.getMessage());
			throw new ProtocolException(t, 0, "Cannot get Kerberos authentication token.");
		} finally {
			log("Finished get Kerberos authentication token.");
			if (realm_modified) {
				if (realmTemp != null) {
					System.setProperty("java.security.krb5.realm", realmTemp);
				} else {
					System.clearProperty("java.security.krb5.realm");
				}
			}
			if (kdc_modified) {
				if (kdcTemp != null) {
					System.setProperty("java.security.krb5.kdc", kdcTemp);
				} else {
					System.clearProperty("java.security.krb5.kdc");
				}
			}
		}
	}

	/**
	 * Requires a prior acquireToken, or loginContext is null; initToken and message must be
	 * non-null because their lengths are read. Only this one reply is processed, so if the context
	 * is still not established afterwards, mic stays unset.
	 */
	public void completeContext(final byte[] initToken, final byte[] message) {
		final Subject subject = loginContext.getSubject();
		PrivilegedAction a  = new PrivilegedAction() {
			public byte[] performAuth() {
				try {
					// The output token of this step is discarded.
					gssContext.initSecContext(initToken, 0, initToken.length);
					if (gssContext.isEstablished()) {
						mic = gssContext.getMIC(message, 0, message.length, new MessageProp(0, true));
					}
				} catch (GSSException e) {
					e.printStackTrace();
					throw new ProtocolException(e, 0, "Cannot get Kerberos authentication token.");
				}
				return null;
			}

			public Object run() {
				return performAuth();
			}
		};
		try {
			Subject.doAs(subject, a);
		}
		finally {
			// Dispose errors are ignored, and both fields are cleared, so each acquireToken pairs
			// with exactly one completeContext.
			try {
				gssContext.dispose();
			} catch (GSSException ignored) {

			}
			gssContext = null;
			loginContext = null;
		}
		log("Finished get security context.");
	}

	// "service/host" becomes "service@host"
	private static String toServicePrincipal(String spn){
		if(ByteUtil.isNullOrEmpty(spn)){
			return spn;
		}
		// Only a name with "/" and no "@" is rewritten, and every "/" becomes "@": "svc/hostname"
		// gives "svc@hostname".
		if(!spn.contains("@") && spn.contains("/")){
			return spn.replace('/','@');
		}
		return spn;
	}

	// "DOMAIN/user" becomes "user@DOMAIN", with ".COM" appended to a domain without a dot
	private static String toUserPrincipal(String userName){
		if(ByteUtil.isNullOrEmpty(userName)){
			return userName;
		}
		if(!userName.contains("@") && userName.contains("/")){
			int pos = userName.indexOf("/");
			String prefix = userName.substring(0, pos);
			String suffix = userName.substring(pos + 1);
			if (!prefix.contains(".")) {
				prefix += ".COM";
			}
			return suffix + "@" + prefix;
		}
		return userName;
	}
}
