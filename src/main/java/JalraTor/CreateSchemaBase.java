/*
 * Writes a table's schema script file, named after the table and placed in a location folder, from
 * column attribute lists held in the session. create checks the folder and file name, then checks
 * that all eight column lists have the same count. It then builds the script from an info header,
 * subclass-supplied info content, script blocks and one block per non-empty method body, and
 * writes the file. create stores the session and its connection in fields that getColumnValues and
 * getColumnCount read, so subclasses use those only while create runs. AffectedTables is set to
 * "1" on a write and "0" when an existing file is kept, then committed.
 */
package JalraTor;

import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;

public abstract class CreateSchemaBase implements Transformer
{
    public static final String LOCATION = "location";
    public static final String TABLE_NAME = "TableName";
    public static final String SCHEMA_NAME = "SchemaName";
    public static final String CATALOG_NAME = "CatalogName";
    public static final String CREATE_NOT_EXIST = "CreateNotExist";

    public static final String AFFECTED_TABLES = "AffectedTables";
    public static final String COLUMN_NAMES = "ColumnNames";
    public static final String COLUMN_DATA_TYPES = "ColumnDataTypes";
    public static final String COLUMN_SIZES = "ColumnSizes";
    public static final String COLUMN_SCALES = "ColumnScales";
    public static final String COLUMN_IS_KEYS = "ColumnIsKeys";
    public static final String COLUMN_IS_NULLS = "ColumnIsNulls";
    public static final String COLUMN_DEFAULTS = "ColumnDefaults";
    public static final String COLUMN_AUTO_INCREMENTS = "ColumnAutoIncrements";

    public static final String GET = "GET";
    public static final String POST = "POST";
    public static final String MERGE = "MERGE";
    public static final String DELETE = "DELETE";

    // Positions in the array returned by getColumnValues
    public static final int NAME_INDEX = 0;
    public static final int DATA_TYPE_INDEX = 1;
    public static final int SIZE_INDEX = 2;
    public static final int SCALE_INDEX = 3;
    public static final int IS_KEY_INDEX = 4;
    public static final int IS_NULL_INDEX = 5;
    public static final int DEFAULT_INDEX = 6;
    public static final int AUTO_INCREMENT_INDEX = 7;

    /**
     * The order here sets the order of the method blocks in the written script.
     */
    public static final String[] METHODS = {GET, POST, MERGE, DELETE};

    /**
     * Set by create; until then it is null, so the column helpers below depend on create having
     * run.
     */
    protected OperationContext context;
    protected ConnectionContext connection;

    @Override
    public String getDescription()
    {
        return null;
    }

    @Override
    public void execute(OperationContext session) throws ConnectorException
    {
        create(session);
    }

