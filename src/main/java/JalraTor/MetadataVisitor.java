/*
 * Chains metadata visitors from child to parent: visitChain runs this visitor's visit, adds any
 * exception to the shared errors list when there is one, and then passes the same node to the
 * parent unless ColumnNormalizer classes the error as an ambiguity. Exceptions are collected, not
 * rethrown.
 */
package JalraTor;

import cdata.sql.IDataMetadata;
import cdata.sql.SqlStatement;

import java.util.List;

public abstract class MetadataVisitor implements MetadataVisitorInterface {
  protected MetadataVisitor(MetadataVisitor parent, List<Exception> errors) {
    this.parent = parent;
    this.errors = errors;
  }

  protected final MetadataVisitor parent;
  protected final List<Exception> errors;

  @Override
  public abstract void visit(SqlStatement node, IDataMetadata metadata) throws Exception;

  public void visitChain(SqlStatement node, IDataMetadata metadata) {
    Exception exception = null;
    try {
      visit(node, metadata);
    } catch (Exception e) {
      exception = e;
      if (errors != null) {
        errors.add(e);
      }
    } finally {
      if (parent != null && !ColumnNormalizer.isAmbiguityError(exception)) {
        parent.visitChain(node, metadata);
      }
    }
  }
}
