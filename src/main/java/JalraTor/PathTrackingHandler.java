package JalraTor;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Tracks JSON paths that map to output fields, holding each matched path on a stack until its
 * closing bracket or brace writes the value.
 */
public class PathTrackingHandler extends JsonFlatteningHandler {
	
	private Hashtable remainingKeys = null;
		 	
	private ValueStack pathStack2 = new ValueStack();
	
	boolean inValue = false; 
	
	private String pendingName = null;
	
	private boolean hasAliases = false;
	
	private boolean hasIndexedKeys2 = false;
	
	private boolean hasTrailingIndex = false;
	
	private Hashtable aliasMap = null;
			
	private boolean emitAllPaths = false;
	
	private boolean includeUnreferenced = true;
	
	private boolean skipNested = false;
	
	private boolean groupByParent = false;
	  
	private boolean hasUnmatched = false;
	
	private boolean pendingRoot = false;
	
	/**
	 * The name that a field mapping gives the items of an array or the members of an object, as
	 * in "/json/tags/item".
	 */
	private String elementName = "";
	
	public PathTrackingHandler(OperationContext settings) throws ConnectorException {
		super(settings);
	}
		
	@Override
	public void configurePaths(ArrayList<String> lines)
	throws ConnectorException
	{
		super.configurePaths(lines);
		
		// Remove all remaining keys if not requested.
		
		if(!includeUnreferenced)
		{
			hasUnmatched = false;
			
			if(remainingKeys != null)
			{
				remainingKeys.clear();
				remainingKeys = null;				
			}
		}
	}
	
	public void setStripRoot(boolean stripRoot) {
		pathStack2.setFirstFlag(stripRoot);
	}
	
	public void setStripIndex(boolean stripIndex) {
		pathStack2.setSecondFlag(stripIndex);
	}
		
	public void setEmitAllPaths(boolean emitAllPaths) {
		this.emitAllPaths = emitAllPaths;
	}
	
	public void setSkipNested(boolean skipNested) {
		this.skipNested = skipNested;
	}
	
	public void setGroupByParent(boolean groupByParent) {
		this.groupByParent = groupByParent;
	}
	
	public void setElementName(String elementName) {
		this.elementName = elementName;
	}
	
	public void setIncludeUnreferenced(boolean includeUnreferenced) {
		this.includeUnreferenced = includeUnreferenced;
	}
	
	@Override
	public void setValueMap(Hashtable fields) throws ConnectorException {
		super.setValueMap(fields);
		
		if(includeUnreferenced)
		{
			// Every field path starts out as unmatched; writeValue removes paths as they are seen.
			remainingKeys = new Hashtable(valueMap.size());
			
			Enumeration en = valueMap.keys();
			String item;
			
			while(en.hasMoreElements())
			{
				item = (String)en.nextElement();
				remainingKeys.put(item, "");
			}
			
			hasUnmatched = true;
		}
		else
		{
			hasUnmatched = false;
		}
	}
	
	/**
	 * Looks through the alias keys for "[...]" forms so later passes also check key and key/value
	 * paths.
	 */
	public void buildAliasMap(Hashtable aliases) {
			
		aliasMap = convertKeys(aliases, lowercaseKeys, reuseKeys);
		
		hasAliases = aliasMap != null && aliasMap.size() > 0;
		
		if(hasAliases) {
			
			// Check for index keys/
			
			Enumeration keys = aliases.keys();
			String key;
			
			while(keys.hasMoreElements()) {
				
				key = (String)keys.nextElement();
				
				if(!hasTrailingIndex && key.endsWith("]")) {
					hasTrailingIndex = true;
				}
				
				// The index must be greater than 0, so a key that begins with "[" does not count.
				if(!hasIndexedKeys2 && key.indexOf('[') > 0) {
					hasIndexedKeys2 = true;
				}
			}
		}
	}
		
	@Override
	public void appendText( String value ) {
		// After the first error every later callback is ignored, so the error recorded first is
		// kept.
		if(parseError != null)
			return;
		super.appendText(value);
		try {
			if(!pathStack2.isEmpty())
				pendingName = value;
		}catch(Exception t) {
			parseError = t;
		}
	}
	
