/*
 * Turns schema files or streams into DataModel tables and finds them again by uppercase
 * "NAME-CODE" keys. loadSchema picks a parser from loadType, or for 0 from the file header and
 * extension. Each parser call appends tables, and registerTable appends one key per table.
 * loadSchema then pads fileNames with blanks for earlier tables that have no file name and records
 * this file's name once for each new table. findTable derives a key from the dialect name and the
 * table code and searches linearly, with two fallbacks chosen by dialect id. Stream loading
 * records no file names.
 */
package JalraTor;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * Loads schema tables and looks them up by "NAME-CODE" keys. tableNames and tables are
 * index-aligned; fileNames shares indexes with tables for the tables loaded through loadSchema.
 */
public class SchemaLoader extends ElementBase {

    private Vector tableNames = new Vector(); // Uppercase "name-code" lookup keys, parallel to tables.
    private Vector fileNames = new Vector(); // Uppercase schema file names.
    private Vector tables = new Vector(); // The loaded schema tables.
    /**
     * loopName and groupName configure the XSD parser, prefix and suffix build the fallback key in
     * registerTable, and schemaName is passed to the JSON loader.
     */
    private String loopName = "";
    private String groupName = "";
    private String prefix = "";
    private String suffix = "";
    private String schemaName = "";

    public SchemaLoader() {
        super();
        loopName = "Loop";
    }

    public void setLoopName(String loopDefine) {
        loopName = loopDefine;
    }

    public void setGroupName(String groupNode) {
        groupName = groupNode;
    }

    public void setPrefix(String filePrefix) {
        prefix = filePrefix;
    }

    public void setSuffix(String fileSuffix) {
        suffix = fileSuffix;
    }

    public void setSchemaName(String name) {
        schemaName = name;
    }

    public Vector getTables() {
        // The live vector is returned, so caller changes also affect index alignment with
        // tableNames.
        return tables;
    }

    public void loadSchema(String schemaLocation, int loadType) throws ProtocolException {
        // Number of tables before this load; the padding below uses it to keep fileNames
        // index-aligned with tables.
        int count = tables.size();
        try {
            // Automatic mode reads the file header first, so the file must exist; then it checks
            // extensions, and anything unrecognised goes to the multi-table parser.
            if (loadType == 0) {
                if (isBinaryFile(schemaLocation)) {
                    loadFromFile(schemaLocation);
                } else if (isXsdFile(schemaLocation)) {
                    loadFromXsdFile(schemaLocation);
                } else if (isPyFile(schemaLocation)) {
                    loadFromPyFile(schemaLocation);
                } else if (isConfigFile(schemaLocation)) {
                    loadFromConfigFile(schemaLocation);
                } else if (isJsonFile(schemaLocation)) {
                    loadFromNamedStream(schemaLocation, null, schemaName);
                } else {
                    loadFromMultiFile(schemaLocation);
                }
            } else if (loadType == 1) {
                loadFromFile(schemaLocation);
            } else if (loadType == 2) {
                loadFromXsdFile(schemaLocation);
            } else if (loadType == 3) {
                loadFromMultiFile(schemaLocation);
            } else if (loadType == 4) {
                loadFromPyFile(schemaLocation);
            } else if (loadType == 5) {
                loadFromConfigFile(schemaLocation);
            } else if (loadType == 6) {
                loadFromNamedStream(schemaLocation, null, schemaName);
            } else {
                // Any loadType outside 0–6 is rejected.
                throw new ProtocolException(1044, "Invalid schema format.");
            }
            // Tables added earlier by stream loading get blank file names, so the indexes of this
            // load's tables line up.
            while (fileNames.size() < count) {
                fileNames.add("");
            }
            // Every table from this load gets the same file name, for example three tables from a
            // multi-table file get three entries.
            while (fileNames.size() < tables.size()) {
                recordFileName(schemaLocation);
            }
        } catch (IOException ex) {
            // IO failures, such as reading the header in isBinaryFile, come out as
            // ProtocolException.
            throw new ProtocolException(ex);
        }
    }

