/*
 * Holds the columns of a statement and one map that they share. bindQuery adds each column to the
 * map and binds it to an execution context. walkNodes then descends expression trees and binds
 * each leaf found in the map to its parent. bindCommand only sets each column's default target.
 */
package JalraTor;

import java.util.List;

public class StatementPlan {

  private List<Column> resolvers;
  private ObjectMap context;

  public StatementPlan(List<Column> resolvers) {
    this.resolvers = resolvers;
  }

  // Recurses into child nodes; leaf nodes are bound to the column that resolves them.
  private void walkNode(ExprNode node) throws Exception {
    if (node.getChildren() != null) {
      for (ChannelAccess n : node.getChildren())
        walkNode(n);
      return;
    }

    // context is null until bindQuery or bindCommand runs, and bindCommand creates the map without
    // adding any columns to it.
    Column tableColumn = context.find(node);
    if (tableColumn != null && node.getParent() != null) {
      if (node instanceof ChannelAccess)
        node.getParent().bindPair((ChannelAccess) node, tableColumn);
    }
  }

  public void bindQuery(ExecutionContext context) throws Exception {

    if (this.context == null)
      this.context = new ObjectMap();

    for (Column c : resolvers) {
      this.context.add(c);
      c.bindContext(context);
    }
  }

  public void bindCommand(ValueList context) throws Exception {
    if (this.context == null)
      this.context = new ObjectMap();
    for (Column c : resolvers) {
      c.setDefaultTarget(context);
    }
  }
  public List<Column> getResolvers() {
    return resolvers;
  }

  public void walkNodes(List<ExprNode> list) throws Exception {
    for (int i = 0; i < list.size(); i++) {
      ExprNode p = list.get(i);
      walkNode(p);
    }
  }
}
