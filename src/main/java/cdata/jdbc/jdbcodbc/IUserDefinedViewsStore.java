package cdata.jdbc.jdbcodbc;

import java.util.List;

/**
 * Interface that provides a mean to list and retrieve user defined views.
 */
public interface IUserDefinedViewsStore {
	/**
	 * Get a name list of views accessible from the current connection
	 * @return a list of names of views defined
	 */
	List<String> listViews();
	/**
	 * Get the definition of the given name
	 * @param name name of the view, as returned by {@link IUserDefinedViewsStore#listViews()}
	 * @return the Views definition
	 */
	String getView(String name);
}
