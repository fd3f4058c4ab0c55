/*
 * Front end for the MySQL protocol, built on ServerConnectionBase. It keeps server variables in a
 * ConfigKeys store, maps the SessionHandler calls onto base-class operations or entries in that
 * store, and builds a RequestExecutor with those settings for each packet source it creates, given
 * the client IP. registerProviders fills the queryRouter with a provider config and five
 * functions, then adds information_schema and mysql catalog items. openSession starts listening
 * once and ignores later calls while running.
 */
package JalraTor;

public class MySqlRemotingServer extends ServerConnectionBase implements SessionHandler {
    public static final int DEFAULT_LIMIT = 1000;
    public static final String DEFAULT_VERSION = "5.7.0-remoting";
    /**
     * Server variables live in this store; its logger discards every message.
     */
    private ConfigKeys settings = new ConfigKeys(new NoOpLogger());

    public MySqlRemotingServer() {
        super("MySQL");
    }

    @Override
    public void openSession() throws Exception {
        if (this.running) {
            return;
        }
        if (this.filter != null) {
            this.filter.close();
        }
        // Any existing filter is closed before listening starts, and the running flag is set only
        // after both steps; a second call while running returns without touching either.
        setEnabled(true);
        this.running = true;
    }

    /**
     * The server version the handshake announces: the "version" setting, else DEFAULT_VERSION.
     */
    public String getServerInfo() {
        String version = this.settings.getValue(ConfigKeys.VERSION);
        return StringUtils3.isNullOrEmpty(version) ? DEFAULT_VERSION : version;
    }

    public ConfigKeys getSettings() {
        return this.settings;
    }

    /**
     * Mounts a database: the data source factory registered under the product serves it, with the
     * connection string given.
     */
    @Override
    public void authenticate(String userName, String password, String domain) throws Exception {
        createDatabase(userName, password, domain);
    }

    /**
     * Adds a login: the password is stored encoded.
     */
    @Override
    public void setProperty(String selector, String value) throws Exception {
        addPrincipal(selector, value);
    }

    /**
     * Disconnects a client connection.
     */
    @Override
    public void removeProperty(String s) throws Exception {
        closeSession(s);
    }

    /**
     * Sets a privilege mask of a principal on a database.
     */
    @Override
    public void setHostPort(String pod, String host, int port) throws Exception {
        setItemInt(pod, host, port);
    }

    @Override
    public void reset() {
        closeIdleConnections();
    }

    @Override
    public void setReadOnly(boolean readOnly) throws Exception {
        // Stored as MySQL-style ON or OFF text under read_only, not as a boolean.
        this.settings.set("read_only", readOnly ? "ON" : "OFF");
    }

    @Override
    public void setCatalog(String value) throws Exception {
        this.settings.set("default_database", value);
    }

    /**
     * The session timeout, in seconds.
     */
    @Override
    public void setTimeout(int value) throws Exception {
        // Seconds are converted with a long multiply, so 90 becomes 90000 ms, and large values do
        // not overflow int.
        setSessionTimeout(value * 1000L);
    }

    @Override
    public void setMaxRows(int value) throws Exception {
        // Stored as decimal text without range checks, so 0 and negative values are kept as given.
        this.settings.set("sql_select_limit", Integer.toString(value));
    }

    /**
     * The query timeout, in milliseconds.
     */
    @Override
    public void setQueryTimeout(int value) throws Exception {
        this.settings.set("max_execution_time", Integer.toString(value));
    }

    /**
     * Keys are compared in order with StringUtils3.isEqual, and the first match wins, so a named
     * key never reaches the generic branches. Integer branches unbox value, so a null or
     * non-Integer value throws. Any other key is stored as text if settings already holds it and
     * value is non-null. Otherwise it is registered as a handler if value is a CatalogLookup, and
     * failing that it is passed to applySetting as key=value text.
     */
    @Override
    public void setOption(String key, Object value) throws Exception {
        if (StringUtils3.isEqual("ListeningPort", key)) {
            setListeningPort(((Integer) value).intValue());
        } else if (StringUtils3.isEqual("SSLAuthenticateClients", key)) {
            setSslAuthenticateClients((Boolean) value);
        } else if (StringUtils3.isEqual("KeepAlive", key)) {
            setKeepAlive(((Boolean) value).booleanValue());
        } else if (StringUtils3.isEqual("KeepAliveTime", key)) {
            // The value goes to logKeepAliveTime, and keep-alive is also switched on whatever its
            // earlier setting.
            logKeepAliveTime(((Integer) value).intValue());
            setKeepAlive(true);
        } else if (StringUtils3.isEqual("KeepAliveInterval", key)) {
            logKeepAliveInterval(((Integer) value).intValue());
        } else if (StringUtils3.isEqual("MaxConnections", key)) {
            setMaxConnections(((Integer) value).intValue());
            // The count is also stored as text in settings, whose contents createPacketSource
            // hands to each new session through getSettings.
            this.settings.set(ConfigKeys.MAX_CONNECTIONS_KEY, (value) + "");
        } else if (StringUtils3.isEqual("MaxThreads", key)) {
            setMaxWorkerQueue(((Integer) value).intValue());
        } else if (StringUtils3.isEqual("SessionTimeout", key)) {
            // parseLong falls back to 7200000 ms here, and to 10000 ms for IdleTcpTimeout below,
            // when the text cannot be parsed.
            setSessionTimeout(StringUtils3.parseLong(value.toString(), 7200000L));
        } else if (StringUtils3.isEqual("IdleTcpTimeout", key)) {
            setIdleTimeout(StringUtils3.parseLong(value.toString(), 10000L));
        } else if (StringUtils3.isEqual(key, "max_sessions")) {
            setMaxSessions(((Integer) value).intValue());
            this.settings.set(ConfigKeys.MAX_SESSIONS_KEY, (value) + "");
        } else if (StringUtils3.isEqual(key, "max_users")) {
            setMaxPendingConnections(((Integer) value).intValue());
        } else if (StringUtils3.isEqual(key, "max_databases")) {
            setOutBufferSizeValue(((Integer) value).intValue());
        } else if (StringUtils3.isEqual(key, "allowed_ipaddresses")) {
            setIpFilter((String) value);
        } else if (StringUtils3.isEqual(key, "OutBufferSize")) {
            setOutBufferSize(((Integer) value).intValue());
        } else if (StringUtils3.isEqual(key, "SslCipherSuites")) {
            setSslCipherSuites((String) value);
        } else if (StringUtils3.isEqual(key, "SslProtocols")) {
            // SslProtocols skips the settings store and always reaches the base as key=value text.
            super.applySetting(key + "=" + value);
        } else if (StringUtils3.isEqual(key, "DynamicIPBlocking")) {
            setIpBlockerEnabled(((Boolean) value).booleanValue());
        } else if (this.settings.contains(key) && value != null) {
            this.settings.set(key, value + "");
        } else if (value instanceof CatalogLookup) {
            registerHandler(key, (CatalogLookup) value);
        } else {
            super.applySetting(key + "=" + value);
        }
    }

