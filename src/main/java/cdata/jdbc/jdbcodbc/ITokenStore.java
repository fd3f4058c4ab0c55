/*
 * Contract for reading and writing named string values, plus acquiring a named lock with a timeout
 * and releasing it.
 */
package cdata.jdbc.jdbcodbc;

public interface ITokenStore {
	String readToken(String name) throws Exception;
	void writeToken(String name, String value) throws Exception;
	public void acquireLock(String name, int timeout) throws Exception;
	public void releaseLock(String name)  throws Exception;
}
