package JalraTor;

/**
 * The names that authorization uses: the headers that carry an auth token, and the inputs and
 * outputs of the authorization and user validation scripts that RestrictKeyword runs.
 */
public class AuthOptionNames {
    public static final String TOKEN_HEADER = "x-arc-authtoken";
    public static final String TOKEN_HEADER_ALTERNATE = "x-api-authtoken";
    public static final String TOKEN_HEADER_FALLBACK = "x-rsb-authtoken";

    /** The headers a remote call sends its auth token in. */
    public static final String AUTH_TOKEN_HEADER = TOKEN_HEADER_ALTERNATE;
    public static final String LEGACY_AUTH_TOKEN_HEADER = TOKEN_HEADER_FALLBACK;
    public static final String SERVER_AUTH_TOKEN_HEADER = TOKEN_HEADER;

    public static final String USER = "user";
    public static final String PASSWORD = "password";
    public static final String CREDENTIALS = "credentials";
    public static final String AUTH_SCHEME = "authscheme";
    public static final String AUTH_TOKEN = "authtoken";
    public static final String TOKEN_IN_PATH = "tokeninpath";
    public static final String METHOD = "method";
    public static final String URL = "url";
    public static final String RESOURCE = "resource";
    public static final String USERS = "users";
    public static final String ROLES = "roles";
    public static final String PRE_CHECK = "precheck";

    public static final String AUTHORIZED = "authorized";
    public static final String MESSAGE = "message";
    public static final String DETAIL = "detail";
}
