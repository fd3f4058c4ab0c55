package JalraTor;

import java.util.List;

/**
 * <p>Provides a common interface to access different types of values.</p>
 * 
 */
public interface ValueResolver {

	/**
	 * <p>List the names of all values that this instance can resolve</p>
	 * @return the list of names.
	 */
	public List <String> listKeys();

	/**
	 * <p>Return the value associated with a key</p>
	 * @param name The name of the value to resolve
	 * @return the resolved value
	 * @throws Exception if resolving the name fails
	 */
	public String resolve(String name) throws Exception;

}
