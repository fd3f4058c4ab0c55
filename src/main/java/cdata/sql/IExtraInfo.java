package cdata.sql;

/**
 * This provides access to extra-info attached to the given object.
 */
public interface IExtraInfo {
	/**
	 * Attempts to retrieve the specified extra-info by name.
	 *
	 * @param infoName String represents name of the info
	 * @return extra information
	 */
	String getExtraInfo(String infoName);

	/**
	 * Lists the available extra-info names.
	 *
	 * @return arrays of extra information
	 */
	String[] listExtraInfoNames();
}
