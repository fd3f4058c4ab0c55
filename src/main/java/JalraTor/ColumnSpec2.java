package JalraTor;

import cdata.sql.ITableTypeExtension;

class ColumnSpec2 {
    /**
     * All four states start Empty; reset() puts them back but leaves names, flags and extension as
     * they are.
     */
    public FillState	leftState = FillState.Empty, 
    					rightState = FillState.Empty, 
    					keyState = FillState.Empty, 
    					valueState = FillState.Empty;
    public String[] names;
    public boolean hasDefault;
    public boolean isReadOnly;
    public ITableTypeExtension extension;
    
    public void reset() {
        this.leftState = FillState.Empty;
        this.rightState = FillState.Empty;
        this.keyState = FillState.Empty;
        this.valueState = FillState.Empty;
    }
}
