/*
 * Loads partner or local settings from an XML aggregate into a flat key-to-text map and serves
 * them back as typed values. loadAggregate parses a string (parseAggregate can also read a file).
 * The root element, MyInfo or PartnerInfo, decides partnerId, and the text of every child element
 * is copied into the map, except DataDir, which is validated into dataDir. Getters read that map:
 * flags go through parseBoolean, certificates through createCertInfo, and the per-partner folders
 * join dataDir with the URL-encoded partnerId. reset() clears the map and the partner state, and
 * parser errors reach the listener through onParseError.
 */
package JalraTor;

import java.io.File;
import java.util.Hashtable;
import java.util.Vector;

public class As2Settings extends SettingsBase implements XmlDocumentHandler {
	private String dataDir = "";
	private String partnerId = "";
	private boolean ready = true;
	private Hashtable settings = new Hashtable();
	private XmlDocument parser = null;
	private MessageSink7 listener = null;

	private int status = 0;

	// -- Class methods.

	private Certificate2 createCertInfo(String certType, String certTypeParam,
			String certPassword, String subject) {

		// A null certificate reference yields no certificate object at all.
		if (certTypeParam == null)
			return null;

		int ct = 0;

		// With no explicit store type, the type code is derived. A relative path that does not
		// exist as given is retried under dataDir and, if found there, replaced by that path. Then
		// file existence and password presence pick 2 (file, password), 3 (no file, password), 8
		// (file, no password) or 9 (neither). Example: "keys/a.pfx" is missing in the working
		// directory but present under dataDir, with a password, so it becomes dataDir/keys/a.pfx
		// with type 2. An explicit store type must be decimal text, or Integer.parseInt throws
		// NumberFormatException.
		if (certType == null) {
			java.io.File f = new java.io.File(certTypeParam);

			if (!f.exists() && !f.isAbsolute()) {
				f = new java.io.File(dataDir + File.separatorChar + certTypeParam);
				if (f.exists())
					certTypeParam = f.getPath();
			}

			if (certPassword != null) {
				if (f.exists())
					ct = 2;
				else
					ct = 3;

			}
			else {
				if (f.exists())
					ct = 8;
				else
					ct = 9;
			}

		}
		else
			ct = Integer.parseInt(certType);

		if (subject == null)
			subject = "*";

		return new Certificate2(ct, certTypeParam, certPassword, subject);
	}

	/**
	 * Encodes the text through EncodingCodec, then adjusts the result: "*" becomes "%2a", "%20" turns
	 * back into a space, and a trailing "." becomes "%2E".
	 */
	public static String encodeUrlSegment(String s) throws ProtocolException {

		EncodingCodec engine = new EncodingCodec(null, new Object());
		engine.setInput(ByteUtil.toBytes(s));
		engine.setFormat(3);
		engine.convert(2);

		String temp = ByteUtil.toText(engine.getOutput());

		StringBuffer sb = new StringBuffer();

		// Each adjustment looks at the encoded text, and a "." is rewritten only as its very last
		// character: if the encoded text is "a.b.", the result is "a.b%2E".
		for (int i = 0; i < temp.length(); i++) {
			char c = temp.charAt(i);

			if (c == '*')
				sb.append("%2a");
			else if (i < temp.length() - 3 && c == '%' && temp.charAt(i + 1) == '2' && temp.charAt(i + 2) == '0') {
				sb.append(' ');
				// Skips the '2' and '0' of the escape; the loop's own increment then moves past
				// the '%'.
				i += 2;
			}
			else if (i == temp.length() - 1 && c == '.')
				sb.append("%2E");
			else
				sb.append(c);
		}

		return sb.toString();
	}

	/**
	 * Only "true", in any letter case, counts as true; null, empty or any other text such as "yes"
	 * or "1" gives false.
	 */
	private boolean parseBoolean(String s) {
		if (s != null && s.equalsIgnoreCase("true"))
			return true;
		else
			return false;
	}

