package JalraTor;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

// Flattens documents into relational records
public class ColumnFlattener
{
	  // Path Mode settings (used to calculate column names)
    protected static int PATH_NONE = 0;
    /**
     * PATH_PARENT forces at least the nearest ancestor into a new column name; PATH_FULL prefixes
     * every ancestor, trimmed by pathDepth.
     */
    protected static int PATH_PARENT = 1;
    protected static int PATH_FULL = 2;

    // Nesting Mode settings
    protected static int NEST_LIST = 0;
    protected static int NEST_CONCAT = 1;

    // Flatten Mode settings (1 row per record vs. leaf node)
    protected static int FLAT_OFF = 0;
    protected static int FLAT_ON = 1;
    
  	 /**
  	  * FLAT_ON drops leaf nodes with no values instead of emitting empty rows, and changes how
  	  * deriveColumnName shortens attribute paths.
  	  */
  	 private int flatMode = FLAT_OFF;			// Row to record flattening vs. leaf
    /**
     * NEST_LIST keeps repeated values for one column as a Vector in the cell; NEST_CONCAT joins
     * them into one string with the delimiter.
     */
    private int nestMode = NEST_LIST; 		// Global setting for repeated nodes
    private char separator = '.'; 				// Global separator
    private String delimiter = ",";		 	    // Global delimiter for string aggregation

    private boolean lowerCase = true;
    private boolean recordNames = false;     // Record all unique column names
    private boolean useSharedIndex = false;  // Whether the columnIndex is shared
    private boolean reuseKeys = false;       // Avoid recalculating existing keys
    private int pathMode = PATH_NONE;
    private int pathDepth = 0;               // How many ancestors to use in path.
    /**
     * Checked per flattened element by checkRowLimit, not over the whole document.
     */
    private int rowLimit = 250000;           // Do not allow > 250k rows for a single element
    private boolean tracking = false;
    private Hashtable<String, String> trackedValues = new Hashtable<String, String>();
        
    /**
     * Column name -> Integer position; replaced by a shared map through setColumnIndex, after
     * which registerName synchronizes on it.
     */
    private HashMap columnIndex;				  		    // columnID -> index
    private PathNode currentNode;                  // Holds the current path data 
    private Vector<Vector> pendingRows;				        // Holds the row/record data during construction
    
    // Indices used when building a single row
    private Hashtable<String, Integer> nameIndex;        // columnID -> index
    /**
     * Each list holds the column positions first seen under that element name, so applyGroup and
     * copyWithGroup know which cells belong to a group.
     */
    private Hashtable<String, Vector<Integer>> groupIndices;  // group name ("" for the root) -> indices

    // Group data...
    private Vector<Integer> currentGroup;   // Holds the indexes within the current group at all depths
    private Hashtable<String, String> aliases;			 // column name -> key, filled when recordNames is set
    /**
     * Keys that are known from a prefilled index but not yet seen in this document; used to place
     * them into the current group the first time they appear.
     */
    private HashMap unseenNames;				    // parsed keys not yet used for the shared index
    
    public ColumnFlattener() throws ConnectorException
    {    	   	
        columnIndex = new HashMap();
        currentNode = new PathNode();
        pendingRows = new Vector();
       
        nameIndex = new Hashtable();
        groupIndices = new Hashtable();
        aliases = new Hashtable();
        unseenNames = new HashMap();        
    }
   
    
    public void setFlatMode(int mode)
    {    	
    	this.flatMode = mode;
    }
    
   
    /**
     * Modes are: Inline List, in-line concatenation
     * @param mode
     */
    public void setNestMode(int mode)
    {
        this.nestMode = mode;
    }

    /**
     * Determines whether to use lower case values for column names (Default = true)
     * @param lowercase
     */
    public void setLowerCase(boolean lowercase)
    {
        this.lowerCase = lowercase;
    }

    public void setReuseKeys(boolean reuseKeys)
    {
        this.reuseKeys = reuseKeys;
    }

    /**
     * Sets mode for generating key names in column 
     * @param pathMode
     */
    public void setPathMode(int pathMode)
    {
        this.pathMode = pathMode;
    }
    
