/*
 * Implements JSON_EXTRACT in three steps. The JSONPath argument is turned into a slash path and
 * cached. The JSON text is parsed by a ConnectionConfig that calls back into this object to build
 * a ValueType tree under root. extractValues then walks that tree with selectChild and nodeText to
 * produce the string result. The callback state in root, current, currentValue and currentType
 * lives on the instance and is reset at the start of each format3 call, so a tree is only valid
 * for the call that built it. Names are lowercased both in the tree and in the path, so matching
 * ignores case.
 */
package JalraTor;

import java.util.Hashtable;

public class JsonExtractFunction2 extends NamespaceFormatter implements ExtendedSink, SqlNameMapper
{	
	ConnectionConfig jsonParser;
	String text;
	ValueType root;
	/**
	 * Monitor shared by all instances for the double-checked fill of pathCache.
	 */
	private static final String lock = "";
	/**
	 * Maps each raw jsonpath argument to its converted slash path. It is shared across instances,
	 * so each distinct path is converted once.
	 */
	private static Hashtable<String, String> pathCache = new Hashtable<String, String>();

  @Override
  public String describe()
  {
	return "<rsb:info title='JSON_EXTRACT(json, jsonpath)' desc='Selects a value in json according to the JSONPath expression. The JSONPath must be a string constant. Returns the value in JSON string format.'><ns prefix=SqlString         name=http://www.rssbus.com/formatters/string /><input name='json' desc='The JSON document to extract.' required='true'/><input name='jsonpath' desc='The JSONPath used to select the nodes. The value of the nodes selected will be returned in a token-separated list.' required='true'/><output desc='Selects a value in JSON according to the JSONPath expression. The jsonpath parameter must be a string constant. Returns the value in JSON string format.' xsi:type='string'/></rsb:info>";
  }

