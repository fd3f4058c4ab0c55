package JalraTor;

import cdata.sql.ILogModule;

/**
 * The modules that log records name as their source. A category is immutable: each with...
 * call returns a copy that also carries the given detail.
 */
public class LogCategory implements ILogModule {
	public static final LogCategory ALTER_TABLE = new LogCategory("ALTER_TABLE");
	public static final LogCategory AUTH = new LogCategory("AUTH");
	public static final LogCategory B = new LogCategory("B");
	public static final LogCategory BACKUP = new LogCategory("BACKUP");
	public static final LogCategory BATCH = new LogCategory("BATCH");
	public static final LogCategory BULK = new LogCategory("BULK");
	public static final LogCategory CACHE = new LogCategory("CACHE");
	public static final LogCategory CALL_TRACE = new LogCategory("CALL_TRACE");
	public static final LogCategory CAPABILITY = new LogCategory("CAPABILITY");
	public static final LogCategory CDC = new LogCategory("CDC");
	public static final LogCategory CLUSTER = new LogCategory("CLUSTER");
	public static final LogCategory CONNECTION = new LogCategory("CONNECTION");
	public static final LogCategory CONVERSION = new LogCategory("CONVERSION");
	public static final LogCategory CORE = new LogCategory("CORE");
	public static final LogCategory DATA_ACCESS = new LogCategory("DATA_ACCESS");
	public static final LogCategory DEFAULT = new LogCategory("DEFAULT");
	public static final LogCategory DRIVER = new LogCategory("DRIVER");
	public static final LogCategory E = new LogCategory("E");
	public static final LogCategory ENGINE = new LogCategory("ENGINE");
	public static final LogCategory ERROR = new LogCategory("ERROR");
	public static final LogCategory ERRORS = new LogCategory("ERRORS");
	public static final LogCategory EXCEPTION = new LogCategory("EXCEPTION");
	public static final LogCategory EXECUTION = new LogCategory("EXECUTION");
	public static final LogCategory FUNCTION = new LogCategory("FUNCTION");
	public static final LogCategory G = new LogCategory("G");
	public static final LogCategory GENERAL = new LogCategory("GENERAL");
	public static final LogCategory HTTP = new LogCategory("HTTP");
	public static final LogCategory HTTP_REQUEST = new LogCategory("HTTP_REQUEST");
	public static final LogCategory HTTP_RESPONSE = new LogCategory("HTTP_RESPONSE");
	public static final LogCategory INFO = new LogCategory("INFO");
	public static final LogCategory INSERT = new LogCategory("INSERT");
	public static final LogCategory JOB_SUMMARY = new LogCategory("JOB_SUMMARY");
	public static final LogCategory KERBEROS = new LogCategory("KERBEROS");
	public static final LogCategory METADATA = new LogCategory("METADATA");
	public static final LogCategory OPTIMIZE = new LogCategory("OPTIMIZE");
	public static final LogCategory PAGE_READ = new LogCategory("PAGE_READ");
	public static final LogCategory PAGING = new LogCategory("PAGING");
	public static final LogCategory PARALLEL = new LogCategory("PARALLEL");
	public static final LogCategory PARALLEL_DOWNLOAD = new LogCategory("PARALLEL_DOWNLOAD");
	public static final LogCategory PARAMETERS = new LogCategory("PARAMETERS");
	public static final LogCategory PREPARE = new LogCategory("PREPARE");
	public static final LogCategory QUERY = new LogCategory("QUERY");
	public static final LogCategory REAL_DB = new LogCategory("REAL_DB");
	public static final LogCategory REPLICATION = new LogCategory("REPLICATION");
	public static final LogCategory REQUEST = new LogCategory("REQUEST");
	public static final LogCategory RESTORE = new LogCategory("RESTORE");
	public static final LogCategory RETRY = new LogCategory("RETRY");
	public static final LogCategory SCHEMA = new LogCategory("SCHEMA");
	public static final LogCategory SCHEMA_CACHE = new LogCategory("SCHEMA_CACHE");
	public static final LogCategory SESSION = new LogCategory("SESSION");
	public static final LogCategory SQL = new LogCategory("SQL");
	public static final LogCategory SSL = new LogCategory("SSL");
	public static final LogCategory SSL_CERT = new LogCategory("SSL_CERT");
	public static final LogCategory STATEMENT = new LogCategory("STATEMENT");
	public static final LogCategory STORAGE = new LogCategory("STORAGE");
	public static final LogCategory TABLE = new LogCategory("TABLE");
	public static final LogCategory TRANSACTION = new LogCategory("TRANSACTION");
	public static final LogCategory TRANSFER = new LogCategory("TRANSFER");
	public static final LogCategory WARNING = new LogCategory("WARNING");
	public static final LogCategory general = GENERAL;
	public static final LogCategory warnings = WARNING;

	private final String name;
	private String connId;
	private String qryId;
	private String threadId;
	private String sub;
	private String code;

	public LogCategory(String name) {
		this.name = name;
	}

	private LogCategory copy() {
		LogCategory c = new LogCategory(this.name);
		c.connId = this.connId;
		c.qryId = this.qryId;
		c.threadId = this.threadId;
		c.sub = this.sub;
		c.code = this.code;
		return c;
	}

	@Override
	public ILogModule withQryId(String qryId) {
		LogCategory c = copy();
		c.qryId = qryId;
		return c;
	}

	@Override
	public ILogModule withConnId(String connId) {
		LogCategory c = copy();
		c.connId = connId;
		return c;
	}

	@Override
	public ILogModule withThreadId(long tid) {
		LogCategory c = copy();
		c.threadId = String.valueOf(tid);
		return c;
	}

	@Override
	public ILogModule withModExtra(String details) {
		LogCategory c = copy();
		c.sub = details;
		return c;
	}

	@Override
	public ILogModule withCode(String code) {
		LogCategory c = copy();
		c.code = code;
		return c;
	}

	@Override
	public String qryId() {
		return this.qryId;
	}

	@Override
	public String connId() {
		return this.connId;
	}

	@Override
	public String threadId() {
		return this.threadId;
	}

	@Override
	public String sub() {
		return this.sub;
	}

	@Override
	public String name() {
		return this.name;
	}

	@Override
	public String code() {
		return this.code;
	}

	@Override
	public String build() {
		StringBuilder target = new StringBuilder();
		build(target);
		return target.toString();
	}

	/**
	 * Writes the module as NAME[:sub][ (code)][ conn=..][ qry=..][ tid=..].
	 */
	@Override
	public void build(StringBuilder target) {
		target.append(this.name);
		if (this.sub != null && this.sub.length() > 0)
			target.append(':').append(this.sub);
		if (this.code != null && this.code.length() > 0)
			target.append(" (").append(this.code).append(')');
		if (this.connId != null)
			target.append(" conn=").append(this.connId);
		if (this.qryId != null)
			target.append(" qry=").append(this.qryId);
		if (this.threadId != null)
			target.append(" tid=").append(this.threadId);
	}

	@Override
	public String toString() {
		return build();
	}
}