    public void setPathMode(String pathMode)
    {
    	if (StringUtils3.equalsIgnoreCase(pathMode, "none"))
    		this.pathMode = PATH_NONE;
    	else if (StringUtils3.equalsIgnoreCase(pathMode, "parent"))
    		this.pathMode = PATH_PARENT;
    	else if (StringUtils3.equalsIgnoreCase(pathMode, "full"))
    		this.pathMode = PATH_FULL;
    }
    
    /**
     * When path is used, this specifies the amount of ancestors to include.  Negative values are ignored.
     */
    public void setPathDepth(int depth)
    {    	
    	if (depth < 0)
    		return;
    	
    	this.pathDepth = depth;
    }

    /**
     * Set the character to be used in column names between path elements  (Default = '.')
     * @param separator
     */
    public void setSeparator(char separator)
    {
        this.separator = separator;
    }
    
    /**
     * Set the string used between concatenated values of repeated nodes  (Default = ',')
     * @param delimiter
     */
    public void setDelimiter(String delimiter)
    {
        this.delimiter = delimiter;
    }

    public void setRecordNames(boolean recordNames)
    {
        this.recordNames = recordNames;
    }

    public void setRowLimit(int rowLimit)
    {
        // Zero or negative limits are ignored so the previous limit stays in force.
        if (rowLimit <= 0)
            return;
        
        this.rowLimit = rowLimit;
    }

    public void setColumnIndex(HashMap columnIndex)
    {
        this.columnIndex = columnIndex;
        // From here on, reset keeps the column and name indices, and new names are registered
        // under a lock on the map.
        useSharedIndex = true;
    }

    public void setNameIndices(Hashtable<String, Integer> nameIndex)
    {
        this.nameIndex = nameIndex;

        // Prefill the map so if a field is removed but still maintains parent/child
        // status the schema will maintain a column for it
        unseenNames = new HashMap();
        // Every prefilled key starts as unseen, so its first use adds its position to the current
        // group even though the column already exists.
        Enumeration names = nameIndex.keys();
        while (names.hasMoreElements())
            unseenNames.put(names.nextElement(), "");
    }

    /**
     * With tracking on, put records each path's latest value instead of building rows.
     */
    public void setTracking(boolean tracking) {
        this.tracking = tracking;
    }

    public boolean isTracking() {
        return tracking;
    }

    /**
     * Records the value of a path; a null value removes the path, since the table holds no nulls.
     */
    public void put(String path, String value) {
        if (value == null)
            trackedValues.remove(path);
        else
            trackedValues.put(path, value);
    }

    /**
     * The recorded path values; reset keeps them, so they can be read once parsing has finished.
     */
    public Hashtable<String, String> getValues() {
        return trackedValues;
    }

    public char getSeparator() {
        return separator; 
    }
    
    public String getCurrentPath() {
        return currentNode.getName();    
    }

    public HashMap getColumnIndex() {
        return columnIndex; 
    }

    public Hashtable<String, String> getAliases() {
        return aliases;
    }
    
    /**
     * Whether any flattened rows are waiting to be written out
     * 
     * @return
     */
    public boolean hasPendingRows() {
        return pendingRows.size() > 0;  
    }

    /**
     * Retrieves the row/record (depending on flattening setting) from the pending rows
     * and removes it from them
     * 
     * @return
     */
    public Vector nextPendingRow() 
    {
      // Throws if no rows are pending; callers check hasPendingRows first.
      Vector row = pendingRows.get(0);
      pendingRows.removeElementAt(0);
      return row;
    }

    /**
     * Retrieves the String values at the current path 
     * 
     * @return
     */
    public Vector getRowValues()
    {
        // An unnamed current node, such as the initial root, yields an empty row instead of its
        // values.
        if (currentNode == null || !StringUtils3.hasText(currentNode.getName()))
            return new Vector();
        else 
            return currentNode.getValues();
    }

    /**
     * Returns the values held by the current node
     */
    public Vector getNodeValues() {
        return currentNode.getValues();
    }

    public boolean hasParent() 
    {
        return currentNode.getParent() != null;
    }
    
    /**
     * Checks whether a path node has a parent
     * 
     * @param node
     * @return
     */
    private boolean hasParentNode(PathNode node) 
    {        
        return node.getParent() != null;
    }

    // STATE METHODS
    
