package cdata.sql;

/**
 * The kind of a table constraint in DDL.
 */
public enum TableConstraintType
{
	PRIMARY_KEY,
	UNIQUE,
	CHECK
}
