/*
 * Turns streamed JSON into flat rows on top of JsonStreamParser. The writeDebug and appendLine
 * callbacks keep keyPath, and valuePath when enabled, in step with the parse. writeValue adds
 * columns to pathStack, with keys looked up in valueMap. With counting on in relational mode (2)
 * or flattened-documents mode (1), updateCounts adds generated id columns from shared counters.
 * emitOutputs drains pending rows to the context or outputHandler, and adds an @isoutervalue row
 * when none went out. The first exception a callback hits is kept in parseError, and later
 * callbacks then return at once.
 */
package JalraTor;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

public class JsonFlatteningHandler extends JsonStreamParser {

    /**
     * Path of the current key, built on the parser's pathIndex; comparing its length with
     * pathStack.getCurrentPath() tells whether the parse is below the current row path.
     */
    protected PathBuilder keyPath;
    protected StringBuilder keyPathBuffer;
    /**
     * Alternate key path, moved only when useValuePath is set and checked against valueMap after
     * keyPath.
     */
    protected PathBuilder valuePath;
    protected StringBuilder valuePathBuffer;
    protected boolean trackCounts = false;
    /**
     * Suffix for generated id column names; tryMatchPath replaces it only with a non-empty value.
     */
    protected String idSuffix = "_id";
    protected boolean useValuePath = false;
    private String basePath = "";
    /**
     * Stays -1 until setBasePath runs; updateCounts compares path lengths against it.
     */
    private int basePathLength = -1;
    /**
     * When non-empty, relational rows get a parent id column named parentTableName plus idSuffix,
     * holding counts[0].
     */
    private String parentTableName = null;
    //set when column map keys contain array indices
    protected boolean hasIndexedKeys = false;
    /**
     * Set when a valueMap key ends with ']'; writeValue then also tries keyPath with the writer's
     * index appended.
     */
    protected boolean hasTrailingIndexKeys = false;

    /**
     * 0 is the default mode, 1 is FLATTENEDDOCUMENTS and 2 is RELATIONAL, as set by setOutputMode.
     */
    protected int outputMode = 0;
    private String separator = ":";

    /**
     * In relational mode counts[0] numbers base-path rows and counts[1] numbers child rows. In
     * flattened-documents mode each slot counts one row path, found through countKeyIndex, and
     * growCounts doubles the array when it fills.
     */
    private int[] counts = new int[12];
    private String[] countKeys = new String[12];
    /**
     * Maps each row path to its slot in counts and countKeys.
     */
    private Hashtable<String,Integer> countKeyIndex = new Hashtable<String,Integer>();
	/**
	 * Position of the generated id column in a row, cached the first time that column is found;
	 * stays -1 until then.
	 */
	private int idColumnIndex = -1;
    /**
     * Row paths whose arrays are flattened into the parent row; their values are keyed by the
     * base class instead of keyPath.
     */
    protected boolean flattenArrays = false;
    /**
     * Paths are stored after toJsonPath because contains compares them with
     * pathStack.getCurrentPath().
     */
    protected ArrayList<String> flattenedPaths = new ArrayList<String>();
    
    public JsonFlatteningHandler(OperationContext session) throws ConnectorException {
        super(session);
        keyPath = new PathBuilder(pathIndex);
        keyPathBuffer = keyPath.getBuffer();
        valuePath = new PathBuilder(pathIndex);
        valuePathBuffer = valuePath.getBuffer();
    }
    
    /**
     * After the base class stores the map, each key is scanned once. For example, /json/a[1]/b
     * sets hasIndexedKeys, while /json/a[2] sets both flags. A '[' at position 0 does not count.
     * The flags are never cleared, so a second call can only add to them.
     */
    @Override
    public void setValueMap(Hashtable columnMaps) throws ConnectorException {
    	super.setValueMap(columnMaps);
    	if(hasValueMap) {
    		for(Enumeration<String> vmKeys = valueMap.keys(); vmKeys.hasMoreElements();) {
    			String key = vmKeys.nextElement();
    			if(!hasTrailingIndexKeys && key.endsWith("]")) {
    				hasTrailingIndexKeys = true;
    			}
    			if(!hasIndexedKeys && key.indexOf('[') > 0) {
    				hasIndexedKeys = true;
    			}
    		}
    	}
    }


