/*
 * Rewrites implicit joins in query statements into one explicit join type chosen by the
 * normalization options. process picks a JoinTypeRewriter for cross, natural, comma or inner joins
 * and runs it over the query chain with the metadata, collecting problems in the shared error
 * list.
 */
package JalraTor;

import cdata.sql.IDataMetadata;
import cdata.sql.JoinType;
import cdata.sql.NormalizationOptions;
import cdata.sql.SqlQueryStatement;
import cdata.sql.SqlStatement;

import java.util.List;

final class ImplicitJoinNormalizer extends SqlStatementValidator {
   public ImplicitJoinNormalizer(NormalizationOptions options, IDataMetadata metadata, List<Exception> errors) {
      super(options, metadata, errors);
   }

   @Override
   protected void process(SqlStatement statement) {
      JoinTypeRewriter rewriter = null;
      // Cross joins get no JoinFlattener2, while the natural, comma and inner cases each get one.
      if (NormalizationOptions.ImplicitCrossJoin == this.options) {
         rewriter = new JoinTypeRewriter(null, this.errors, JoinType.CROSS);
      } else if (NormalizationOptions.ImplicitNaturalJoin == this.options) {
         rewriter = new JoinTypeRewriter(new JoinFlattener2(null, this.errors), this.errors, JoinType.NATURAL);
      } else if (NormalizationOptions.ImplicitCommaJoin == this.options) {
         rewriter = new JoinTypeRewriter(new JoinFlattener2(null, this.errors), this.errors, JoinType.COMMA);
      } else if (NormalizationOptions.ImplicitInnerJoin == this.options) {
         rewriter = new JoinTypeRewriter(new JoinFlattener2(null, this.errors), this.errors, JoinType.INNER);
      }

      // With any other option no rewriter is built and the statement is left as it is.
      if (rewriter != null) {
         rewriter.visitChain((SqlQueryStatement)statement, this.metadata);
      }
   }

   @Override
   protected boolean accepts(SqlStatement statement) {
      // process casts to SqlQueryStatement, and only statements that isQuery approves are let
      // through.
      return this.isQuery(statement);
   }
}