    /**
     * Should be called whenever a structural event is seen (begin / begin attribute)
     */
    public void beginGroup(String name) 
    {
        // A name already seen reuses its group list, so repeated siblings share one set of column
        // positions.
        if (groupIndices.containsKey(name)) 
        {        	
            // Ensures that multiple occurrences of the same element (i.e. those under the same parent)
            // are grouped together, regardless how nesting may splinter the group
            currentGroup = groupIndices.get(name);
            
            // Already positioned on this node
            if (currentNode.getName().equals(name))
                return;
         
        } else 
        {
            // Before doing this, keep the group still holding nodes at root.
            // i.e. <Records><A>1</A><Records><A>2</A>...
            if (!hasParent() && currentGroup != null && currentGroup.size() > 0)
                groupIndices.put("", currentGroup);
            
            // Group/node not found in the index.  Begin a new group. 
            currentGroup = new Vector();
            groupIndices.put(name, currentGroup);
        }
        
        //  Add new node to path
        PathNode newNode = new PathNode();
        newNode.setName(name);
        newNode.setParent(currentNode);
    
        currentNode.addChild(newNode);
        currentNode = newNode;
    }
  
    /**
     * Pop a path node of the path stack and adjust the current group.
     * 
     * @throws ConnectorException
     */
    public void exitGroup() throws ConnectorException {
        exitGroupAt(currentNode.getName(), false);
    }

    public void exitGroupTo(String path) throws ConnectorException {    	
        exitGroupAt(path, false);
    }
    
    /**
     * Pop a path node of the path stack and adjust the current group, flattening even when already at the root.
     * 
     * @throws ConnectorException
     */
    public void exitGroupAndReset() throws ConnectorException {
        exitGroupAt(currentNode.getName(), true);
    }
    
    /**
     * Pop a path node of the path stack and adjust the current group.
     * When already at the root, nothing is done unless reset is set.
     * Once the root is reached, the collected nodes are flattened into pending rows.
     * 
     * @param path
     * @param reset
     * @throws ConnectorException
     */
    public void exitGroupAt(String path, boolean reset) throws ConnectorException 
    {    	
        // Move up to the parent node
        if (!hasParent()) { 
            // At the root nothing is popped; without reset the call is a no-op, with reset the
            // root is flattened anyway.
            if (!reset)
                return;
        }  else {
           
            currentNode = currentNode.getParent();
        }
        
        // Remove the exiting group's indices from the tracked null indices
        if (hasNullIndices)
        {
            // Columns of the closing group can no longer receive a value combined with a tracked
            // null, so their null markers are dropped.
            for (int index: currentGroup) {
                Integer indexL = index;
                nullIndices.removeElement(indexL);
            }
            if (nullIndices.size() == 0)
               hasNullIndices = false;
        }

        // If root was reached
        if (!hasParent()) 
        {
            // Reaching the root completes one record: the tree is turned into pending rows and the
            // group tracking starts over.
            flatten(currentNode);
            currentGroup = null; 
        } else 
        {
            currentGroup = groupIndices.get(currentNode.getName());
        }
    }

    // COLUMN METHODS
       
    Vector<Integer> nullIndices = new Vector();
    boolean hasNullIndices = false;
    
    public void addColumn(String key, String value) throws ConnectorException {    	 
    	addColumn(key, null, value);
    }
    
    public void addColumn(String key, String parentPath, String value) throws ConnectorException {    	 
    	addColumn(key, null, parentPath, value);
    }

