package JalraTor;

import cdata.sql.ITableTypeExtension;

class MetadataCacheOptions {
    /**
     * All four fetch levels start Empty; reset() puts them back but leaves types, flags and extension as
     * they are.
     */
    public FetchLevel	tablesLevel = FetchLevel.Empty, 
    					primaryKeysLevel = FetchLevel.Empty, 
    					importedKeysLevel = FetchLevel.Empty, 
    					exportedKeysLevel = FetchLevel.Empty;
    public String[] fullMetadataTypes;
    public boolean supportsMultipleCatalogs;
    public boolean supportsMultipleSchemas;
    public ITableTypeExtension extension;
    
    public void reset() {
        this.tablesLevel = FetchLevel.Empty;
        this.primaryKeysLevel = FetchLevel.Empty;
        this.importedKeysLevel = FetchLevel.Empty;
        this.exportedKeysLevel = FetchLevel.Empty;
    }
}
