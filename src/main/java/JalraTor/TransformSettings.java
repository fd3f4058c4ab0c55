/*
 * Holds the options for an XML transform and for progress reporting, and runs the transform when a
 * configuration request sets Transform. processConfig is the entry point: TransformOptions stores
 * a type[,options[,configuration]] spec, and a later Transform request splits that spec, maps the
 * type to a canonicalization name and runs the supplied text through a TransformPipe, returning
 * its output. resetDefaults registers the object as its own MllpListener, so progress callbacks
 * update the stored position and progress and then reach the onProgress and onWarning hooks, which
 * do nothing unless overridden. Several listener accessors read and write the settings fields
 * under the interface's own names.
 */
package JalraTor;

class TransformSettings extends XmlStreamWriter implements MllpListener
{

	public boolean isPreserveWhitespace()
	{
		return preserveWhitespace;
	}

	public void setPreserveWhitespace(final boolean preserveWhitespace)
	{
		this.preserveWhitespace = preserveWhitespace;
	}

	public boolean isNormalizeLineEndings()
	{
		return normalizeLineEndings;
	}

	public void setNormalizeLineEndings(final boolean normalizeLineEndings)
	{
		this.normalizeLineEndings = normalizeLineEndings;
	}

	@Override
	public boolean isCompressed()
	{
		// isCompressed answers with the readFromProgressEvent flag, and processConfig uses it to
		// answer a ReadFromProgressEvent query.
		return readFromProgressEvent;
	}

	public void setReadFromProgressEvent(final boolean readFromProgressEvent)
	{
		this.readFromProgressEvent = readFromProgressEvent;
	}

	@Override
	public boolean isEncrypted()
	{
		// isEncrypted answers with the writeToProgressEvent flag, and processConfig uses it to
		// answer a WriteToProgressEvent query.
		return writeToProgressEvent;
	}

	public void setWriteToProgressEvent(final boolean writeToProgressEvent)
	{
		this.writeToProgressEvent = writeToProgressEvent;
	}

	@Override
	public boolean isVerified()
	{
		return stopOnError;
	}

	@Override
	public void setCompressed(final boolean stopOnError)
	{
		this.stopOnError = stopOnError;
	}

	@Override
	public boolean isEnabled()
	{
		return stripComments;
	}

	@Override
	public void setEnabled(final boolean stripComments)
	{
		this.stripComments = stripComments;
	}


	@Override
	public int getBlockSize()
	{
		// getBlockSize returns the log level, and processConfig uses it to answer a LogLevel
		// query.
		return logLevel;
	}

	public void setLogLevel(final int logLevel)
	{
		this.logLevel = logLevel;
	}

	@Override
	public long getElapsedTime()
	{
		return streamPosition;
	}

	@Override
	public void setTimeoutMillis(final long streamPosition)
	{
		this.streamPosition = streamPosition;
	}

	@Override
	public int getPort()
	{
		return progressMin;
	}

	@Override
	public void setPort(final int progressMin)
	{
		this.progressMin = progressMin;
	}


	@Override
	public int getMaxRetries()
	{
		return progressMax;
	}

	@Override
	public void setMaxRetries(final int progressMax)
	{
		this.progressMax = progressMax;
	}

	@Override
	public void setAddress(final String address, final int level)
	{
		// Messages at or below the log level reach onWarning. With the default level 1, levels 0
		// and 1 pass and level 2 is dropped.
		if (level <= logLevel)
			onWarning(address);
	}

	public void onWarning(final String message)
	{
	}

	@Override
	public void onBlockProgress(final long streamPosition, final int progressMin, final int progressMax, final int percentProgress, final int blockSize, final boolean[] canceled)
	{
		this.streamPosition = streamPosition;
		this.progressMin = progressMin;
		this.progressMax = progressMax;
		// The percentage is scaled into the min..max span, multiplying before dividing so integer
		// division truncates only once. For example, min 10, max 60 and 40 percent give 10 +
		// 50*40/100 = 30.
		currentProgress = this.progressMin + ((this.progressMax - this.progressMin) * percentProgress / 100);
		onProgress(this.streamPosition, currentProgress, blockSize, canceled);
	}

