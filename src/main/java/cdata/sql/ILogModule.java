package cdata.sql;

/**
 * Provides a means of indicating the source of the given data-record / message / event.
 */
public interface ILogModule {
	/**
	 * Attaches a query-ID to this module.
	 *
	 * @param qryId The unique-identifier of the query-context associated with this log item
	 * @return the adjusted log-module
	 */
	ILogModule withQryId(String qryId);

	/**
	 * Attaches a connection-ID to this module.
	 *
	 * @param connId The unique-identifier of the connection-context associated with this log item
	 * @return ILogModule object
	 */
	ILogModule withConnId(String connId);

	/**
	 * Attaches a thread-ID to this module.
	 *
	 * @param tid The unique-identifier of the thread-context associated with this log item
	 * @return the modified log-module
	 */
	ILogModule withThreadId(long tid);

	/**
	 * Specifies additional module-details.
	 *
	 * @param details The details to specify
	 * @return the adjusted log-module
	 */
	ILogModule withModExtra(String details);

	/**
	 * Specifies an associated code.
	 *
	 * @param code The code to apply to this log-module
	 * @return the adjusted log-module
	 */
	ILogModule withCode(String code);

	/**
	 * Gets the defined query-ID.
	 */
	String qryId();

	/**
	 * Gets the defined connection-ID.
	 */
	String connId();

	/**
	 * The defined thread-ID.
	 */
	String threadId();

	/**
	 * The module detail.
	 *
	 * @return the module subdetail
	 */
	String sub();

	/**
	 * Gets the name of the module.
	 */
	String name();

	/**
	 * The code.
	 *
	 * @return the chosen code
	 */
	String code();

	/**
	 * Creates a module string from this object.
	 *
	 * @return String of the built module
	 */
	String build();

	/**
	 * Writes the module string into the target.
	 *
	 * @param target StringBuilder object
	 */
	void build(StringBuilder target);
}
