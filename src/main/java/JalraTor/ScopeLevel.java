/*
 * Three scope values, DATABASE, USER and NONE, with no behaviour attached here.
 */
package JalraTor;

enum ScopeLevel
{
	DATABASE, USER, NONE
}
