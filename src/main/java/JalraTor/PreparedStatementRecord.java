package JalraTor;

/**
 * Holds a statement's database, sequence id, and input and output descriptors, which start as empty
 * arrays rather than null.
 */
final class PreparedStatementRecord {

  public final String name;
  public final long sequence;
  public ParsedStatement handler;

  public PreparedStatementRecord(long id, String name) {
    this.sequence = id;
    this.name = name;
  }

  public ColumnDescriptor5[] inputs = new ColumnDescriptor5[0];
  public ColumnDescriptor5[] outputs = new ColumnDescriptor5[0];
  public Object[] values;
  public int[] types;
}
