package JalraTor;

/**
 * A command-line parser.
 */
public class CommandLineParser 
{

	/** The results of the parsing. */
	private ContentTypeRegistry result;

	/** The possible options. */
	private CommandOptions options;

	/**
	 * Parse the specified command-line arguments for the specified possible options.
	 * 
	 * @param options
	 *            the possible option.
	 * @param args
	 *            the command-line arguments to parse.
	 * @return the results of the parsing.
	 * @exception ConnectorException
	 *                if the parsing failed.
	 */
	public ContentTypeRegistry parse(CommandOptions options, String [] args) throws ConnectorException
	{
		// Reset all options before parsing.
		for (CommandParameter p : options.getParameters())
			p.reset();

		this.options = options;
		this.result = new ContentTypeRegistry();

		// We may be called with a null array, so just replace it with the empty array to make
		// parsing easier.
		if (args == null)
			args = new String[0];

		String arg, cl;
		CommandParameter arp;
		for (int i = 0; i < args.length; i++)
		{
			arg = args[i];

			// Only arguments starting with a dash are options.
			if (arg.startsWith("--")
					|| arg.startsWith("-"))
			{
				cl = arg;
				if (!options.hasOption(cl))
					throw new ConnectorException("CommandLineParser",
							StringUtils3.format(OptionMessages.unrecognizedOptionMessage,
									new String []
									{ cl }));
				arp = this.options.getOption(cl);
				if (arp.takesArgument())
				{
					String s = null;
					if (i < args.length - 1)
						s = args[i + 1];
					// The next token is taken as the value unless it is itself a known option, so
					// "-x -5" gives "-5" to -x when -5 is not an option.
					if (s != null && (!(s.startsWith("--") ||
                          s.startsWith("-")) || !options.hasOption(s)))
					{
						arp.addValue(ArgumentDecoder.decode(s));
						i++;
					}
					else if (!arp.isArgumentOptional())
						throw new ConnectorException("CommandLineParser",
								StringUtils3.format(OptionMessages.missingArgumentMessage,
										new String []
										{ cl }));
				}
				// An option given twice is added to the result twice.
				result.addEntry(arp);
			}
		}

		// Next, check whether any required option is missing.
		for (CommandParameter p : this.options.getParameters()) 
		{
			// A required option counts as missing only when it collected no values, so a required
			// flag that takes no argument always fails here.
			if (p.isRequired() && 0 == p.getValues().size())
				throw new ConnectorException("CommandLineParser", 
						StringUtils3.format(OptionMessages.missingArgumentMessage, 
										new String []{
											p.getName()}));
		}

		// Successfully parsed the command line!
		return result;
	}

}
