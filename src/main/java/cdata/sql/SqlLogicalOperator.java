package cdata.sql;

/**
 * Logical operators that join two conditions.
 */
public enum SqlLogicalOperator
{
    Unknown,
    And,
    Or
}
