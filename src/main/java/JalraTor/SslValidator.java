package JalraTor;

import cdata.sql.ILogger;

public class SslValidator implements ContentProcessor
{
	public static final SslValidator instance = new SslValidator();
	
	private SslValidator()
	{
	}

	@Override
	public void validateCertificate(ILogger logger, byte[] certData, Object config, boolean[] outIsValid)
	{
		// Always reports failure through the out parameter, so every certificate is rejected here,
		// whatever certData or config hold.
		outIsValid[0] = false;
		logger.log(1, LogCategory.SSL, "Cannot validate SSL connection due to configuration error. See the log for details.");			
	}
	
	@Override
	public boolean isEnabled()
	{
		// Returns true, so callers route certificates here, which then always fail.
		return true;
	}
}
