/*
 * Holds a document structure description: document type, version, a standard code, the root
 * segment and segment tables keyed by tag. Setters store values as given without checks, and
 * getSegmentTable looks a tag up in the stored table through MapUtil.
 */
package JalraTor;

import java.util.Hashtable;

class EdiStructureDefinition extends ElementBase
{
	private String docType;
    private String version;
    private int standard;
    private SegmentSpec rootSegment;
    /**
     * Raw table keyed by segment tag; it stays null until setSegmentTables is called.
     */
    private Hashtable segmentTables;
    
	public String getDocType()    	{
    	return docType;
    }

	public void setDocType(String docType) {
		this.docType = docType;
    }

	public String getVersion()    	{
    	return version;
    }

	public void setVersion(String version) {
		this.version = version;
    }

	public int getStandard() {
    	return standard;
    }

	public void setStandard(int standard) {
		this.standard = standard;
    }

	public SegmentSpec getRootSegment() {
    	return rootSegment;
    }

	public void setRootSegment(SegmentSpec rootSegment) {
		this.rootSegment = rootSegment;
    }
    
	/**
	 * Sets the segment tables, by tag.
	 */
	public void setSegmentTables(Hashtable segmentTables) {
		this.segmentTables = segmentTables;
    }
    
    /**
     * Returns the segment's table cast to TableDefinition, so a value of any other type raises
     * ClassCastException.
     */
    public TableDefinition getSegmentTable(String tag) {
        return (TableDefinition) MapUtil.get(segmentTables, tag);
    }
}