    public void setTrackCounts(boolean b) {
        trackCounts = b;
    }

    /**
     * A null or empty suffix leaves idSuffix unchanged.
     */
    public void tryMatchPath(String suffix) {
        if(StringUtils3.isNullOrEmpty(suffix)) {
            return;
        }
        idSuffix = suffix;
    }

    public void findMatchingPath(String parent) {
        if(StringUtils3.isNullOrEmpty(parent)) {
            return;
        }
        parentTableName = parent;
    }

    /**
     * Records the JSON-form base path and its length for updateCounts. If no parent table name is
     * set yet, the last '/' segment is used; for example, a basePath of /json/orders gives orders.
     * A later findMatchingPath still overrides it.
     */
    public void setBasePath(String path) {
        if(StringUtils3.isNullOrEmpty(path)) {
            return;
        }
        basePath = toJsonPath(path, reuseKeys);
        basePathLength = basePath.length();
        if(StringUtils3.isNullOrEmpty(parentTableName)) {
            parentTableName = basePath.substring(basePath.lastIndexOf('/') + 1);
        }
    }

    public void setOutputMode(String outputModeStr) {
        // The match ignores case, and an unknown string gives mode 0. A null string throws
        // NullPointerException.
        outputModeStr = outputModeStr.toUpperCase();
        if(StringUtils3.areEqual(outputModeStr, "RELATIONAL")) {
            outputMode = 2;
        } else if(StringUtils3.areEqual(outputModeStr, "FLATTENEDDOCUMENTS")) {
            outputMode = 1;
        } else {
            outputMode = 0;
        }
    }

    public void setSeparator(String s) {
        separator = s;
    }

    /**
     * Replaces the list rather than adding to it, and an empty list turns flattenArrays off.
     */
    public void setFlattenedPaths(ArrayList<String> paths) {
        flattenedPaths = new ArrayList<String>();
        for(String p : paths) {
            flattenedPaths.add(toJsonPath(p, reuseKeys));
        }
        flattenArrays = flattenedPaths.size() > 0;
    }

    public void setUseValuePath(boolean b) {
        useValuePath = b;
    }
    
    @Override
    public void setReuseKeysFlag(boolean enableEscaping) {
        super.setReuseKeysFlag(enableEscaping);
        keyPath.setReuseKeys(enableEscaping);
        valuePath.setReuseKeys(enableEscaping);
    }

    /**
     * Hands out the counters for sharing. Relational mode passes only counts; flattened-documents
     * mode also passes countKeys and countKeyIndex. The result is null when counting is off or the
     * mode is 0.
     */
    public CountState setWriterOptions() {
        if(!trackCounts) {
            return null;
        }
        if(outputMode == 2) {
            return new CountState(counts, null, null);
        } else if(outputMode == 1) {
            return new CountState(counts, countKeys, countKeyIndex);
        } else {
            return null;
        }
    }
    
    /**
     * Adopts the arrays for the same modes setWriterOptions fills and ignores the state otherwise.
     * A null state in mode 1 or 2 throws NullPointerException.
     */
    public void setCountState(CountState countState) {
    	if(!trackCounts) {
    		return;
    	}
    	if(outputMode == 2) {
    		counts = countState.counts;
    	} else if(outputMode == 1) {
    		counts = countState.counts;
    		countKeys = countState.countKeys;
    		countKeyIndex = countState.countKeyIndex;
    	}
    }


    @Override
    public void writeDebug(String data) {
        //skip if handler is in an exception state.
        if(parseError != null) {
            return;
        }
        super.writeDebug(data);
        // After the base handling, the token is resolved and valuePath is advanced, with
        // objectStarted passed as isValue and arrayStarted as atEndOfArray. keyPath moves only
        // once pathStack has a parent row. When counting is on, each array start counts a row
        // through onPathMatched.
        data = resolveValue(data);
        if(useValuePath) {
            try {
                updateValuePath(data, objectStarted, arrayStarted);
            } catch(Exception ex) {
                parseError = ex;
                return;
            }
        }
        if(!pathStack.hasParent()) {
            return;
        }
        try {
            updateKeyPath(data, objectStarted, arrayStarted);
            if(trackCounts && arrayStarted) {
                onPathMatched();
            }
        } catch(Exception ex) {
            parseError = ex;
        }
    }
    
