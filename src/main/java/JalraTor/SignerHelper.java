package JalraTor;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.Vector;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Signs the object store client's requests the AWS way: Signature Version 4, as an Authorization
 * header or as a presigned URL's query, and the older Version 2. The query parameters and headers
 * are Vectors of HeaderEntry; a header the signature needs (x-amz-date, Date, the security token,
 * the content hash) is added to the headers when missing. Credentials may also come from a
 * profile of the shared AWS credentials and config files.
 */
class SignerHelper
{
	private static final String ALGORITHM = "AWS4-HMAC-SHA256";
	private static final String EMPTY_SHA256 = "e3b0c44298fc1c149afbf4c8996fb92427ae41e4649b934ca495991b7852b855";
	// The query parameters that name an S3 sub-resource, which Version 2 signs with the path.
	private static final String[] SUB_RESOURCES = { "acl", "cors", "delete", "lifecycle", "location", "logging",
			"notification", "partNumber", "policy", "requestPayment", "response-cache-control",
			"response-content-disposition", "response-content-encoding", "response-content-language",
			"response-content-type", "response-expires", "restore", "tagging", "torrent", "uploadId", "uploads",
			"versionId", "versioning", "versions", "website" };

	protected final Object context;
	private String accessKey = "";
	private String secretKey = "";
	private String sessionToken = "";
	private String roleArn = "";
	private String region = "";
	private boolean doubleEncode;
	private boolean signContentHash = true;
	private long signingTime;
	private int expiration = 3600;
	private String lastCanonicalRequest = "";
	private String lastStringToSign = "";

	public SignerHelper(Object context)
	{
		this.context = context;
	}

	/**
	 * Forgets the credentials, role and region as well as what the last signature left.
	 */
	public void reset()
	{
		clearState();
		accessKey = "";
		secretKey = "";
		sessionToken = "";
		roleArn = "";
		region = "";
	}

	/**
	 * Back to the signing defaults before a new request is signed.
	 */
	public void clearState()
	{
		doubleEncode = false;
		signContentHash = true;
		signingTime = 0L;
		expiration = 3600;
		lastCanonicalRequest = "";
		lastStringToSign = "";
	}

	/**
	 * An empty session token keeps the one a profile gave.
	 */
	public void setCredentials(String accessKey, String secretKey, String sessionToken)
	{
		this.accessKey = accessKey == null ? "" : accessKey;
		this.secretKey = secretKey == null ? "" : secretKey;
		if (sessionToken != null && sessionToken.length() > 0)
			this.sessionToken = sessionToken;
	}

	public String getAccessKey()
	{
		return accessKey;
	}

	public String getSecretKey()
	{
		return secretKey;
	}

	public String getSessionToken()
	{
		return sessionToken;
	}

	public String getRoleArn()
	{
		return roleArn;
	}

	public String getRegion()
	{
		return region;
	}

	/**
	 * Whether each path segment is encoded a second time, as services other than S3 expect.
	 */
	public void setDoubleEncode(boolean doubleEncode)
	{
		this.doubleEncode = doubleEncode;
	}

	/**
	 * Whether the x-amz-content-sha256 header goes with the request and its signature.
	 */
	public void setSignContentHash(boolean signContentHash)
	{
		this.signContentHash = signContentHash;
	}

	/**
	 * The time the signature is made at, in milliseconds since 1970; 0 for the current time.
	 */
	public void setSigningTime(long signingTime)
	{
		this.signingTime = signingTime;
	}

	/**
	 * How many seconds a presigned URL stays valid; 0 or less keeps an hour.
	 */
	public void setExpiration(int expiration)
	{
		this.expiration = expiration > 0 ? expiration : 3600;
	}

	public String getLastCanonicalRequest()
	{
		return lastCanonicalRequest;
	}

	public String getLastStringToSign()
	{
		return lastStringToSign;
	}

	public static void sha256Hex(TextBuffer data, TextBuffer result)
	{
		result.setText(hex(sha256(data.getBytes())));
	}

