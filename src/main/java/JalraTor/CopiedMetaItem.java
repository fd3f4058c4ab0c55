package JalraTor;

/**
 * A copy of a descriptor under its name: it holds the copied privileges and hands every write
 * and match on to them.
 */
final class CopiedMetaItem extends BaseDescriptor {
  private final BaseDescriptor inner;

  public CopiedMetaItem(String name, BaseDescriptor inner) {
    super(name, inner.getLabel());
    this.inner = inner;
  }

  @Override
  public void writeInt(int value) {
    inner.writeInt(value);
  }

  @Override
  public void writeValue(MySqlPrivilege binder) {
    inner.writeValue(binder);
  }

  @Override
  public boolean matchesInt(int value) throws Exception {
    return inner.matchesInt(value);
  }

  @Override
  public boolean matchesValue(MySqlPrivilege binder) throws Exception {
    return inner.matchesValue(binder);
  }

  @Override
  public BaseDescriptor copy() {
    return new CopiedMetaItem(getName(), inner.copy());
  }
}
