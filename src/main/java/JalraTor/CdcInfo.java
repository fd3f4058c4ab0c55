package JalraTor;

/**
 * The replication range of one table read from a PostgreSQL logical slot: the xid of the first
 * pending change and of the last, both NO_XID when the slot holds none.
 */
public class CdcInfo {
    public String catalog;
    public String tableName;
    public String beginXid;
    public String endXid;
}
