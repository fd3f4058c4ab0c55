/*
 * Adds TLS to a socket held by the SinkProxy base class using the platform SSLContext API.
 * wrapSocket first decides whether a previous SSLSession can be reused. If not, it builds a new
 * SSLContext from the chosen provider, with key and trust managers created on demand, and then
 * layers an SSLSocket over the plain socket. configureProtocols then limits that socket to the
 * requested TLS versions and ALPN names. Inner classes decide certificate trust through system,
 * user, revocation and extra-anchor checks, and supply the configured identity as the client
 * certificate.
 */
package JalraTor;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.security.KeyStore;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Vector;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSessionContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;

class SslSocketLayer extends SinkProxy {
	/**
	 * Set in wrapSocket when no session can be reused, cleared by resetContext, and exchanged with
	 * the base class through getContext and setContext.
	 */
	private SSLContext sslContext;
	/**
	 * Stays null when no identity is configured, so wrapSocket calls initKeyManagers again each
	 * time it builds a new context.
	 */
	private KeyManager[] keyManagers;
	/**
	 * Each entry wraps one system trust manager in a UserTrustManager. It is built once by
	 * initTrustManagers and kept for every later context.
	 */
	private X509TrustManager[] trustManagers;

	SslSocketLayer(TimedSession dataSink, Object socket) throws Exception {
		super(dataSink, socket);

		// If the default algorithm cannot be read, defaultAlgorithm and algorithm keep the values
		// the base class gave them.
		try {
			defaultAlgorithm = javax.net.ssl.TrustManagerFactory.getDefaultAlgorithm();
			algorithm = defaultAlgorithm;
		} catch (Exception e) {
		}

		// 预先初始化一次默认的SSL上下文，失败时忽略。
		try {
			SSLContext.getInstance(protocol).init(null, null, null);
		} catch (Exception e) {
		}
	}

	/**
	 * One ClientKeyManager is enough, because it reads identity when the handshake asks for an
	 * alias or key rather than copying it here.
	 */
	@Override
	protected void initKeyManagers() {
		if (identity != null) {
			keyManagers = new X509KeyManager[] { new ClientKeyManager() };
		} else {
			keyManagers = null;
		}
	}

	@Override
	protected void initTrustManagers() throws ProtocolException {
		try {
			trustManagers = null;

			// load system trusted root if exists
			TrustManagerFactory tmf = null;
			// An empty trustProvider selects the default provider for the algorithm. Any other
			// value must name an installed provider; an unknown one ends up as a
			// ProtocolException.
			if (trustProvider.length() == 0) {
				tmf = TrustManagerFactory.getInstance(algorithm);
			} else {
				tmf = TrustManagerFactory.getInstance(algorithm, trustProvider);
			}
			// Passing a null KeyStore makes the factory load the platform's default trust store.
			tmf.init((KeyStore) null);

			TrustManager[] sysTrustManagers = tmf.getTrustManagers();
			trustManagers = new X509TrustManager[sysTrustManagers.length];
			for (int i = 0; i < sysTrustManagers.length; i++) {
				// Each manager is cast to X509TrustManager. A factory returning another type
				// raises a ClassCastException, which the catch turns into a ProtocolException.
				trustManagers[i] = new UserTrustManager((X509TrustManager) sysTrustManagers[i]);
			}
		} catch (Exception ex) {
			throw new ProtocolException(ex);
		}
	}

	@Override
	protected void resetContext() {
		sslContext = null;
	}

	@Override
	protected Object getContext() {
		return sslContext;
	}

	@Override
	protected void setContext(Object context) {
		sslContext = (SSLContext) context;
	}