    /**
     * Adds a column to the columns hashMap once, using the path for its name if new
     * and using the stored column name if already assigned, then stores the value
     * in the appropriate position in the row.
     * 
     * @param key
     * @param prefix
     * @param parentPath
     * @param value
     * @throws ConnectorException
     */
    public void addColumn(String key, String prefix, String parentPath, String value) throws ConnectorException {
    	
    	int index = -1;
    	
      // 1. Retrieve the column or create it if does not exist
      if (!nameIndex.containsKey(key)) {	                
	
      	// The prefix is applied regardless of whether path was set dynamically
      	boolean isFullPath = false;
      	boolean usePartialPath = false;
      	if (!StringUtils3.hasText(parentPath)) {
	      	isFullPath = (pathMode == PATH_FULL);
	      	usePartialPath = (pathMode == PATH_PARENT);
      	 	// With no name given, the name is derived from the key and the path modes apply.
      	 	parentPath = StringUtils3.normalize(deriveColumnName(key));
	      }

      	if (StringUtils3.hasText(prefix))
      		parentPath = prefix + parentPath;
	      
    	  String colName = parentPath;
      	if (lowerCase)
      		colName = colName.toLowerCase();
	                
        // Reuse the existing column when keys may be reused and the name is already known
      	if (!(reuseKeys || useSharedIndex) || !columnIndex.containsKey(colName)) 
	    	{
	    		    		
		      String path = getCurrentPath();
	      	
		      // See if we can trim depth of path
		      if (isFullPath && pathDepth > 0) {
		      	
		      	// Skips the first pathDepth '/' segments; e.g. path "/a/b/c" with pathDepth 1
		      	// becomes "/b/c". A path with fewer segments is left whole.
		      	int parentIndex = pathDepth;
		      	int index2 = 0;
		      	if (path.startsWith("/"))
		      		index2 = 1;
		      	
		      	while (parentIndex > 0) {
			      	index2 = path.indexOf('/', index2+1);
			      	if (index2 == -1) {
			      		 index2 = path.length();
			      		 parentIndex--;
			      		 break;
			      	}
		      		parentIndex--;
		      	}
		      	
		      	if (parentIndex == 0)
		      		path = path.substring(index2);
		      }
		      
		      // Build up column name.  Stop when have looked enough names to build unique column name 
		      // or have reached full path.
		      String remainingPath = path;
		      String prefixedCol = colName;
		      // Keeps prefixing ancestors while the mode demands it or the candidate name is
		      // already taken, until no '/' remains in the path.
		      while (remainingPath.indexOf('/') > -1 && (usePartialPath || isFullPath || columnIndex.containsKey(prefixedCol))) {
		      	
		      	usePartialPath = false; // the parent path mode only forces the first ancestor
		      	 
		      	int index2 = remainingPath.lastIndexOf('/');                  	
		      	
		      	remainingPath = remainingPath.substring(0, index2);
		      	
		      	// Prefix the column name with the path elements after the current position
		      	prefixedCol = normalizeName(path.substring(index2 + 1), separator) + separator + colName;
		      	
		      	if (lowerCase)
		      		prefixedCol = prefixedCol.toLowerCase();
		      }
	
		      // When using the full path drop a leading '.'
		      if (isFullPath && prefixedCol.startsWith("."))
		      	prefixedCol = prefixedCol.substring(1);
		      	    	         
		      // Check whether the new path is unique
		      colName = prefixedCol;
		      
		      synchronized (columnIndex) {
		      // Reuse the index of a known column beyond the base schema
		      int size = columnIndex.size();      
		      // Positions past the base schema may already exist for this name in a shared index,
		      // so that position is reused rather than appending a new one.
		      if (size > nameIndex.size() && columnIndex.containsKey(prefixedCol))
		      	index = ((Integer) columnIndex.get(prefixedCol)).intValue();
		      else {
		      	index = size;
		      }	      	
		      
		      // On a name clash a numeric suffix is tried starting at 2, e.g. "id" then "id2",
		      // "id3", until one is free.
		      if (!registerName(colName, index)) {        
		      	int extCount = 2;      	
		      	while (!registerName(colName + extCount, index))
		      			extCount++;
		      	colName += extCount;      	
		      }	      
	         	            	
		      }
		      registerPosition(key, index);
	    	}
      	else {
      		
      		index = ((Integer) columnIndex.get(colName)).intValue();
      		
      		// Ensure key is registered for parsing later
      		registerPosition(key, index);
      	}
        
      	// Refuse documents with more than 250k columns
        if (columnIndex.size() > 250000)
            throw new ConnectorException("OutputNode", "Too many columns have been identified.  " +
                    "Please ensure your path is set correctly based on the file structure.");
      
        // With a new column: use it to partition the data.  
        if (currentGroup == null)
        	currentGroup = new Vector();
        // The new column's position joins the group of the element being built, which later drives
        // row merging.
        currentGroup.add(Integer.valueOf(index));

        if (recordNames) 
        	aliases.put(lowerCase ? colName.toLowerCase() : colName, key);
	        
      } else 
      {
        index = nameIndex.get(key).intValue();
        if (useSharedIndex && unseenNames.containsKey(key)) 
        {
            // If the key comes after the close of another group, then ensure 
            if (currentGroup == null)
                currentGroup = new Vector();

            // Keeps the group's last position the highest, inserting this index before it when it
            // is smaller; e.g. group [1,5] and index 3 gives [1,3,5].
            if (currentGroup.size() > 0 && currentGroup.get(currentGroup.size()-1).intValue() > index)
              currentGroup.add(currentGroup.size()-1, Integer.valueOf(index));
            else
              currentGroup.add(Integer.valueOf(index));

            unseenNames.remove(key);
        }        
      }    	
      // 2. Add the field's value to the current node and pending rows
      storeValue(currentNode, index, columnIndex.size(), value);	        
    }    	       
    
