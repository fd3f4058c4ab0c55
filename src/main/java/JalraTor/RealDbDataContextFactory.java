/*
 * Creates data-access objects for a provider name, choosing the implementation by testing the name
 * against a long, ordered chain of provider checks. getPooledAccess caches connected instances in
 * a synchronized table, keyed by the provider name and the sorted properties, and closeAll
 * disconnects and empties that table. createFromConnection starts instead from an open JDBC
 * Connection. It maps the connection's class name to a driver class name, using a pair table or a
 * naming rule. It then records the connection URL in the properties and hands everything to
 * createAccess without pooling.
 */
package JalraTor;

import cdata.sql.IDataAccess;
import cdata.sql.IDataConnection;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

public class RealDbDataContextFactory {
	/**
	 * Flattened pairs: each even index holds a connection class name, and the odd index after it
	 * holds the driver class name used as the provider name. createFromConnection compares names
	 * case-insensitively and stops at the first match, so a repeated connection name resolves to
	 * its first entry.
	 */
	private static final String[] PROVIDER_DRIVER_PAIRS = { 
		"com.microsoft.sqlserver.jdbc.SQLServerConnection", "com.microsoft.sqlserver.jdbc.SQLServerDriver", 
		"oracle.jdbc.OracleConnection", "oracle.jdbc.OracleDriver", 
		"oracle.jdbc.OracleConnection", "oracle.jdbc.OracleDriver", 
		"oracle.jdbc.driver.OracleConnection","oracle.jdbc.driver.OracleDriver",
		"oracle.jdbc.OracleConnection", "oracle.jdbc.OracleDriver",
		"org.sqlite.Conn", "org.sqlite.JDBC",
		"cdata.jdbc.mysql.MySQLConnection", "cdata.jdbc.mysql.MySQLDriver",
		"cdata.jdbc.mariadb.MariaDBConnection", "cdata.jdbc.mariadb.MariaDBDriver",
		"cdata.jdbc.azuresynapse.AzureSynapseConnection", "cdata.jdbc.azuresynapse.AzureSynapseDriver",
		"cdata.jdbc.alloydb.AlloyDBConnection", "cdata.jdbc.alloydb.AlloyDBDriver",
		"cdata.jdbc.singlestore.SingleStoreConnection", "cdata.jdbc.singlestore.SingleStoreDriver",
		"cdata.jdbc.postgresql.PostgreSQLConnection", "cdata.jdbc.postgresql.PostgreSQLDriver",
		"cdata.jdbc.redshift.RedshiftConnection", "cdata.jdbc.redshift.RedshiftDriver",
		"com.ibm.db2.jcc.DB2Connection", "com.ibm.db2.jcc.DB2Driver",
		"cdata.jdbc.db2.DB2Connection", "cdata.jdbc.db2.DB2Driver",
		"com.vertica.jdbc.Driver.VerticaConnection", "com.vertica.jdbc.Driver",
		"sap.jdbc4.sqlanywhere.IConnection", "sap.jdbc4.sqlanywhere.IDriver",
		"cdata.jdbc.apachekafka.ApacheKafkaConnection", "cdata.jdbc.apachekafka.ApacheKafkaDriver",
		"cdata.jdbc.dynamics365.Dynamics365Connection", "cdata.jdbc.dynamics365.Dynamics365Driver",
		"cdata.jdbc.hubspot.HubSpotConnection", "cdata.jdbc.hubspot.HubSpotDriver",
		"cdata.jdbc.zohocrm.ZohoCRMConnection", "cdata.jdbc.zohocrm.ZohoCRMDriver",
		"cdata.jdbc.cds.CDSConnection", "cdata.jdbc.cds.CDSDriver",
		"cdata.jdbc.googlebigquery.GoogleBigQueryConnection", "cdata.jdbc.googlebigquery.GoogleBigQueryDriver",
		"cdata.jdbc.dynamicscrm.DynamicsCRMConnection", "cdata.jdbc.dynamicscrm.DynamicsCRMDriver",
		"cdata.jdbc.couchbasesync.CouchbaseSyncConnection", "cdata.jdbc.couchbasesync.CouchbaseSyncDriver",
		"cdata.jdbc.saphana.SAPHANAConnection", "cdata.jdbc.saphana.SAPHANADriver",
		"org.apache.derby.jdbc.EmbeddedConnection", "org.apache.derby.jdbc.EmbeddedDriver",
		"org.apache.derby.impl.jdbc.EmbedConnection", "org.apache.derby.jdbc.EmbeddedDriver",
		"org.mariadb.jdbc.MariaDbConnection", "org.mariadb.jdbc.Driver",
		"com.ibm.as400.access.AS400JDBCConnection", "com.ibm.as400.access.AS400JDBCDriver"
	};
	
