package JalraTor;

/**
 * One input or output column that an operation declares: its name, the alias it is published
 * under, its description and data type, and whether an input must be given.
 */
public class ColumnDefinition {
    public String name;
    public String alias;
    public String desc;
    public String dataType;
    public boolean required;
    /** Every attribute of the column as written, names lowercased. */
    public java.util.Hashtable attributes = new java.util.Hashtable();
}
