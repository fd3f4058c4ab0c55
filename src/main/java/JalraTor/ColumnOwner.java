package JalraTor;

/**
 * The object that a ColumnDescriptor4 belongs to, such as the result or table that lists it.
 */
public interface ColumnOwner {
}