	/**
	 * Signs with Version 4. Presigned, result gets the query that the URL carries; otherwise the
	 * Authorization header's value, the x-amz-date header and any token or content hash header
	 * having been added to headers.
	 */
	public void signV4(boolean presign, String method, String region, String url, Vector query, Vector headers,
			String payloadHash, TextBuffer result)
	{
		URI uri = parse(url);
		String host = uri.getPort() > 0 ? uri.getHost() + ":" + uri.getPort() : uri.getHost();
		String scopeRegion = region == null || region.length() == 0 ? "us-east-1" : region;
		String service = host != null && host.startsWith("sts.") ? "sts" : "s3";
		Date now = new Date(signingTime > 0 ? signingTime : System.currentTimeMillis());
		String amzDate = format("yyyyMMdd'T'HHmmss'Z'", now);
		String scope = amzDate.substring(0, 8) + "/" + scopeRegion + "/" + service + "/aws4_request";
		String hash = payloadHash == null || payloadHash.length() == 0 ? EMPTY_SHA256 : payloadHash;

		List<String[]> params = queryOf(uri, query);
		TreeMap<String, String> signed = new TreeMap<String, String>();
		signed.put("host", host);
		if (presign) {
			params.add(new String[] { "X-Amz-Algorithm", ALGORITHM });
			params.add(new String[] { "X-Amz-Credential", accessKey + "/" + scope });
			params.add(new String[] { "X-Amz-Date", amzDate });
			params.add(new String[] { "X-Amz-Expires", "" + expiration });
			if (sessionToken.length() > 0)
				params.add(new String[] { "X-Amz-Security-Token", sessionToken });
			params.add(new String[] { "X-Amz-SignedHeaders", "host" });
		}
		else {
			putIfMissing(headers, "x-amz-date", amzDate);
			if (sessionToken.length() > 0)
				putIfMissing(headers, "x-amz-security-token", sessionToken);
			if (signContentHash)
				putIfMissing(headers, "x-amz-content-sha256", hash);
			for (int i = 0; i < headers.size(); i++) {
				HeaderEntry header = (HeaderEntry) headers.get(i);
				String name = header.getName().toLowerCase(Locale.ROOT);
				if (name.equals("x-amz-content-sha256") && !signContentHash)
					continue;
				String value = header.getValue() == null ? "" : header.getValue().trim().replaceAll("\\s+", " ");
				signed.put(name, signed.containsKey(name) && !name.equals("host") ? signed.get(name) + "," + value : value);
			}
		}

		StringBuilder canonicalHeaders = new StringBuilder();
		for (Map.Entry<String, String> header : signed.entrySet())
			canonicalHeaders.append(header.getKey()).append(':').append(header.getValue()).append('\n');
		String signedHeaders = String.join(";", signed.keySet());
		String canonicalQuery = canonicalQuery(params);
		lastCanonicalRequest = method + "\n" + canonicalPath(uri.getRawPath()) + "\n" + canonicalQuery + "\n"
				+ canonicalHeaders + "\n" + signedHeaders + "\n" + hash;
		lastStringToSign = ALGORITHM + "\n" + amzDate + "\n" + scope + "\n"
				+ hex(sha256(lastCanonicalRequest.getBytes(StandardCharsets.UTF_8)));
		byte[] key = ("AWS4" + secretKey).getBytes(StandardCharsets.UTF_8);
		for (String part : scope.split("/"))
			key = hmac("HmacSHA256", key, part);
		String signature = hex(hmac("HmacSHA256", key, lastStringToSign));
		if (presign)
			result.setText(canonicalQuery + "&X-Amz-Signature=" + signature);
		else
			result.setText(ALGORITHM + " Credential=" + accessKey + "/" + scope + ", SignedHeaders=" + signedHeaders
					+ ", Signature=" + signature);
	}

