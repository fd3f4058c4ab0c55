package cdata.sql;

/**
 * Binary operators of an operation expression.
 */
public enum SqlOperationType
{
    PLUS,
    MINUS,
    MULTIPLY,
    DIVIDE,
    MODULUS,
    CONCAT,
    BitwiseAND,
    BitwiseOR,
    BitwiseXOR
}
