/*
 * Orders an SQL element against another element of the same type.
 */
package cdata.sql;

public interface ISqlElementComparable<T extends ISqlElement>
{
	public int compareTo(T other);
}
