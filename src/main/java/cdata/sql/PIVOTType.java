package cdata.sql;

/**
 * PIVOT or UNPIVOT table operator.
 */
public enum PIVOTType
{
    PIVOT,
    UNPIVOT
}
