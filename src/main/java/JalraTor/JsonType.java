package JalraTor;

/**
  * The allowed types for values in a JSON Object/Array
  *
  **/

enum JsonType {
	J_NULL,
	J_DECIMAL,
	J_INT,
	J_UINT,
	J_DOUBLE,
	J_STRING, 
	J_OBJECT, 
	J_ARRAY, 
	J_BOOLEAN, 
	J_DATE,
	J_TIME,
	J_DATETIME, 
	J_TIMESTAMP, 
	J_OPAQUE,
	J_ERROR
}
