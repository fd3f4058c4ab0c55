package JalraTor;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Provides standard XML flattening
 */
public class XmlStreamFlattener extends XmlStreamBase {
	protected int maxRepeat = 0; // Max repeats of an element at a level; 0 disables, negative means no limit
	private int maxDepth = 1; // Number of levels at which repeated elements are expanded
	protected boolean flattenEnabled = true;
	protected int batchSize = 100; // The number of top rows to batch up
	protected boolean trackPaths = false;
	protected TextBuffer textBuffer = new TextBuffer();
	private boolean multiLine = true;
	protected BatchNode batch = new BatchNode(true);
	private Hashtable<String, String> skippedElements = new Hashtable<String, String>();
	private boolean nullifyEmpty = false;
	private Hashtable<String, String> pathMap = new Hashtable<String, String>();
	
	public XmlStreamFlattener(OperationContext ctx) throws ConnectorException {
		super(ctx);
		rowWriter.setCaseInsensitive(true);
	}
	
	@Override
	public void finish() throws ConnectorException {
		// Step back out of an open top-level batch
		if (this.bufferedInput && rowWriter.hasRootPath()) {
			if (this.batch.getParent() != null) {
				this.batch = this.batch.getParent();
			}
		}
		
		// Write any data that we haven't committed yet
		this.flushBatch(true);
		this.batch.complete();
		
		super.finish();
	}

	@Override
	public Hashtable<String, String> getValueMap() throws ConnectorException {
		return rowWriter.getValues();
	}
	
	@Override
	public Hashtable<String, String> getSkippedElements() throws ConnectorException {
		return this.skippedElements;
	}
	
	@Override
	public Hashtable<String, String> getPathMap() throws ConnectorException {
		return this.pathMap;
	}

	public void setMaxRepeat(int maxRepeat) { this.maxRepeat = maxRepeat; }
	public void setFlattenEnabled(boolean flattenEnabled) { this.flattenEnabled = flattenEnabled; }
	public void setMultiLine(boolean multiLine) { 
		this.multiLine = multiLine;
		
		// Need to match the new setting up
		this.batch.setMultiLine(multiLine);
		this.textBuffer.setMultiLine(multiLine);
	}
	public void setBatchSize(int batchSize) { this.batchSize = batchSize; }
	public void setNullifyEmpty(boolean nullifyEmpty) { this.nullifyEmpty = nullifyEmpty; }
	public void setTrackPaths(boolean trackPaths) { this.trackPaths = trackPaths; }

	@Override
	public void rejectElementMap(Hashtable elementMap) throws ConnectorException {
		throw new ConnectorException("XmlStreamFlatten", "ElementMap is not available here.  Please use XmlStream, XmlStreamIndexed or XmlStreamAggregates");
	}

	@Override
	public void onStartElement(String namespaceUri, String localName,
			String qName, boolean skipLevel) {
		// If we've already encountered an error, ignore any additional data
		if (this.error != null) return;
		
		// At the very start, open a root batch manually
		if (this.bufferedInput && !rowWriter.hasRootPath() && this.currentPath.length() == 0) {
			this.batch = this.batch.startChild("/", "");
		}
		
		// Keep the original name...
		String origPath = null;
		String aliasPath = null;
		if (this.trackPaths) {
			origPath = this.currentPath.toString();
			aliasPath = origPath;
			if (this.pathMap.containsKey(origPath)) {
				aliasPath = this.pathMap.get(origPath);
			}
		}
		
		// Parse it (will adjust path)
		super.onStartElement(namespaceUri, localName, qName, skipLevel);
		
		// If we're tracking paths then we will remap
		if (this.trackPaths) {
			// The stored path uses the current name after the parse, the alias uses the raw local
			// name, so later lookups map one to the other.
			origPath += "/" + this.currentName;
			aliasPath += "/" + localName;
			this.pathMap.put(origPath, aliasPath);
		}
		
		if (rowWriter.hasRootPath()) {
			try {
				// An element whose path length equals the root path is a top-level row and opens
				// its own child batch.
				if (this.currentPath.length() == rowWriter.getRootPath().length()) {
					// Top-level element: start a new batch
					this.batch = this.batch.startChild(this.currentPath.toString(), this.currentName);
				}
				else if (!skipLevel || StringUtils3.isNullOrEmpty(this.currentNamespace)) {
					// This element may have text as well
					this.batch.addElement(this.currentPath.toString(), this.currentName);
				}
				
				// We need to manually push attributes
				if (this.includeAttributes) {
					// It is possible for elements that have no subnodes to have attributes as well
					int numAttributes = this.attributes.getCount();
					for(int i=0; i<numAttributes; i++) { 
						String name = this.attributes.getName(i);
						this.batch.addAttribute(name, this.attributes.getValue(i));
					}	
				}
			}
			catch(Exception e) {
				this.error = e;
			}
		}		
	}
	
