package JalraTor;

import java.io.File;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Base64;
import java.util.Map;
import java.util.TreeMap;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

/**
 * The Kerberos client: gets a ticket for the SPN from the user's KDC with the JDK's Kerberos
 * (Krb5LoginModule, then a GSS-API context for the service) and keeps the token it makes as the
 * data. The KDCs, realms and options set here go into a krb5 configuration written for each
 * request and in force only while it runs. Log lines go to logMessage and, with
 * LogKerberosPackets, the exchange to logTrace; subclasses pass them on.
 */
public class KerberosClientBase {
	private static final String KERBEROS_PRINCIPAL_OID = "1.2.840.113554.1.2.2.1";
	private static final String KERBEROS_OID = "1.2.840.113554.1.2.2";

	protected Object listener;
	protected Object owner;
	public boolean initializing;

	private String kdcHost = "";
	private int kdcPort = 88;
	private String user = "";
	private String password = "";
	private String spn = "";
	private int timeout = 60;
	private boolean active;
	private boolean enabled;
	private byte[] data = new byte[0];
	private final Map<String, String> settings = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
	private LoginContext login;

	public KerberosClientBase(Object listener, Object owner) {
		this.listener = listener;
		this.owner = owner;
	}

	public String getKdcHost() { return kdcHost; }
	public void setKdcHost(String kdcHost) throws ProtocolException { this.kdcHost = kdcHost == null ? "" : kdcHost; }
	public int getKdcPort() { return kdcPort; }
	public void setKdcPort(int kdcPort) throws ProtocolException { this.kdcPort = kdcPort; }
	public String getUser() { return user; }
	public void setUser(String user) throws ProtocolException { this.user = user == null ? "" : user; }
	public String getPassword() { return password; }
	public void setPassword(String password) throws ProtocolException { this.password = password == null ? "" : password; }
	public String getSpn() { return spn; }
	public void setSpn(String spn) throws ProtocolException { this.spn = spn == null ? "" : spn; }
	public int getTimeout() { return timeout; }
	public void setTimeout(int timeout) throws ProtocolException { this.timeout = timeout; }
	public boolean isActive() { return active; }
	public void setActive(boolean active) throws ProtocolException { this.active = active; }
	public boolean isEnabled() { return enabled; }
	public void setEnabled(boolean enabled) throws ProtocolException { this.enabled = enabled; }
	public byte[] getData() { return data; }

	/** The token as Base64 text; setting it replaces the data. */
	public String getText() { return Base64.getEncoder().encodeToString(data); }
	public void setText(String text) throws ProtocolException {
		try {
			data = Base64.getDecoder().decode(text == null ? "" : text.trim());
		}
		catch (IllegalArgumentException ex) {
			throw new ProtocolException(ex, 101, "The ticket is not Base64 text: " + ex.getMessage());
		}
	}

	/**
	 * "Name=Value" keeps a setting and returns ""; "Name" returns the setting, and RefreshToken
	 * asks for a new ticket with the login already made and returns it as Base64 text.
	 */
	public String config(String setting) throws ProtocolException {
		if (setting == null) {
			return "";
		}
		int eq = setting.indexOf('=');
		if (eq < 0) {
			if (setting.trim().equalsIgnoreCase("RefreshToken")) {
				requestTicket();
				return getText();
			}
			String value = settings.get(setting.trim());
			return value == null ? "" : value;
		}
		settings.put(setting.substring(0, eq).trim(), setting.substring(eq + 1).trim());
		return "";
	}

	public String getOption(String name) throws ProtocolException {
		return config(name);
	}

