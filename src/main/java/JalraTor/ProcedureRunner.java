/*
 * Finds, lists and runs .rsd/.rsb script objects for one connection, using a SessionManager engine
 * and an RsbScriptRegistry that are each built lazily and then reused by this instance.
 * prepareExecution fills an OperationContext with the connection, data access, logger, state
 * store, a call's statement, query copy, parameters and an HTTP-method property. runScript or
 * runCommand then executes a PropertyEntry found by resolveObject, or a Transformer, against that
 * context. resolveObject searches the resource resolver, then the folder (or resolver), then the
 * embedded registry, and listObjects gathers names from the same sources. The lock field guards
 * creation of the engine and registry and also a one-slot cache of a parsed ScriptSession.
 */
package JalraTor;

import cdata.sql.DbOptions;
import cdata.sql.IDataAccess;
import cdata.sql.ILogger;
import cdata.sql.ISupportConnection;
import cdata.sql.SQLQuery;
import cdata.sql.SqlParser;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;
import java.util.List;

public class ProcedureRunner {

    /**
     * Bit flags for the mode argument of resolveObject and listObjects, combined with |.
     * DEFAULT_SOURCE_FOLDER equals SOURCE_FOLDER, so the default mode 1|2|4 = 7 searches all three
     * sources.
     */
    public static final int SOURCE_FOLDER = 1;
    public static final int SOURCE_EMBEDDED = 2;
    public static final int SOURCE_RESOURCE = 4;
    public static final int DEFAULT_SOURCE_FOLDER = 1;

    /**
     * Guards lazy creation of engine and scriptManager and keeps cachedScript and
     * cachedScriptHolder changing together.
     */
    private Object lock = new Object();
    /**
     * Built on the first prepareExecution call and reused by every later call on this instance.
     */
    private SessionManager engine;
    private RsbScriptRegistry scriptManager;
    private ExtendedDataConnection context;
    private ConnectionContext connectionSettings;
    private IDataAccess dataAccess;
    /**
     * Filled on first use by getDefaultFolder; null means it has not been resolved yet.
     */
    private String defaultFolder;
    private ILogger logger;

    /**
     * Script text of the single cached ScriptSession held in cachedScriptHolder; both are null
     * while the slot is empty or the session is in use.
     */
    private String cachedScript;
    private ScriptSession cachedScriptHolder;

    /**
     * prepareExecution, resolveObject and listObjects call connectionSettings without a null
     * check, so they need a context whose connection settings are not null.
     */
    public ProcedureRunner(ExtendedDataConnection context, IDataAccess dataAccess){
        this.context = context;
        connectionSettings = context.getConnectionContext();
        this.dataAccess = dataAccess;
        logger = connectionSettings == null ? null : connectionSettings.getLogger();
    }

