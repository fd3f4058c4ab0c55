package JalraTor;

import cdata.sql.ColumnInfo;
import cdata.sql.IResultSet;
import cdata.sql.MetaInfo;

import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

final class UserTable extends ColumnMetaDataBase {
    private final NamedItemStore source;

    public UserTable(NamedItemStore source, MetaInfo[] infos) {
        super(null, infos);
        this.source = source;
    }

    /**
     * Builds one row per user of the store, marking each of the user's own privileges "Y" or "N";
     * a user holding All_priv gets "Y" everywhere, as its matchesValue answers. Where no columns
     * were given, the columns are User and the privileges.
     */
    @Override
    public IResultSet getResultSet() throws Exception {
        List<MySqlPrivilege> privileges = new ArrayList<MySqlPrivilege>();
        List<ColumnInfo> names = new ArrayList<ColumnInfo>();
        names.add(new ColumnInfo("User", "User", "User", "User", Types.VARCHAR, 255));
        for (MySqlPrivilege privilege : MySqlPrivilege.values()) {
            if (privilege != MySqlPrivilege.Unknown_priv) {
                privileges.add(privilege);
                names.add(new ColumnInfo("User", "User", privilege.name(), privilege.name(), Types.VARCHAR, 1));
            }
        }
        if (this.columns == null || this.columns.length == 0) {
            this.columns = names.toArray(new ColumnInfo[0]);
        }
        List list = new ArrayList();
        for (String userName : this.source.listNodeNames()) {
            BaseDescriptor user = this.source.getNode(userName);
            if (user == null) {
                continue;
            }
            ResultRow row = RowBufferFactory.create();
            row.setAttribute("User", user.getName());
            for (MySqlPrivilege privilege : privileges) {
                row.setAttribute(privilege.name(), user.matchesValue(privilege) ? "Y" : "N");
            }
            list.add(row);
        }
        return new ListResultSet2(this.nullValue, list, this.columns);
    }
}