    @Override
    public void appendLine(String line) {
        //skip if handler is in an exception state.
        if(parseError != null) {
            return;
        }
        // An empty key at or above the row path's depth resets keyPath to pathBuilder's path
        // before the base class runs. A non-empty key has its last segment popped afterwards, from
        // keyPath and from valuePath when that is in use.
        String key = resolveValue(line);
        try {
            if(StringUtils3.isNullOrEmpty(key) && keyPath.length() <= pathStack.getCurrentPath().length()) {
                updateKeyPath(key, false, false);
            }

            super.appendLine(line);

            if(!StringUtils3.isNullOrEmpty(key)) {
                keyPath.pop();
                if(useValuePath) {
                    valuePath.pop();
                }
            }
        } catch(Exception ex) {
            parseError = ex;
        }
    }
    
    @Override
    protected void writeValue(String value) throws ConnectorException {
    	// For an empty value, the key is looked up with the writer's index at depth - 1 appended.
    	// That index is popped again at once, so keyPath and valuePath stay unchanged, and any hit
    	// adds a column under the mapped name.
    	if(hasTrailingIndexKeys && StringUtils3.isNullOrEmpty(value)) {
    		//the index key follows the value, so look up the key
    		//with the index appended.
    		int indexPos = writer.getDepth()-1;
    		keyPath.pushIndex(writer.getIndexAt(indexPos));
    		String key = keyPath.toString();
    		keyPath.pop();
    		if(valueMap.containsKey(key)) {
    			pathStack.addColumn(key, (String)valueMap.get(key), currentValue);
    		}
    		if(useValuePath) {
    			valuePath.pushIndex(writer.getIndexAt(indexPos));
    			String valueKey = valuePath.toString();
    			valuePath.pop();
    			if(valueMap.containsKey(valueKey)) {
    				pathStack.addColumn(valueKey, (String)valueMap.get(valueKey), currentValue);
    			}
    		}
    	}

    	// Mapped indexed keys take priority: a hit on keyPath, or else on valuePath, adds the
    	// column and returns before the generic handling. The value is appended too only when that
    	// path has an index and the key's length differs from pathBuilder's.
    	if(hasIndexedKeys) {
    		String key = keyPath.toString();
    		if(valueMap.containsKey(key)) {
    			pathStack.addColumn(key, (String)valueMap.get(key), currentValue);
    			if(keyPath.hasIndex() && key.length() != pathBuilder.length()) {
    				super.appendValue(value, true);
    			}
    			return;
    		}
    		if(useValuePath) {
    			String valueKey = valuePath.toString();
    			if(valueMap.containsKey(valueKey)) {
    				pathStack.addColumn(valueKey, (String)valueMap.get(valueKey), currentValue);
    				if(valuePath.hasIndex() && valueKey.length() != pathBuilder.length()) {
    					super.appendValue(value, true);
    				}
    				return;
    			}
    		}
    	}


    	// In the generic case with a parent row, a flattened row path goes straight to the base
    	// writeValue. Otherwise keyPath becomes a column under its own name unless valueMap holds
    	// it.
    	if(emitValues && pathStack.hasParent()) {
    		if(flattenArrays && this.flattenedPaths.contains(pathStack.getCurrentPath())) {
    			super.writeValue(value);
    			return;
    		}
    		String key = keyPath.toString();
    		if(!hasValueMap || !valueMap.containsKey(key)) {
    			pathStack.addColumn(key, currentValue);
    		}
    	}
    	// Every case that did not return earlier appends the value.
    	super.appendValue(value, true);
    }
    