    public OperationContext prepareExecution(ProcedureCall call, ResultCollector2 collector) throws ConnectorException {

        OperationContext rsbCtx = null;
        // Double-checked creation: only the call that builds the engine takes its initial context,
        // and it clears engine.initialContext so that context is handed out once.
        if(this.engine == null) {
            synchronized (lock) {
                if (this.engine == null) {
                    this.engine = createEngine(connectionSettings);
                    rsbCtx = this.engine.createInitialContext();
                    engine.initialContext = null;
                }
            }
        }

        // Null here means the engine already existed or another thread built it, so a fresh
        // context is created instead.
        if(rsbCtx == null){
            rsbCtx = this.engine.createContext();
        }

        // The context must be an ExecutionContext2, or the cast throws ClassCastException; its
        // options are switched on before any values are stored.
        RequestContext configSettings = ((ExecutionContext2) rsbCtx).getSettings();
        configSettings.options.enabled = true;
        configSettings.options.active = true;

        // With UseICoreConnectionInProvider set, scripts see the ExtendedDataConnection under
        // "connection"; otherwise they see the ConnectionContext.
        if(this.connectionSettings.getBooleanOption(DbOptions.UseICoreConnectionInProvider, false)) {
            configSettings.set("connection", context);
        }else{
            configSettings.set("connection", connectionSettings);
        }

        configSettings.set("dataaccess", dataAccess);

        ILogger logger = connectionSettings == null ? null : connectionSettings.getLogger();
        configSettings.set("logger", logger);
        // A new ObjectCache is created for every context, so each execution gets its own state
        // store.
        configSettings.set("statestore", new ObjectCache(logger));

        if(call != null) {
            configSettings.set("statement", call.getStatement());

            //each call works on its own copy of the parsed query
            SQLQuery sp = call.getQuery();
            SqlParser query = sp == null ? null : (SqlParser) sp.getQuery().clone();
            configSettings.set("query", query);
            configSettings.set("parameters", call.getParameters());
            // The call's timeout is stored under the "behavior" key and is also passed to
            // QueryItemResolver below.
            configSettings.set("behavior", Integer.valueOf(call.getTimeout()));
            configSettings.set("queryid", sp == null ? "" : sp.getQueryId());

            // Two listeners are added together: one bound to the connection settings, and one that
            // resolves items from the cloned query, the call's parameters and its timeout.
            EngineListener[] listeners = new EngineListener[2];
            listeners[0] = new ConnectionOperation(getConnectionSettings());
            listeners[1] = new QueryItemResolver(query, call.getParameters(), call.getTimeout());
            Constants2.addListeners(configSettings, listeners);
        }

        // A collector, when given, receives results through a CollectingListener added after the
        // call's listeners.
        if(collector != null) {
            configSettings.addListener(new CollectingListener(collector));
        }

        // Without a call, or when the call has no properties, an empty table is used, so
        // applyProperties never gets null. When the call supplies its own table, the method entry
        // below is written into that same table.
        Hashtable httpParameters = call == null ? null : call.getProperties();
        if(httpParameters == null) {
            httpParameters = new Hashtable();
        }

        if(call != null) {
            // Flags 0 to 4 map to GET, POST, MERGE, DELETE and GETDELETED; for example, flags 3
            // sets @x-http-method=DELETE. Any other value leaves the entry as the properties
            // already had it.
            switch (call.getFlags()) {
                case 0:
                    httpParameters.put("@x-http-method", "GET");
                    break;
                case 1:
                    httpParameters.put("@x-http-method", "POST");
                    break;
                case 2:
                    httpParameters.put("@x-http-method", "MERGE");
                    break;
                case 3:
                    httpParameters.put("@x-http-method", "DELETE");
                    break;
                case 4:
                    httpParameters.put("@x-http-method", "GETDELETED");
                    break;
                default:
                    break;
            }
        }

        // The properties are applied last, after all the named settings have been set.
        ScriptHost.applyProperties(configSettings, httpParameters);

        return rsbCtx;
    }

    public IDataAccess getDataAccess(){
        return this.dataAccess;
    }

    public ConnectionContext getConnectionSettings(){
        return this.connectionSettings;
    }

    /**
     * Does nothing once scriptManager exists. It picks the schema the same way getScriptManager
     * does, and with EnableScriptManagerValidation on (the default) it throws for a schema the
     * registry doesn't support, instead of failing later in forDriver.
     */
    public void validateScriptManager() throws ConnectorException {
        if(this.scriptManager == null){
            String schemaName;
            // Multiple-schema support, an empty schema name, or a name that matches the
            // CustomizedDefaultSchemaName property by sameText all fall back to "JDBCODBC". For
            // example, schema "Sales" with that property also "Sales" becomes JDBCODBC.
            if(this.connectionSettings.isOptionEnabled(DbOptions.SupportsMultipleSchemas)){
                schemaName = "JDBCODBC";
            }else {
                schemaName = getConnectionSettings().getSchemaName();
                if (StringUtils3.isNullOrEmpty(schemaName) ||
                        StringUtils3.sameText(schemaName, getConnectionSettings().getConnectionProperty("CustomizedDefaultSchemaName"))) {
                    schemaName = "JDBCODBC";
                }
            }

            if(this.context.getBooleanOption(DbOptions.EnableScriptManagerValidation, true)) {
                if (!RsbScriptRegistry.isSupported(schemaName)) {
                    throw new ConnectorException("CoreEngineContext", StringUtils3.format("Script manager is not registered for schema '{0}'. Please check whether the schema is valid.", schemaName));
                }
            }
        }
    }