	/**
	 * The settings parameter shadows the field, so the map is always reached as this.settings. The
	 * map is not cleared here, so keys from an earlier load stay unless reset() runs first.
	 */
	private void parseAggregate(String settings, String rootName, boolean fromFile) throws ProtocolException {
		parser.reset();
		parser.setLenient(false);

		if (fromFile)
			parser.loadFile(settings);
		else
			parser.loadString(settings);

		// With no root name given, the first element decides. MyInfo marks the local side with
		// partnerId "self", PartnerInfo takes partnerId from its Organization child's text, and
		// any other root fails with code 607.
		if (rootName == null) {
			parser.setXPath("/[1]");

			String elemName = parser.getCurrentName();

			if (elemName.equals("MyInfo")) {
				rootName = "MyInfo";
				partnerId = "self";
			}
			else if (elemName.equals("PartnerInfo")) {
				rootName = "PartnerInfo";

				parser.setXPath("/PartnerInfo/Organization");
				partnerId = parser.getText();

			}
			else
				throw new ProtocolException(607, "Invalid aggregate, the root element should either be MyInfo or PartnerInfo.");

		}

		parser.setXPath("/" + rootName);

		Vector parms = parser.getChildren();

		int n = parms.size();

		for (int i = 0; i < n; i++) {
			XmlElement elem = (XmlElement) parms.elementAt(i);

			String key = elem.getName();
			String val = elem.getText();

			// DataDir goes through setDataDir, so a path that is not a directory aborts the load
			// with code 601. Children after it are not read, while earlier children are already
			// stored.
			if (key.equals("DataDir"))
				setDataDir(val);
			else {
				MapUtil.put(this.settings, key, val);
			}

		}

	}

	public As2Settings(Object resourcePool, Object obj) {
		super(obj);

		// Only a MessageSink7 becomes the listener; any other resource pool leaves it null, and
		// parse errors are then dropped.
		if (resourcePool instanceof MessageSink7)
			listener = (MessageSink7) resourcePool;

		parser = new XmlDocument(this, obj);

		// reset() uses parser, so it must run after parser is created.
		reset();
	}

	// -- Class properties.

	public String getPartnerId() {
		return partnerId;
	}

	public void setDataDir(String dataDir) {
		// Null or empty is stored without a check. Any other value must name an existing
		// directory, and any failure, including the one thrown inside, surfaces as code 601 with
		// dataDir left unchanged.
		if (dataDir != null && !dataDir.equals("")) {
			try {
				File f = new File(dataDir);

				if (!f.isDirectory())
					throw new ProtocolException(601, "Cannot access data directory.");

				this.dataDir = dataDir;
			}
			catch (Exception e) {

				throw new ProtocolException(601, "Cannot access data directory.");
			}
		}
		else
			this.dataDir = dataDir;
	}

	public String getIncomingDir() {
		try {
			// No folder exists for an unset partner or for the local side marked "self". The path
			// joins dataDir, the URL-encoded partnerId and Incoming with the platform separator;
			// with dataDir empty it starts at the separator. Any failure, such as an encoding
			// error or an unresolvable canonical path, yields null instead of an exception.
			if (partnerId.equals("") || partnerId.equals("self"))
				return null;
			return new File(dataDir + File.separator + encodeUrlSegment(partnerId) + File.separator + "Incoming")
					.getCanonicalPath();

		}
		catch (Exception e) {
			return null;
		}
	}

	public String getLogsDir() {
		try {
			// Same rules as getIncomingDir, with the Logs folder.
			if (partnerId.equals("") || partnerId.equals("self"))
				return null;
			return new File(dataDir + File.separator + encodeUrlSegment(partnerId) + File.separator + "Logs")
					.getCanonicalPath();

		}
		catch (Exception e) {
			return null;
		}
	}

	public String getPendingDir() {
		try {
			// Same rules as getIncomingDir, with the PendingInfo folder.
			if (partnerId.equals("") || partnerId.equals("self"))
				return null;

			return new File(dataDir + File.separator + encodeUrlSegment(partnerId) + File.separator + "PendingInfo")
					.getCanonicalPath();

		}
		catch (Exception e) {
			return null;
		}
	}

	public String getEmail() {
		return (String) MapUtil.get(this.settings, "Email");
	}

	public String getAsyncMdnUrl() {
		return (String) MapUtil.get(this.settings, "AsyncMDNUrl");
	}

	public String getSslCertPassword() {
		return (String) MapUtil.get(this.settings, "SSLCertPassword");
	}

	public String getUrl() {
		return (String) MapUtil.get(this.settings, "Url");
	}

	public String getOrganization() {
		return (String) MapUtil.get(this.settings, "Organization");
	}

	/**
	 * A missing EncryptionCert gives null before any store type is derived; the type, subject and
	 * password keys are optional.
	 */
	public Certificate2 getEncryptionCert() {

		String certType = (String) MapUtil.get(this.settings, "EncryptionCertStoreType");
		String subject = (String) MapUtil.get(this.settings, "EncryptionCertSubject");
		String cert = (String) MapUtil.get(this.settings, "EncryptionCert");

		if (cert == null)
			return null;

		return createCertInfo(certType, cert, (String) MapUtil.get(this.settings, "EncryptionCertPassword"), subject);
	}

