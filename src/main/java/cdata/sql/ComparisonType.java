package cdata.sql;

/**
 * Comparison operators of a criteria, such as a = b or a IN (...).
 */
public enum ComparisonType
{
    EQUAL,
    NOT_EQUAL,
    BIGGER,
    BIGGER_EQUAL,
    SMALLER,
    SMALLER_EQUAL,
    LIKE,
    NOT_LIKE,
    IN,
    NOT_IN,
    IS,
    IS_NOT,
    CONTAINS,
    TRUE,
    FALSE,
    CUSTOM
}
