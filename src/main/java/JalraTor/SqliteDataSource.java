package JalraTor;

public class SqliteDataSource extends DataSourceBase {

}
