/*
 * Applies anonymous-alias normalization to query statements only: accepts restricts it to queries,
 * and process runs a qualifier, built around an unaliased-column namer, over the statement with
 * this validator's metadata.
 */
package JalraTor;

import cdata.sql.IDataMetadata;
import cdata.sql.NormalizationOptions;
import cdata.sql.SqlStatement;

import java.util.List;

/**
 * Normalizes queries so that columns without an alias get an anonymous alias.
 */
final class AnonymousAliasNormalizer extends SqlStatementValidator {

    public AnonymousAliasNormalizer(IDataMetadata metadata, List<Exception> errors) {
        super(NormalizationOptions.AnonymousAlias, metadata, errors);
    }

    @Override
    protected void process(SqlStatement statement) {
        // The qualifier and the namer both get this validator's error list, so problems they
        // report join the base class's errors.
        new AnonymousAliasQualifier(new UnaliasedColumnNamer(null, this.errors), this.errors).visitChain(statement, this.metadata);
    }

    @Override
    protected boolean accepts(SqlStatement statement) {
        return isQuery(statement);
    }

}