	/**
	 * Maps a key from buildPoolKey to an access object that is already connected; every read and
	 * write happens while holding the table's lock.
	 */
	private Hashtable<String, CacheConnection> pool = new Hashtable<String, CacheConnection>();
	/**
	 * Parent connection given to each PropertyTableConnection; it is also used for the
	 * _userconnection lookup and for logging.
	 */
	protected IDataConnection dataConnection;
	
	public RealDbDataContextFactory(IDataConnection dataConnection) {
		this.dataConnection = dataConnection;
	}

	/**
	 * A cached object is returned without reconnecting or testing it. On a miss the new object is
	 * connected before it is stored, so if connect throws nothing is cached and the error reaches
	 * the caller. Because the lock is held during connect, concurrent callers for any key wait.
	 */
	public CacheConnection getPooledAccess(String providerName, Hashtable props) throws Exception {
		String id = buildPoolKey(providerName, props);
		synchronized (pool) {
			if (pool.containsKey(id)) 
				return pool.get(id);
			CacheConnection dal = createAccess(providerName, props);
			dal.connect();
			pool.put(id, dal);
			return dal;
		}
	}

	/**
	 * Keys are sorted so that the same properties always give the same key, whatever order the
	 * table iterates in. Example: provider "x.Driver" with props {user=a, db=b} gives
	 * "x.Driver;db='b';user='a';" before toKey. Null or empty props leave only the provider name,
	 * and keys and values are cast to String.
	 */
	private static String buildPoolKey(String providerName, Hashtable props) {
		StringBuilder pooKeyBuilder = new StringBuilder();

		if (!StringUtils3.isNullOrEmpty(providerName))
			pooKeyBuilder.append(providerName);
		StringBuilder keyPartsBuilder = new StringBuilder();

		if (props != null) {
			List keynames = new ArrayList();
			Enumeration enumeration = props.keys();
			
			while (enumeration.hasMoreElements())
				keynames.add((String) enumeration.nextElement());
			
			String[] arrayReturnedFromMethod = StringUtils3.sort((String[]) keynames.toArray(new String[keynames.size()]));
			String[] keysInNaturalOrder = arrayReturnedFromMethod;
			
			for (String key : keysInNaturalOrder)
				keyPartsBuilder.append(key).append("='").append((String) props.get(key)).append("';");
			
		}

		if (keyPartsBuilder.length() > 0) {
			// The separator is added only when a provider name was written first.
			if (pooKeyBuilder.length() > 0)
				pooKeyBuilder.append(";");
			pooKeyBuilder.append(keyPartsBuilder.toString());
		}

		return StringUtils3.toKey(pooKeyBuilder.toString());
	}