    /**
     * Checks run in a fixed order: the folder must exist, the file path must stay inside it, and
     * the file must not already exist. Each failing check throws before anything is written.
     */
    public void create(OperationContext session) throws ConnectorException
    {
        context = session;
        connection = (ConnectionContext) session.readValue("connection");

        String location = session.getStringValue(LOCATION);
        String tableName = session.getStringValue(TABLE_NAME);
        String desc = "";
        // A missing or unrecognised flag falls back to false, so an existing file is then reported
        // as an error.
        boolean createNotExist = StringUtils3.toBoolean(session.getStringValue(CREATE_NOT_EXIST), false);
        String filePath = StringUtils3.combinePath(location, tableName + ".rsd");
        if (!StringUtils3.directoryExists(location))
            throw ErrorFactory4.create("CreateSchemaBase", "The {0} folder does not exist.", new Object[] {location});
        else if (!isInsideFolder(location, filePath))
            throw ErrorFactory4.create("CreateSchemaBase", "The {0} table name is invalid.", new Object[] {tableName});
        else if (StringUtils3.fileExists(filePath))
        {
            // An existing file is left untouched: AffectedTables becomes "0", the session is
            // committed, and no script is built.
            if (createNotExist)
            {
                session.putString(AFFECTED_TABLES, "0");
                session.commit();
                return;
            }
            else
            {
                throw ErrorFactory4.create("CreateSchemaBase", "The {0} file exists.", new Object[] {filePath});
            }
        }

        StringBuilder scriptBuilder = new StringBuilder();
        scriptBuilder.append("<api:script xmlns:api=\"http://schema-ns.example/ns?v1\" xmlns:xs=\"http://www.w3.org/2001/XMLSchema\" xmlns:other=\"http://schema-ns.example/ns?v1\">\n\n");
        scriptBuilder.append("  <api:info title=\""+StringUtils3.escapeXml(tableName)+"\" desc=\""+desc+"\" other:version=\"20\" ");
        scriptBuilder.append(infoAttributes());
        scriptBuilder.append(">\n");
        scriptBuilder.append("    <!-- You can modify the name, type, and column size here.  The name must match the values in the api:script block below -->\n");
        // The names count is the reference, and each of the seven other lists must match it. For
        // example, 3 names with 2 sizes throws. The check runs before any subclass content is
        // built, so builders may index every list up to count.
        int count = context.getIntValue(COLUMN_NAMES);
        if (count != session.getIntValue(COLUMN_AUTO_INCREMENTS) ||
            count != session.getIntValue(COLUMN_DATA_TYPES) ||
            count != session.getIntValue(COLUMN_SIZES) ||
            count != session.getIntValue(COLUMN_SCALES) ||
            count != session.getIntValue(COLUMN_IS_KEYS) ||
            count != session.getIntValue(COLUMN_IS_NULLS) ||
            count != session.getIntValue(COLUMN_DEFAULTS))
            throw ErrorFactory4.create("Create SchemaBase", "The count of attribute for columns does not match.", new Object[0]);

        scriptBuilder.append(buildInfoContent());
        scriptBuilder.append("  </api:info>\n\n");
        scriptBuilder.append(buildScriptBlocks());
        // A method whose body is null or empty gets no api:script block at all.
        for (int i = 0; i < METHODS.length; i++)
        {
            String content = buildMethodBody(METHODS[i]);
            if (!StringUtils3.isNullOrEmpty(content))
            {
                scriptBuilder.append("  <api:script method=\"").append(METHODS[i]).append("\">\n");
                scriptBuilder.append(content);
                scriptBuilder.append("  </api:script>\n");
            }
        }
        scriptBuilder.append("</api:script>");

        try
        {
            // Any exception from the write or the commit is rethrown as a connector error carrying
            // its message, and AffectedTables "1" is only set after the write returns.
            ProtectedFiles.writeText(session, scriptBuilder.toString(), filePath, 2, false);
            session.putString(AFFECTED_TABLES, "1");
            session.commit();
        }
        catch (Exception exception)
        {
            throw ErrorFactory4.create("CreateSchemaBase", "Writing CreateSchema script is failed. Error:{0}", new Object[] {StringUtils3.getMessage(exception)});
        }
    }

    /**
     * Text appended inside the api:info start tag after the fixed attributes. The default adds
     * nothing, and subclasses override it to add attributes.
     */
    protected String infoAttributes() throws ConnectorException
    {
        return "";
    }

    /**
     * Both paths are made absolute and normalized so ".." segments are resolved before comparing.
     * For example, folder "/data" and path "/data/../x.rsd" become "/data" and "/x.rsd", giving
     * false. The target must lie strictly below the folder, and a path equal to the folder also
     * gives false. A null folder is read as the current directory, and a path string the platform
     * rejects gives false.
     */
    private static boolean isInsideFolder(String folder, String path)
    {
        try
        {
            Path base = Paths.get(folder == null ? "" : folder).toAbsolutePath().normalize();
            Path target = Paths.get(path).toAbsolutePath().normalize();
            return target.startsWith(base) && !target.equals(base);
        }
        catch (InvalidPathException e)
        {
            return false;
        }
    }

    /**
     * Placed inside the api:info element after the column count check has passed.
     */
    protected abstract String buildInfoContent() throws ConnectorException;

    /**
     * Appended after the closing api:info tag and before any method blocks.
     */
    protected abstract String buildScriptBlocks() throws ConnectorException;

    /**
     * Called once for each entry of METHODS in order; returning null or an empty string leaves
     * that method out.
     */
    protected abstract String buildMethodBody(String method) throws ConnectorException;

    /**
     * Returns the eight attribute strings of column idx, in the positions named by the *_INDEX
     * constants.
     */
    protected String[] getColumnValues(int idx) throws ConnectorException
    {
        String[] dts = new String[8];
        dts[0] = context.getStringAt(COLUMN_NAMES, idx);
        dts[1] = context.getStringAt(COLUMN_DATA_TYPES, idx);
        dts[2] = context.getStringAt(COLUMN_SIZES, idx);
        dts[3] = context.getStringAt(COLUMN_SCALES, idx);
        dts[4] = context.getStringAt(COLUMN_IS_KEYS, idx);
        dts[5] = context.getStringAt(COLUMN_IS_NULLS, idx);
        dts[6] = context.getStringAt(COLUMN_DEFAULTS, idx);
        dts[7] = context.getStringAt(COLUMN_AUTO_INCREMENTS, idx);
        return dts;
    }

    /**
     * create has already checked that this count equals the count of every other column list.
     */
    protected int getColumnCount() throws ConnectorException
    {
        return context.getIntValue(COLUMN_NAMES);
    }
}
