package cdata.sql;

/**
 * Kinds of literal value that a SQL expression holds.
 */
public enum SqlValueType
{
    UNKNOWN,
    NULL,
    STRING,
    NUMBER,
    DATETIME,
    BOOLEAN,
    BINARY
}
