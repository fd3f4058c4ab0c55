package cdata.sql;

import java.util.Hashtable;

/**
 * Internal interface to connection-pool implementation.
 */
public interface IConnectionPool {
	/**
	 * Acquires data-connection.
	 *
	 * @param poolName     String represents connection pool name
	 * @param connString   String represents connection string
	 * @return IDataConnection
	 * @throws Exception
	 */
	IDataConnection acquire(String poolName, String connString) throws Exception;

	/**
	 * Acquires data-connection.
	 *
	 * @param poolName     String represents connection pool name
	 * @param connString   String represents connection string
	 * @param props Hashtable of properties
	 * @return IDataConnection object
	 * @throws Exception
	 */
	IDataConnection acquire(String poolName, String connString, Hashtable props) throws Exception;

	/**
	 * Releases data-connection.
	 *
	 * @param connection IDataConnection objects
	 * @throws Exception
	 */
	void releaseConn(IDataConnection connection) throws Exception;

	/**
	 * Clears connections in named-pool.
	 *
	 * @param poolName String represents connection pool name
	 * @throws Exception
	 */
	void clearPool(String poolName) throws Exception;

	/**
	 * Clears all connections in connection pool.
	 *
	 * @throws Exception
	 */
	void clearAll() throws Exception;
}