	@Override
	public void writeDebug( String value ) {
		if(parseError != null)
			return;
		super.writeDebug(value);
			
		String jPath = pathBuilder.toString();

		// A root key seen before the root is found is stacked so that its value is taken as
		// nextPage rather than written as a field.
		if(!pageFired && nextPagePaths.size() > 0 && (inArray || objectStarted)
				&& PathBuilder.containsPath(nextPagePaths, jPath))
		{
			pathStack2.push(jPath);
			hasUnmatched = true;
			pendingRoot = true;
		} 
		else if(!pathStack.hasParent() && !emitAllPaths)
			return;
		else if(inArray && pathBuilder.length() == pathStack.getCurrentPath().length()
				&& !isPrecededByArrayOpen(writer, writer.getDepth() - 1))
			return;

		// When grouping, a path equal to the output base path replaces the previous stacked entry
		// of the same array.
		boolean isArray = groupByParent && pathBuilder.equalsPath(pathStack.getCurrentPath());

		try {
			
			if(inArray || objectStarted) {
				
				jPath = pathBuilder.toString();
				
				if(hasAliases) {
					
					trackAlias(jPath, isArray);
					
					if(hasIndexedKeys2) {
						
						trackAlias(keyPath.toString(), false);
						
						if(hasTrailingIndex) {
							
							// Also check for Key element of KeyValue.
							
							keyPath.push(writer.tokenAt(writer.getDepth() - 1));					
							
							trackAlias(keyPath.toString(), false);
							
							keyPath.pop();
						}
					}
					
					growCounts();
				} 
							
				if(hasUnmatched) {
					
					trackMatch(jPath, isArray);
					
					growCounts();
				}
			}
		}catch(Exception t) {
			parseError = t;
		}
		
	}
	
	@Override
	public void appendLine( String value ) {
		if(parseError != null)
			return;

		String jTok = resolveValue(value);
		
		try {

			if(!pathStack2.isEmpty()) {
									
				// At "]" or "}" a valid top entry is written out, or taken as the root value, and
				// then popped.
				if(jTok.equals("]")) {
					
					pathStack2.resetAll();
					
					if(pathStack2.topIsValid()) {
						
						if(pendingRoot && PathBuilder.containsPath(nextPagePaths, pathStack2.getTopName())) {
							nextPage = pathStack2.getTopString();
							pendingRoot = false;
						} 
						else if(hasAliases && aliasMap.containsKey(pathStack2.getTopName())) {
							
							pathStack.addColumn(pathStack2.getTopName(), (String)aliasMap.get(pathStack2.getTopName()), pathStack2.getTopString()); // Write PathName
						}
						else
							pathStack.addColumn(pathStack2.getTopName(), (String)valueMap.get(pathStack2.getTopName()), pathStack2.getTopString()); // Write PathName
							
						pathStack2.pop();
						
						inValue = false;
					}
					
				} else if(jTok.equals("}")) {
					pathStack2.closeAll();
					
					if(pathStack2.topIsValid()) {
						
						if(pendingRoot && PathBuilder.containsPath(nextPagePaths, pathStack2.getTopName())) {
							nextPage = pathStack2.getTopString(); // Special case for root key.
							pendingRoot = false;
						}
						else if(hasAliases && aliasMap.containsKey(pathStack2.getTopName())) {
							
							pathStack.addColumn(pathStack2.getTopName(), (String)aliasMap.get(pathStack2.getTopName()), pathStack2.getTopString()); // Write PathName
						}
						else
							pathStack.addColumn(pathStack2.getTopName(), (String)valueMap.get(pathStack2.getTopName()), pathStack2.getTopString()); // Write PathName
						
						pathStack2.pop();
					}
					
				} else if(StringUtils3.isWord(jTok) || (writer.getTokenType() != 0 && writer.getTokenType() != 1)) { // word token or object value.
					
					if(!pathStack2.topIsValid()) {
               				                    
						// Binds the first word token, with the pending name, to an unbound top
						// entry and marks it as a value for writeValue.
						pathStack2.bindAll(jTok, pendingName);
						inValue = true;
					}
				} 
			}
									
			super.appendLine(value);
			return;
			
		}catch(Exception t) {
			parseError = t;
		}finally {
			// Cleared on every path so a name or value flag never carries over to the next token.
			pendingName = null;
			inValue = false;
		}
	}
	
