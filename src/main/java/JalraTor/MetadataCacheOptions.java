package JalraTor;

import cdata.sql.ITableTypeExtension;

class MetadataCacheOptions {
    /**
     * All four states start Empty; reset() puts them back but leaves names, flags and extension as
     * they are.
     */
    public FetchLevel	leftState = FetchLevel.Empty, 
    					rightState = FetchLevel.Empty, 
    					keyState = FetchLevel.Empty, 
    					valueState = FetchLevel.Empty;
    public String[] names;
    public boolean supportsMultipleCatalogs;
    public boolean supportsMultipleSchemas;
    public ITableTypeExtension extension;
    
    public void reset() {
        this.leftState = FetchLevel.Empty;
        this.rightState = FetchLevel.Empty;
        this.keyState = FetchLevel.Empty;
        this.valueState = FetchLevel.Empty;
    }
}
