/*
 * Defines the connection property keys as string constants, so every use of a key shares one
 * spelling. The string value is the key, not the constant name. The values follow no single case
 * pattern, for example url beside TransferDataLimit, so a value cannot be worked out from its
 * constant's name.
 */
package JalraTor;

public class ConnectionPropertyNames
{
	public static final String CONNECTION_POOL_KEY = "connectionpoolkey";

	public static final String URL = "url";
	public static final String USER = "user";
	public static final String PASSWORD = "password";
	/**
	 * Authentication settings: the scheme and the NTLM version switch.
	 */
	public static final String AUTH_SCHEME = "authscheme";
	public static final String USE_NTLM_V1 = "usentlmv1";
	public static final String CHARSET = "charset";
	public static final String USE_HTTP_KEEP_ALIVE = "usehttpkeepalive";
	public static final String HIDING_REQUEST = "hidingrequest";
	public static final String HIDING_RESPONSE = "hidingresponse";
	public static final String RETRY_ON_COMMON_ERROR = "retryoncommonerror";
	public static final String ENCODING_SENSITIVE_POST_DATA = "encodingsensitivepostdata";
	public static final String ENCODING_SENSITIVE_ATTRIBUTES = "encodingsensitiveattributes";
	public static final String TRANSFER_DATA_LIMIT = "TransferDataLimit";
	public static final String LOCAL_FILE = "localfile";
	public static final String ATTACH_FILE = "attachfile";
	/**
	 * Kerberos settings: the first six values are all lowercase, and the last four use mixed case.
	 */
	public static final String KERBEROS_SPN = "kerberosspn";
	public static final String KERBEROS_REALM = "kerberosrealm";
	public static final String KERBEROS_KDC = "kerberoskdc";
	public static final String KERBEROS_SERVICE_REALM = "kerberosservicerealm";
	public static final String KERBEROS_SERVICE_KDC = "kerberosservicekdc";
	public static final String KERBEROS_TOKEN = "kerberostoken";
	public static final String KERBEROS_TICKET_CACHE = "kerberosTicketCache";
	public static final String KERBEROS_KEYTAB_FILE = "kerberosKeytabFile";
	public static final String KERBEROS_ENCRYPTION_TYPES = "kerberosEncryptionTypes";
	public static final String KERBEROS_USE_TCP = "kerberosUseTCP";
	public static final String ENCODE_REQUEST_DATA = "encoderrequestdata";
	/**
	 * The two header keys share the header: prefix; they are the only values here that contain a
	 * colon.
	 */
	public static final String HEADER_NAME = "header:name";
	public static final String HEADER_VALUE = "header:value";
	/**
	 * Error reporting and retry settings, running from errormessageencoding through
	 * keynotfoundstatuscodes.
	 */
	public static final String ERROR_MESSAGE_ENCODING = "errormessageencoding";
	public static final String ERROR_CODE_PATH = "errorcodepath";
	public static final String ERROR_MESSAGE_PATH = "errormessagepath";
	public static final String PLATFORM_ERRORS = "platformerrors";
	public static final String RETRY_STATUS_CODES = "retrystatuscodes";
	public static final String ERROR_RETRY_PATH = "errorretrypath";
	public static final String ERROR_RETRY_VALUE = "errorretryvalue";
	public static final String RETRY_MATCH = "retrymatch";
	public static final String ERROR_MAX_REQUEST_RETRIES = "errormaxreqretries";
	public static final String ERROR_RETRY_WAIT_TIME = "errorretrywaittime";
	public static final String KEY_NOT_FOUND_STATUS_CODES = "keynotfoundstatuscodes";
	/**
	 * The four values that begin with a double underscore form one group, set apart from the other
	 * keys.
	 */
	public static final String HTTP_TEST_FILE = "__httptestfile";
	public static final String GEN_HTTP_TEST_FILE = "__genhttptestfile";
	public static final String GEN_HTTP_TEST_FILE_PARAMS = "__genhttptestfileparams";
	public static final String GEN_HTTP_TEST_FILE_STREAM_DIR = "__genhttptestfilestreamdir";
	public static final String RECORD_TO_FILE = "recordtofile";
	/**
	 * These switches, from UseInternalSecurityAPI to AllowGETwithPostData, all use mixed-case
	 * values.
	 */
	public static final String USE_INTERNAL_SECURITY_API = "UseInternalSecurityAPI";
	public static final String USE_MANAGED_SECURITY_API = "UseManagedSecurityAPI";
	public static final String USE_PLATFORM_HTTP = "UsePlatformHTTP";
	public static final String SSL_ENABLED_PROTOCOLS = "SSLEnabledProtocols";
	public static final String PRE_AUTHENTICATE = "PreAuthenticate";
	public static final String POST_DATA_AFTER_NEGOTIATE = "PostDataAfterNegotiate";
	public static final String ALLOW_GET_WITH_POST_DATA = "AllowGETwithPostData";
	/**
	 * Request and HTTP behavior keys; all are lowercase except HttpInBufferSize at the end.
	 */
	public static final String REFERER = "referer";
	public static final String ACCEPT = "accept";
	public static final String CONTENT_TYPE = "contenttype";
	public static final String AUTHENTICATION = "authentication";
	public static final String FOLLOW_REDIRECTS = "followredirects";
	public static final String HTTP_VERSION = "httpverion";
	public static final String CONTENT_ENCODING = "contentencoding";
	public static final String IF_MODIFIED_SINCE = "ifmodifiedsince";
	public static final String HTTP_IN_BUFFER_SIZE = "HttpInBufferSize";
}