	@Override
	protected void writeValue( String value ) throws ConnectorException {
						
		// Bound values skip the normal write; with trailing index keys they are written under the
		// key path and the value path.
		if(inValue && StringUtils3.isWord(value)) {
			if(hasUnmatched && hasTrailingIndexKeys) {
				
				// Try to match Key/Value of KeyValue
				
				int lev = (writer.getDepth() - 1);
				keyPath.push(writer.tokenAt(lev));                    
				String jPath2 = keyPath.toString();
				
				keyPath.pop();
				
				if(valueMap.containsKey(jPath2)) {
					pathStack.addColumn(jPath2, (String)valueMap.get(jPath2), currentValue);
				}
								
				lev = (writer.getDepth() - 1);
				valuePath.push(writer.tokenAt(lev));                    
				jPath2 = valuePath.toString();
				
				valuePath.pop();
				
				if(valueMap.containsKey(jPath2)) {
					pathStack.addColumn(jPath2, (String)valueMap.get(jPath2), currentValue);
				}
				
			} else if(aliasMap != null && !aliasMap.containsKey(keyPath.toString())) {
				// Don't write for an alias or for an index key if aliases are used.
							
				super.writeValue(value);
				return;
			}		
			return;
		}
		
		if(hasUnmatched && !skipNested) {
						
			if(hasUnmatched
					&& remainingKeys != null) {
				
				// Removes the current, key and value paths from the unmatched set; once it is
				// empty, tracking stops.
				if(remainingKeys.size() > 0) {
					String jPath = pathBuilder.toString();

					if(remainingKeys.containsKey(jPath))
						remainingKeys.remove(jPath);
					
					if(hasIndexedKeys) {
						
						jPath = keyPath.toString();	
						
						if(remainingKeys.containsKey(jPath))
							remainingKeys.remove(jPath);
	
						jPath = valuePath.toString();
						
						if(remainingKeys.containsKey(jPath))
							remainingKeys.remove(jPath);
					}
					
					if(remainingKeys.size() == 0) {
						remainingKeys = null;
						hasUnmatched = false;
					}
				}
			}
		}
		
		super.writeValue(value);
	}
		
	/**
	 * Pushes the path, or path plus element name, when it is a field; in arrays a sibling on top
	 * is popped first.
	 */
	private void trackMatch(String jPath, boolean isArray) throws ConnectorException {
		
		boolean stackPath = true;
		
		if(valueMap.containsKey(jPath)
				) {
						
			if(!pathStack2.isEmpty())
			{
				// A top entry that starts with this path means it is already stacked.
				if(pathStack2.getTopName().startsWith(jPath))
					stackPath = false; // Already stored.
			}
			if(stackPath || isArray) {
				
				if(isArray && !pathStack2.isEmpty() && pathBuilder.equalsPath(pathStack2.getTopName()))
					pathStack2.pop(); // Pop previous if array.
				
				pathStack2.push(jPath);
				
				remainingKeys = null;
			}
		} else if((objectStarted || isPrecededByArrayOpen(writer, (writer.getDepth() - 1)))) {
			
			if((isArray || pathStack2.isEmpty()) && valueMap.containsKey(jPath+"/"+elementName)) {
				String jPath2 = jPath+"/"+elementName;
				
				if(isArray && !pathStack2.isEmpty() && PathBuilder.pathsEqual(jPath2, pathStack2
						.getTopName()))
					pathStack2.pop(); // Pop previous if array.
				
				pathStack2.push(jPath2);
				
				remainingKeys = null;
			}
		}
		
		// Try to match key/value of KeyValue.
		
		if(hasIndexedKeys) {
			
			String jPath2 = keyPath.toString();
			
			if(valueMap.containsKey(jPath2)
					&& (pathStack2.isEmpty() || !PathBuilder.pathsEqual(pathStack2.getTopName(), jPath2))) {
				
				pathStack2.push(jPath2);
				
				remainingKeys = null;
			}
												
			jPath2 = valuePath.toString();
			
			if(valueMap.containsKey(jPath2)
					&& (pathStack2.isEmpty() || !PathBuilder.pathsEqual(pathStack2.getTopName(), jPath2))) {
				
				pathStack2.push(jPath2);
				
				remainingKeys = null;
			}
		}
	}

	/**
	 * Applies the count from the parent level, two below the top, to the stacked entries.
	 */
	private void growCounts() throws ConnectorException {
		
		if(!pathStack2.isEmpty()) {
			if(inArray)
				pathStack2.applyToAll(resolveValueAt(writer.getDepth() - 2, null));
			else if(objectStarted)
				pathStack2.setTopAll(resolveValueAt(writer.getDepth() - 2, null));
		}
	}
		
	/**
	 * Stacks an aliased path unless the same path is already on top.
	 */
	private void trackAlias(String jPath, boolean isArray) throws ConnectorException {
		
		if(aliasMap.containsKey(jPath)
				&& (pathStack2.isEmpty() || !PathBuilder.pathsEqual(pathStack2.getTopName(), jPath))
				) {
			if(isArray && !pathStack2.isEmpty() && pathBuilder.equalsPath(pathStack2.getTopName()))
				pathStack2.pop(); // Pop previous if array.
				
			pathStack2.push(jPath);
		}
	}
}
