package cdata.sql;

/**
 * Kinds of table reference in a FROM clause.
 */
public enum TablePartType
{
    SimpleTable,
    NestedQuery,
    NestedJoin,
    JoinPart,
    TVF,
    Pivot
}
