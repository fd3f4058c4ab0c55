/*
 * Holds one cookie's fields. parseCookie splits a cookie string into pairs with
 * HeaderParameter.parseAll and takes the first pair as name and value. It then looks up expires,
 * domain and path by name and sets secure from whether that parameter is present. Equality works
 * on name alone against a String, and on name, domain and path together against another Cookie.
 */
package JalraTor;

import java.util.Vector;

/**
 * <p>A <c>Cookie</c> is represented as a series of name=value pairs.
 * Each pair can define one of the following: 
 * name, value, expires, domain, path, and is secure.
 * </p>
 */

public class Cookie extends ElementBase {

	private String domain;

	private String expires;

	private String name;

	private String path;

	private boolean secure;

	private String value;

	private boolean httpOnly;

	public static Cookie parseCookie(String cookie) {
		//splits the cookie into its name=value parameters.
		//it is up to the caller to determine the important cookie requests
		Vector arr = HeaderParameter.parseAll(cookie);

		// An input that yields no pairs gives null rather than a Cookie.
		if (arr.size() > 0) {
			// The first pair is the cookie itself and later pairs are attributes; for "id=7;
			// path=/; secure" this gives name id, value 7, path "/" and secure true.
			HeaderParameter c = (HeaderParameter) arr.elementAt(0);
			String name = c.getName();
			String value = c.getValue();
			String expires = HeaderParameter.findValue(arr, "expires");
			String domain = HeaderParameter.findValue(arr, "domain");
			String path = HeaderParameter.findValue(arr, "path");
			boolean secure = HeaderParameter.hasParameter(arr, "secure");
			// httpOnly is not read from the string, so parsed cookies always get false, while the
			// two shorter constructors pass true.
			return new Cookie(name, value, expires, domain, path, secure, false);
		}
		return null;
	}

	public Cookie() {
		// Empty strings rather than null, because equals calls equals on name, domain and path.
		this("", "", "", "", "", false, true);
	}

	public Cookie(String name, String value) {
		this(name, value, "", "", "", false, true);
	}

	public Cookie(String name, String value, String expires, String domain, String path, boolean secure, boolean httpOnly) {
		this.name = name;
		this.value = value;
		this.expires = expires;
		this.domain = domain;
		this.path = path;
		this.secure = secure;
		this.httpOnly = httpOnly;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	public String getExpires() {
		return expires;
	}

	public String getDomain() {
		return domain;
	}

	public String getPath() {
		return path;
	}

	public boolean isSecure() {
		return secure;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public boolean isHttpOnly() {
		return httpOnly;
	}

	/**
	 * Value, expires, secure and httpOnly play no part in equality.
	 */
	public boolean equals(Object obj) {
		if (obj instanceof String)
			return name.equals((String) obj);
		else if (obj instanceof Cookie) {
			Cookie cake = (Cookie) obj;
			return name.equals(cake.name) && domain.equals(cake.domain) && path.equals(cake.path);
		}
		else
			return super.equals(obj);
	}

	public int hashCode() {
		return super.hashCode();
	}

	public String toString() {
		// Only name=value is rendered; attributes are omitted.
		return this.name + "=" + this.value;
	}

	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
}