	/**
	 * Wraps the socket in an SSL socket, reusing the previous SSLSession when it is still valid.
	 */
	@Override
	protected void wrapSocket(Socket socket, String host, boolean socketIsExternal, Object sslSession,
			boolean closeUnderlySocket) throws ProtocolException {

		try {

			SSLSession session = null;

			// A previous session is reused only if it is still valid. When this class opened the
			// socket itself, the session must also have been made for the same peer host. Failing
			// either test clears sslSession, so a fresh context is built below.
			if (sslSession != null && sslSession instanceof SSLSession) {
				session = (SSLSession) sslSession;
				boolean isVaild = session.isValid();

				if (!isVaild) {
					// if the session is not valid we do not want to reuse it.
					log("Skip reusing the previous SSLSession, the previous session is invalid");
					sslSession = null;
				} else if (!socketIsExternal) {
					// validate the host for session reuse
					SocketAddress sa = socket.getRemoteSocketAddress();
					if (sa instanceof InetSocketAddress) {
						InetSocketAddress addr = (InetSocketAddress) sa;

						// The host compared with getPeerHost falls back from the host name to the
						// literal address, then to the empty string. A session whose peer host is
						// "a" is dropped when the socket now resolves to "b".
						String h = addr.getHostName();
						if (h == null || h.length() == 0) {
							InetAddress inaddr = addr.getAddress();
							h = inaddr.getHostAddress();
						}

						if (h == null)
							h = "";

						if (!h.equals(session.getPeerHost())) {
							sslSession = null;
							log("Skip reusing the previous SSLSession, the previous session is for \""
									+ session.getPeerHost() + "\", the current session is for \"" + h + "\"");
						}
					}

				}
			}

			// if not ready for reusing
			if (sslSession == null || sslContext == null) {
				// An empty provider or "*" means the platform default. In FIPS mode BCJSSE is
				// required instead, and its absence becomes a ProtocolException. Any other value
				// names the provider to use.
				if (sslProvider.length() == 0 || sslProvider.equals("*")) {
					if (useFipsCompliantApi) {
						try {
							sslContext = SSLContext.getInstance(protocol, "BCJSSE");
						} catch (NoSuchProviderException nspe) {
							throw new ProtocolException(
									"The required FIPS SSL provider 'BCJSSE' could not be found.");
						}
					} else {
						sslContext = SSLContext.getInstance(protocol);
					}
				} else {
					sslContext = SSLContext.getInstance(protocol, sslProvider);
				}

				// Managers are built only while still null, so trust managers created once serve
				// every later context this object builds.
				if (keyManagers == null) {
					initKeyManagers();
				}

				if (trustManagers == null) {
					initTrustManagers();
				}

				// 参数说明：
				// 参数1 KeyManager对象的集合，一般用于双向认证
				// 参数2 TrustManager对象的集合，一般用于认证对方证书是否受信的情况，可自定义实现
				// 参数3 SecureRandom实例，传递null时使用默认实现
				sslContext.init(keyManagers, trustManagers,
						useFipsCompliantApi ? SecureRandom.getInstance("DEFAULT", "BCFIPS") : null);

			}
			// With a blank host, the peer's IP address is passed to createSocket and becomes the
			// host name the TLS layer uses for the peer.
			if (host == null || host.trim().length() == 0) {
				host = socket.getInetAddress().getHostAddress();
			}
			int port = socket.getPort();

			log("Creating SSL socket.");
			// Layers TLS over the existing connected socket. closeUnderlySocket decides whether
			// closing the SSL socket also closes the plain one.
			sslSocket = (SSLSocket) sslContext.getSocketFactory().createSocket(socket, host, port,
					closeUnderlySocket);
			// When a session is being reused, it is inserted through reflection into the session
			// context's private sessionHostPortCache. It goes in under two keys: "address:port"
			// and the lower-cased "hostname:port". A missing field or any other failure is only
			// logged and does not stop the wrap.
			if (sslSession != null && sslSession instanceof SSLSession) {
				try {
					session = (SSLSession) sslSession;
					SSLSessionContext sslSessionContext = session.getSessionContext();
					// Raises the context's session cache limit to 100 entries before the entries
					// are added.
					sslSessionContext.setSessionCacheSize(100);

					Field sessionHostPortCacheField = sslSessionContext.getClass()
							.getDeclaredField("sessionHostPortCache");
					sessionHostPortCacheField.setAccessible(true);
					Object sessionHostPortCache = sessionHostPortCacheField.get(sslSessionContext);
					Method put = sessionHostPortCache.getClass().getDeclaredMethod("put", Object.class,
							Object.class);
					put.setAccessible(true);
					String key = String.format("%s:%s", socket.getInetAddress().getHostAddress(),
							String.valueOf(socket.getPort()));
					String key2 = String.format("%s:%s", socket.getInetAddress().getHostName(),
							String.valueOf(socket.getPort())).toLowerCase();

					put.invoke(sessionHostPortCache, key, session);
					put.invoke(sessionHostPortCache, key2, session);
				} catch (NoSuchFieldException e) {
					log("Failed to add session cache: No field sessionHostPortCache in SSLSessionContext");
				} catch (Exception e) {
					log("Failed to add session cache: " + e.getMessage());
				}

			}

		} catch (Exception ex) {
			// Any failure in this method is recorded through setError instead of being thrown, and
			// complete() still runs after both the success and failure paths.
			setError((Exception) new ProtocolException(ex));
		}
		complete();
	}