    private boolean registerName(String name, int index) 
    {
    	boolean isUniqueName = true;    	
    	if (lowerCase)
    		name = name.toLowerCase();
    	
    	if (useSharedIndex) {

    		// The shared map is checked and written under one lock so two flatteners cannot claim
    		// the same name.
    		synchronized (columnIndex) {
    			isUniqueName = !columnIndex.containsKey(name);
          if (isUniqueName)
          	columnIndex.put(name, index);
    		}    		
    	} else {
      	isUniqueName = !columnIndex.containsKey(name); 
        if (isUniqueName)
        	columnIndex.put(name, index);
    	} 
      
    	return isUniqueName;
    }
    
    private void registerPosition(String key, int index) {
      
      if (useSharedIndex) {
        synchronized (nameIndex) {
          nameIndex.put(key, index);
        }
      } else
        nameIndex.put(key, index);
    }
    
    public void clearColumn(String name) throws ConnectorException {
    	if (nameIndex.containsKey(name)) {
    		int columnIndex = nameIndex.get(name);
    		// Only the current node and, at the root, the pending rows are cleared; values already
    		// flattened elsewhere keep theirs.
    		if (currentNode.getValues().size() > columnIndex)
    			currentNode.getValues().setElementAt(null, columnIndex);
    		
    		if (!hasParent()) {
    		  for (int i=0; i < pendingRows.size(); i++) 
    		    if (pendingRows.get(i).size() > columnIndex)
    		      pendingRows.get(i).setElementAt(null, columnIndex);
    		}
    	} 
    }
    
    // Keeps values in row ordinal form
    private void storeValue(PathNode currentNode, int index, int size, String value) 
    		
    		throws ConnectorException 
    {
      // 1. Store value in current node's field    
      Vector values = currentNode.getValues();
      
      storeInVector(values, index, size, value, true);
      
      // 2. Add value to all pending rows when at the root
      if (!hasParent())
        for (int i=0; i < pendingRows.size(); i++) 
          storeInVector(pendingRows.get(i), index, size, value, false);
    }

