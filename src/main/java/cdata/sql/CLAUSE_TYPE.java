package cdata.sql;

/**
 * The clause of a statement that a modifier is working on.
 */
public enum CLAUSE_TYPE
{
    NONE,
    WITH,
    COLUMNS,
    TABLE,
    CRITERIA,
    GROUPBY,
    HAVING,
    ORDERBY,
    LIMIT,
    OFFSET,
    VALUES,
    NESTED_QUERY
}
