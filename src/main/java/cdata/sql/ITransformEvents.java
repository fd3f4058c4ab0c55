/*
 * Raises a schema-transform event with its arguments, where raising it may throw.
 */
package cdata.sql;

public interface ITransformEvents
{
	void fireTransformSchema(TransformEventArgs args) throws Exception;
}