    public DataModel findTable(AbstractEdiDialect engine, String tableCode) {
        String tableName = engine.getName();
        // Names longer than five characters are also matched by their full form.
        String tableLookup3 = null;
        // For "006010" with code "850", the full key is "006010-850" and the short name becomes
        // "00601".
        if (tableName.length() > 5) {
            tableLookup3 = (tableName + '-' + tableCode).toUpperCase();
            tableName = tableName.substring(0, 5);
        }
        if (engine instanceof AbstractX12Dialect || (engine.getFallbackDialect() != null && engine.getFallbackDialect() instanceof AbstractX12Dialect)) {
            // For the X12 dialects, a version like "012" becomes "0012" and is truncated back
            // to five characters, so "01234" becomes "00123".
            if (tableName != null && tableName.length() > 2 && tableName.charAt(0) == '0' && tableName.charAt(1) != '0') {
                tableName = '0' + tableName;
                if (tableName.length() > 5) {
                    tableName = tableName.substring(0, 5);
                }
            }
        }
        // Example: dialect "00401" with code "850" gives the short key "00401-850".
        String tableLookup2 = (tableName + '-' + tableCode).toUpperCase();
        int init = tableNames.size();
        for (int i = 0; i < init; i++) {
            // Because && binds tighter than ||, an index matches on the full key (when one exists)
            // or on the short key; the first registered match wins.
            if (tableLookup3 != null && tableLookup3.equals(tableNames.get(i)) || tableLookup2.equals(tableNames.get(i))) {
                return (DataModel)tables.get(i);
            }
        }
        // A fallback dialect's id takes precedence over the engine's own id.
        int chId = engine.getDialectId();
        AbstractEdiDialect pl = engine.getFallbackDialect();
        if (pl != null) {
            chId = pl.getDialectId();
        }
        // For dialect id 1, a CONTRL code (any case) matches any key ending in CONTRL.
        if (chId == 1 && StringUtils3.equalsIgnoreCase(tableCode, "CONTRL")) {
            init = tableNames.size();
            for (int i = 0; i < init; i++) {
                String str = (String)tableNames.get(i);
                if (str.endsWith("CONTRL")) {
                    return (DataModel)tables.get(i);
                }
            }
        }
        // For dialect id 4, the short key is searched within recorded file names, so "ABC-850"
        // matches a file recorded as "ABC-850.JSON".
        if (chId == 4) {
            init = fileNames.size();
            for (int i = 0; i < init; i++) {
                if (((String)fileNames.get(i)).indexOf(tableLookup2) >= 0) {
                    return (DataModel)tables.get(i);
                }
            }
        }
        // Null when neither the keys nor the fallbacks match.
        return null;
    }

    public void loadFromFile(String schemaLocation) throws ProtocolException {
        DataModel table = new SchemaParser().parseString(schemaLocation);
        // Each file loader appends to both tables and tableNames, so their indexes stay paired.
        tables.add(table);
        registerTable(table);
    }

    public void loadFromXsdFile(String schemaLocation) throws ProtocolException {
        XsdSchemaParser sp = new XsdSchemaParser();
        sp.setLoopMarker(loopName);
        sp.setRootElementName(groupName);
        DataModel table;
        try {
            table = sp.parseString(schemaLocation);
        } catch (DriverException2 ex) {
            throw new ProtocolException(ex, ex.getCode(), ex.getMessage());
        }
        tables.add(table);
        registerTable(table);
    }

    public void loadFromPyFile(String schemaLocation) throws ProtocolException {
        DataModel table = new RequestBuilder().parseQuery(schemaLocation);
        tables.add(table);
        registerTable(table);
    }

    public void loadFromConfigFile(String schemaLocation) throws ProtocolException {
        DataModel table = new ConfigSchemaParser().parse(schemaLocation);
        tables.add(table);
        registerTable(table);
    }

    public void loadFromMultiFile(String schemaLocation) throws ProtocolException {
        // Tables are appended and registered in the order the parser returns them.
        DataModel[] tableArr = new SchemaParser2().parse(schemaLocation);
        for (int i = 0; i < tableArr.length; i++) {
            tables.add(tableArr[i]);
            registerTable(tableArr[i]);
        }
    }

    public void loadFromNamedStream(String schemaLocation, InputStream schemaInput, String delimitedName) throws ProtocolException {
        DataModel table = new JsonSegmentLoader().load(schemaLocation, schemaInput, delimitedName);
        tables.add(table);
        registerTable(table);
    }

