/*
 * Holds a procedure's name, description and ordered input parameters, filled by addParameter or
 * built from metadata rows by fromMetadata. The index-based getters return null or false for an
 * out-of-range index instead of throwing. toDisplayName turns camel-case names into spaced labels
 * for both the procedure and its parameters.
 */
package JalraTor;

import java.util.ArrayList;
import java.util.HashMap;

class ProcedureInfo {

	private String procedureName;
	private String procedureDescription;
	private  ArrayList<ProcedureParameter> parameterList = new ArrayList<ProcedureParameter>();

	
	public ProcedureInfo(String procedureName, String procedureDescription) {
		this.procedureName = procedureName;
		this.procedureDescription = procedureDescription;
	}
	
	public String getProcedureName() {
		return this.procedureName;
	}
	
	public String getProcedureDescription() {
		return this.procedureDescription;
	}
	
	public int getParameterCount() {
		return this.parameterList.size();
	}
	
	public String getParameterName(int i) {
		if(i > -1 && i < this.parameterList.size()) {
			return this.parameterList.get(i).name;
		} else {
			return null;
		}
	}
	
	public String getParameterLabel(int i) {
		if(i > -1 && i < this.parameterList.size()) {
			return ProcedureInfo.toDisplayName(this.parameterList.get(i).name);
		} else {
			return null;
		}
	}
	
	/**
	 * Splits the comma list and trims each entry, so "a, b ,c" gives a, b, c. The result is null
	 * when there is no list or the index is out of range.
	 */
	public String[] getParameterAllowedValues(int i) {
		if(i > -1 && i < this.parameterList.size()) {
			String v = this.parameterList.get(i).values;
			if(v != null) {
				String[] av = v.split(",");
				ArrayList<String> vl = new ArrayList<String>();
				for(String s : av) {
					vl.add(s.trim());
				}
				return vl.toArray(new String[0]);
			}
		}
		return null;
	}
	
	public String getParameterDefault(int i) {
		if(i > -1 && i < this.parameterList.size()) {
			return this.parameterList.get(i).defaultValue;
		} else {
			return null;
		}
	}
	
	public String getParameterDescription(int i) {
		if(i > -1 && i < this.parameterList.size()) {
			return this.parameterList.get(i).description;
		} else {
			return null;
		}
	}
	
	/**
	 * Out-of-range indices read as neither required nor streamable.
	 */
	public boolean isParameterRequired(int i) {
		if (i > -1 && i < this.parameterList.size()) {
			return this.parameterList.get(i).required;
		} else {
			return false;
		}
	}
    public boolean isParameterStreamable(int i) {
        if (i > -1 && i < this.parameterList.size()) {
            return this.parameterList.get(i).streamable;
        } else {
            return false;
        }
    }

    public String getParameterDataType(int i) {
        if (i > -1 && i < this.parameterList.size()) {
            return this.parameterList.get(i).dataType;
        } else {
            return null;
        }
    }
	@Override
	public String toString() {
		return ProcedureInfo.toDisplayName(this.procedureName);
	}

	/**
	 * Parameters keep insertion order, which defines the index every getter uses, and duplicate
	 * names are not checked.
	 */
	public void addParameter(String name, String values, String defaultValue, String description, boolean required, String dataType, boolean streamable) {
		ProcedureParameter p = new ProcedureParameter();
		p.name = name;
		p.values = values;
		p.defaultValue = defaultValue;
		p.description = description;
		p.required = required;
		p.dataType = dataType;
		p.streamable = streamable;
		this.parameterList.add(p);
	}
	
	/*
	 * Builds a ProcedureInfo from the procedure parameter metadata rows. Only input parameters
	 * other than iterator@key are added. Returns the created ProcedureInfo.
	 */
	public static ProcedureInfo fromMetadata(HashMap<String, Object>[] rows) {
        // Null or empty input gives null rather than a ProcedureInfo with no parameters.
        if(rows == null || rows.length == 0)
            return null;
        
        ProcedureInfo i = null;
        for(HashMap<String, Object> r : rows) {
            String c = (String) r.get("CatalogName");
            String s = (String) r.get("SchemaName");
            String procedureName = (String) r.get("ProcedureName"); 
           
            // The name and description come from the first row only, and later rows only add
            // parameters.
            if(i == null) {
                i = new ProcedureInfo(procedureName, (String)r.get("ProcedureDescription"));
            }
            
            String col = (String) r.get("ColumnName");
            String defaultValue = (String) r.get("Default");
            String values = (String) r.get("Values");
            // Each row must hold IsRequired and SupportsStreams as non-null Booleans and Direction
            // as a non-null Integer for these casts to unbox.
            boolean required = (Boolean) r.get("IsRequired");
            String description = (String) r.get("Description");
            String dataType = (String) r.get("DataTypeName");
            boolean streamable = (Boolean) r.get("SupportsStreams");
            int direction = (Integer) r.get("Direction");
            // Only rows with direction 1 whose column is not iterator@key (ignoring case) become
            // parameters. If every row is filtered out, the result still exists with zero
            // parameters.
            if(!col.equalsIgnoreCase("iterator@key") && direction == 1)
            	i.addParameter(col, values, defaultValue, description, required, dataType, streamable);
        }
        return i;
        
    }
	
	/**
	 * Puts a space before each uppercase letter that is followed by a lowercase one, then trims
	 * the result. "MaxRowCount" becomes "Max Row Count" and "HTTPServer" becomes "HTTP Server",
	 * while null or empty input gives null.
	 */
	public static String toDisplayName(String s) {
		if (s == null || s.isEmpty())
			return null;
		
		StringBuilder sb = new StringBuilder();
		for (int i=0;i<s.length();++i) {
			char ch = s.charAt(i);
			boolean nextLower = i < s.length()-1 && Character.isLowerCase(s.charAt(i+1));
			if (Character.isUpperCase(ch) && (nextLower))
			{
				sb.append(" ");
			}
			sb.append(ch);
		}
		return sb.toString().trim();
	}
}