	public CacheConnection createAccess(String providerName, Hashtable props0) {
		String originalProviderName = null;
		String connectionstring = (String) props0.get("connectionstring");
		
		// "pooling://<provider>/<connection string>" names the provider inside the connection string
		if (StringUtils3.startsWith(connectionstring, "pooling://", true)) {			
			originalProviderName = providerName;
			int firstSlash = connectionstring.indexOf("/", "pooling://".length());
			if (firstSlash > -1) {
				providerName = connectionstring.substring("pooling://".length(), firstSlash);
				connectionstring = connectionstring.substring(firstSlash + 1);
			} else {
				providerName = connectionstring.substring("pooling://".length());
			}
			props0.put("connectionstring", connectionstring);
		}

		PropertyTableConnection settings = new PropertyTableConnection(props0, dataConnection);
		JdbcDataAccess createdDal = null;
		
		// Checks run in order and the first match wins, so moving a check can change which class
		// handles a name. The generic prefix test near the end has to stay below the specific
		// checks for names with that prefix. SqlStandardDriver takes any name that no earlier
		// check accepts.
		if (SqlServerDataAccess2.isProvider(providerName))
			createdDal = new SqlServerDataAccess2(settings);
		else if (OracleConnector.isOracleDriver(providerName)) {
			// An explicit storesuppercaseidentifiers value is kept; only a missing one defaults to
			// true.
			if (!props0.containsKey("storesuppercaseidentifiers")) {
				// Settings are built again because PropertyTableConnection was created before this
				// property was added.
				props0.put("storesuppercaseidentifiers", "true");
				settings = new PropertyTableConnection(props0, dataConnection);
			}
			createdDal = new OracleConnector(settings, providerName);
		} else if (SqliteDataAccess.isSqliteDriver(providerName))
			createdDal = new SqliteDataAccess(settings);
		else if (MySqlDataContext.isMySqlDriver(providerName))
			createdDal = new MySqlDataContext(settings);
		else if (CdcSourceConfig.isPostgresDriver(providerName))
			createdDal = new CdcSourceConfig(settings);
		else if (RedshiftDataAccess.isRedshiftUrl(providerName))
			createdDal = new RedshiftDataAccess(settings);
		else if (Db2DataAccess.isProvider(providerName))
			createdDal = new Db2DataAccess(settings);
		else if (Db2DataAccess3.isProvider(providerName))
			createdDal = new Db2DataAccess3(settings);
		else if (InformixDataAccess.isProvider(providerName))
			createdDal = new InformixDataAccess(settings);
		else if (Db2DataAccess3.isVariantProvider(providerName))
			createdDal = new Db2DataAccess3(settings, true);
		else if (AccessSqlDriver.isProvider(providerName))
			createdDal = new AccessSqlDriver(settings);
		else if (DerbyDataAccess.isDerbyDriver(providerName))
			createdDal = new DerbyDataAccess(settings);
		else if (MariaDbDataAccess.isMariaDbUrl(providerName))
			createdDal = new MariaDbDataAccess(settings);
		else if (ExternalDataAccess.isProvider(providerName))
			createdDal = new ExternalDataAccess(settings);
		else if (StringUtils3.equalsExact(providerName, "cdata.jdbc.snowflake.SnowflakeDriver"))
			createdDal = new SnowflakeDataAccess(settings);
		else if (SingleStoreDataProvider.acceptsUrl(providerName))
			createdDal = new SingleStoreDataProvider(settings);
		else if (CDataMariaDBAccess.isMariaDbUrl(providerName))
			createdDal = new CDataMariaDBAccess(settings);
		else if (OracleOciConnector.parseKeyProperties(providerName))
			createdDal = new OracleOciConnector(settings);
		else if (SqlServerDataAccess.parseKeyProperties(providerName))
			createdDal = new SqlServerDataAccess(settings);
		else if (TeradataDataAccess.parseKeyProperties(providerName))
			createdDal = new TeradataDataAccess(settings);
		else if (DatabricksDataAccess.parseKeyProperties(providerName))
			createdDal = new DatabricksDataAccess(settings);
		else if (SalesforceDataAccess.parseKeyProperties(providerName))
			createdDal = new SalesforceDataAccess(settings);
		else if (ConnectorDataAccess.isProvider(providerName))
			createdDal = new ConnectorDataAccess(settings);
		else if (VerticaDataAccess.isVerticaDriver(providerName))
			createdDal = new VerticaDataAccess(settings);
		else if (SqlAnywhereDataAccess.isDriverClassName(providerName))
			createdDal = new SqlAnywhereDataAccess(settings);
		else if (ApacheKafkaDataAccess.parseKeyProperties(providerName))
			createdDal = new ApacheKafkaDataAccess(settings);
		else if (GoogleBigQueryProvider.parseKeyProperties(providerName))
			createdDal = new GoogleBigQueryProvider(settings);
		else if (AlloyDbDriverAccess.matchesAlloyDb(providerName))
			createdDal = new AlloyDbDriverAccess(settings);
		else if (ServiceDataAccess.isProvider(providerName))
			createdDal = new ServiceDataAccess(settings);
		else if (Dynamics365DataAccess.parseKeyProperties(providerName))
			createdDal = new Dynamics365DataAccess(settings);
		else if (CdsDataAccess.parseKeyProperties(providerName))
			createdDal = new CdsDataAccess(settings);
		else if (DynamicsCrmDataAccess.parseKeyProperties(providerName))
			createdDal = new DynamicsCrmDataAccess(settings);
		else if (CouchbaseSyncDataAccess.parseKeyProperties(providerName))
			createdDal = new CouchbaseSyncDataAccess(settings);
		else if (SapHanaDialect.parseKeyProperties(providerName))
			createdDal = new SapHanaDialect(settings);
		else if (HubSpotDataAccess.parseKeyProperties(providerName))
			createdDal = new HubSpotDataAccess(settings);
		else if (ZohoCrmDataAccess.parseKeyProperties(providerName))
			createdDal = new ZohoCrmDataAccess(settings);
		else if (CsvDataAccess.parseKeyProperties(providerName))
			createdDal = new CsvDataAccess(settings);
		else if (FileDataAccess.isProvider(providerName))
			createdDal = new FileDataAccess(settings);
		else if (ParquetDataAccess.matchesUrl(providerName))
			createdDal = new ParquetDataAccess(settings);
		else if (SageIntacctDataAccessFactory.parseKeyProperties(providerName))
			createdDal = new SageIntacctDataAccessFactory(settings);
		else if (providerName.startsWith("cdata.jdbc."))
			createdDal = new BaseConnector(settings);
		else if (CsvDataConnection.isCsvDataAccess(providerName))
			createdDal = new CsvDataConnection(settings, props0);
		else if (TestDataConnection.isTestName(providerName))
			createdDal = TestDataConnection.forConnection(settings);
		else
			createdDal = new SqlStandardDriver(settings);
		
		if(originalProviderName != null)
			createdDal.setDriverSetting(originalProviderName);

		return createdDal;
	}
	
