package cdata.sql;

/**
 * Kinds of action of an ALTER TABLE statement.
 */
public enum SqlAlterOptions
{
    ADD_COLUMN,
    DROP_COLUMN,
    ALTER_COLUMN,
    RENAME_COLUMN,
    RENAME_TABLE,
    ADD_CONSTRAINT,
    DROP_CONSTRAINT
}