    public RsbScriptRegistry getScriptManager() throws ConnectorException {
        // Fast path without locking; on a miss the registry is created once under the lock and
        // reused after that.
        if(this.scriptManager != null){
            return this.scriptManager;
        }
        synchronized(lock) {
            if (this.scriptManager == null) {
                String schemaName;
                if(this.connectionSettings.isOptionEnabled(DbOptions.SupportsMultipleSchemas)){
                    schemaName = "JDBCODBC";
                }else {
                    schemaName = getConnectionSettings().getSchemaName();
                    if (StringUtils3.isNullOrEmpty(schemaName) ||
                            StringUtils3.sameText(schemaName, getConnectionSettings().getConnectionProperty("CustomizedDefaultSchemaName"))) {
                        schemaName = "JDBCODBC";
                    }
                }
                this.scriptManager = RsbScriptRegistry.forDriver(schemaName);
            }
            return this.scriptManager;
        }
    }

    public PropertyEntry resolveObject(String objectName) throws ConnectorException {
        // Default mode 7 searches the resource resolver, the folder and the embedded registry, in
        // that order.
        return resolveObject(objectName, DEFAULT_SOURCE_FOLDER|SOURCE_EMBEDDED|SOURCE_RESOURCE);
    }

    public PropertyEntry resolveObject(String objectName, int mode) throws ConnectorException {

        if(StringUtils3.isNullOrEmpty(objectName)){
            return null; //missing object
        }

        PropertyEntry proc = new PropertyEntry();
        //find location of procedure
        try {
            // Splits the name into the file name (proc.name) and a directory (proc.value). No
            // parent means the default folder is used, an absolute parent is kept, and a relative
            // parent is combined with the default folder. For example, "sub/Orders.rsd" gives name
            // "Orders.rsd" and the default folder combined with "sub".
            File objectFile = new File(objectName);
            proc.name = objectFile.getName();
            String parentDir = objectFile.getParent();
            if (StringUtils3.isNullOrEmpty(parentDir)) {
                proc.value = getDefaultFolder();
            } else {
                if (objectFile.isAbsolute()) {
                    proc.value = parentDir;
                } else {
                    proc.value = StringUtils3.combinePath(getDefaultFolder(), parentDir, false);
                }
            }
        }catch(Exception ex){
            //invalid objectName
            return null;
        } //missing object

        //check each location for object
        if((mode&SOURCE_RESOURCE) > 0){
            //check for resource
            ValueResolver resolver = this.connectionSettings.getResourceResolver();
            // A hit returns position 4 with the resource content in type and value cleared.
            // Resolver errors are only logged at level 5, and the search continues with the next
            // source.
            if(resolver != null){
                try {
                    String res = resolver.resolve(proc.name);
                    if (!(StringUtils3.isNullOrEmpty(res))) {
                        proc.value = null;
                        proc.position = 4;
                        proc.type = res;
                        return proc;
                    }
                }catch(Exception ex){
                    if(logger != null){
                        logger.log(5, LogCategory.CORE.withCode("Engine"), MessageFormatter.format("Warning: {0}", new Object[]{StringUtils3.errorMessage(ex)}));
                    }
                }
            }
        }

        // When a resource resolver exists, the folder step asks it instead of the disk. Only
        // without a resolver is the file value/name checked on disk; its path is then kept in
        // label with type null, and both cases record position 1.
        if((mode&SOURCE_FOLDER) > 0) {
            ValueResolver resources = this.connectionSettings.getResourceResolver();
            try {
                if (resources != null) {
                    String res = resources.resolve(proc.name);
                    if (!(StringUtils3.isNullOrEmpty(res))) {
                        proc.label = null;
                        proc.type = res;
                        proc.position = 1;
                        return proc;
                    }
                } else {
                    String val = StringUtils3.joinPath(proc.value, proc.name);
                    if (StringUtils3.fileExists(val)) {
                        proc.label = val;
                        proc.type = null;
                        proc.position = 1;
                        return proc;
                    }
                }
            }catch(Exception ex){
                if(logger != null){
                    logger.log(5, LogCategory.CORE.withCode("Engine"), MessageFormatter.format("Warning: {0}", new Object[]{StringUtils3.errorMessage(ex)}));
                }
            }
        }

        // Validates the registry first, so an unsupported schema throws a ConnectorException here
        // instead of returning null. A hit returns position 2 with the script text in type.
        if((mode&SOURCE_EMBEDDED) > 0) {
            validateScriptManager();
            String val = getScriptManager().getScript(proc.name);
            if (!(StringUtils3.isNullOrEmpty(val))) {
                proc.label = null;
                proc.type = val;
                proc.position = 2;
                return proc;
            }
        }

        // Every enabled source missed: a warning with the encoded name is logged when a logger
        // exists, and null is returned.
        if(logger != null){
            String objectPath;
            try {
                objectPath = StringUtils3.encodeName(proc.name);
            }catch(IOException ex){
                //fall back to the plain name
                objectPath = proc.name;
            }

            logger.log(5, LogCategory.CORE.withCode("Engine"), MessageFormatter.format("Invalid object name '{0}'", new Object[]{objectPath}));
        }

        return null; //missing
    }

