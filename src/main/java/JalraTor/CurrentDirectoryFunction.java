/*
 * Returns the process's current working directory as a canonical path, with describe() supplying
 * the function's info markup.
 */
package JalraTor;

import java.io.File;
import java.io.IOException;

public class CurrentDirectoryFunction implements SqlNameMapper {

	@Override
	public String describe() {
		return "<rsb:info title='[rss:attr | getcwd()]' desc='Returns the current working directory.'><ns prefix='Path'           " +
				"name='http://www.formatters.example/formatters/path' /><output desc='The current working directory.'/></rsb:info>";
	}

	@Override
	public String format2(String[] inputs, String[] outputs) throws ConnectorException {
		try {
			// Canonicalizing "." resolves it against the working directory; an I/O failure is
			// wrapped in a ConnectorException that names this class.
			return new File(".").getCanonicalPath();
		} catch(IOException e) {
			throw new ConnectorException(StringUtils3.getClassName(this), "Could not get current directory: " + StringUtils3.getMessage(e));
		}
	}
	
}
