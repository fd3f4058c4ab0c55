package JalraTor;

/**
 * Synchronous and listener-based forms of the same resolution.
 */
public interface SchemaResolver
{
    /// <summary>
    /// Resolves a schema and passes the result to the given listener.
    /// </summary>
    void resolve(String schemaName, ResultRow resultRow, BatchListener batchListener);


    /// <summary>
    /// Resolves a schema and returns the resulting rows.
    /// </summary>
    ResultRow[] resolveAll(String schemaName, ResultRow resultRow);
}