    /**
     * Stores a value at an index, combining it with any value already there
     * @throws ConnectorException 
     */
    private void storeInVector(Vector values, int index, int size, String value, boolean trackNulls) throws ConnectorException 
    {
    	
      // Ensure the vector is at the correct size before retrieving or setting values
      if (size >= values.size())
      {
          // Grows the vector to the full column count; null pads new cells, so reading index is
          // always in range.
          values.ensureCapacity(size);
          values.setSize(size);
      }

      Object current = values.get(index);

      // First time the node has been retrieved
      if (current == null) 
      {						
      	
      	// A tracked null placeholder at this index is combined with the new value
      	int nullIndex = -1;
      	
      	// Only the current node's values track null placeholders
      	if (trackNulls)
      		nullIndex = (this.hasNullIndices) ? this.nullIndices.indexOf(index) : -1;
	      // A null stored earlier at this index is combined with the new value instead of being
	      // overwritten, keeping the repeat count right.
	      if (nullIndex >= 0) {
	    		 
		      if (this.nestMode == NEST_CONCAT) {
		      	 
		      	 if (value == null)
		      		 value = "[null]";
		      	 
	    		   values.setElementAt("[null]" + delimiter + value, index);
		      } else {
		      				      	 	
		      	Vector currentVector = new Vector(2);
		      	currentVector.add(null);
		      	currentVector.add(value);
		      	
	    		  values.setElementAt(currentVector, index);
		      }
		      
	    		this.nullIndices.remove(nullIndex);
	    		if (this.nullIndices.size() == 0)
	    			this.hasNullIndices = false;
		      
	      } else {
	      	
	      	// Store the value; a null value is tracked so a later value can be combined with it
	        values.setElementAt(value, index);     
	        // Only the current node's values record a null, so a later value for the same column
	        // becomes a second entry rather than replacing it.
	        if (trackNulls && value == null) {
	      	  this.nullIndices.add(index);
	  	      this.hasNullIndices = true;
	        }
	      }
      } else {
        // Vector: already holding several values, so append to it
        if (current instanceof Vector) {
          ((Vector)current).add(value);
        } else {
          // Concatenate onto the existing string
          if (this.nestMode == NEST_CONCAT) {
        	  
      		  if (value == null)
          		 value = "[null]"; 
      		  
            values.setElementAt((String)current + delimiter + value, index);
          // Second time the node/element has been hit:  store its value as a Vector
          } else {
          	// A second value for a cell in list mode turns the string into a Vector of both
          	// values; later values are appended to it.
          	Vector currentVector = new Vector(2);
            currentVector.add((String)current);
            currentVector.add(value);
            values.setElementAt(currentVector, index);
          }
        }
      }
    }
    
    
    /**
     * Uses the accumulated path data to walk through the nodes and flatten them into discrete records
     * 
     * @param root
     * @throws ConnectorException
     */
    private void flatten(PathNode root) throws ConnectorException 
    {	   
    	  flattenNode(root, pendingRows, null);
    }
    
    /**
     * Recursively flattens a node and its children into rows, merging in the values of the node's group
     * 
     * @param node
     * @param targetRows
     * @param groupRows
     * @throws ConnectorException
     */
    private void flattenNode(PathNode node, Vector<Vector> targetRows, Vector<Vector> groupRows) 
     throws ConnectorException 
    {
      int nodeCount = node.getChildren().size();
      
      if (nodeCount > 0) 
      {
      	// If this is a group, then iterate through its children 
      	if (node.isGroup())
      	{
          // Rows produced by the children, added to the target once all are done
          Vector<Vector> localRows = new Vector();
         
          // Consecutive children with the same name are treated as repeats
          String currentGroup = ((PathNode) node.getChildren().get(0)).getName();
          
          for (int i=0; i < nodeCount; i++) 
          {	            
          	PathNode childNode = (PathNode) node.getChildren().get(i);
          	
          	// A new name starts a new set; the previous rows become the group rows
          	if (!currentGroup.equals(childNode.getName())) {
  		        groupRows = localRows;
              localRows = new Vector();
              currentGroup = childNode.getName();
          	}
          	
          	int previousRows = localRows.size();
          	
          	flattenNode(childNode, localRows, groupRows);
          		        	
          	// Merge in any values from current node to any returned rows
            for (int j=previousRows; j < localRows.size(); j++) 
            {
            	Vector row = localRows.get(j);
              // Every row produced by the child gets this node's own group columns filled in.
              applyGroup(row, node.getValues(), node.getName());
          	}
          }
          
          // All flattened rows were generated, but holding off until all properties of an element are set
          int totalRows = localRows.size();
          // Checked before adding, so an element over the limit adds none of its rows.
          checkRowLimit(targetRows, totalRows);
          for (int i=0; i < totalRows; i++) 
          {         
          	 targetRows.add(localRows.get(i));
          }
          localRows.clear();

        // Just need to recurse down child nodes and merge the returned rows at current depth
        } else {
            for (int i=0; i < nodeCount; i++) {
              int previousRows = targetRows.size();
              flattenNode((PathNode) node.getChildren().get(i), targetRows, groupRows);

              // Merge in values from this node into the returned repeated/nested nodes
              for (int j=previousRows; j < targetRows.size(); j++)
              {
            	  Vector row = targetRows.get(j);
                  applyGroup(row, node.getValues(), node.getName());
              }
            }
          }      
       	   
       // This is a leaf and needs to be returned up to the repeating/nesting element
       } else {
          
          // Copy each group row and merge in the leaf's values
          if (groupRows != null) 
          {
              int totalRows = groupRows.size();
              checkRowLimit(targetRows, totalRows);
              for (int i=0; i < totalRows; i++)
                 targetRows.add(copyWithGroup(groupRows.get(i), node.getValues(), node.getName()));
          
          } else {

          	if (this.flatMode == FLAT_ON) {
	      			 if (node.getValues().size() > 0) {
	      			   checkRowLimit(targetRows, 1);	      				 
	               targetRows.add(node.getValues());
	             }
          	} else {
          		checkRowLimit(targetRows, 1);	      		
              targetRows.add(node.getValues());
          	}
          }      
       }

      // After flattening, clear the node
      node.clear();
    }
    
