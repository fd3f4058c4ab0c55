/*
 * Builds a result set with one row per database and grantee taken from the NamedItemStore. Each
 * row records User, Db and eleven privilege flags as "Y" or "N", each flag read through
 * hasPrivilege. The rows are wrapped in a ListResultSet2 together with the inherited nullValue and
 * columns.
 */
package JalraTor;

import cdata.sql.IResultSet;
import cdata.sql.MetaInfo;

import java.util.ArrayList;
import java.util.List;

final class PrivilegesResultSet extends ColumnMetaDataBase {
    private final NamedItemStore source;

    public PrivilegesResultSet(NamedItemStore source, MetaInfo[] infos) {
        super(null, infos);
        this.source = source;
    }

    @Override
    public IResultSet getResultSet() throws Exception {
        List list = new ArrayList();
        String[] dbs = this.source.getItemNames();
        // One builder serves every row; all thirteen fields are set again for each grantee before
        // build() is called.
        PropertyBuilder builder = new GrantTableDefaults();
        // An empty store, or databases without grantees, add no rows, and the returned result set
        // is then empty.
        for (String dbName : dbs) {
            ServerDatabase database = this.source.getItem(dbName);
            for (String usr : database.getGrantees()) {
                builder.set("User", usr)
                        .set("Db", dbName)
                        .set("Select_priv", database.hasPrivilege(usr, MySqlPrivilege.Select_priv) ? "Y" : "N")
                        .set("Insert_priv", database.hasPrivilege(usr, MySqlPrivilege.Insert_priv) ? "Y" : "N")
                        .set("Update_priv", database.hasPrivilege(usr, MySqlPrivilege.Update_priv) ? "Y" : "N")
                        .set("Delete_priv", database.hasPrivilege(usr, MySqlPrivilege.Delete_priv) ? "Y" : "N")
                        .set("Create_priv", database.hasPrivilege(usr, MySqlPrivilege.Create_priv) ? "Y" : "N")
                        .set("Drop_priv", database.hasPrivilege(usr, MySqlPrivilege.Drop_priv) ? "Y" : "N")
                        .set("Grant_priv", database.hasPrivilege(usr, MySqlPrivilege.Grant_priv) ? "Y" : "N")
                        .set("Show_db_priv", database.hasPrivilege(usr, MySqlPrivilege.Show_db_priv) ? "Y" : "N")
                        .set("Show_view_priv", database.hasPrivilege(usr, MySqlPrivilege.Show_view_priv) ? "Y" : "N")
                        .set("Alter_priv", database.hasPrivilege(usr, MySqlPrivilege.Alter_priv) ? "Y" : "N")
                        .set("Lock_tables_priv", database.hasPrivilege(usr, MySqlPrivilege.Lock_tables_priv) ? "Y" : "N");
                list.add(builder.build());
            }
        }
        return new ListResultSet2(this.nullValue, list, this.columns);
    }
}
