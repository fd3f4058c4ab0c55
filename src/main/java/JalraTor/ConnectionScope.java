/*
 * Enumerates three connection scopes: DATABASE, USER and NONE.
 */
package JalraTor;

enum ConnectionScope {
	DATABASE,
	USER,
	NONE;
}
