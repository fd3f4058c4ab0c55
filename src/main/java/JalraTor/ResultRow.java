package JalraTor;

import java.util.HashMap;
import java.util.Vector;

/**
 * A row abstraction addressed by path or by position; most accessors may throw ConnectorException.
 */
public interface ResultRow {
	
	public String getValue (String path);
	
	public void setValue (String path, String value) throws ConnectorException;
	
	public String getText (String path) throws ConnectorException;
	
	public String getValue (String path, int index) throws ConnectorException;
	
	public int getCount (String path) throws ConnectorException;
	
	public String[] getKeys ();
	
	public String[] getNames (String originalPath);
	
	public void setText (String path, String value) throws ConnectorException;
	
	public void putValue (String path, String stringValue, int index) throws ConnectorException;
	
	public void putValue (int index, String stringValue) throws ConnectorException;
	
	public void putValue (int index, String stringValue, int replace) throws ConnectorException;
	
	public void removeKey (String path) throws ConnectorException;
	
	public void addRow (ResultRow row) throws ConnectorException;
	
	public void setFlag (boolean flag);
	
	public boolean isFlag ();
	
	/**
	 * Exposes the row as raw, untyped collections.
	 */
	public HashMap getMap () throws ConnectorException;
	
	public void setMap (HashMap map) throws ConnectorException;
	
	public Vector getList () throws ConnectorException;
	
	public void setList (Vector list) throws ConnectorException;
	
	public int indexOf (String search) throws ConnectorException;
	
	public void setPair (String text, String value) throws ConnectorException;
	
	public void setVector (String element, Vector list) throws ConnectorException;
	
	public String getAt (int index) throws ConnectorException;
	
	public String getAt (int index, int offset) throws ConnectorException;
	
	public int getIntAt (int index) throws ConnectorException;
	
}
