/*
 * Immutable pair of statement and clause that SqlModifier saves before a nested walk and restores
 * afterward.
 */
package cdata.sql;

public class SqlModifierStatus {

    public final CLAUSE_TYPE Clause;
    public final SqlStatement Statement;

    public SqlModifierStatus(final SqlStatement statement, final CLAUSE_TYPE clause) {
        Statement = statement;
        Clause = clause;
    }
}
