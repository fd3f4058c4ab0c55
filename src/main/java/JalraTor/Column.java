/*
 * Wraps a ColumnRef and takes its place in the expression tree. Binding and constancy go to the
 * wrapped ref, while evaluation runs through the superclass, optionally against a fixed row list.
 * The ref is the node's one child and can be swapped only for another ColumnRef.
 */
package JalraTor;

import java.util.ArrayList;
import java.util.List;

class Column extends GeneralColumnExpr {
  public Column(ColumnRef ref) throws Exception {
    super(ref);
    // The parent is read before the ref is linked under this node; if there is one, its slot for
    // the ref is then pointed at this node.
    ExprNode parent = ref.getParent();
    ref.addChild((ExprNode) this);
    if (parent != null)
      parent.replaceChild(ref, this);
    wrapped = ref;
  }

  @Override
  public void bindContext(ExecutionContext context) throws Exception {
    wrapped.bindContext(context);
  }

  @Override
  public Value evaluate(ValueList context) throws Exception {
    // With no default target set, this evaluates against the passed context.
    return defaultTarget == null ? super.evaluate(context) : super.evaluate(defaultTarget);
  }

  @Override
  public boolean isConstant() {
    return wrapped.isConstant();
  }

  @Override
  protected SqlColumnNode newInstance() throws Exception {
    // The copy wraps the same ref object and starts with no default target.
    return new Column(wrapped);
  }

  @Override
  public List<ChannelAccess> getChildren() {
    ArrayList children = new ArrayList();
    children.add(wrapped);
    return children;
  }

  @Override
  public void replaceChild(ChannelAccess oldChild, ChannelAccess newChild) {
    if (oldChild == wrapped && (newChild instanceof ColumnRef))
      wrapped = (ColumnRef) newChild;
  }

  @Override
  public ExprNode getParent() {
    return super.getParent();
  }

  public void setDefaultTarget(ValueList target) {
    defaultTarget = target;
  }

  public ColumnRef getWrapped() {
    return wrapped;
  }

  private ColumnRef wrapped;
  private ValueList defaultTarget;
}