	/**
	 * Logs the user in at the KDC (credentials cache, keytab or password), unless an earlier
	 * login still stands, and makes the GSS token for the SPN, which becomes the data. A KDC that
	 * does not answer gives error 201, a reply too big for UDP 952, any other failure 700.
	 */
	public void requestTicket() throws ProtocolException {
		if (spn.length() == 0) {
			throw new ProtocolException(101, "No SPN is set.");
		}
		active = true;
		String realm = realmOf(user);
		String tgsRealm = settings.containsKey("TGSRealm") ? settings.get("TGSRealm") : realm;
		File conf = null;
		String previousConf = System.getProperty("java.security.krb5.conf");
		try {
			conf = writeConfig(realm, tgsRealm);
			System.setProperty("java.security.krb5.conf", conf.getAbsolutePath());
			logMessage(2, "Requesting a ticket for " + user + " from " + kdcHost + ":" + kdcPort + " over " + (useTcp() ? "TCP" : "UDP"), "Info");
			if (isTrue(settings.get("LogKerberosPackets"))) {
				logTrace(1, "AS-REQ for " + user + " to " + kdcHost + ":" + kdcPort);
			}
			if (login == null) {
				LoginContext context = new LoginContext("", null, callbacks -> {
					for (Callback c : callbacks) {
						if (c instanceof NameCallback) {
							((NameCallback) c).setName(user);
						}
						else if (c instanceof PasswordCallback) {
							((PasswordCallback) c).setPassword(password.toCharArray());
						}
					}
				}, loginConfiguration());
				context.login();
				login = context;
			}
			final String service = spn.indexOf('@') < 0 && tgsRealm.length() > 0 ? spn + "@" + tgsRealm : spn;
			data = Subject.doAs(login.getSubject(), (PrivilegedExceptionAction<byte[]>) () -> {
				GSSManager manager = GSSManager.getInstance();
				GSSName name = manager.createName(service, new Oid(KERBEROS_PRINCIPAL_OID));
				GSSContext context = manager.createContext(name, new Oid(KERBEROS_OID), null, GSSContext.DEFAULT_LIFETIME);
				try {
					context.requestMutualAuth(true);
					context.requestCredDeleg(forwardable());
					return context.initSecContext(new byte[0], 0, 0);
				}
				finally {
					context.dispose();
				}
			});
			if (isTrue(settings.get("LogKerberosPackets"))) {
				logTrace(2, "Ticket for " + service + ", token of " + data.length + " bytes");
			}
			logMessage(2, "Got a ticket for " + service, "Info");
		}
		catch (ProtocolException ex) {
			throw ex;
		}
		catch (Exception ex) {
			login = null;
			throw failure(ex instanceof PrivilegedActionException ? ex.getCause() : ex);
		}
		finally {
			active = false;
			if (conf != null) {
				conf.delete();
				if (previousConf == null) {
					System.clearProperty("java.security.krb5.conf");
				}
				else {
					System.setProperty("java.security.krb5.conf", previousConf);
				}
			}
		}
	}

	/** Drops the ticket data. */
	public void clearBuffer() throws ProtocolException {
		data = new byte[0];
	}

	/** Logs out of the login that requests share, so the next one logs in anew. */
	public void flush() throws ProtocolException {
		if (login != null) {
			try {
				login.logout();
			}
			catch (Exception ex) {
				logMessage(3, "Kerberos logout failed: " + ex.getMessage(), "Warning");
			}
			login = null;
		}
	}

	public void finish() throws ProtocolException {
		flush();
		clearBuffer();
	}

	public void dispose() throws ProtocolException {
		finish();
	}

	/** Back to the defaults: no KDC, user, password or SPN, port 88, timeout 60, no settings. */
	public void reset() throws ProtocolException {
		finish();
		settings.clear();
		kdcHost = "";
		kdcPort = 88;
		user = "";
		password = "";
		spn = "";
		timeout = 60;
	}

	public void logMessage(int level, String message, String type) {
	}

	public void logTrace(int direction, String description) {
	}

	private boolean useTcp() {
		return !settings.containsKey("USETCP") || isTrue(settings.get("USETCP"));
	}

	private boolean forwardable() {
		String options = settings.get("KDCOptions");
		if (options == null || options.length() == 0) {
			return false;
		}
		try {
			long flags = options.toLowerCase().startsWith("0x") ? Long.parseLong(options.substring(2), 16) : Long.parseLong(options);
			return (flags & 0x40000000L) != 0;
		}
		catch (NumberFormatException ex) {
			return false;
		}
	}

	private static boolean isTrue(String value) {
		return value != null && (value.equalsIgnoreCase("true") || value.equals("1"));
	}

	private static String realmOf(String principal) {
		int at = principal.lastIndexOf('@');
		return at < 0 ? "" : principal.substring(at + 1);
	}