	@Override
	protected void configureProtocols(boolean bServer) {
		// Reads sslSocket, so it must run after wrapSocket has created the SSL socket.
		super.configureProtocols(bServer);

		String[] allProtocols = sslSocket.getSupportedProtocols();

		Vector<String> protocols = new Vector<String>();
		StringBuilder logMsg = new StringBuilder();
		// versionFlags and versionNames are parallel arrays. Each version whose bit is set in
		// enabledVersions is matched by name against the protocols this JRE supports. If two
		// versions are requested and only one is supported, only that one is enabled and the other
		// is logged.
		for (int i = 0; i < versionFlags.length; i++) {
			if ((this.enabledVersions & versionFlags[i]) != 0) {
				// The builder's length before the inner loop shows whether this version matched;
				// an unchanged length means no match.
				int l = logMsg.length();
				for (int index = 0; index < allProtocols.length; index++) {
					if (versionNames[i].equals(allProtocols[index])) {
						protocols.addElement(versionNames[i]);
						logMsg.append(
								logMsg.length() > 0 ? "; " + versionNames[i] : versionNames[i]);
						break;
					}
				}
				if (l == logMsg.length()) {
					log(versionNames[i] + " is not supported in the current JRE.");
				}

			}
		}

		if (logMsg.length() == 0) {
			// no valid versions specified, throw the error now and exit.
			Exception e = new Exception(
					"The specified TLS versions are not supported in this runtime environment.");
			// Returning here also skips the ALPN setup below, and the socket keeps its default
			// enabled protocols.
			setError(e);
			log(e.getMessage());
			return;
		} else {
			log("Enabling requested protocols [" + logMsg.toString() + "]");
			sslSocket.setEnabledProtocols(protocols.toArray(new String[protocols.size()]));
		}

		// Because ALPN is set by reflection, a runtime without setApplicationProtocols fails only
		// here. That error is logged and recorded, and the protocols already enabled stay in
		// place.
		if (alpnProtocols.length() > 0) {
			// ALPN is set through reflection on SSLParameters
			try {
				String[] protocolsALPN = ByteUtil.split(alpnProtocols, ",", true, false);

				Object sslParams = Class.forName("javax.net.ssl.SSLSocket").getDeclaredMethod("getSSLParameters")
						.invoke(sslSocket);
				Class.forName("javax.net.ssl.SSLParameters").getDeclaredMethod("setApplicationProtocols", String[].class)
						.invoke(sslParams, (Object) protocolsALPN);
				Class.forName("javax.net.ssl.SSLSocket").getDeclaredMethod("setSSLParameters", sslParams.getClass())
						.invoke(sslSocket, sslParams);
			} catch (Exception e) {
				log("Error on set ALPN extension: " + e.getMessage());
				setError(e);
			}
		}
	}

	/**
	 * Asks the default context for its supported protocols and reports whether TLSv1.3 is among
	 * them, ignoring case. In FIPS mode the BCJSSE "Default" context is asked instead. Any error
	 * yields false, except a missing provider in FIPS mode, which is raised as a
	 * ProtocolException.
	 */
	public static boolean isTls13Supported() {
		try {
			Object context;
			if (SettingsBase.useFipsCompliantApi) {
				context = SSLContext.getInstance("Default", "BCJSSE");
			} else {
				// getDefault and getSupportedSSLParameters are called through reflection, so a
				// runtime lacking them ends in the catch and returns false.
				context = SSLContext.class.getDeclaredMethod("getDefault").invoke(null);
			}
			Object sslParams = SSLContext.class.getDeclaredMethod("getSupportedSSLParameters").invoke(context);
			String[] supported = (String[]) sslParams.getClass().getDeclaredMethod("getProtocols").invoke(sslParams);
			for (int i = 0; i < supported.length; i++) {
				if (ByteUtil.equalsIgnoreCase(supported[i], "TLSv1.3")) {
					return true;
				}
			}
			return false;
		} catch (Exception e) {
			if (SettingsBase.useFipsCompliantApi && e instanceof NoSuchProviderException) {
				throw new ProtocolException(202,
						"TLS 1.3 is not supported with the platform SSL provider (BCJSSE could not be loaded).");
			}
			return false;
		}
	}

