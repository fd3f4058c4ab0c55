package cdata.sql;

/**
 * One action of an ALTER TABLE statement.
 */
public interface AlterAction
{
	SqlAlterOptions getAlterOption();
}