  @Override
  public String format3(String[] data) throws ConnectorException
  {
    // Only the first two arguments are read; any further ones are ignored.
    if (data.length < 2) {
      throw ErrorFactory4.create("JSON_EXTRACT", "You must set at least two parameters.", new Object[0]);
    }
    	  
    // A null json argument yields null, not an error.
    if(data[0] == null) return null;
    
    String json = data[0];
    String jpath = data[1];

	if(json == null)
			return json;
	// Double-checked: the unsynchronized test skips the lock for known paths, and the second test
	// stops two threads converting the same path.
	if(!pathCache.containsKey(jpath)) {
		synchronized(lock) {
			if(!pathCache.containsKey(jpath)) {
			    
				// Strips the root prefix: "$.a" becomes ".a", "x.a" becomes ".a", and "/json/a"
				// becomes "/a"; a leading slash is dropped just after.
				String tmp = jpath;			
				if (tmp.startsWith("$")) {
			  		tmp = jpath.substring(1);
			  	}
			  	else if (tmp.startsWith("x."))
			  		tmp = jpath.substring(1);
			  	else if (tmp.startsWith("/json")) {
			  		tmp = jpath.substring(5);
			  	}

			  	if (tmp.startsWith("/") ) {
			        tmp = tmp.substring(1);
			    }
			    StringBuilder xpath = new StringBuilder("/");
			    boolean inBracket = false;
			    StringBuilder b = new StringBuilder();
			    char prev = '/';
			    // Worked example: "$.store.book[0].title" becomes "/store/book[0]/title". Dots
			    // turn into single slashes, and the numeric bracket stays as an index.
			    for (int j = 0; j < tmp.length(); j++)
			    {
			        // normalize the xpath for xml coming from other formats
			        if (tmp.charAt(j) == '.') {
			        	if (inBracket) {
			        		b.append(".");
			        	}
			        	else {
			        		if (xpath.charAt(xpath.length() - 1) != '/')
			        			xpath.append("/");
			        	}			                
				    }
			        else if (tmp.charAt(j) == '[') {
			        	inBracket = true;
			        }
			        else if (inBracket && tmp.charAt(j) == '\'') {
			        	// quotes inside brackets are skipped
			        }
			        else if (tmp.charAt(j) == ']') {
			        	inBracket = false;
			            String selectml = b.toString();
			            // A quoted bracket such as ['key'] is appended as a name; a number, "*",
			            // "@..." and "last()..." contents stay as an index selector.
			            if(prev == '\'') {
			            	if (xpath.charAt(xpath.length() - 1) != '/')
			            		xpath.append("/");
			            	xpath.append(selectml); // object selector
			            }
			            else {
			           
				            if (!(StringUtils3.isNumeric(selectml) || selectml.startsWith("last()") || selectml.startsWith("@") || selectml.equals("*")))
			            	{	            		
							xpath.append(selectml); // object selector
				            }
				            else // index selector
				            	xpath.append("[").append(b).append("]");
			            }	                
			        	b = new StringBuilder();	   		
			        }
			        else {
			        	if (inBracket) {
				            b.append(tmp.charAt(j));
			        	}
			        	else
			        		xpath.append(tmp.charAt(j));
			        }
			        prev = tmp.charAt(j);
			    }

			    if(xpath.toString().equals("/")) {
			    	xpath.setLength(0);
			    	xpath.append("/*");
			    }
			    pathCache.put(jpath, xpath.toString());
			}
		}
	}
    // Clears the tree from any earlier call. The parser callbacks rebuild it, and root stays null
    // if none arrive.
    root = null;
    current = null;
    // This object is passed as the parser's sink; root and current are only filled by the
    // writeDebug and appendLine callbacks.
    jsonParser = new ConnectionConfig(this);
    jsonParser.setBuildDom(false);
    jsonParser.setOption("CacheContent=False");
    jsonParser.setOption("FireEventsOnBrackets=True");
    	      
    jsonParser.applyUrl(json);
    
    if(root == null) {
    	return null;
    }
      
    
    // The cached path is lowercased to match member names, which writeDebug stores lowercased.
    String[] parts = StringUtils3.split(pathCache.get(jpath).toLowerCase(), true, "/", true);
    Object node = null;
    String result = null;  
    try {
    	// Any ConnectorException, such as an out-of-range index, becomes a null result instead of
    	// failing the call.
    	result = extractValues(root, parts, 0);
    	if (result == null)
    		return null;
    }
    catch(ConnectorException e) {
    	return null;
    }
    return result;
  }