    /**
     * Returns a copy of the row with the values of the group's indices taken from values
     * 
     * @param row
     * @param values
     * @param groupPath
     */
    private Vector copyWithGroup(Vector row, Vector values, String groupPath) {
    	
      Vector rowClone = new Vector();         
      rowClone.addAll(row);
      int valueCount = values.size();
      if (valueCount > rowClone.size())
        rowClone.setSize(valueCount);

      Vector group = groupIndices.get(groupPath); 
    	
      if (group != null) 
      {                    
      	 int groupSize = group.size();              
      	 
         // The group's last position is its highest, so sizing the row to it plus one covers every
         // index in the group.
         if (groupSize > 0 && ((Integer)group.get(groupSize-1)).intValue() >= rowClone.size())
             rowClone.setSize(((Integer)group.get(groupSize-1)).intValue()+1);
         
         for (int index : (Vector<Integer>) group) {
               
            // Positions past the supplied values are set to null, not left with the copied row's
            // value.
            if (index >= valueCount)
                rowClone.setElementAt(null, index);
            else
                rowClone.setElementAt(values.get(index), index);
          }
       }

       return rowClone;
    }
    
    /**
     * Sets the values of the group's indices in the row from values
     * 
     * @param row
     * @param values
     * @param groupPath
     */
    private void applyGroup(Vector row, Vector values, String groupPath) {
        	              
      int valueCount = values.size();
      if (valueCount > row.size())
        row.setSize(valueCount);

      Vector group = groupIndices.get(groupPath); 
    	
      if (group != null) 
      {                    
      	 int groupSize = group.size();              

         if (groupSize > 0 && ((Integer)group.get(groupSize-1)).intValue() >= row.size())
             row.setSize(((Integer)group.get(groupSize-1)).intValue()+1);
         
         for (int index : (Vector<Integer>) group) {
                      
            if (valueCount <= index)
                row.setElementAt(null, index);
            else
                row.setElementAt(values.get(index), index);
         }
       }
    }
    
    private void checkRowLimit(Vector<Vector> rows, int nextCount) throws ConnectorException {
      // Counts rows already in the target, so the limit applies to the total, not only this batch.
      if ((rows.size() + nextCount) > rowLimit)
          throw new ConnectorException("OutputNode", "Over " + rowLimit + " flattened rows would be generated from a single element. " +
                  "Please choose a different DataModel or increase the FlattenRowLimit");    	
    }

    /**
     * Clears the pending rows, groups and path nodes.  The column and name indices are
     * kept when they are shared.
     * @throws ConnectorException 
     */
    public void reset() throws ConnectorException {   
    	
        // Preserve the column index when it is shared with other flatteners
        if (!useSharedIndex) {
          // A fresh map is created rather than cleared, so a map handed out by getColumnIndex
          // earlier keeps its contents.
          columnIndex = new HashMap<String, Integer>();
          nameIndex.clear();
        }
        
        pendingRows.clear();
        nullIndices.clear();
        hasNullIndices = false;
        groupIndices.clear();
        if (currentGroup != null)
        	currentGroup.clear();
        currentNode.clear();
        currentNode = new PathNode();
    }

