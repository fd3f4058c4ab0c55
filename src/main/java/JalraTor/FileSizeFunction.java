/*
 * SQL function FILESIZE that takes one path argument, normalizes it and returns the byte length of
 * the regular file at that path as a long.
 */
package JalraTor;

import cdata.sql.FunctionEvaluationContext;

import java.io.File;

public class FileSizeFunction extends BaseFunction
{		
	public FileSizeFunction()
	{
		super("FILESIZE", -5, 1, 1);
	}
		
	@Override
	public Object evaluate(FunctionEvaluationContext context, Object[] args) throws Exception 
	{
		checkArgCount(args);
		
		String path = sharedUtils.getValueAsString(args[0], null);			
		// An empty path, a File that cannot be built, a missing path and a directory all raise the
		// same invalid-URI error; the empty case fills the placeholder with "".
		if(StringUtils3.isEmpty(path))
			throw ErrorFactory4.create("Function", "The URI is invalid '{0}'.", new Object[] { "" });

		// normalize the path
		path = StringUtils3.normalizePath(path);

		File f = null;
		try
		{
			f = new File(path);
		}
		catch(Exception ex)
		{
			throw ErrorFactory4.create("Function", "The URI is invalid '{0}'.", new Object[] { path });
		}
		
		if (!f.exists() || !f.isFile()) 
			throw ErrorFactory4.create("Function", "The URI is invalid '{0}'.", new Object[] { path });
		
		return f.length();
		
	}	
}
