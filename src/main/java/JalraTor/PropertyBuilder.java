/*
 * Collects key/value pairs through chained set calls. build copies them onto a new row as string
 * attributes, converting non-string values with toString and skipping null values. It then empties
 * the map, so the next build starts from nothing.
 */
package JalraTor;

import java.util.Enumeration;
import java.util.HashMap;

class PropertyBuilder {
		
	protected PropertyBuilder(){
	}
	
	private final HashMap<String,Object> properties = new HashMap<String,Object>();
	
	public PropertyBuilder set(String k, Object v) throws Exception{
		this.properties.put(k, v);
		return this;
	}
	
	public ResultRow build() throws Exception{
		Enumeration  keys = StringUtils3.keys(this.properties);
	
		ResultRow meta = RowBufferFactory.create();
		while(keys.hasMoreElements()){
			String k = (String)keys.nextElement();
			Object v = this.properties.get(k);
			if(v instanceof String){
				meta.setAttribute(k, (String)v);
			}
			else if(v != null){
				meta.setAttribute(k, v.toString());
			}
		}
		
		//clear setting data
		this.properties.clear();
		
		return meta;
	}
}