    /**
   	 * Derives a column name from a nested object attribute provided an absolute path to the attribute's container object
   	 * Nesting is implied when it's path is a substring of the current path (i.e. it's children will be pushed down
   	 * to this level)
   	 */
    public String deriveColumnName(String fullPathName) 
    {
    	String nodeName = "/";
   
    	// Derive the column name based on this nesting level
    	// Normal use case
    	if (hasParent()) {    		
    		
    		// Remove the parent name to complete the nested object's name
    		int parentPathIndex = currentNode.getName().lastIndexOf('/');
    		// Equal positions of the last '/' mean the attribute belongs directly to the current
    		// node.
    		int parameterPathIndex = fullPathName.lastIndexOf('/');
    		    		
    		// Same nesting is indicated by the last '/' being at the same position
    		if (parentPathIndex == parameterPathIndex) {
	    			    		
    			if (flatMode == FLAT_ON) {    				

    				// Directly below the root, use the entire name
    				if (parameterPathIndex == 0)
    					nodeName = fullPathName.substring(1);
    				else {
    					// Use the attribute name, not its full path
    					int attributeIndex = fullPathName.lastIndexOf('@')+1;
    					// Only used when an '@' follows the last '/'; otherwise nodeName stays "/"
    					// and normalizes to the separator.
    					if (attributeIndex > parameterPathIndex)
    						return normalizeName(fullPathName.substring(attributeIndex), separator);    				
    	    		}
    			} else {

    	    		// A wildcard path uses the name of the element before it
    	    		if (fullPathName.endsWith("/*")) {
    	    				
    	    				String nodePath = fullPathName.substring(0, parameterPathIndex);
    	    				parameterPathIndex = nodePath.lastIndexOf('/');
    	    				nodeName = nodePath.substring(parameterPathIndex+1);
    	    		} else {
   	    			   nodeName = fullPathName.substring(parameterPathIndex+1);    	    			
    	    	}    			
        }
    		} 
    		
    		// A deeper path is made relative to the current node; a trailing '/' is excluded.
    		if (parameterPathIndex > parentPathIndex && parameterPathIndex != fullPathName.length()-1) {
    			
    			nodeName = fullPathName.substring(parentPathIndex+1);
    			
    			// Trim off the first element of the new field name unless flattening directly below the root
    			if (flatMode != FLAT_ON || currentNode.getName().length() > 1) {    						
     			  // Drops the first path element, which names the child below the current node.
     			  nodeName = nodeName.substring(nodeName.indexOf('/') + 1);
    			}
    	   }
    	// Root asks for a nested column.
    	} else {
    		
    		nodeName = fullPathName;
    	}

      // Clean up if a flat value on the current node
      if (flatMode == FLAT_ON && nodeName.indexOf('@') > 0)
      	nodeName = StringUtils3.replace(nodeName, "@", "" + separator);  
		
      return normalizeName(nodeName, separator);
    }
    
    /** 
     * Converts slashes and '[' to the given separator and drops ']'.  Backslashes are kept, and a
     * slash or backslash escaped by a backslash replaces that backslash.
     * 
     * @param path
     * @param separator
     * @return
     */
    public static String normalizeName(String path, char separator)
    {    	
    	 int index = 0;
    	 
       char[] name = new char[path.length()];
       boolean lastCharWasEscape = false;
       for (int i=0; i < path.length(); i++) {
    	   char currentChar = path.charAt(i);
    	   if (currentChar == '/' || currentChar == '\\') {
    		   // Escaped slash or backslash: keep the character itself in place of the escape
    		   if (index != 0 && name[index-1] == '\\' && !lastCharWasEscape) {
    			   name[index-1] = currentChar;
    			   lastCharWasEscape = true;
    	       continue;
    		   } else {
    		     name[index++] = (currentChar == '\\' ? '\\' : separator);
    		   }
    	   } else {
	    	   switch (currentChar) {
	    	   	 // '[' becomes the separator and falls through to the break; ']' is dropped. E.g.
	    	   	 // "a[0]" gives "a.0".
	    	   	 case '[':
	    	   		name[index++] = separator;
	    	   	 case ']':
	    	   		break;
	    	   	 
	    	   	 default:
	    	   		name[index++] = currentChar;
	    	   }
    	   }
    	   
    	   lastCharWasEscape = false;
       }
       // The array is sized to the input, and the output is never longer, so only the first index
       // characters are used.
       return new String(name, 0, index);
    }
   
    public static String joinPath(String path1, String path2) {
    	return path1 + "/" + path2;
    }
}
