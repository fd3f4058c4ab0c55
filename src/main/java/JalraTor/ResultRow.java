/*
 * Declares a row of string attributes reached by path, by path plus index, or by position, with
 * bulk exchange through raw HashMap and Vector types and a structured flag. Every method except
 * resolveName, getAllNames, getNames, setStructured and isStructured declares ConnectorException,
 * so callers must handle it on reads as well as writes.
 */
package JalraTor;

import java.util.HashMap;
import java.util.Vector;

public interface ResultRow {
	
	public String resolveName (String path);
	
	public void putAttribute (String path, String value) throws ConnectorException;
	
	public String getAttribute (String path) throws ConnectorException;
	
	public String getAttributeAt (String path, int index) throws ConnectorException;
	
	public int getAttributeCount (String path) throws ConnectorException;
	
	public String[] getAllNames ();
	
	public String[] getNames (String originalPath);
	
	public void setAttribute (String path, String value) throws ConnectorException;
	
	public void setAttributeAt (String path, String stringValue, int index) throws ConnectorException;
	
	public void setValueAt (int index, String stringValue) throws ConnectorException;
	
	public void setIndexedValueAt (int index, String stringValue, int replace) throws ConnectorException;
	
	public void removeAttribute (String path) throws ConnectorException;
	
	public void copyFrom (ResultRow row) throws ConnectorException;
	
	public void setStructured (boolean flag);
	
	public boolean isStructured ();
	
	/**
	 * The map and list accessors use raw collection types, so element types are not checked at
	 * compile time and callers must cast what they read.
	 */
	public HashMap getAttributeMap () throws ConnectorException;
	
	public void setAttributeMap (HashMap map) throws ConnectorException;
	
	public Vector getAttributeList () throws ConnectorException;
	
	public void setAttributeList (Vector list) throws ConnectorException;
	
	public int indexOfAttribute (String search) throws ConnectorException;
	
	public void appendAttribute (String text, String value) throws ConnectorException;
	
	public void setAttributeValues (String element, Vector list) throws ConnectorException;
	
	public String getNameAt (int index) throws ConnectorException;
	
	public String getValueAt (int index, int offset) throws ConnectorException;
	
	public int getValueCountAt (int index) throws ConnectorException;
	
}
