/*
 * Three fetch levels, ordered Empty, Partial, Full.
 */
package JalraTor;

enum FetchLevel
{
	Empty,
	Partial,
	Full
}