    public List<ResultRow> listObjects() throws Exception {
        return listObjects(DEFAULT_SOURCE_FOLDER|SOURCE_EMBEDDED|SOURCE_RESOURCE);
    }

    public List<ResultRow> listObjects(int mode) throws Exception {
        // Rows are keyed by file name and added in source order: resource entries first, then
        // folder entries, then embedded ones.
        UniqueList<ResultRow> objects = new UniqueList<ResultRow>();
        ResultRow row;
        String name;

        if((mode&SOURCE_RESOURCE) != 0){
            ValueResolver resolver = this.connectionSettings.getResourceResolver();
            if(resolver != null) {
                for (String key : resolver.listKeys()) {
                    if (ProcedureRunner.isScriptFile(key)) {
                        row = RowBufferFactory.create();
                        row.setAttribute("rsb:fullpath", null);
                        row.setAttribute("rsb:filename", key);
                        objects.add(key, row);
                    }
                }
            }
        }

        // With a resolver, its keys are listed. Otherwise the folder comes from getLocation() when
        // a location is configured, or else from the install path.
        if((mode&SOURCE_FOLDER) != 0) {
            String defaultFolder = null;
            ValueResolver resources = this.connectionSettings.getResourceResolver();
            if(resources != null) {
                for (String key : resources.listKeys()) {
                    if (ProcedureRunner.isScriptFile(key)) {
                        row = RowBufferFactory.create();
                        row.setAttribute("rsb:fullpath", null);
                        row.setAttribute("rsb:filename", key);
                        objects.add(key, row);
                    }
                }
            }else if(!StringUtils3.isNullOrEmpty(this.connectionSettings.getConfiguredLocation())){
                defaultFolder = StringUtils3.resolvePath(this.connectionSettings.getLocation());
            }else{
                defaultFolder = StringUtils3.resolvePath(this.connectionSettings.getInstallPath());
            }

            if(!(StringUtils3.isNullOrEmpty(defaultFolder))) {
                if (StringUtils.isJarPath(defaultFolder)) {
                    for (String script : StringUtils.listJarEntries(defaultFolder)) {
                        name = new File(script).getName();
                        if (ProcedureRunner.isScriptFile(name)) {
                            row = RowBufferFactory.create();
                            row.setAttribute("rsb:fullpath", "jar://" + script);
                            row.setAttribute("rsb:filename", name);
                            objects.add(name, row);
                        }
                    }
                } else {
                    File folder = new File(defaultFolder);
                    File[] files = folder.listFiles();
                    if (files != null) {
                        for (File file : files) {
                            name = file.getName();
                            if (ProcedureRunner.isScriptFile(name)) {
                                row = RowBufferFactory.create();
                                row.setAttribute("rsb:fullpath", file.getAbsolutePath());
                                row.setAttribute("rsb:filename", name);
                                objects.add(name, row);
                            }
                        }
                    }
                }
            }
        }

        // Embedded scripts are skipped when ExcludeEmbeddedSchemas is true; unlike resolveObject,
        // this step does not call validateScriptManager first.
        if((mode&SOURCE_EMBEDDED) != 0 && !this.connectionSettings.getBooleanOption("ExcludeEmbeddedSchemas", false)){

            for(String script : getScriptManager().getScriptNames()){
                if (ProcedureRunner.isScriptFile(script)) {
                    row = RowBufferFactory.create();
                    row.setAttribute("rsb:fullpath", null);
                    row.setAttribute("rsb:filename", script);
                    objects.add(script, row);
                }
            }
        }

        return objects.getItems();
    }

