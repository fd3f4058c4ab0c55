/*
 * Gives access to bound parameters by name or index, either as NativeBinding handles or as binary
 * streams, plus the Charset in use and a null test on a handle.
 */
package JalraTor;

import java.io.InputStream;
import java.nio.charset.Charset;

/**
 * Interface for retrieving bound parameter information.
 */
public interface BindingAccessor {
	public NativeBinding getBinding(String name) throws java.sql.SQLException;
	public NativeBinding getBinding(int i) throws java.sql.SQLException;
	
	public InputStream getBinaryStream(int i) throws java.sql.SQLException;
	public InputStream getBinaryStream(String parameterName) throws java.sql.SQLException;
	
	public Charset getCharset();
	
	boolean isNull(NativeBinding handle);
	
}