	@Override
	public void onStatusUpdate(final int progressValue, final int maxValue, final boolean[] retCancel)
	{
		// A status update replaces the progress outright and hands maxValue to onProgress in the
		// block size slot, together with the last stored stream position.
		currentProgress = progressValue;
		onProgress(streamPosition, currentProgress, maxValue, retCancel);
	}

	@Override
	public void onChunkStatus(final long streamPosition, final int blockSize, final boolean[] canceled)
	{
		// Chunk status keeps the last computed progress and does not store the new stream position
		// in the field.
		onProgress(streamPosition, currentProgress, blockSize, canceled);
	}

	public void onProgress(final long streamPosition, final int progressValue, final int blockSize, final boolean[] retCancel)
	{
	}

	@Override
	public void setUserName(final String value)
	{
		// The user name is kept as the pending chunk, which logInput also prints as the input XML.
		addPendingChunk(value);
	}

	@Override
	public String getUserName()
	{
		return getPendingChunk();
	}

	@Override
	public void setPassword(final String value)
	{
		addFileName(value);
	}

	protected void logInput()
	{
		try
		{
			// A stream with bytes waiting takes priority, and then neither the file name nor the
			// pending text is logged.
			if (inputStream != null && inputStream.available() > 0)
			{
				log("Input source is a stream. There are " + inputStream.available() + " available bytes.");
				return;
			}
		}
		catch (final Exception ex)
		{
			// Ignore errors reading from the stream.
		}

		// An empty file name falls through to the pending chunk text. If both are empty, nothing
		// is logged.
		if (textLength(getOutputFileName()) > 0)
		{
			log(concat("Input file is: ", getOutputFileName()));
		}
		else if (textLength(getPendingChunk()) > 0)
		{
			log("Input XML is:");
			log(getPendingChunk());
			log("End of Input XML.");
		}
	}

	/**
	 * Gives the canonicalization name that the pipe takes for a type written as a name in any
	 * case or as the method's URI; any other type is passed on as written.
	 */
	private void resolveTransformType(final String type, final TextBuffer result)
	{
		final String[][] methods = DigestAlgorithmUtil.CANONICALIZATION_METHODS;
		result.setValue(type);
		// There is no break, so when several rows match, the last one wins. When none match, the
		// type stays as written.
		for (int i = 0; i < methods.length; i++)
		{
			if (methods[i][0].equalsIgnoreCase(type) || methods[i][1].equals(type))
				result.setValue(methods[i][0]);
		}
	}

	private void runTransform(final String name, final String type, final String options, final String configuration, final TextBuffer result)
	{
		transformText(name, type, options, configuration, result);
	}

	public void transformText(final String data, final String type, final String options, final String configuration, final TextBuffer result)
	{
		boolean oneTime;
		final TransformPipe pipe;

		// Short text without markup is passed as initial data, anything else is fed as input.
		oneTime = textLength(data) < 256 && indexOf(data, "<", 0) < 0;
		pipe = new TransformPipe();
		pipe.addXmlTransform(type, options, preserveWhitespace, normalizeLineEndings, configuration);
		if (oneTime)
			pipe.setInitialData(data);
		else
			pipe.feedInput(data, true);
		result.setValue(pipe.getOutput());
	}


	/**
	 * Preserve whitespace
	 */
	protected boolean preserveWhitespace;

	/**
	 * Normalize Line endings.
	 */
	protected boolean normalizeLineEndings;

	/**
	 * Read data from progress event.
	 */
	protected boolean readFromProgressEvent;

	/**
	 * Write data to progress event.
	 */
	protected boolean writeToProgressEvent;

	protected boolean stripComments;

	protected boolean stopOnError;

	/**
	 * The logging level.
	 */
	protected int logLevel;

	/**
	 * The most recent stream position from progress event.
	 */
	protected long streamPosition;

	/**
	 * Current progress from progress event.
	 */
	protected int currentProgress;

	/**
	 * The Transform setting's form, type[,options[,configuration]].
	 */
	protected TextBuffer transformOptions = new TextBuffer();

	/**
	 * The output of the last transform.
	 */
	protected TextBuffer transformResult = new TextBuffer();

	/**
	 * Minimum progress from progress event.
	 */
	protected int progressMin;

	/**
	 * Maximum progress from progress event.
	 */
	protected int progressMax;