	/**
	 * Logs and returns null when the URL or the class name cannot be read, or when no provider
	 * name can be derived. Otherwise the result comes from createAccess and is not added to the
	 * pool.
	 */
	public IDataAccess createFromConnection(Connection connection, Hashtable props0) {
		String userConnectionId;
		String connectionStr = null;
		String connectionType = null;
		userConnectionId = dataConnection.getConnectionProperty("_userconnection");
		
		// An empty _userconnection value is logged and replaced by an empty id, which is still
		// stored in props0 later.
		if(StringUtils3.isNullOrEmpty(userConnectionId)) {
			userConnectionId = "";
			connectionType = "";
			if(dataConnection != null && dataConnection.getLogger() != null)
				dataConnection.getLogger().log(2, LogCategory.GENERAL.withConnId(userConnectionId).withCode("RealDbDataContextFactory"), "Retrieving the userConnectionId is failed. ConnectionType:" + connectionType);
		}

		// A failure here leaves connectionStr null, so the check below returns null.
		try {
			connectionStr = connection.getMetaData().getURL();
			connectionType = connection.getClass().getName();		
		} catch (Exception e1) {
			if(dataConnection != null && dataConnection.getLogger() != null)
				dataConnection.getLogger().log(2, LogCategory.GENERAL.withConnId(userConnectionId).withCode("RealDbDataContextFactory"), "Creating the RealDb data context is failed.");
		}

		if (StringUtils3.isNullOrEmpty(connectionStr)) {
			if(dataConnection != null && dataConnection.getLogger() != null)
				dataConnection.getLogger().log(2, LogCategory.GENERAL.withConnId(userConnectionId).withCode("RealDbDataContextFactory"), "The connection string is null or empty.");
			return null;			
		} else if(StringUtils3.isNullOrEmpty(connectionType)) {
			if(dataConnection != null && dataConnection.getLogger() != null)
				dataConnection.getLogger().log(2, LogCategory.GENERAL.withConnId(userConnectionId).withCode("RealDbDataContextFactory"), "The providerName is not found. Connection Type: " + connectionType);
			return null;
		} else {
			props0.put("connectionstring", connectionStr);
		}
		
		String providerName = null;
		// Steps by two so that i always lands on a connection class name.
		for (int i = 0; i < PROVIDER_DRIVER_PAIRS.length; i = i + 2) {
			if (StringUtils3.equalsIgnoreCase(connectionType, PROVIDER_DRIVER_PAIRS[i])) {
				providerName = PROVIDER_DRIVER_PAIRS[i + 1];
				break;
			}
		}

		if (StringUtils3.isNullOrEmpty(providerName)) {
			// Fallback naming rule. Example: "com.example.FooConnection" gives
			// "com.example.FooDriver". The last occurrence is used, and a match at index 0 or no
			// match at all leaves the name empty.
			int lastConnIndex = connectionType.lastIndexOf("Connection");
			if (lastConnIndex > 0) {
				providerName = connectionType.substring(0, lastConnIndex) + "Driver";
			}
		}

		if (StringUtils3.isNullOrEmpty(providerName)) {
			if(dataConnection != null && dataConnection.getLogger() != null)
				dataConnection.getLogger().log(2, LogCategory.GENERAL.withConnId(userConnectionId).withCode("RealDbDataContextFactory"), "Retrieving the ProviderName is failed. ConnectionType:" + connectionType);
			return null;
		}

		// These entries go into the caller's table before createAccess, next to the
		// connectionstring set above.
		props0.put("userconnectionid", userConnectionId);
		props0.put("providername", providerName);
		return createAccess(providerName, props0);
	}

	/**
	 * Disconnect errors are swallowed, so one failing object does not stop the others. The table
	 * is cleared afterwards, so later getPooledAccess calls create and connect new objects.
	 */
	public void closeAll() throws Exception {
		synchronized (pool) {
			Enumeration keys = pool.keys();
			while (keys.hasMoreElements()) {
				String key = (String) keys.nextElement();
				IDataAccess dal = (IDataAccess) pool.get(key);
				try {
					dal.disconnect();
				} catch (Exception ignored) {
				}
			}
			pool.clear();
		}
	}
}
