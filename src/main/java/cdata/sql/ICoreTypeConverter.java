package cdata.sql;

/**
 * Core type converter interface.
 */
public interface ICoreTypeConverter {
	/**
	 * Converts a string of the given basic and server type into the corresponding Java object.
	 *
	 * @param value String to convert
	 * @param basicType Represents basic type
	 * @param serverType Represent data type
	 * @return Object converted value
	 * @throws Exception
	 */
	Object convertToObject(String value, int basicType, int serverType) throws Exception;

	/**
	 * Converts a string of the given basic and server type into the corresponding Java object.
	 *
	 * @param value String to convert
	 * @param basicType Represents basic type
	 * @param serverType Represent data type
	 * @param safety Boolean value
	 * @return Object converted value
	 * @throws Exception
	 */
	Object convertToObject(String value, int basicType, int serverType, boolean safety) throws Exception;

	/**
	 * Converts a Java object into a string
	 *
	 * @param value Object value to convert
	 * @return String converted string
	 */
	String convertToString(Object value);

	/**
	 * Converts a Java object into a string, using the given encoding format.
	 *
	 * @param value Object value to convert
	 * @param encodingFormat String represents encoded format
	 * @return String converted string
	 */
	String convertToString(Object value, String encodingFormat);
}
