package cdata.sql;

/**
 * Kinds of statement that the parser recognises.
 */
public enum StatementType
{
    UNKNOWN,
    UNPARSED,
    SELECT,
    SELECTINTO,
    INSERT,
    UPDATE,
    DELETE,
    UPSERT,
    MERGE,
    CREATE,
    DROP,
    ALTERTABLE,
    EXEC,
    CALL,
    SP,
    CACHE,
    REPLICATE,
    CHECKCACHE,
    GETDELETED
}