	/**
	 * Signs with Version 2: the method, Content-MD5, Content-Type, Date, the x-amz- headers and
	 * the path with its sub-resources, under HMAC-SHA1. result gets the Authorization header's
	 * value; a Date header is added to headers when missing.
	 */
	public void signV2(String method, String url, String contentType, Vector query, Vector headers, TextBuffer result)
	{
		URI uri = parse(url);
		Date now = new Date(signingTime > 0 ? signingTime : System.currentTimeMillis());
		putIfMissing(headers, "Date", format("EEE, dd MMM yyyy HH:mm:ss 'GMT'", now));
		if (sessionToken.length() > 0)
			putIfMissing(headers, "x-amz-security-token", sessionToken);
		String md5 = "";
		String date = "";
		TreeMap<String, String> amz = new TreeMap<String, String>();
		for (int i = 0; i < headers.size(); i++) {
			HeaderEntry header = (HeaderEntry) headers.get(i);
			String name = header.getName().toLowerCase(Locale.ROOT);
			String value = header.getValue() == null ? "" : header.getValue().trim();
			if (name.equals("content-md5"))
				md5 = value;
			else if (name.equals("date"))
				date = value;
			else if (name.startsWith("x-amz-"))
				amz.put(name, amz.containsKey(name) ? amz.get(name) + "," + value : value);
		}
		StringBuilder toSign = new StringBuilder();
		toSign.append(method).append('\n').append(md5).append('\n').append(contentType == null ? "" : contentType)
				.append('\n').append(date).append('\n');
		for (Map.Entry<String, String> header : amz.entrySet())
			toSign.append(header.getKey()).append(':').append(header.getValue()).append('\n');
		toSign.append(uri.getRawPath() == null || uri.getRawPath().length() == 0 ? "/" : uri.getRawPath());
		List<String[]> resources = new ArrayList<String[]>();
		for (String[] param : queryOf(uri, query)) {
			for (String name : SUB_RESOURCES) {
				if (name.equals(param[0]))
					resources.add(param);
			}
		}
		resources.sort((a, b) -> a[0].compareTo(b[0]));
		for (int i = 0; i < resources.size(); i++) {
			String[] param = resources.get(i);
			toSign.append(i == 0 ? '?' : '&').append(param[0]);
			if (param[1].length() > 0)
				toSign.append('=').append(param[1]);
		}
		lastCanonicalRequest = "";
		lastStringToSign = toSign.toString();
		result.setText("AWS " + accessKey + ":"
				+ Base64.getEncoder().encodeToString(hmac("HmacSHA1", secretKey.getBytes(StandardCharsets.UTF_8), lastStringToSign)));
	}

	/**
	 * Takes the credentials, token, role and region of a profile from the credentials and config
	 * files in dir (by default .aws in the user's home). A role's profile takes its keys from
	 * its source_profile.
	 */
	public void loadProfile(String profile, String dir)
	{
		String name = profile == null || profile.length() == 0 ? "default" : profile;
		Map<String, Map<String, String>> profiles = readProfiles(dir);
		Map<String, String> settings = profiles.get(name);
		if (settings == null)
			throw new ProtocolException(606, "The AWS profile \"" + name + "\" was not found.");
		Map<String, String> keys = settings;
		String source = settings.get("source_profile");
		if (source != null && profiles.containsKey(source))
			keys = profiles.get(source);
		accessKey = value(keys, "aws_access_key_id");
		secretKey = value(keys, "aws_secret_access_key");
		sessionToken = value(keys, "aws_session_token");
		roleArn = value(settings, "role_arn");
		region = value(settings, "region");
	}

	/**
	 * Adds the name of each profile in the files in dir to list, each after an empty entry.
	 */
	public void listProfiles(String dir, StringList list)
	{
		for (String name : readProfiles(dir).keySet()) {
			list.add("");
			list.add(name);
		}
	}

	private static Map<String, Map<String, String>> readProfiles(String dir)
	{
		File folder = dir == null || dir.length() == 0 ? new File(System.getProperty("user.home"), ".aws") : new File(dir);
		Map<String, Map<String, String>> profiles = new LinkedHashMap<String, Map<String, String>>();
		readProfileFile(new File(folder, "credentials"), false, profiles);
		readProfileFile(new File(folder, "config"), true, profiles);
		return profiles;
	}