  /**
   * Matches parts[idx] against the children of node and recurses for the next part. Arrays of
   * objects are searched element by element at the same idx, and their results are joined with
   * commas.
   */
  private String extractValues(ValueType node, String[] parts, int idx) throws ConnectorException {
	  String result = null;
	  if(parts == null || parts.length == 0 || idx > parts.length)
		  return null;
	  String part = parts[idx];
	  String index = "";

	  // A step like "book[2]" splits into the name "book" and the index "2". A missing ']' or any
	  // other parse failure is reported as an invalid index.
	  if(part.indexOf('[') >= 0) {
		  try {
			  index = part.substring(part.indexOf('[') + 1, part.indexOf(']')).toLowerCase().trim();
			  // Spaces are removed so "last() - 1" becomes "last()-1"; anything after last() must
			  // start with '-'.
			  if(index.startsWith("last()")) {
			      index = StringUtils3.replace(index, " ", "");
				  if(index.length() > 6 && index.charAt(6) != '-')
					  throw new ConnectorException("JSON_EXTRACT", "Invalid index value specified.");
			  }
			  part = part.substring(0, part.indexOf('['));
		  }catch(Exception e) {
			  throw new ConnectorException("JSON_EXTRACT", "Invalid index value specified.");
		  }
	  }

	  // By precedence this reads idx != 0 || (!A && !B). The else branch therefore runs only for
	  // the first step when that step is "*" on an array node, or an empty name with an index,
	  // such as a path "[0]" on a top-level array.
	  if(idx != 0 || !(part.equals("*") && node.getType() == ValueType.ARRAY) && !(part.length() == 0 && index.length() > 0)) {
		boolean added = false;
		// added ends the scan after the first named match. Only the first child with that name is
		// followed, and for "*" only the first child.
		for(int i = 0; !added && i < node.getChildren().size(); i++) {			
			if(node.getType() == ValueType.ARRAY && node.getChildren().get(i).getType() == ValueType.OBJECT) {
				String localRes = extractValues(node.getChildren().get(i), parts, idx);
				if(localRes != null) {
					if(result != null && result.length() > 0)
						result += ",";
					if(result != null)
						result += localRes;
					else
						result = localRes;
				}
			}
			else {
				if(part.equals(node.getChildren().get(i).getName()) || part.equals("*")) {
					added = true;
					ValueType last = selectChild(node.getChildren().get(i), index);
					// On the last step the text of the selected node is returned at once.
					if(idx == parts.length - 1) {
						result = nodeText(last);
						return result;
					}
					
					String localRes = extractValues(last, parts, idx + 1);
					if(localRes != null) {
						if(result != null)
							result += localRes;
						else result = localRes;
					}
				}
			}
		}
	  } else {
		  ValueType last = selectChild(node, index);
		  // idx is 0 in this branch, so this tests whether the first step is also the last.
		  if(parts.length == 1) { //last part
				result = nodeText(last);
			  }
			  else {
				String localRes = extractValues(last, parts, idx + 1);
				if(localRes != null) {
					if(result != null)
						result += localRes;
					else result = localRes;
				}
			  }
	  }
	  
	  return result;
  }

/**
 * Picks one child by zero-based index. An empty or "*" index returns node itself, "last()" means
 * size - 1, and "last()-2" subtracts 2, so with 5 children it picks child 2. Indexes at or past
 * size are rejected.
 */
private ValueType selectChild(ValueType node, String index) throws ConnectorException {
	ValueType last = node;
	if(!StringUtils3.isEmpty(index) && !index.equals("*")) {
		int ix = -1;
		if (index.startsWith("last()")) {					
			ix = node.getChildren().size() - 1;
			if(index.length() > 6) {
				try {
					ix = ix - StringUtils3.parseInt(index.substring(7));
				}
				catch(Exception e) {
					throw new ConnectorException("JSON_EXTRACT", "Invalid index value specified.");
				}
			}
		}
		else {
			try {
				ix = StringUtils3.parseInt(index);
			}
			catch(Exception e) {
				throw new ConnectorException("JSON_EXTRACT", "Invalid index value specified.");
			}
		}
		if(ix >= node.getChildren().size())
			throw new ConnectorException("JSON_EXTRACT", "Invalid index value specified.");
		last = node.getChild(ix);
	}
	return last;
}

/**
 * Renders a node as text. A scalar gives its raw value and an object its serialized form. An array
 * of scalars, judged by its first element, gives a comma list such as "1,2,3", while an array of
 * objects gives its serialized form. An empty array gives the empty string, and any other type
 * gives null.
 */
private String nodeText(ValueType last) throws ConnectorException {
		String result = null;
		if(last.getType() == ValueType.VALUE) {
			if(result == null)
				result = "";
			result += last.getValue();
		}
		else if(last.getType() == ValueType.OBJECT) { 
			if(result == null)
				result = "";
			StringBuilder sb = new StringBuilder();
			last.appendTo("", sb, false);
			result += sb.toString();
		}
		else if(last.getType() == ValueType.ARRAY) {
				if(result == null)
					result = "";
				if(last.getChildren().size() > 0){
					if(last.getChild(0).getType() == ValueType.VALUE) {
						for(ValueType t : last.getChildren()) {
							if(result.length() > 0)
								result += ",";
							result += t.getValue();
						}
					}
					else {//array object
						StringBuilder sb = new StringBuilder();
						last.appendTo("", sb, false);
						result += sb.toString();
					}
				}
		}
		else {
			return null;
		}
	return result;
}

/**
 * Parser callback state: the latest scalar text, whether it was quoted, and the tree node being
 * filled.
 */
String currentValue = null;
int currentType = ValueType.UNQUOTED;
ValueType current = null;
public void appendBytes(byte[] bytes)
  {
    appendText(StringUtils3.bytesToString(bytes));
  }

