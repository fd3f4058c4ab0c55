/*
 * Normalization step for statements that use DISTINCT. accepts runs a DistinctChecker over the
 * statement, and when it reports DISTINCT, process passes the query through a chain of rewriters.
 */
package JalraTor;

import cdata.sql.IDataMetadata;
import cdata.sql.NormalizationOptions;
import cdata.sql.SqlQueryStatement;
import cdata.sql.SqlStatement;

import java.util.List;

final class DistinctNormalizer extends SqlStatementValidator {
   public DistinctNormalizer(IDataMetadata metadata, List<Exception> errors) {
      super(NormalizationOptions.Distinct, metadata, errors);
   }

   @Override
   protected void process(SqlStatement statement) {
      DistinctRewriter distinctRewriter = new DistinctRewriter(null, this.errors);
      // The chain runs wildcard expansion, then the constant rewriter, then the DISTINCT rewriter;
      // each is built with the next one as its successor.
      DistinctConstantRewriter distinctConstantRewriter = new DistinctConstantRewriter(distinctRewriter, this.errors);
      (new WildcardColumnExpander(distinctConstantRewriter, this.errors, true)).visitChain((SqlQueryStatement)statement, this.metadata);
   }

   @Override
   protected boolean accepts(SqlStatement statement) {
      DistinctChecker checker = new DistinctChecker();

      try {
         statement.accept(checker);
      } catch (Exception e) {
         // A failed visit is recorded rather than thrown, and the result reflects whatever the
         // checker found before the failure.
         this.errors.add(e);
      }

      return checker.getDistinctFound();
   }
}
