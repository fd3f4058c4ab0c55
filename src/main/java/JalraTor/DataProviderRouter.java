/*
 * Picks the data provider for a database. Information-schema databases get one cached provider
 * built from the lookup registered as "ProviderBase". All others come from a registry shared by
 * every instance, keyed by catalog, provider name, connection string and protocol. Functions must
 * be registered before the cached provider is first built, because they are copied into it only
 * then; registry lookups get the whole list on each call.
 */
package JalraTor;

import cdata.sql.IFunction;

import java.util.ArrayList;
import java.util.List;

/**
 * 为语句选择数据提供程序
 */
final class DataProviderRouter extends AbstractCommandHandler {
  public DataProviderRouter() {
  }

  @Override
  public void registerFunction(IFunction function) {
    if (functions == null)
      functions = new ArrayList();
    functions.add(function);
  }

  /**
   * The information-schema provider is resolved once from "ProviderBase" and then cached. Later
   * calls return it, unless the database carries its own provider. Other databases go through
   * the shared registry, which uses "TDS" for non-MySQL server kinds.
   */
  @Override
  public DataProviderBase handle(ServerDatabase database) throws Exception {
    String protocol = "MySQL";
    if (database instanceof InformationSchemaProvider) {
      // Once a provider is cached, or when no base lookup exists, the database's own provider wins
      // if it has one; otherwise the cached value is returned, which stays null while no base
      // lookup was registered.
      if (connection == null && baseProvider != null) {
        connection = baseProvider.findTableInfo(database.getCatalog(), database.getProviderName(), database.getConnectionString(), "");
        if (functions != null) {
          for (IFunction function : functions)
            connection.registerFunction(function);
        }
      } else if (database.getProvider() != null)
        return database.getProvider();
      return connection;
    }
    else {
      if (database instanceof ServerKindStatement)
        protocol = ((ServerKindStatement) database).getServerKind() != ServerKind.MySQL ? "TDS" : "MySQL";
      return DEFAULT_REGISTRY.getDataSource(database.getCatalog(), database.getProviderName(), database.getConnectionString(), protocol, functions);
    }
  }

  @Override
  public void register(String name, CatalogLookup lookup) {
    if (StringUtils3.equalsIgnoreCase("ProviderBase", name)) {
      baseProvider = lookup;
      return;
    }
    DEFAULT_REGISTRY.registerDriver(name, lookup);
  }

  @Override
  public void close() throws Exception {
    DEFAULT_REGISTRY.close();
  }

  private CatalogLookup baseProvider;
  private DataProviderBase connection;
  private List<IFunction> functions;
  /**
   * Static, so calling close on any router closes the registry that every router uses.
   */
  private static final DataSourceManager DEFAULT_REGISTRY = new DataSourceManager();
  public static final String PROTOCOL_MYSQL = "MYSQL";
  public static final String PROTOCOL_TDS = "TDS";
  public static final String PROTOCOL_PGSQL = "PGSQL";
}
