package JalraTor;

import cdata.sql.SqlStatement;

/**
 * ErrorChain links an error code, message and statement to the error it follows.
 */
class ErrorChain {
	/**
	 * The statement may be null; toString then omits the query part.
	 */
	private SqlStatement failedStatement;
	private String failedMessage;

	/**
	 * Null for the first error of a chain; getParent and getOwner both return it.
	 */
	private ErrorChain owner;

	private int failureCode;
	
	/**
	 * Creates an error chain object.
	 * 
	 * @param invoke
	 * @param errorString
	 * @param error
	 */
	public ErrorChain(SqlStatement invoke, String errorString, int error) {
		// Starts a new chain with no parent.
		this(invoke, errorString, null, error);
	}
	
	/**
	 * Creates a chained error 
	 * @param invoke
	 * @param errorString
	 * @param myOwner
	 * @param errorCode to describe this type of failure
	 */
	private ErrorChain(SqlStatement invoke, String errorString, ErrorChain myOwner, int errorCode) {
		this.failedStatement = invoke;
		this.failedMessage = errorString;
		this.owner = myOwner;
		this.failureCode = errorCode;
	}
	
	public int getCode() {
		return this.failureCode;
	}
	
	public String getDescription() {
		return SqlErrorFactory.getErrorMessage(this.failureCode);
	}
	
	public String getMessage() {
		return this.failedMessage;
	}
	
	public ErrorChain getParent() {
		return this.owner;
	}
	
	
	/** 
	 * Creates a follow up in the failure chain with this error as its parent.
	 * @param op
	 * @param errorString
	 * @param errorCode
	 * @return
	 */
	public ErrorChain chain(SqlStatement op, String errorString, int errorCode) {
		return new ErrorChain(op, errorString, this, errorCode);
	}

	/**
	 * Returns the description with the message and the query, if any.
	 */
	@Override
	public String toString() {
		String sqlStatement = failedStatement != null ? failedStatement.toString() : "";
		String ans = this.getDescription();
		
		if (!StringUtils3.isNullOrEmpty(this.failedMessage)) {
			ans = ans + ": [" + this.failedMessage + "]";
		}

		if (!StringUtils3.isNullOrEmpty(sqlStatement)) {
			ans = ans + "\r\n" + "\t" + "(query): " + sqlStatement;
		}
		
		return ans;
	}
	
	public ErrorChain getOwner() {
		return this.owner;
	}

}