	@Override
	public void onEndElement(String namespaceUri, String localName,
			String qName, boolean skipLevel) {
		// If we've already encountered an error, ignore any additional data
		if (this.error != null) return;
		
		try {
			if (rowWriter.hasRootPath()) {
				// If there was text at the top level, record the element
				if (this.currentText.length() > 0 && this.currentPath.length() == rowWriter.getRootPath().length()) {
					// A namespace prefix is removed, so "ns:Item" is recorded as "Item".
					String lastPath = (localName.indexOf(':') > 0) ? localName.substring(localName.indexOf(':') + 1) : localName;
					this.batch.addElement(this.currentPath.toString(), lastPath);
				}
				
				if (!skipLevel || StringUtils3.isNullOrEmpty(this.currentNamespace)) {
					this.batch.setText(
						this.currentPath.toString(),
						(this.nullifyEmpty && this.emptyText) ? null : this.currentText.toString());
				}
				
				if (this.currentPath.length() == rowWriter.getRootPath().length()) {
					// If we're top-level, then we close this batch
					this.batch = this.batch.getParent();
				}
			}
			
			// Parse instance
			super.onEndElement(namespaceUri, localName, qName, skipLevel);
		}
		catch (Exception e) {
			this.error = e;
		}
	}
	
	protected int repeatCount = 0;

	@Override
	protected void onDocumentBegin() throws ConnectorException {
		this.flushBatch(false);
	}
	
	protected void flushBatch(boolean force) throws ConnectorException {
		// Commit when forced or when enough top-level rows have been batched up
		if (force || (this.batch.getParent() == null && this.batch.hasChildren() && this.batch.getChildren().size() >= this.batchSize)) {
			this.repeatCount = 0;
			
			if (this.batch.hasChildren()) {
				Vector<BatchNode> children = this.batch.getChildren();
				for(int i=0; i<children.size(); i++) {
					this.writeBatch(children.get(i));
				}
			}
			
			this.batch.clear();
		}
	}
	
	protected void writeBatch(BatchNode batch) throws ConnectorException {
		rowWriter.setCurrentPath(batch.getPath());
 		
 		// Need to track all of the nodes that repeated (i.e. User) and the ones that might have multiple values (i.e. MailAddress)
 		Hashtable<String, Integer> schema = batch.getSchema();
 		Hashtable<String, Integer> repeats = new Hashtable<String, Integer>();
 		Hashtable<String, StringBuilder> aggregate = new Hashtable<String, StringBuilder>();
 		
 		this.beginRow(batch.getPath(), batch.getName());
 		for(int i=0; i<batch.getNodeCount(); i++) {
 			this.processNode(batch.getNode(i), schema, repeats, aggregate, 0);
 		}
 		
 		// In the case of complex text, we need to forcefully push that now
 		if (aggregate.size() > 0) {
 			Enumeration<String> keys = aggregate.keys();
 			String writePath = null;
 			while(keys.hasMoreElements()) {
 				writePath = keys.nextElement();
 				this.putValue(writePath, aggregate.get(writePath).toString());
 			}
 		}
 		
 		if (batch.hasChildren()) {
			Vector<BatchNode> children = batch.getChildren();
			for(int i=0; i<children.size(); i++) {
				this.writeBatch(children.get(i));
			}
 		}
 		
 		// Only batches that produced values count toward repeatCount.
 		if (rowWriter.hasValues()) this.repeatCount++;
 		rowWriter.reset();
 		super.onDocumentBegin();
	}
	
	private void processNode(
		ValueNode node,
		Hashtable<String, Integer> schema,
		Hashtable<String, Integer> repeats,
		Hashtable<String, StringBuilder> aggregate,
		int level
		) throws ConnectorException {
		// Determine the column name for this
		String colName = node.getColumnName();
		this.processNodeAt(colName, node, schema, repeats, aggregate, level);
	}
 	