  @Override
  public void appendText(String value)
  {
	  // Surrounding double quotes are removed and recorded as QUOTED so the value type is kept.
	  if(value.charAt(0) == '"' && value.charAt(value.length() - 1) == '"') {
		  currentType = ValueType.QUOTED;
		  value = value.substring(1, value.length() - 1);
	  }
	  else
		  currentType = ValueType.UNQUOTED;
	  currentValue = StringUtils3.unquote(value);
	  
  }

  @Override
  public void appendLine(String line)
  {
	      // An empty line adds an unnamed scalar to current as an array element. "}" climbs from
	      // an object inside an array back to that array, and "]" changes nothing. Any other line
	      // stores the pending value on current and climbs to its parent.
	      try {
			if(StringUtils3.isEmpty(line)) {
				current.addChild(new ValueType(ValueType.VALUE, "", currentValue, currentType));
			}
			else if(line.equals("}")) {
				if(current.getParent() != null && current.getParent().getType() == ValueType.ARRAY)
					current = current.getParent();
			}
			else if(line.equals("}") || line.equals("]")) {
				// do nothing	      
			}
			else {
				current.setValueType(currentType);
				current.setValue(currentValue);
				current = current.getParent();
			}
		} catch (ConnectorException e) {
		}
      
  }

  @Override
  public void writeDebug(String level)
  {
	  try {
	      // The first callback only creates the root object named "json", whatever its level.
	      if(current == null) {
	    	  root = new ValueType(ValueType.OBJECT, "json", "");
	    	  current = root;
	      }
	      else if(level.equals("[")) {
		      	current.setType(ValueType.ARRAY);
	      }
	      else if(level.equals("{")) {
	    	  // Inside an array, "{" starts a new unnamed element object; elsewhere it retypes the
	    	  // current node, which was created as a named value.
	    	  if(current.getType() == ValueType.ARRAY) {
	    		  ValueType t = new ValueType(ValueType.OBJECT);
	    		  t.setParent(current);
	    		  current.addChild(t);
	    		  current = t;
	    	  }
	    	  else {		    	
	    		  current.setType(ValueType.OBJECT);
	    	  }
	      }
	      else {
	    	  // Any other level is a member name. A child is created with the lowercased name and
	    	  // stays current until appendLine climbs back.
	    	  ValueType child = new ValueType(ValueType.VALUE, level.toLowerCase());	    	  
	    	  	child.setParent(current);
	    	  	current.addChild(child);
	    	  	current = child;
	      }
		}
		catch (ConnectorException e) {
		}
  }

  /**
   * The remaining sink callbacks ignore their input; only the methods above build the tree.
   */
  @Override
  public void writeError(String message)
  {
  }

  @Override
  public void flush()
  {
  }

  @Override
  public void reset()
  {
  }
  
  public void writeFooter(String footer)
  {
  }
  
  public void appendLevelText(int level, String text)
  {
  }

  public void writeWarning(String message)
  {
  }

  public void setLevelText(int level, String text)
  {
  }

  public void logEvent(String name, int level, String message)
  {
  }

  public void logLevelText(int level, String text)
  {
  }

  public void logPair(String name, String value)
  {
  }

  public void logFlags(String name, boolean[] flags)
  {
  }

  public void logDetails(String first, String second, String third, String fourth, String fifth, boolean flag)
  {
  }

  public void logCounted(String name, int count, String message)
  {
  }

  public void logBytes(byte[] bytes, String first, String second, String third, boolean[] flags)
  {
  }
}