    @Override
    protected void emitOutputs() throws ConnectorException {
        Vector result = null;
        boolean hasRow = false;
        // Each pending row fires a page event and goes to commit or outputHandler. In relational
        // mode with a parent table name, a row whose id column is uncached or empty is held in
        // result instead, and only the last such row is kept.
        while(pathStack.hasPendingRows()) {
            firePageEvent();
            ResultRow outputRow = context.getSchema();
            outputRow.setStructured(true);
            outputRow.setAttributeList(pathStack.nextPendingRow());
            outputRow.setAttributeMap(pathStack.getColumnIndex());
            if(outputMode == 2 && !StringUtils3.isNullOrEmpty(parentTableName) 
                    && (idColumnIndex < 0 || StringUtils3.isNullOrEmpty(outputRow.getValueAt(0, idColumnIndex)))) {
                result = outputRow.getAttributeList();
            } else {
                hasRow = true;
                if(outputHandler == null) {
                    context.commit();
                } else {
                    outputHandler.processRow(context);
                }
            }
        }
        //no row was emitted: emit one flagged with @isoutervalue
        if(!hasRow && outerValueEnabled && rootSeen) {
            // With a held row, @isoutervalue gets a slot, added at the map's size if missing, and
            // the list is padded with nulls up to it. For example, a 5-entry map puts it at index
            // 5 and grows a 3-value list to 6. Without a held row, the column goes into pathStack.
            ResultRow leftJoinRow = context.getSchema();
            leftJoinRow.setStructured(true);
            if(result != null) {
                HashMap colMap = pathStack.getColumnIndex();
            	int colIndex;
                if(colMap.containsKey("@isoutervalue")) {
                	colIndex = (Integer)colMap.get("@isoutervalue");
                } else {
                	colIndex = colMap.size();
                	colMap.put("@isoutervalue", colMap.size());
                }
                for(; result.size() <= colIndex;) {
                    result.add(null);
                }
                result.set(colIndex, "true");
                leftJoinRow.setAttributeList(result);
            } else {
                pathStack.addColumn("/json/@isoutervalue", "@isoutervalue", "true");
                pathStack.exitGroupAndReset();
                leftJoinRow.setAttributeList(pathStack.nextPendingRow());
            }
            leftJoinRow.setAttributeMap(pathStack.getColumnIndex());
            if(outputHandler == null) {
                context.commit();
            } else {
                outputHandler.processRow(context);
            }
        }
    }

    /**
     * When keyPath is deeper than the row path, a value or array end pushes the index of the
     * writer token at depth - 2 if that token is '[', else an empty segment; anything else pushes
     * fullPath. At row depth, a value where isPrecededByArrayOpen holds at depth - 1 pushes the
     * same way. Every other case resets keyPath to pathBuilder's path; for example, at depth 4 the
     * token inspected is the one at index 2.
     */
    private void updateKeyPath(String fullPath, boolean isValue, boolean atEndOfArray) {
        if(keyPath.length() > pathStack.getCurrentPath().length()) {
            if(isValue || atEndOfArray) {
                int lastPos = writer.getDepth() - 2;
                String lastAtom = writer.tokenAt(lastPos);
                if(lastAtom.equals("[")) {
                    keyPath.pushIndex(writer.getIndexAt(lastPos));
                } else {
                    keyPath.pushEmpty();
                }
            } else {
                keyPath.push(fullPath);
            }
        } else if(isValue && isPrecededByArrayOpen(writer, writer.getDepth()-1)) {
            int lastPos = writer.getDepth() - 2;
            String lastAtom = writer.tokenAt(lastPos);
            if(lastAtom.equals("[")) {
                keyPath.pushIndex(writer.getIndexAt(lastPos));
            } else {
                keyPath.pushEmpty();
            }
        } else {
            keyPath.clear();
            String s = pathBuilder.toString();
            keyPath.setPath(s);
        }
    }