    public ResultRow getObjectAttributes(String objectName, int infoType) throws ConnectorException {
        PropertyEntry procedure = resolveObject(objectName);
        ResultRow row = RowBufferFactory.create();

        //information
        if (procedure != null && (infoType&1) > 0){
            ScriptSession session = createScript(procedure);
            if(session != null && session.root != null){
                for(int i=0; i<session.root.getChildCount(); i++){
                    XmlNode defVal = session.root.getChild(i);
                    if(defVal != null && defVal.element instanceof ElementKind){
                        for(int j=0; j < defVal.getChildCount(); j++) {
                            XmlNode value = defVal.getChild(j);
                            if(value != null && value.element instanceof SetTag){
                                String name = null;
                                String text = null;
                                // Copies the tag's attr and value attributes into the row as
                                // "set:<attr>"; for example, attr="title" value="Orders" becomes
                                // set:title=Orders. A tag with no attr or no value is skipped.
                                for(Object obj : value.attributes){
                                    if(obj instanceof XmlAttribute){
                                        XmlAttribute att = (XmlAttribute) obj;
                                        if(StringUtils3.sameText("attr", att.getName())){
                                            name = att.getValue();
                                        }else if(StringUtils3.sameText("value", att.getName())){
                                            text = att.getValue();
                                        }
                                    }
                                }

                                if(!StringUtils3.isNullOrEmpty(name) && text != null){
                                    row.setAttribute("set:"+name, text);
                                }
                            }
                        }
                    }
                }
            }
        }

        return row;
    }

    public List<ResultRow> listObjectInfo(PropertyEntry objectReference) throws Exception {

        // Runs the script in info mode: @info=1 is the only property of a call built with no other
        // input, and the script's output rows are gathered through the collector.
        Hashtable httpProperties = new Hashtable();
        httpProperties.put("@info", "1");

        ResultCollector2 collector = new ResultCollector2();
        OperationContext opContext = prepareExecution(ProcedureCall.createCallOperation(null, httpProperties), collector);
        runScript(opContext, objectReference);
        return collector.getResults();
    }

