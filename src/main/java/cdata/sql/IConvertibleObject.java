package cdata.sql;

/**
 * Internal interface to convertible object.
 */
public interface IConvertibleObject {
	/**
	 * Getter.
	 *
	 * @param targetType Represents data type
	 * @param options Subtype to return
	 * @return Object
	 */
	Object convertTo(int targetType, int options);
}
