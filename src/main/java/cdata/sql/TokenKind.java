package cdata.sql;

/**
 * Kinds of token that the tokenizer reads.
 */
public enum TokenKind
{
    None,
    Identifier,
    Str,
    Number,
    Parameter,
    Operator,
    Open,
    Close,
    Comma,
    Dot,
    Semicolon,
    Comment
}
