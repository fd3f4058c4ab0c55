package cdata.sql;

/**
 * The action of a WHEN clause of MERGE.
 */
public enum SqlMergeOpType
{
    MERGE_UPDATE,
    MERGE_INSERT,
    MERGE_DELETE
}