	private Configuration loginConfiguration() {
		final Map<String, String> options = new TreeMap<String, String>();
		options.put("refreshKrb5Config", "true");
		options.put("principal", user);
		String cache = settings.get("CredentialsCacheFile");
		String keytab = settings.get("KerberosKeytabFile");
		if (cache != null && cache.length() > 0) {
			options.put("useTicketCache", "true");
			options.put("ticketCache", cache);
			options.put("doNotPrompt", "true");
		}
		else if (keytab != null && keytab.length() > 0) {
			options.put("useKeyTab", "true");
			options.put("keyTab", keytab);
			options.put("doNotPrompt", "true");
		}
		return new Configuration() {
			@Override
			public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
				return new AppConfigurationEntry[] { new AppConfigurationEntry("com.sun.security.auth.module.Krb5LoginModule",
						AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, options) };
			}
		};
	}

	/**
	 * The krb5 configuration of this request: the user's realm at the KDC host and port, the
	 * service realm at TGSKDCHost and TGSKDCPort, the intermediate realms on the path between them,
	 * TCP or UDP, the timeout, retries and encryption types.
	 */
	private File writeConfig(String realm, String tgsRealm) throws IOException {
		StringBuilder conf = new StringBuilder("[libdefaults]\n");
		if (realm.length() > 0) {
			conf.append(" default_realm = ").append(realm).append('\n');
		}
		conf.append(" udp_preference_limit = ").append(useTcp() ? 1 : 65535).append('\n');
		conf.append(" kdc_timeout = ").append(Math.max(timeout, 1) * 1000L).append('\n');
		if (settings.containsKey("MaxAuthRetryCount")) {
			conf.append(" max_retries = ").append(settings.get("MaxAuthRetryCount")).append('\n');
		}
		conf.append(" forwardable = ").append(forwardable()).append('\n');
		String enctypes = settings.get("KerberosEncryptionTypes");
		if (enctypes != null && enctypes.length() > 0) {
			String list = enctypes.replace(',', ' ');
			conf.append(" default_tkt_enctypes = ").append(list).append('\n');
			conf.append(" default_tgs_enctypes = ").append(list).append('\n');
			conf.append(" permitted_enctypes = ").append(list).append('\n');
		}
		conf.append("[realms]\n");
		appendRealm(conf, realm, kdcHost, String.valueOf(kdcPort));
		if (!tgsRealm.equalsIgnoreCase(realm)) {
			appendRealm(conf, tgsRealm, settings.containsKey("TGSKDCHost") ? settings.get("TGSKDCHost") : kdcHost, settings.containsKey("TGSKDCPort") ? settings.get("TGSKDCPort") : String.valueOf(kdcPort));
		}
		int count = settings.containsKey("IntermediateTGSCount") ? Integer.parseInt(settings.get("IntermediateTGSCount")) : 0;
		StringBuilder path = new StringBuilder();
		for (int i = 0; i < count; i++) {
			String name = settings.get("IntermediateTGSRealms[" + i + "]");
			appendRealm(conf, name, settings.get("IntermediateTGSKDCHosts[" + i + "]"), settings.get("IntermediateTGSKDCPorts[" + i + "]"));
			path.append("  ").append(tgsRealm).append(" = ").append(name).append('\n');
		}
		if (count > 0 && realm.length() > 0) {
			conf.append("[capaths]\n ").append(realm).append(" = {\n").append(path).append(" }\n");
		}
		File file = File.createTempFile("krb5", ".conf");
		Files.write(file.toPath(), conf.toString().getBytes(StandardCharsets.UTF_8));
		return file;
	}

	private static void appendRealm(StringBuilder conf, String realm, String host, String port) {
		if (realm == null || realm.length() == 0 || host == null || host.length() == 0) {
			return;
		}
		conf.append(' ').append(realm).append(" = {\n  kdc = ").append(host);
		if (port != null && port.length() > 0) {
			conf.append(':').append(port);
		}
		conf.append("\n }\n");
	}

	private ProtocolException failure(Throwable error) {
		StringBuilder detail = new StringBuilder();
		for (Throwable t = error; t != null; t = t.getCause()) {
			if (t instanceof SocketTimeoutException) {
				return new ProtocolException(error, 201, "Timeout: no answer from the KDC " + kdcHost + ":" + kdcPort);
			}
			String message = t.getMessage();
			if (message != null && (message.contains("KRB_ERR_RESPONSE_TOO_BIG") || message.contains("KRB_ERR_REP_TOO_BIG"))) {
				return new ProtocolException(error, 952, "KRB_ERR_RESPONSE_TOO_BIG from " + kdcHost);
			}
			if (message != null && detail.indexOf(message) < 0) {
				detail.append(detail.length() == 0 ? "" : ": ").append(message);
			}
		}
		return new ProtocolException(error, 700, "System error: " + detail + " at " + kdcHost);
	}
}
