/*
 * Marks an object that can be closed, where closing may throw any Exception.
 */
package cdata.sql;

public interface ISupportClose
{
	void close() throws Exception;
}
