/*
 * Kinds of SQL join, including semi, anti, comma-separated and NONE.
 */
package cdata.sql;

public enum JoinType 
{
    LEFT,
    RIGHT,
    FULL,
    INNER,
    CROSS,
    NATURAL,
    COMMA,
    LEFT_SEMI,
    LEFT_ANTI,
    NONE
}