	/**
	 * Reads the sections of one file; in the config file a section other than default is named
	 * "profile NAME".
	 */
	private static void readProfileFile(File file, boolean config, Map<String, Map<String, String>> profiles)
	{
		if (!file.isFile())
			return;
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
			Map<String, String> section = null;
			String line;
			while ((line = reader.readLine()) != null) {
				line = line.trim();
				if (line.length() == 0 || line.startsWith("#") || line.startsWith(";"))
					continue;
				if (line.startsWith("[") && line.endsWith("]")) {
					String name = line.substring(1, line.length() - 1).trim();
					if (config && name.startsWith("profile "))
						name = name.substring(8).trim();
					section = profiles.get(name);
					if (section == null) {
						section = new LinkedHashMap<String, String>();
						profiles.put(name, section);
					}
					continue;
				}
				int eq = line.indexOf('=');
				if (section != null && eq > 0)
					section.put(line.substring(0, eq).trim().toLowerCase(Locale.ROOT), line.substring(eq + 1).trim());
			}
		}
		catch (IOException ex) {
			throw new ProtocolException(ex, "Unable to read " + file.getPath() + ": " + ex.getMessage());
		}
	}

	private static String value(Map<String, String> settings, String name)
	{
		String value = settings.get(name);
		return value == null ? "" : value;
	}

	private static URI parse(String url)
	{
		try {
			return new URI(url.indexOf("://") < 0 ? "https://" + url : url);
		}
		catch (URISyntaxException ex) {
			throw new ProtocolException(ex, "Invalid URL: " + url);
		}
	}

	/**
	 * The URL's own query parameters, decoded, then those of query that the URL does not hold.
	 */
	private static List<String[]> queryOf(URI uri, Vector query)
	{
		List<String[]> params = new ArrayList<String[]>();
		String raw = uri.getRawQuery();
		if (raw != null && raw.length() > 0) {
			for (String pair : raw.split("&")) {
				if (pair.length() == 0)
					continue;
				int eq = pair.indexOf('=');
				params.add(new String[] { decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)) });
			}
		}
		for (int i = 0; query != null && i < query.size(); i++) {
			HeaderEntry entry = (HeaderEntry) query.get(i);
			String[] param = { entry.getName(), entry.getValue() == null ? "" : entry.getValue() };
			boolean present = false;
			for (String[] other : params)
				present |= other[0].equals(param[0]) && other[1].equals(param[1]);
			if (!present)
				params.add(param);
		}
		return params;
	}

	private static String canonicalQuery(List<String[]> params)
	{
		List<String> pairs = new ArrayList<String>();
		for (String[] param : params)
			pairs.add(encode(param[0], true) + "=" + encode(param[1], true));
		Collections.sort(pairs);
		return String.join("&", pairs);
	}

	private String canonicalPath(String rawPath)
	{
		if (rawPath == null || rawPath.length() == 0)
			return "/";
		String path = encode(decode(rawPath), false);
		return doubleEncode ? encode(path, false) : path;
	}

	/**
	 * Percent-encodes all but the unreserved characters of RFC 3986, and slashes too when
	 * encodeSlash is set.
	 */
	private static String encode(String text, boolean encodeSlash)
	{
		StringBuilder out = new StringBuilder();
		for (byte b : text.getBytes(StandardCharsets.UTF_8)) {
			char c = (char) (b & 0xff);
			if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '-' || c == '_' || c == '.'
					|| c == '~' || (c == '/' && !encodeSlash))
				out.append(c);
			else
				out.append('%').append(String.format("%02X", b & 0xff));
		}
		return out.toString();
	}

	private static String decode(String text)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '%' && i + 2 < text.length()) {
				out.write(Integer.parseInt(text.substring(i + 1, i + 3), 16));
				i += 2;
			}
			else {
				byte[] encoded = String.valueOf(c).getBytes(StandardCharsets.UTF_8);
				out.write(encoded, 0, encoded.length);
			}
		}
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	private static void putIfMissing(Vector headers, String name, String value)
	{
		for (int i = 0; i < headers.size(); i++) {
			if (((HeaderEntry) headers.get(i)).getName().equalsIgnoreCase(name))
				return;
		}
		headers.add(new HeaderEntry(name, value));
	}

	private static String format(String pattern, Date date)
	{
		SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(date);
	}

	private static byte[] sha256(byte[] data)
	{
		try {
			return MessageDigest.getInstance("SHA-256").digest(data);
		}
		catch (GeneralSecurityException ex) {
			throw new ProtocolException(ex, ex.getMessage());
		}
	}

	private static byte[] hmac(String algorithm, byte[] key, String data)
	{
		try {
			Mac mac = Mac.getInstance(algorithm);
			mac.init(new SecretKeySpec(key, algorithm));
			return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
		}
		catch (GeneralSecurityException ex) {
			throw new ProtocolException(ex, ex.getMessage());
		}
	}

	private static String hex(byte[] data)
	{
		StringBuilder out = new StringBuilder();
		for (byte b : data)
			out.append(String.format("%02x", b & 0xff));
		return out.toString();
	}
}