    @Override
    public void setAttribute(String key, String value) throws Exception {
        // Only the keys PRO, ENT, SRRF, 1SRV and NXRF pass, and a passing call does nothing. Any
        // other key throws, and value appears only in the message.
        if (!"PRO".equals(key) && !"ENT".equals(key) && !"SRRF".equals(key) && !"1SRV".equals(key)
                && !"NXRF".equals(key)) {
            throw new ConnectorException("checkLicense", ErrorFactory4
                    .format("The MySQL Remoting feature is only available with a server license of the {0}.",
                            new Object[]{value}));
        }
    }

    /**
     * Resolves a database's provider through the same queryRouter that each session receives in
     * createPacketSource.
     */
    DataProviderBase route(ServerDatabase database) throws Exception {
        return this.queryRouter.handle(database);
    }

    @Override
    protected ByteSink4 createPacketSource(String ip) {
        AbstractProtocolSession context = new RequestExecutor(this, ip, this.logger, this.queryRouter);
        ProviderSettings options = new ProviderSettings();
        // Sessions are enabled only when the enabled setting (default true) is on and
        // getLastResult returns non-null; verbose defaults to false.
        options.enabled = this.settings.getBoolean(ConfigKeys.ENABLED_KEY, true) && getLastResult() != null;
        options.verbose = this.settings.getBoolean(ConfigKeys.VERBOSE_KEY, false);
        options.globalSettings = this.settings.getSettings();
        // The resolved version, either the setting or DEFAULT_VERSION, is written into the global
        // settings before the context is initialized.
        options.globalSettings.set(ConfigKeys.VERSION, getServerInfo());
        options.log = this.filter;
        options.cache = this.catalog;
        // The context is initialized before it is returned, so callers always receive a configured
        // one.
        context.initializeContext(options);
        return context;
    }

    @Override
    protected String[] getServerNames() {
        // Returns a new array of these eight fixed names on each call.
        return new String[]{"mysql", "information_schema", "sys", "performance_schema", "master", "model", "msdb", "tempdb"};
    }

    /**
     * Logger handed to the settings store; accept ignores every key and message.
     */
    class NoOpLogger
            implements NameValueCallback {
        private NoOpLogger() {
        }

        @Override
        public void accept(String key, String message) {
        }
    }

    /**
     * Registration order matters: the provider set here comes from the router, so the providers
     * must be registered before it is built.
     */
    public void registerProviders() {
        // The provider config is registered first, and then five functions, each constructed with
        // this server.
        this.queryRouter.register("ProviderBase", new ProviderConfig(this.catalog, this.logger));
        this.queryRouter.registerFunction(new DatabaseFunction(this));
        this.queryRouter.registerFunction(new SchemaFunction(this));
        this.queryRouter.registerFunction(new MysqlSystemVariableFunction(this));
        this.queryRouter.registerFunction(new VersionFunction(this));
        this.queryRouter.registerFunction(new LastInsertIdFunction(this));
        // INFORMATION_SCHEMA is added only when absent, so repeated calls do not add a second
        // item. A router failure is rethrown unchecked before addItem, which leaves the catalog
        // unchanged.
        if (this.catalog.getItem("INFORMATION_SCHEMA") == null) {
            InformationSchemaProvider newItem = new InformationSchemaProvider();
            try {
                newItem.setProvider(this.queryRouter.handle(newItem));
            } catch (Exception e) {
                throw new RuntimeException(StringUtils3.describe(e), e);
            }
            this.catalog.addItem(newItem);
        }
        // The "mysql" root reuses the provider of INFORMATION_SCHEMA, which is why that item is
        // created first.
        if (this.catalog.getItem("mysql") == null) {
            InformationSchemaProvider databaseName = new InformationSchemaProvider("mysql");
            // getItem("INFORMATION_SCHEMA") is non-null here because the block above adds it
            // whenever it is missing.
            databaseName.setProvider(this.catalog.getItem("INFORMATION_SCHEMA").getProvider());
            this.catalog.addItem(databaseName);
        }
    }
}