	protected void processNodeAt(
		String colName,
		ValueNode node,
		Hashtable<String, Integer> schema,
		Hashtable<String, Integer> repeats,
		Hashtable<String, StringBuilder> aggregate,
		int level
		) throws ConnectorException {
		// Schema types: 0 is a plain value, 1 a complex node, 2 a repeated aggregate; unknown
		// columns give -1 and are ignored.
		int nodeType = schema.containsKey(node.getColumnName()) ? schema.get(node.getColumnName()) : -1;
		
		// We have a value
		if (nodeType == 0) {
			if (rowWriter.hasRootPath() && rowWriter.getRootPath().length() == colName.length()) {
				// Write the top-level value
				this.putTypedValue(colName, node.getName(), node.getText());
			}
			else {
				this.putValue(colName, node.getText());
			}
			this.writeAttributes(colName, node);
		}
		// This is a complex node
		else if (nodeType == 1) { 
			// In some cases, we may actually choose to NOT flatten this structure
			if (this.flattenEnabled) {
				this.writeAttributes(colName, node);

				// Process the children
				if (node.hasChildren()) {
					for (ValueNode child : node.getChildren()) {
						this.processNodeAt(
							colName + "/" + child.getName(),
							child, 
							schema,
							repeats,
							aggregate,
							level);
					}
				}
			}
			else {
				this.skippedElements.put(colName, "");
				
				// NOT flattening, add as string value
				this.putValue(colName, node.getText());
			}
		}
		// This an aggregate node (i.e. child.0, child.1, etc.)
		else if (nodeType == 2) {
			this.skippedElements.put(colName, "");// This is not included in output data so include it in skipped elements
			
			// We will append the path values together so that we can reconstruct the values
			if (!aggregate.containsKey(colName)) aggregate.put(colName, new StringBuilder());
        	StringBuilder sb = aggregate.get(colName);
        	// In multi-line mode repeated values are joined with CRLF, e.g. "a" and "b" become
        	// "a\r\nb".
        	if (this.multiLine && sb.length() > 0) sb.append("\r\n");
			sb.append(node.getText());
			
			// Repeats are expanded into indexed columns only below maxDepth; deeper repeats stay
			// in the aggregate only.
			if (this.hasMaxRepeat() && level < this.maxDepth) {// If there is a repeat value but we're already hit that level, then we'll flatten as aggregate
				// Processing the first element that makes up an aggregate
				int repeatIndex = 0;
				if (!repeats.containsKey(colName)) {
					repeats.put(colName, repeatIndex);
 	        	}
    	    	else {
    	    		// The first occurrence is index 0 and each later one adds 1, giving column[0],
    	    		// column[1] and so on.
    	    		repeatIndex = repeats.get(colName) + 1;
    	    		repeats.put(colName, repeatIndex);
    	    	}
    	    	
    	    	// Is this within its bounds?
    	    	if (withinRepeatLimit(repeatIndex)) {
	    	    	String repeatPath = colName + "[" + repeatIndex + "]";

	    	    	if (!node.hasChildren()) {
	    	    		// A repeat without children writes its first value directly.
	    	    		this.putValue(repeatPath, node.getValues().get(0));
						this.writeAttributes(repeatPath, node);
	    	    	}
	    	    	else if (!this.flattenEnabled) {
	    	    		this.skippedElements.put(repeatPath, ""); // Has non-flat child, so add as string and skip
	    	    		
	    	    		// NOT flattening, add as string value
	    	    		this.putValue(repeatPath, node.getText());
	    	    	}
	    	    	else {
						this.writeAttributes(repeatPath, node);
						
						// Process the children
						if (node.hasChildren()) {
							for (ValueNode child : node.getChildren()) {
								this.processNodeAt(
									repeatPath + "/" + child.getName(),
									child, 
									schema,
									repeats,
									aggregate,
									level+1);
							}
						}
					}
    	    	}
			}
		}
	}
	
	@Override
	protected void onDocumentEnd() throws ConnectorException {
	}
	
	@Override
	protected void onComment(String comment) throws ConnectorException {
	}
	
	@Override
	protected void onEmptyElement(String namespaceUri, String localName, String qName, boolean skipLevel) throws ConnectorException {
	}

	protected void onLine(String linePath, String linValue) throws ConnectorException {
	}
	
	protected void putValue(String column, String value) throws ConnectorException {
		rowWriter.putValue(column, value);
	}
	
	protected void putTypedValue(String column, String type, String value) throws ConnectorException {
		rowWriter.putTypedValue(column, type, value);
	}
	
	protected void writeAttributes(String column, ValueNode tableQuery) throws ConnectorException {
		// Write each attribute that is available
		if (!this.includeAttributes || !tableQuery.hasAttributes()) return;
		int c = tableQuery.getAttributeNames().size();
		for(int i=0; i<c; i++) {
			this.putValue(column + "@" + tableQuery.getAttributeNames().get(i), tableQuery.getAttributeValues().get(i));
		}
	}
	
	private boolean hasMaxRepeat() {
		// A maxRepeat of 0 turns indexed expansion off.
		return this.maxRepeat != 0;
	}
	
	private boolean withinRepeatLimit(int repeatIndex) {
		// Are we checking within our limits?
		return this.maxRepeat < 0 || repeatIndex < this.maxRepeat;
	}
}
