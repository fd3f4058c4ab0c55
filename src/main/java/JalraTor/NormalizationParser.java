/*
 * A parser-chain step that normalizes the SQL parser when the configured normalization options
 * build an option, then hands the parser to the next handler, or returns it when this is the last
 * handler.
 */
package JalraTor;

import cdata.sql.DbOptions;
import cdata.sql.NormalizationOption;
import cdata.sql.SqlParser;

final class NormalizationParser extends ParserHandler {
    public NormalizationParser(ParserHandler next) {
        super(next);
    }

    @Override
    public SqlParser handle(SqlParser parser) {
        NormalizationOption normalizationOption = NormalizationOption.buildNormalizationOption(DataAccessProvider.optionBuilder
                .getConfigAsStringArray(DbOptions.NormalizationOptions, new String[] {}));
        if (normalizationOption != null) {
            try {
                parser.normalize(normalizationOption, null);
            } catch (Exception exp) {
                // A failed normalization is only logged, and the parser continues down the chain
                // unnormalized.
                if (logger != null) {
                    logger.log(2, category, StringUtils3.getErrorMessage(exp));
                }
            }
        }
        if (next != null) {
            return next.handle(parser);
        }
        return parser;
    }

}