    public void runScript(OperationContext opContext, PropertyEntry objectReference) throws ConnectorException {
        // An entry with no script text is opened by its file path in label; otherwise the text in
        // type is run through a ScriptSession.
        if(StringUtils3.isNullOrEmpty(objectReference.type)){
            opContext.open(objectReference.label);
        }else{
            RequestContext settings = ((ExecutionContext2)opContext).getSettings();
            ScriptSession session = null;
            try {
                synchronized(lock){
                    // Takes the cached session only if its text equals this entry's text, and
                    // empties the slot so a concurrent call with the same text parses its own
                    // session.
                    if(this.cachedScript != null && this.cachedScript.equals(objectReference.type)){
                        session = this.cachedScriptHolder;
                        this.cachedScriptHolder = null;
                        this.cachedScript = null;
                    }
                }

                // Cache miss: the text is loaded into a new session.
                if(session == null) {
                    session = new ScriptSession(null);
                    session.load(objectReference.value, objectReference.name, objectReference.type, null, null);
                }
                session.run(settings);
            }finally{
                // Whether or not the run succeeded, this session becomes the cached one unless
                // another call already refilled the slot.
                synchronized(lock){
                    if(this.cachedScriptHolder == null) {
                        if (session != null) {
                            this.cachedScriptHolder = session;
                            this.cachedScript = objectReference.type;
                        }else{
                            this.cachedScriptHolder = null;
                            this.cachedScript = null;
                        }
                    }
                }
            }
        }
    }

    public void runCommand(OperationContext opContext, Transformer function) throws ConnectorException {
        // Runs the Transformer through the context's openKey.
        opContext.openKey(function);
    }

    public void runScript(OperationContext opContext, PropertyEntry objectReference, Hashtable httpProperties) throws ConnectorException {
        // Extra properties are applied to the context settings before the run; null skips that
        // step.
        if(httpProperties != null){
            RequestContext settings = ((ExecutionContext2)opContext).getSettings();
            ScriptHost.applyProperties(settings, httpProperties);
        }

        runScript(opContext, objectReference);
    }

    public void runCommand(OperationContext opContext, Transformer function, Hashtable httpProperties) throws ConnectorException {
        // Same as the script overload: properties are applied first, then the Transformer runs.
        if(httpProperties != null){
            RequestContext settings = ((ExecutionContext2)opContext).getSettings();
            ScriptHost.applyProperties(settings, httpProperties);
        }

        runCommand(opContext, function);
    }

    /**
     * Builds a QueryResult over a freshly parsed session instead of running the script. A file
     * entry is parsed from label and a text entry is loaded from type, and the cached session is
     * never used here.
     */
    QueryResult createQueryResult(OperationContext opContext, PropertyEntry objectReference, Hashtable httpProperties, ProcessorCallback callback) throws ConnectorException {
        QueryResult resultSet;

        ExecutionContext2 context = (ExecutionContext2) opContext;
        if(StringUtils3.isNullOrEmpty(objectReference.type)){
            ScriptSession session = new ScriptSession(objectReference.label);
            session.parse();
            resultSet = QueryResult.create(context, session, null, httpProperties, callback, true);
        }else{
            ScriptSession session = new ScriptSession(null);
            session.load(objectReference.value, objectReference.name, objectReference.type, null, null);
            resultSet = QueryResult.create(context, session, null, httpProperties, callback, true);
        }
        return resultSet;
    }

    QueryResult createQueryResult(OperationContext opContext, Transformer function, Hashtable httpProperties, ProcessorCallback callback) throws ConnectorException {
        return QueryResult.create((ExecutionContext2)opContext, function, null, httpProperties, callback, true);
    }