    /**
     * valuePath is never reset to pathBuilder. Both value branches push the depth - 2 index or an
     * empty segment, and anything else pushes fullPath, so every call adds one segment that
     * appendLine later pops.
     */
    private void updateValuePath(String fullPath, boolean isValue, boolean atEndOfArray) {
        if(isValue && isPrecededByArrayOpen(writer, writer.getDepth()-1)) {
            int lastPos = writer.getDepth() - 2;
            String lastAtom = writer.tokenAt(lastPos);
            if(lastAtom.equals("[")) {
                valuePath.pushIndex(writer.getIndexAt(lastPos));
            } else {
                valuePath.pushEmpty();
            }
        } else if(isValue || atEndOfArray) {
            int lastPos = writer.getDepth() - 2;
            String lastAtom = writer.tokenAt(lastPos);
            if(lastAtom.equals("[")) {
                valuePath.pushIndex(writer.getIndexAt(lastPos));
            } else {
                valuePath.pushEmpty();
            }
        } else {
            valuePath.push(fullPath);
        }
    }
    
    @Override
    protected void onPathMatched() throws Exception {
        updateCounts(false);
    }

    /**
     * Does nothing unless counting is on in mode 1 or 2. Even then it acts only when keyPath is at
     * the row path's length or the row path is flattened.
     */
    protected void updateCounts(boolean atEnd) throws Exception {
        if(!trackCounts || outputMode == 0) {
            return;
        }
        if(keyPath.length() == pathStack.getCurrentPath().length() || (flattenArrays && this.flattenedPaths.contains(pathStack.getCurrentPath()))) {
            if(outputMode == 2) {
                PathBuilder tempKeyPath = keyPath;
                // With flattening, an empty keyPath falls back to pathBuilder.
                if(tempKeyPath.length() == 0 && flattenArrays) {
                	tempKeyPath = pathBuilder;
                }
                String path = tempKeyPath.toString();
                int pathLen = path.length();
                // Without a base path, basePathLength is -1, so every length passes this test,
                // none equals it, and counts[0] stays 0.
                if(pathLen >= basePathLength) {
                    if(pathLen == basePathLength) {
                        counts[0]++;
                    } else if(path.length() + (atEnd ? 2 : 0) == pathStack.getCurrentPath().length()) {
                        if(!StringUtils3.isNullOrEmpty(parentTableName)) {
                            tempKeyPath.push(parentTableName + idSuffix);
                            String key =  tempKeyPath.toString();
                            tempKeyPath.pop();
                            if(valueMap.containsKey(key)) {
                            	pathStack.addColumn(key, (String)valueMap.get(key), StringUtils3.fromInt(counts[0]));
                            } else {
                            	pathStack.addColumn(key, parentTableName + idSuffix, StringUtils3.fromInt(counts[0]));
                            }
                        }
                        counts[1]++;
                        tempKeyPath.push(idSuffix);
                        String key = tempKeyPath.toString();
                        tempKeyPath.pop();
                        if(valueMap.containsKey(key)) {
                        	String outputKey = (String)valueMap.get(key);
                        	pathStack.addColumn(key, outputKey, StringUtils3.fromInt(counts[1]));
                        	// The first time the id column's output name appears in the column
                        	// index, its position is cached for emitOutputs.
                        	if(idColumnIndex < 0 && pathStack.getColumnIndex().containsKey(outputKey)) {
                        		idColumnIndex = ((Integer)pathStack.getColumnIndex().get(outputKey)).intValue();
                        	}
                        } else {
                        	pathStack.addColumn(key, idSuffix, StringUtils3.fromInt(counts[1]));
                        	if(idColumnIndex < 0 && pathStack.getColumnIndex().containsKey(idSuffix)) {
                        		idColumnIndex = ((Integer)pathStack.getColumnIndex().get(idSuffix)).intValue();
                        	}
                        }
                    } else {
                        // Otherwise the path in schema form must match the row path. The same
                        // parent and id columns are then keyed from the row path and schema path
                        // instead of being pushed onto tempKeyPath.
                        String fauxPath = PathBuilder.toSchemaPath(path, reuseKeys);
                        if(PathBuilder.matches(pathStack.getCurrentPath(), fauxPath)) {
                            if(!StringUtils3.isNullOrEmpty(parentTableName)) {
                                //parentTableName may have been set explicitly
                                //rather than derived from the base path
                                String key = pathStack.getCurrentPath() + "/" + PathBuilder.escapeName(parentTableName + idSuffix, reuseKeys);
                                if(valueMap.containsKey(key)) {
                                	pathStack.addColumn(key, (String)valueMap.get(key), StringUtils3.fromInt(counts[0]));
                                } else {
                                	pathStack.addColumn(key, parentTableName + idSuffix, StringUtils3.fromInt(counts[0]));
                                }
                            }
                            counts[1]++;
                            String key = fauxPath + "/" + PathBuilder.escapeName(idSuffix, reuseKeys);
                            if(valueMap.containsKey(key)) {
                            	String outputKey = (String)valueMap.get(key);
                            	pathStack.addColumn(key, outputKey, StringUtils3.fromInt(counts[1]));
                            	if(idColumnIndex < 0 && pathStack.getColumnIndex().containsKey(outputKey)) {
                            		idColumnIndex = ((Integer)pathStack.getColumnIndex().get(outputKey)).intValue();
                            	}
                            } else {
                            	pathStack.addColumn(key, idSuffix, StringUtils3.fromInt(counts[1]));
                            	if(idColumnIndex < 0 && pathStack.getColumnIndex().containsKey(idSuffix)) {
                            		idColumnIndex = ((Integer)pathStack.getColumnIndex().get(idSuffix)).intValue();
                            	}
                            }
                        }
                    }
                }
            } else if(outputMode == 1) {
            	int pathIdx;
                // A row path gets a slot the first time it is seen, growing the arrays when full.
                // Its id name is the resolved path plus the separator and suffix; for example, a
                // resolved name of orders with ':' and '_id' gives orders:_id. When flattening, a
                // name already taken by an earlier slot is rebuilt with resolveNameWithSuffix.
                if(!countKeyIndex.containsKey(pathStack.getCurrentPath())) {
                    pathIdx = countKeyIndex.size();
                    if(pathIdx >= counts.length) {
                        growCounts();
                    }
                    countKeyIndex.put(pathStack.getCurrentPath(), pathIdx);
                    counts[pathIdx] = 0;
                    countKeys[pathIdx] = PathUtils2.resolveNameSimple(pathStack.getCurrentPath(), separator, flattenArrays) + separator + idSuffix;
                    if(flattenArrays) {
                        for(int idx = pathIdx - 1; idx >= 0; idx--) {
                            if(countKeys[pathIdx].equals(countKeys[idx])) {
                                countKeys[pathIdx] = PathUtils2.resolveNameWithSuffix(pathStack.getCurrentPath(), separator, flattenArrays, true) + separator + idSuffix;
                                break;
                            }
                        }
                    }
                } else {
                    pathIdx = countKeyIndex.get(pathStack.getCurrentPath()).intValue();
                }
                // The counter is raised before use, so ids in each slot start at 1.
                counts[pathIdx]++;
                String key;
                // Flattened row paths key the id from the row path. Others push the suffix onto
                // keyPath and pop it again, leaving keyPath unchanged.
                if(flattenArrays && this.flattenedPaths.contains(pathStack.getCurrentPath())) {
                    key = pathStack.getCurrentPath() + "/" + idSuffix;
                } else {
                    keyPath.push(idSuffix);
                    key = keyPath.toString();
                    keyPath.pop(); 
                }
                if(valueMap.containsKey(key)) {
                	pathStack.addColumn(key, (String)valueMap.get(key), StringUtils3.fromInt(counts[pathIdx]));
                } else {
                	pathStack.addColumn(key, countKeys[pathIdx], StringUtils3.fromInt(counts[pathIdx]));
                }
            }
        }
    }

    /**
     * Doubles both parallel arrays and copies the countKeyIndex.size() slots in use; for example,
     * they grow from 12 to 24 when the thirteenth path arrives. countKeyIndex needs no change
     * because slot numbers stay the same.
     */
    private void growCounts() {
        int newLen = 2 * counts.length;
        int[] newCounts = new int[newLen];
        String[] newPaths = new String[newLen];
        for(int idx = 0; idx < countKeyIndex.size(); idx++) {
            newCounts[idx] = counts[idx];
            newPaths[idx] = countKeys[idx];
        }
        counts = newCounts;
        countKeys = newPaths;
    }
}