	/**
	 * This method resets the settings to the default values.
	 *
	 * @throws ProtocolException
	 *           If there is a problem resetting defaults.
	 */
	@Override
	public void resetDefaults()
	{
		super.resetDefaults();

		preserveWhitespace = false;
		normalizeLineEndings = true;
		readFromProgressEvent = false;
		writeToProgressEvent = false;
		stripComments = false;
		stopOnError = false;
		logLevel = 1;
		streamPosition = 0;
		currentProgress = 0;
		progressMin = 0;
		progressMax = 0;
		// This registration is what routes the progress callbacks above back to this object.
		// transformOptions and transformResult are not reset here and keep their values.
		setListener((MllpListener) this);
	}

	public void initialize()
	{
	}

	private void parseTransformSpec(final TextBuffer type, final TextBuffer options, final TextBuffer configuration)
	{
		final StringList parts = new StringList();

		// configuration is not cleared, so callers pass a fresh buffer, as processConfig does.
		type.clear();
		options.clear();
		// For example, "T,o,c" gives type T, options o and configuration c. A spec with no options
		// leaves options empty, and any fields after the third are ignored.
		split(transformOptions.getValue(), ",", parts);
		if (parts.size() == 0)
			throw new ProtocolException(602, "Transform type must not be empty");
		type.setValue(parts.getItem(0));
		if (parts.size() > 1)
			options.setValue(parts.getItem(1));
		if (parts.size() > 2)
			configuration.setValue(parts.getItem(2));
	}

	/**
	 * Constructor.
	 */
	public TransformSettings(final Object log, final Object debugLog)
	{
		super(log, debugLog);
		try
		{
			// The constructor swallows a ProtocolException from resetDefaults.
			resetDefaults();
		}
		catch (final ProtocolException ex)
		{
			// Ignored.
		}
	}

	@Override
	protected String processConfig(final PropertyReader reader) throws ProtocolException
	{
		TextBuffer type;
		TextBuffer options;
		TextBuffer configuration;

		// A Transform request uses the spec stored by an earlier TransformOptions request. A
		// Transform query matches no branch here and goes to the superclass.
		if (reader.isProperty("Transform") && !reader.isQuery())
		{
			type = new TextBuffer();
			options = new TextBuffer();
			configuration = new TextBuffer();
			parseTransformSpec(type, options, configuration);
			// This second check catches an empty first field when the split still yields parts.
			if (type.length() == 0)
				throw new ProtocolException(602, "Transform type must not be empty");

			resolveTransformType(type.getValue(), type);
			// The property value itself is the text to transform, and the output is kept in
			// transformResult as well as returned.
			runTransform(reader.getValue(), type.getValue(), options.getValue(), configuration.getValue(), transformResult);
			return transformResult.getValue();
		}
		else if (reader.isProperty("TransformOptions"))
		{
			if (reader.isQuery())
				return transformOptions.getValue();
			transformOptions.setValue(reader.getValue());
			// Setting TransformOptions only stores the spec; nothing runs until Transform is set.
			return "";
		}

		else if (reader.isProperty("LogLevel"))
		{
			if (reader.isQuery())
				return "" + getBlockSize();
			setLogLevel(reader.getIntValue());
		}
		else if (reader.isProperty("PreserveWhitespace"))
		{
			if (reader.isQuery())
				return "" + isPreserveWhitespace();
			setPreserveWhitespace(reader.getBooleanValue());
		}
		else if (reader.isProperty("NormalizeLineEndings"))
		{
			if (reader.isQuery())
				return "" + isNormalizeLineEndings();
			setNormalizeLineEndings(reader.getBooleanValue());
		}
		else if (reader.isProperty("ReadFromProgressEvent"))
		{
			if (reader.isQuery())
				return "" + isCompressed();
			setReadFromProgressEvent(reader.getBooleanValue());
		}
		else if (reader.isProperty("WriteToProgressEvent"))
		{
			if (reader.isQuery())
				return "" + isEncrypted();
			setWriteToProgressEvent(reader.getBooleanValue());
		}
		else
			return super.processConfig(reader);
		// Each successful set in the branches above ends here and returns an empty string, while
		// queries return the current value as text.
		return "";
	}
}
