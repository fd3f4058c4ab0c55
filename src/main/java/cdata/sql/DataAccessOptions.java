package cdata.sql;

/**
 * Options for creating a data access; the current data accesses take none.
 */
public class DataAccessOptions
{
}
