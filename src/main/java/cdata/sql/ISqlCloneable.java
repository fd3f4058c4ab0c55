/*
 * Declares a public clone method returning Object for SQL types.
 */
package cdata.sql;

public interface ISqlCloneable
{
	Object clone();
}