	/**
	 * Checks certificates with the system trust manager, then lets the user and the extra checks decide.
	 */
	class UserTrustManager implements X509TrustManager {
		private X509TrustManager systemTrustManager;

		public UserTrustManager(X509TrustManager systemTrustManager) {
			this.systemTrustManager = systemTrustManager;
		}

		/**
		 * The checks run in a fixed order. The system check sets the initial error. For server
		 * chains, an exact match with trustedServerCertificate clears it. An enabled OCSP or CRL
		 * check then replaces the verdict either way. Finally, a server chain still failing may
		 * pass through additionalTrustedCertificates. The callback sees the resulting status and
		 * may still change the verdict.
		 */
		private void checkTrusted(X509Certificate[] certificates, String authType, boolean server)
				throws CertificateException {
			CertificateException error;
			String status;
			try {
				if (server) {
					systemTrustManager.checkServerTrusted(certificates, authType);
				} else {
					systemTrustManager.checkClientTrusted(certificates, authType);
				}
				error = null;
				status = "Certificate is trusted by the system";
			} catch (CertificateException e) {
				error = e;
				status = "Certificate is not trusted by the system because \"" + e.getMessage() + "\"";
			}
			String encoded;
			String subject;
			String issuer;
			// Only the leaf certificate at index 0 supplies the subject, issuer and encoding
			// reported to the callback; a null or empty chain reports empty strings.
			if (certificates != null && certificates.length > 0) {
				X509Certificate certificate = certificates[0];
				encoded = encodeCertificate(certificate);
				subject = certificate.getSubjectDN().getName();
				issuer = certificate.getIssuerDN().toString();
				if (server && error != null && certificate.equals(trustedServerCertificate)) {
					status = "Certificate is trusted by the user";
					error = null;
				}
				// The revocation chain includes every certificate, leaf included. The extra-anchor
				// check below starts at index 1 because the leaf is passed separately.
				if (revocationCheck.ocspMode > 0 || revocationCheck.crlMode > 0) {
					int flags = revocationCheck.getFlags();
					Vector chain = new Vector();
					for (int i = 0; i < certificates.length; i++) {
						chain.add(encodeCertificate(certificates[i]));
					}
					String[] errorCodes = new String[1];
					String[] errorDescriptions = new String[1];
					if (CertificateValidator.validateChain(new Certificate2(7, encoded, "", "*"), chain, "", "", 0, "",
							"", errorCodes, errorDescriptions, flags) == 0) {
						status = "OCSP/CRL check OK.";
						error = null;
					} else {
						status = "OCSP/CRL check failed.";
						error = new CertificateException(status);
					}
				}
				if (server && error != null && !ByteUtil.isNullOrEmpty(additionalTrustedCertificates)) {
					Vector chain = new Vector();
					for (int i = 1; i < certificates.length; i++) {
						chain.add(encodeCertificate(certificates[i]));
					}
					String[] errorCodes = new String[1];
					String[] errorDescriptions = new String[1];
					if (CertificateValidator.validateChain(new Certificate2(7, encoded, "", "*"), chain,
							additionalTrustedCertificates, "", 0, "", "", errorCodes, errorDescriptions, 0) == 0) {
						status = "Certificate is trusted by the additional trusted certificates.";
						error = null;
					} else {
						// On this failure the error from the earlier checks is kept; only the
						// status text changes.
						status = "No certificate chain can be built with the additional trusted certificates.";
					}
				}
				// When the owner asks for the full chain, the reported encoding becomes every
				// certificate joined by CRLF, leaf first. serverCertificate and the callback then
				// receive the whole chain.
				if (owner instanceof FullChainReporter && ((FullChainReporter) owner).reportsFullChain()) {
					for (int i = 1; i < certificates.length; i++) {
						encoded = encoded + "\r\n" + encodeCertificate(certificates[i]);
					}
				}
			} else {
				encoded = "";
				subject = "";
				issuer = "";
			}
			// accept starts as the combined verdict, and the callback may change element zero. A
			// false value throws the last error, or a generic CertificateException if the user
			// rejected a chain that had passed.
			boolean[] accept = { error == null };
			// authType is stored on the outer instance on every check, before the callback runs.
			SslSocketLayer.this.authType = authType;
			if (server) {
				byte[] data = ByteUtil.toBytes(encoded);
				// For server checks, the reported bytes are also kept as serverCertificate.
				serverCertificate = new Certificate2(data);
				onServerCertificate(data, subject, issuer, status, accept);
			} else {
				onClientCertificate(ByteUtil.toBytes(encoded), subject, issuer, status, accept);
			}
			if (!accept[0]) {
				throw error != null ? error : new CertificateException("Server not trusted by the user");
			}
		}