	/**
	 * Same steps as getEncryptionCert, using the Signing keys.
	 */
	public Certificate2 getSigningCert() {

		String certType = (String) MapUtil.get(this.settings, "SigningCertStoreType");
		String subject = (String) MapUtil.get(this.settings, "SigningCertSubject");
		String cert = (String) MapUtil.get(this.settings, "SigningCert");

		if (cert == null)
			return null;

		return createCertInfo(certType, cert, (String) MapUtil.get(this.settings, "SigningCertPassword"), subject);
	}

	/**
	 * Same steps as getEncryptionCert, using the SSL keys.
	 */
	public Certificate2 getSslCert() {
		String certType = (String) MapUtil.get(this.settings, "SSLCertStoreType");
		String subject = (String) MapUtil.get(this.settings, "SSLCertSubject");
		String cert = (String) MapUtil.get(this.settings, "SSLCert");

		if (cert == null)
			return null;

		return createCertInfo(certType, cert, (String) MapUtil.get(this.settings, "SSLCertPassword"), subject);
	}

	public boolean isOptionSign() {
		return parseBoolean((String) MapUtil.get(this.settings, "OptionSign"));
	}

	public boolean isOptionEncrypt() {
		return parseBoolean((String) MapUtil.get(this.settings, "OptionEncrypt"));
	}

	public boolean isOptionCompress() {
		return parseBoolean((String) MapUtil.get(this.settings, "OptionCompress"));
	}

	public boolean isRequireSign() {
		return parseBoolean((String) MapUtil.get(this.settings, "RequireSign"));
	}

	public boolean isRequestMdn() {
		return parseBoolean((String) MapUtil.get(this.settings, "RequestMDN"));
	}

	public boolean isRequireEncrypt() {
		return parseBoolean((String) MapUtil.get(this.settings, "RequireEncrypt"));
	}

	public boolean isRequestMdnSigned() {
		String val = (String) MapUtil.get(this.settings, "RequestMDNSigned");

		// Unlike the other flags, a missing or empty value defaults to true; otherwise only "true"
		// gives true.
		if (val == null || val.equals(""))
			return true;
		else
			return parseBoolean((String) MapUtil.get(this.settings, "RequestMDNSigned"));

	}

	public boolean isRequestMdnSynchronous() {
		String val = (String) MapUtil.get(this.settings, "RequestMDNSynchronous");

		// Same default-to-true rule as isRequestMdnSigned.
		if (val == null || val.equals(""))
			return true;
		else
			return parseBoolean((String) MapUtil.get(this.settings, "RequestMDNSynchronous"));
	}

	// -- Class methods for this class.

	public void loadAggregate(String settings) throws ProtocolException {
		try {
			parseAggregate(settings, null, false);
		}
		catch (ProtocolException senex) {
			// Any parse failure, including a bad root or data directory, is rewrapped as code 607
			// with the inner description appended.
			throw new ProtocolException(607, "Invalid aggregate: "
					+ ProtocolException.describe(senex));
		}

	}

	/**
	 * Also returns the parser to strict mode and restores ready, so the next aggregate starts from
	 * an empty state.
	 */
	public void reset() throws ProtocolException {
		parser.reset();
		parser.setLenient(false);

		dataDir = "";
		partnerId = "";
		ready = true;

		settings.clear();
	}

	// -- XmlDocumentHandler interface methods.

	// Not needed.
	@Override
	public void onText(String src) {
	}

	// Not needed.
	@Override
	public void onIgnorableWhitespace(String src) {
	}

	// Not needed.
	@Override
	public void onEndElement(String moduleName, String group, String level, boolean prefixed) {
	}

	// Not needed.
	@Override
	public void onProcessingInstruction(String msg) {
	}

	// Forward the log message to the listener.
	@Override
	public void onParseError(int level, String msg) {
		if (listener != null)
			listener.write(level, msg);
	}

	// Not needed.
	@Override
	public void onAttributes(String testPhase, String[] ciphers) {
	}

	// Not needed.
	@Override
	public void onComment(String msg) {
	}

	// Not needed.
	@Override
	public void onCdata(String cmdName) {
	}

	// Not needed.
	@Override
	public void onEntity(String handshakeType) {
	}

	// Not needed.
	@Override
	public void onNotation(String cid, String msg) {
	}

	// Not needed.
	@Override
	public void onStartElement(String event, String connId, String remoteId, boolean hasValidCert) {
	}

	// Not needed.
	@Override
	public void onDocType(String event, String error) {
	}

}
