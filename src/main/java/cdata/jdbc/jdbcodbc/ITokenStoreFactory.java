/*
 * Contract that returns an ITokenStore for a given class-name string, and may throw.
 */
package cdata.jdbc.jdbcodbc;

public interface ITokenStoreFactory {
	public ITokenStore getStore(String class_name) throws Exception;
}
