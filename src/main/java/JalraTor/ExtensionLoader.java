/*
 * Finds operation, formatter, function and compiled-script extensions in the request's extension
 * registry, and creates instances of them through their no-argument constructors. The typed load
 * methods call loadExtension, which tries several name forms and returns null when nothing
 * matches; each wrapper turns that null into a ConnectorException naming the missing item.
 * loadFunction instead resolves a Method and keeps it in a static cache, guarded by LOCK and
 * shared by all instances. The optional logger records failures before they are rethrown or turned
 * into null.
 */
package JalraTor;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Hashtable;

public class ExtensionLoader
{
	
	/**
	 * These three prefixes are the same strings that loadExtension hard-codes when it builds
	 * formatter lookup names.
	 */
	public static final String ITEM_FORMATTERS_PREFIX = "rssbus.itemformatters.";

	public static final String FORMATTERS_PREFIX = "rssbus.formatters.";

	public static final String FEED_FORMATTERS_PREFIX = "rssbus.feedformatters.";

	/**
	 * Type codes passed to the registry's find method; loadFunction and loadCompiledScript pass
	 * the literals 1 and 5, which equal OPERATION_TYPE and SCRIPT_TYPE.
	 */
	public static final int ITEM_FORMATTER_TYPE = 3;

	public static final int OPERATION_TYPE = 1;

	public static final int FORMATTER_TYPE = 2;

	public static final int SCRIPT_TYPE = 5;
	
	public static final int FEED_FORMATTER_TYPE = 4;

	private static final Object LOCK = new Object();

	/**
	 * Maps the keys built in loadFunction to Method objects; entries are only ever added, so the
	 * cache grows with each distinct key for the life of the class.
	 */
	private static final Hashtable methodCache = new Hashtable();

	private BridgeLogger logger = null;

	/**
	 * Calls the class's no-argument constructor. A class without an accessible one fails with the
	 * declared exceptions, which the callers wrap in a ConnectorException.
	 */
	public static Object instantiate(Class extensionClass) throws InstantiationException, IllegalAccessException
	{
		return extensionClass.newInstance();
	}

	public ExtensionLoader()
	{
	}

	public ExtensionLoader(String rootCaVersion, boolean enabled, BridgeLogger logger)
	{
		this.logger = logger;
	}

	/**
	 * Loads and initializes the class with this class's loader; a missing class is logged and
	 * yields null instead of an exception.
	 */
	Class loadClass(String className)
	{
		try
		{
			return Class.forName(className, true, this.getClass().getClassLoader());
		}
		catch (ClassNotFoundException ex)
		{
			if (logger != null)
			{
				logger.logException("Error while looking up extension class", ex);
			}
			return null;
		}
	}

	/**
	 * Each typed loader casts the instance to its expected interface, so a registry entry of
	 * another class fails with ClassCastException rather than ConnectorException.
	 */
	public ScalarFunction loadFeedFormatter(String formatterName, RequestContext context) throws ConnectorException
	{
		ScalarFunction scalarFunction = (ScalarFunction) this.loadExtension(formatterName, FEED_FORMATTER_TYPE, context);
		if (scalarFunction == null)
		{
			throw new ConnectorException("rsb:load_formatter", "The formatter \'" + formatterName + "\' could not be found.");
		}
		else
		{
			return scalarFunction;
		}
	}

	public SqlNameMapper loadFormatter(String formatterName, RequestContext context) throws ConnectorException
	{
		SqlNameMapper sqlNameMapper = (SqlNameMapper) this.loadExtension(formatterName, FORMATTER_TYPE, context);
		if (sqlNameMapper == null)
		{
			throw new ConnectorException("rsb:load_formatter", "The formatter \'" + formatterName + "\' could not be found.");
		}
		else
		{
			return sqlNameMapper;
		}
	}

	public ItemFormatter loadItemFormatter(String formatterName, RequestContext context) throws ConnectorException
	{
		ItemFormatter itemFormatter = (ItemFormatter) this.loadExtension(formatterName, ITEM_FORMATTER_TYPE, context);
		if (itemFormatter == null)
		{
			throw new ConnectorException("rsb:load_formatter", "The formatter \'" + formatterName + "\' could not be found.");
		}
		else
		{
			return itemFormatter;
		}
	}

	public Transformer loadOperation(String operationName, RequestContext context) throws ConnectorException
	{
		Transformer operation = (Transformer) this.loadExtension(operationName, OPERATION_TYPE, context);
		if (operation == null)
		{
			throw new ConnectorException("rsb:load_operation", "The operation \'" + operationName + "\' could not be found.");
		}
		else
		{
			return operation;
		}
	}