    public void loadFromStream(InputStream schemaInput, int loadType) throws ProtocolException {
        // Automatic, BOTS and Altova formats need a file path, so they are rejected for streams;
        // these loads record no file name.
        if (loadType == 0) {
            throw new ProtocolException(1044, "Schema format (automatic) cannot be used with input stream.");
        } else if (loadType == 1) {
            loadFromBinaryStream(schemaInput);
        } else if (loadType == 2) {
            loadFromXsdStream(schemaInput);
        } else if (loadType == 3) {
            loadFromMultiStream(schemaInput);
        } else if (loadType == 4) {
            throw new ProtocolException(1044, "Schema format (BOTS) cannot be used with input stream.");
        } else if (loadType == 6) {
            loadFromNamedStream(null, schemaInput, schemaName);
        } else if (loadType == 5) {
            throw new ProtocolException(1044, "Schema format (Altova) cannot be used with input stream.");
        } else {
            throw new ProtocolException(1044, "Invalid schema format.");
        }
    }

    public void loadFromBinaryStream(InputStream schemaInput) throws ProtocolException {
        DataModel table = new SchemaParser().parseStream(schemaInput);
        // Stream loaders register the key before adding the table; either order leaves one entry
        // in each vector.
        registerTable(table);
        tables.add(table);
    }

    public void loadFromXsdStream(InputStream schemaInput) throws ProtocolException {
        XsdSchemaParser sp = new XsdSchemaParser();
        sp.setLoopMarker(loopName);
        sp.setRootElementName(groupName);
        DataModel table;
        try {
            table = sp.parseStream(schemaInput);
        } catch (DriverException2 ex) {
            throw new ProtocolException(ex, ex.getCode(), ex.getMessage());
        }
        registerTable(table);
        tables.add(table);
    }

    public void loadFromMultiStream(InputStream schemaInput) throws ProtocolException {
        DataModel[] tableArr = new SchemaParser2().parse(schemaInput);
        for (int i = 0; i < tableArr.length; i++) {
            registerTable(tableArr[i]);
            tables.add(tableArr[i]);
        }
    }

    /**
     * Keeps only the last path segment, uppercased with underscores turned into dashes:
     * "dir\\x12_850.json" becomes "X12-850.JSON".
     */
    public void recordFileName(String schemaLocation) {
        schemaLocation = schemaLocation.replace("\\", "/");
        schemaLocation = schemaLocation.substring(schemaLocation.lastIndexOf('/') + 1);
        schemaLocation = schemaLocation.replace("_", "-").toUpperCase();
        fileNames.add(schemaLocation);
    }

    // Falls back to "prefix-suffix" when the table has no usable name.
    private void registerTable(DataModel table) {
        String tableLookup = table.getName();
        String namingScheme = prefix;
        // The fallback applies only when the name is empty or "-" and both prefix and suffix are
        // set; the prefix is cut to five characters as in findTable, so "ABCDEFG" and "850" give
        // "ABCDE-850".
        if ((tableLookup.length() <= 0 || tableLookup.equals("-")) && namingScheme.length() > 0 && suffix.length() > 0) {
            if (namingScheme.length() > 5) {
                namingScheme = namingScheme.substring(0, 5);
            }
            tableLookup = namingScheme + '-' + suffix;
        }
        tableLookup = tableLookup.toUpperCase();
        tableNames.add(tableLookup);
    }

    private boolean isXsdFile(String filename) {
        return StringUtils3.toLowerCase(filename).endsWith(".xsd");
    }

    private boolean isPyFile(String filename) {
        return StringUtils3.toLowerCase(filename).endsWith(".py");
    }

    private boolean isConfigFile(String k) {
        return StringUtils3.toLowerCase(k).endsWith(".config");
    }

    private boolean isJsonFile(String s) {
        return StringUtils3.toLowerCase(s).endsWith(".json");
    }

    // Checks the two-byte header of a compiled schema.
    private boolean isBinaryFile(String fileName) throws IOException {
        InputStream input = null;
        try {
            input = new FileInputStream(fileName);
            byte[] x = new byte[2];
            // Reads at most two bytes; a shorter file leaves the rest of x at zero.
            input.read(x, 0, x.length);
            // Header bytes 7 then 2 mark a usable binary schema, and 7 then 1 are rejected as
            // incompatible; any other pair means not binary, so extension checks follow.
            if (x[0] == 7 && x[1] == 2) {
                return true;
            }
            if (x[0] == 7 && x[1] == 1) {
                throw new ProtocolException(1044,
                    "Invalid binary schema format. This binary schema is not compatible with this edition. Please recompile the schema.");
            }
            return false;
        } finally {
            // The stream is closed on every path, including the incompatible-header exception.
            if (input != null) {
                input.close();
            }
        }
    }

}
