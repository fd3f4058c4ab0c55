package JalraTor;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Vector;

/**
 * The JOSE header of a JWS or a JWE. Each kind of header adds its own fields through
 * appendFields; the X.509 parameters x5c and x5t come from the certificate and its encoded chain.
 * writeTo gives the header as the base64url form of its JSON, the form that JWS and JWE protect.
 */
abstract class JoseHeaderBase implements Cloneable {
	// Field kinds: 0 JSON text written as it is, 2 string, 3 number.
	private static final int RAW = 0;
	private static final int STRING = 2;

	protected Certificate2 certificate = new Certificate2();
	private StringList encodedCertificates = new StringList();
	private String certificateParameter = "";
	private byte[] thumbprint = new byte[0];

	public void reset() {
		certificate = new Certificate2();
		encodedCertificates = new StringList();
		certificateParameter = "";
		thumbprint = new byte[0];
	}

	/**
	 * Adds the fields of this kind of header, in the order they are written.
	 */
	protected abstract void appendFields(Vector fields);

	protected void addField(Vector fields, String name, String value, int kind) {
		fields.add(new Object[] { name, value == null ? "" : value, Integer.valueOf(kind) });
	}

	protected void clearEncodedCertificates() {
		encodedCertificates = new StringList();
	}

	protected void addEncodedCertificate(String base64) {
		encodedCertificates.add(base64);
	}

	protected StringList getEncodedCertificates() {
		return encodedCertificates;
	}

	/**
	 * The certificates as the JSON array that x5c holds.
	 */
	protected void joinCertificates(StringList certificates, TextBuffer result) {
		StringBuilder sb = new StringBuilder("[");
		for (int i = 0; i < certificates.size(); i++) {
			if (i > 0) sb.append(',');
			StringUtils3.appendEscaped(certificates.get(i), true, sb);
		}
		result.set(sb.append(']').toString());
	}

	protected void setCertificateParameter(String x5c) {
		certificateParameter = x5c == null ? "" : x5c;
	}

	/**
	 * x5c holds the whole chain, leaf first.
	 */
	protected void setChainParameter(Certificate2[] chain) {
		StringList list = new StringList();
		for (int i = 0; chain != null && i < chain.length; i++) {
			list.add(Base64.getEncoder().encodeToString(chain[i].getEncoded()));
		}
		TextBuffer sb = new TextBuffer();
		joinCertificates(list, sb);
		setCertificateParameter(sb.getText());
	}

	protected void setThumbprintParameter(byte[] sha1) {
		thumbprint = sha1 == null ? new byte[0] : sha1;
	}

	/**
	 * Writes the base64url form of the header's JSON to out.
	 */
	public void writeTo(TextBuffer out) {
		Vector fields = new Vector();
		appendFields(fields);
		if (certificateParameter.length() > 0) addField(fields, "x5c", certificateParameter, RAW);
		if (thumbprint.length > 0) addField(fields, "x5t", base64Url(thumbprint), STRING);
		StringBuilder json = new StringBuilder("{");
		for (int i = 0; i < fields.size(); i++) {
			Object[] field = (Object[]) fields.get(i);
			if (i > 0) json.append(',');
			StringUtils3.appendEscaped((String) field[0], true, json);
			json.append(':');
			if (((Integer) field[2]).intValue() == STRING) StringUtils3.appendEscaped((String) field[1], true, json);
			else json.append((String) field[1]);
		}
		out.set(base64Url(json.append('}').toString().getBytes(StandardCharsets.UTF_8)));
	}

	private static String base64Url(byte[] data) {
		return Base64.getUrlEncoder().withoutPadding().encodeToString(data);
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
}
