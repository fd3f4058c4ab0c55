package JalraTor;

import cdata.sql.IResultSet;
import cdata.sql.MetaInfo;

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
     * a user holding All_priv gets "Y" everywhere, as its matchesValue answers.
     */
    @Override
    public IResultSet getResultSet() throws Exception {
        List list = new ArrayList();
        for (String userName : this.source.listNodeNames()) {
            BaseDescriptor user = this.source.getNode(userName);
            if (user == null) {
                continue;
            }
            ResultRow row = RowBufferFactory.create();
            row.setAttribute("User", user.getName());
            for (MySqlPrivilege privilege : MySqlPrivilege.values()) {
                if (privilege != MySqlPrivilege.Unknown_priv) {
                    row.setAttribute(privilege.name(), user.matchesValue(privilege) ? "Y" : "N");
                }
            }
            list.add(row);
        }
        return new ListResultSet2(this.nullValue, list, this.columns);
    }
}
