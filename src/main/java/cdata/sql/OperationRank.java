package cdata.sql;

/**
 * Stages of query evaluation, in the order a query applies them; the declared order is the one compareTo uses.
 */
public enum OperationRank
{
    None,
    Join,
    Where,
    Grouping,
    Having,
    SubSelect,
    SelectListItem,
    NoTableSelectListItem,
    OrderBy,
    Union,
    Offset,
    Limit,
    Full
}
