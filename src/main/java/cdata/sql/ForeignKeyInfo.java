package cdata.sql;

import java.util.List;

/**
 * This class describes the columns that make up a foreign key or the columns that a table exports
 */
public final class ForeignKeyInfo implements IExtraInfo {
    private final String pkCatalogName; // table catalog name.
    private final String pkSchemaName; // table schema name.
    private final String pkTableName; // table name.
    private final String pkColumnName; // primary key column name.

    private final String fkCatalogName; // table catalog name.
    private final String fkSchemaName; // table schema name.
    private final String fkTableName; // table name.
    private final String fkColumnName; // foreign key column name.

    private final String pkName; // primary key name.
    private final String fkName; // foreign key name.

    /**
     * Sequence within the foreign key.
     */
    private final short keySeq;

    /**
     * Foreign-key deferrability.
     */
    private final int deferrability;

    /**
     * Persisted extra-info source.
     */
    private final List<String> extraInfoSource;

    /**
     * Cascade changes of the primary key to the foreign key
     */
    public static final short IMPORTEDKEY_CASCADE = 0;

    /**
     * Can't update primary key if there were foreign keys referencing it
     */
    public static final short IMPORTEDKEY_RESTRICT = 1;

    /**
     * Mark foreign key columns NULL if the primary key was deleted
     */
    public static final short IMPORTEDKEY_SETNULL = 2;

    /**
     * Same as <code>IMPORTEDKEY_RESTRICT</code>
     */
    public static final short IMPORTEDKEY_NOACTION = 3;

    /**
     * Mark foreign key columns to default values if primary key was updated
     */
    public static final short IMPORTEDKEY_SETDEFAULT = 4;

    /**
     * Foreign key column to be evaluated only at beginning of transaction
     */
    public static final short IMPORTEDKEY_INITIALLYDEFERRED = 5;

    /**
     * Foreign key column to be evaluated immediate
     */
    public static final short IMPORTEDKEY_INITIALLYIMMEDIATE = 6;

    /**
     * Foreign key column not allowed to be defer evaluated
     */
    public static final short IMPORTEDKEY_NOTDEFERRABLE = 7;

    /**
     * Constant defining that the evaluation foreign key column to be deferred until the commit
     */
    public static final int DEFERRABILITY_INITIALLYDEFERRED = 5;

    /**
     * Constant defining that the evaluation foreign key column to be immediately
     */
    public static final int DEFERRABILITY_INITIALLYIMMEDIATE = 6;

    /**
     * Constant defining that the evaluation foreign key column to cannot be deferrability
     */
    public static final int DEFERRABILITY_NOTDEFERRABLE = 7;

    /**
     * Ctor.
     */
    public ForeignKeyInfo(short keySeq, String pkCatalogName, String pkSchemaName, String pkTableName, String pkColumnName, String fkCatalogName,
                          String fkSchemaName, String fkTableName, String fkColumnName, String pkName, String fkName, int deferrability, List<String> extraInfoSource) {
        // All fields are final; the extra-info list is stored without a copy, so later changes to
        // the caller's list show through getExtraInfo.
        this.keySeq = keySeq;
        this.pkCatalogName = pkCatalogName;
        this.pkSchemaName = pkSchemaName;
        this.pkTableName = pkTableName;
        this.pkColumnName = pkColumnName;
        this.fkCatalogName = fkCatalogName;
        this.fkSchemaName = fkSchemaName;
        this.fkTableName = fkTableName;
        this.fkColumnName = fkColumnName;
        this.pkName = pkName;
        this.fkName = fkName;
        this.deferrability = deferrability;
        this.extraInfoSource = extraInfoSource;
    }

    /**
     * Creates a new instance sharing the extra-info source of the prototype.
     */
    public static ForeignKeyInfo createFrom(ForeignKeyInfo prototype, short keySeq, String pkCatalogName, String pkSchemaName, String pkTableName, String pkColumnName, String fkCatalogName,
                                            String fkSchemaName, String fkTableName, String fkColumnName, String pkName, String fkName, int deferrability) {
        // Only the extra-info list reference is shared with the prototype; every other field comes
        // from the arguments.
        return new ForeignKeyInfo(keySeq, pkCatalogName, pkSchemaName, pkTableName, pkColumnName, fkCatalogName, fkSchemaName, fkTableName, fkColumnName, pkName, fkName, deferrability, prototype.extraInfoSource);
    }

    /**
     * Gets the foreign-key sequence.
     */
    public short getKeySeq() {
        return (this.keySeq);
    }

    /**
     * Gets the catalog name of the primary key column.
     */
    public String getPkCatalogName() {
        return pkCatalogName;
    }

    /**
     * Gets the schema name of the primary key column.
     */
    public String getPkSchemaName() {
        return pkSchemaName;
    }

    /**
     * Gets the table name of the primary key column.
     */
    public String getPkTableName() {
        return pkTableName;
    }

    /**
     * Gets the column name of the primary key column.
     */
    public String getPkColumnName() {
        return pkColumnName;
    }

    /**
     * Gets the catalog name of the foreign key column.
     */
    public String getFkCatalogName() {
        return fkCatalogName;
    }

    /**
     * Gets the schema name of the foreign key column.
     */
    public String getFkSchemaName() {
        return fkSchemaName;
    }

    /**
     * Gets the table name of the foreign key column.
     */
    public String getFkTableName() {
        return fkTableName;
    }

    /**
     * Gets the column name of the foreign key column.
     */
    public String getFkColumnName() {
        return fkColumnName;
    }

    /**
     * Gets the primary key name.
     */
    public String getPkName() {
        return pkName;
    }

    /**
     * Gets the foreign key name.
     */
    public String getFkName() {
        return fkName;
    }

    /**
     * Gets the deferrability.
     */
    public int getDeferrability() {
        return (this.deferrability);
    }

    /**
     * Gets the extra-info.
     */
    @Override
    public String getExtraInfo(String infoName) {
        return (InfoUtilities.getExtraInfo(this.extraInfoSource, infoName));
    }

    /**
     * Lists the extra-info.
     */
    @Override
    public String[] listExtraInfoNames() {
        return (InfoUtilities.listExtraInfoNames(this.extraInfoSource));
    }

    /**
     * Gets the clone-object.
     */
    @Override
    public ForeignKeyInfo clone() {
        // The clone shares the same extra-info list object as this instance.
        return (new ForeignKeyInfo(this.keySeq, this.pkCatalogName, this.pkSchemaName, this.pkTableName, this.pkColumnName, this.fkCatalogName, this.fkSchemaName, this.fkTableName, this.fkColumnName, this.pkName, this.fkName, this.deferrability,
                this.extraInfoSource));
    }
}