    /**
     * Returns null for a null entry or one with neither type nor label. Any non-null type wins
     * over label. A jar label is read as a resource with useFile off, and any other label is
     * parsed as a file.
     */
    ScriptSession createScript(PropertyEntry objectReference) throws ConnectorException {

        ScriptSession script = null;
        if(objectReference != null){

            if(objectReference.type != null){
                script = new ScriptSession(null);
                script.load(objectReference.value, objectReference.name, objectReference.type, null, null);
                return script;
            }else {
                if (objectReference.label != null) {
                    if(StringUtils.isJarPath(objectReference.label)){
                        String xmlfile = StringUtils.jarEntryPath(objectReference.label);
                        script = new ScriptSession(null);
                        script.useFile = false;
                        script.load(null, xmlfile, StringMatch.readResource(xmlfile), null, null);
                    }else {
                        script = new ScriptSession(objectReference.label);
                        script.parse();
                    }
                }
            }
        }

        return script;
    }

    private String getDefaultFolder(){
        // Resolved from the connection location on first use and cached; it is resolved again on
        // each call while the result stays null.
        if(this.defaultFolder == null){
            this.defaultFolder = StringUtils.resolveFolder(this.connectionSettings.getLocation(), false);
        }
        return this.defaultFolder;
    }

    /**
     * Only .rsd and .rsb files, matched without regard to case, count as scripts, apart from the
     * driver's own sys_ scripts.
     */
    private static boolean isScriptFile(String fileName) throws ConnectorException {
        if(!StringUtils3.endsWith(fileName, ".rsd", true)
                && !StringUtils3.endsWith(fileName, ".rsb", true)){
            return false;
        }

        if(TypeNames.isSystemTableForProvider(null, null, fileName)){
            return false;
        }

        return true;
    }

    private static SessionManager createEngine(ConnectionContext connectionSettings) throws ConnectorException {

        // The values ITERATOR_SHALLOW_CLONE_RESULTS and COMPLEX_RSBSCRIPT switch off engine
        // features 40 and 41 through the static EngineOptions; any other value is ignored.
        String[] opts = connectionSettings.getOptionValues(DbOptions.DisableEngineOptimization);
        if(opts != null) {
            for (String opt : opts) {
                if (opt.equals("ITERATOR_SHALLOW_CLONE_RESULTS")) {
                    EngineOptions.setFeature(40, false);
                } else if (opt.equals("COMPLEX_RSBSCRIPT")) {
                    EngineOptions.setFeature(41, false);
                }
            }
        }

        // The engine path is the install path if it holds any .dll, else its bin subfolder if that
        // holds one. Otherwise it stays null, and any error also leaves it null.
        String enginepath = null;
        try {
            String path = StringUtils3.resolvePath(connectionSettings.getInstallPath());
            if (!(StringUtils3.isNullOrEmpty(path))) {
                String sub = StringUtils3.joinPath(path, "bin");
                if (StringUtils3.findFiles(path, "*.dll").length != 0) {
                    enginepath = path;
                } else if (StringUtils3.directoryExists(sub)) {
                    if (StringUtils3.findFiles(sub, "*.dll").length != 0) {
                        enginepath = sub;
                    }
                }
            }
        } catch (Exception ex) {
            //quiet
        }

        // A custom operations class from RSBKnownOperations must have a no-argument constructor; a
        // failure to create it becomes a ConnectorException.
        Class cls = (Class) connectionSettings.getDbOption(DbOptions.RSBKnownOperations);
        RsbOperations ops;
        if(cls != null){
            try {
                ops = (RsbOperations) cls.newInstance();
            }catch(Exception ex){
                throw new ConnectorException("", StringUtils3.errorMessage(ex), ex);
            }
        }else {
            ops = createDefaultOperations();
        }

        // Operations that accept a connection are given the settings before the engine is built.
        if(ops instanceof ISupportConnection){
            ((ISupportConnection)ops).setConnection(connectionSettings);
        }
        return new SessionManager(null, enginepath, ops, 8);
    }

    private static RsbOperations createDefaultOperations(){
        // With no custom class configured, the instance from CoreOpsClassResolver.getInstance() is
        // used.
        return CoreOpsClassResolver.getInstance();
    }

}