	/**
	 * Looks the name up exactly as given, without the prefixed or lowercased variants that
	 * loadExtension tries.
	 */
	public FeedSource loadCompiledScript(String formatterName, RequestContext context) throws ConnectorException
	{
		ExtensionEntry extensionEntry = context.getExtensionRegistry().find(formatterName, 5);
		if (extensionEntry != null && extensionEntry.extensionClass != null)
		{
			try
			{
				return (FeedSource) ExtensionLoader.instantiate(extensionEntry.extensionClass);
			}
			catch (Exception ex)
			{
				if (logger != null)
				{
					logger.logException("Error while instantiating compiled script object", ex);
				}
				// Only the original exception's message is carried into the new error text.
				throw new ConnectorException("rsb:load_compiled_script", "Unable to instantiate class " + formatterName + ". " + ex.getMessage());
			}
		}
		else
		{
			throw new ConnectorException("rsb:load_compiled_script", "The compiled script type \'" + formatterName + "\' could not be found.");
		}
	}

	/**
	 * The key includes the parameter types, so overloads with the same name and count are cached
	 * as separate entries.
	 */
	public Method loadFunction(String functionName, String functionDescription, String[] parameterTypes, RequestContext context) throws ConnectorException
	{
		// Cache key: type, function, number of parameters and parameter types
		String cacheKey = functionName + "." + functionDescription + ":" + (parameterTypes == null ? 0 : parameterTypes.length) + ":" + Arrays.toString(parameterTypes);
		// Example: function math, description abs and types {int} give the key math.abs:1:[int],
		// and null types give math.abs:0:null. The lock covers only the cache read and write, not
		// the registry lookup.
		synchronized (LOCK)
		{
			if (methodCache.containsKey(cacheKey))
			{
				return (Method) methodCache.get(cacheKey);
			}
		}

		ExtensionEntry extensionEntry = context.getExtensionRegistry().find(functionName, 1);
		if (extensionEntry != null && extensionEntry.extensionClass != null)
		{
			// A missing method reports the function description, while a missing type reports the
			// function name.
			Method method = extensionEntry.findMethod(functionDescription, parameterTypes);
			if (method == null)
			{
				throw new ConnectorException("rsb:load_function", "The function \'" + functionDescription + "\' could not be found.");
			}
			else
			{
				synchronized (LOCK)
				{
					methodCache.put(cacheKey, method);
					return method;
				}
			}
		}
		else
		{
			throw new ConnectorException("rsb:load_function", "The function type \'" + functionName + "\' could not be found.");
		}
	}

	Object loadExtension(String extensionName, int extensionType, RequestContext context) throws ConnectorException
	{
		ExtensionRegistry registry = context.getExtensionRegistry();
		// toOpsClass may return null, and then the name is used unchanged; only the non-formatter
		// branch below uses this resolved name.
		String resolvedName = FormatterUtils.toOpsClass(extensionName);
		if (resolvedName == null)
		{
			resolvedName = extensionName;
		}

		ExtensionEntry extensionEntry = null;

		// extensionEntry is still null here, so the null checks run in order until one lookup
		// succeeds, and the first match wins.
		if (extensionEntry == null && (extensionType == FORMATTER_TYPE || extensionType == ITEM_FORMATTER_TYPE || extensionType == FEED_FORMATTER_TYPE))
		{
			String prefix = "";
			if (extensionType == FORMATTER_TYPE)
			{
				prefix = "rssbus.formatters.";
			}
			else if (extensionType == ITEM_FORMATTER_TYPE)
			{
				prefix = "rssbus.itemformatters.";
			}
			else if (extensionType == FEED_FORMATTER_TYPE)
			{
				prefix = "rssbus.feedformatters.";
			}

			if (extensionEntry == null)
			{
				// Example for a formatter named Csv: the lookups try rssbus.formatters.csv, then
				// rssbus.formatters.Csv, then plain Csv, each with type 2.
				extensionEntry = registry.find(prefix + extensionName.toLowerCase(), extensionType);
			}

			if (extensionEntry == null)
			{
				extensionEntry = registry.find(prefix + extensionName, extensionType);
			}

			if (extensionEntry == null)
			{
				extensionEntry = registry.find(extensionName, extensionType);
			}
		}
		else
		{
			if (extensionEntry == null)
			{
				// Other types try rssbus. plus the resolved name first, then the resolved name on
				// its own.
				extensionEntry = registry.find("rssbus." + resolvedName, extensionType);
			}

			if (extensionEntry == null)
			{
				extensionEntry = registry.find(resolvedName, extensionType);
			}
		}

		try
		{
			// A found entry with a null class is treated like no entry and yields null; an
			// instantiation failure is logged and rethrown under rsb:load_operation, whatever the
			// extension type.
			return extensionEntry != null && extensionEntry.extensionClass != null ? ExtensionLoader.instantiate(extensionEntry.extensionClass) : null;
		}
		catch (Exception ex)
		{
			if (logger != null)
			{
				logger.logException("Error while instantiating operation/formatter object", ex);
			}

			throw new ConnectorException("rsb:load_operation", "Unable to instantiate class " + extensionName + ". " + ex.getMessage());
		}
	}
}