		@Override
		public void checkServerTrusted(X509Certificate[] certificates, String authType) throws CertificateException {
			checkTrusted(certificates, authType, true);
		}

		@Override
		public void checkClientTrusted(X509Certificate[] certificates, String authType) throws CertificateException {
			checkTrusted(certificates, authType, false);
		}

		@Override
		public X509Certificate[] getAcceptedIssuers() {
			// Accepted issuers come unchanged from the wrapped system manager; the user and
			// additional certificates play no part here.
			return systemTrustManager.getAcceptedIssuers();
		}
	}

	/**
	 * Supplies the configured identity as the client certificate.
	 */
	class ClientKeyManager implements X509KeyManager {
		/**
		 * The identity's alias is returned only when its key algorithm ends with one of the
		 * requested key types. With keyTypes {"EC","RSA"} and key algorithm "RSA" the alias is
		 * returned; with {"EC"} alone the result is null and no client certificate is offered.
		 */
		@Override
		public String chooseClientAlias(String[] keyTypes, Principal[] issuers, Socket socket) {
			synchronized (syncRoot) {
				if (identity != null) {
					String keyAlgorithm = identity.getKeyAlgorithm();
					for (int i = 0; i < keyTypes.length; i++) {
						if (keyAlgorithm.endsWith(keyTypes[i])) {
							return identity.getAlias();
						}
					}
					return null;
				}
				return null;
			}
		}

		/**
		 * Server alias matching uses the suffix of the signature algorithm, not the key algorithm.
		 * So "SHA256withRSA" matches keyType "RSA".
		 */
		@Override
		public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
			String alias;
			synchronized (syncRoot) {
				alias = identity != null && identity.getSignatureAlgorithm().endsWith(keyType) ? identity.getAlias()
						: null;
			}
			return alias;
		}

		/**
		 * The alias argument is ignored: the chain always comes from the current identity, and is
		 * empty when there is none. On error the failure is recorded and null is returned.
		 */
		@Override
		public X509Certificate[] getCertificateChain(String alias) {
			X509Certificate[] chain;
			try {
				Certificate[] certificates = identity != null ? identity.getCertificateChain() : null;
				chain = new X509Certificate[certificates != null ? certificates.length : 0];
				for (int i = 0; i < chain.length; i++) {
					chain[i] = (X509Certificate) certificates[i];
				}
			} catch (Exception e) {
				setError((Exception) new ProtocolException(e));
				chain = null;
			}
			return chain;
		}

		/**
		 * Alias enumeration returns null here and in getServerAliases; only the choose methods
		 * name the identity.
		 */
		@Override
		public String[] getClientAliases(String keyType, Principal[] issuers) {
			return null;
		}

		/**
		 * Like getCertificateChain, ignores the alias and records any failure instead of throwing
		 * it.
		 */
		@Override
		public PrivateKey getPrivateKey(String alias) {
			try {
				return identity != null ? identity.getPrivateKey() : null;
			} catch (Exception e) {
				setError((Exception) new ProtocolException(e));
				return null;
			}
		}

		@Override
		public String[] getServerAliases(String keyType, Principal[] issuers) {
			return null;
		}
	}
}
