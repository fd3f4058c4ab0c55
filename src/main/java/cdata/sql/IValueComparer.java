/*
 * Compares two values under a ComparisonType, returning the result as an Object.
 */
package cdata.sql;

public interface IValueComparer
{
	Object compare(Object left, Object right, ComparisonType compType) throws Exception;
}
