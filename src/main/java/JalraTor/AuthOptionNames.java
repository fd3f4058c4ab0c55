package JalraTor;

/**
 * Names used in authenticating a script request: the HTTP headers that carry an auth token, and
 * the inputs and outputs of the user validation and authorization scripts.
 */
public class AuthOptionNames
{
	/** The headers a request's auth token is looked for in, in this order. */
	public static final String TOKEN_HEADER = "x-authtoken";
	public static final String TOKEN_HEADER_ALTERNATE = "x-auth-token";
	public static final String TOKEN_HEADER_FALLBACK = "authtoken";

	/** The headers a remote call sends its auth token in; each is one that a restrict reads. */
	public static final String AUTH_TOKEN_HEADER = TOKEN_HEADER;
	public static final String LEGACY_AUTH_TOKEN_HEADER = TOKEN_HEADER_ALTERNATE;
	public static final String SERVER_AUTH_TOKEN_HEADER = TOKEN_HEADER_FALLBACK;

	/** The auth token, also as the "@authtoken" request parameter and path segment. */
	public static final String AUTH_TOKEN = "authtoken";

	public static final String USER = "user";
	public static final String PASSWORD = "password";
	public static final String CREDENTIALS = "credentials";
	public static final String AUTH_SCHEME = "authscheme";
	public static final String METHOD = "method";
	public static final String URL = "url";
	public static final String RESOURCE = "resource";
	public static final String USERS = "users";
	public static final String ROLES = "roles";
	public static final String PRE_CHECK = "precheck";
	public static final String TOKEN_IN_PATH = "tokeninpath";

	/** The outputs of the scripts: whether the request is allowed, and why not. */
	public static final String AUTHORIZED = "authorized";
	public static final String MESSAGE = "message";
	public static final String DETAIL = "detail";
}
