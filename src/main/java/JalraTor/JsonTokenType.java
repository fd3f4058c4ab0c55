package JalraTor;

/**
 * Specifies the JSON token type.
 */
enum JsonTokenType {
	/**
	 * The token is a JSON object.
	 */
	OBJECT,
	/**
	 * The token is a JSON array.
	 */
	ARRAY,
	/**
	 * The token is a JSON string.
	 */
	STRING,
	/**
	 * The token is a signed integer number.
	 */
	INT,
	/**
	 * The token is an unsigned integer number.
	 */
	UINT,
	/**
	 * The token is a DOUBLE number.
	 */
	DOUBLE,
	/**
	 * The token is the NULL keyword.
	 */
	LITERAL_NULL,
	/**
	 * The token is the TRUE keyword.
	 */
	LITERAL_TRUE, 
	/**
	 * The token is the FALSE keyword.
	 */
	LITERAL_FALSE,
	/**
	 * The token is an opaque object.
	 */
	OPAQUE,
	/**
	 * The token is an error.
	 */
	ERROR
}
