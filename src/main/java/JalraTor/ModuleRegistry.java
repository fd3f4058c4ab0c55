/*
 * Finds component classes by walking directories and jar files, and sorts each one into one of
 * four lookup tables by the type it extends or implements. Jars also yield connectors.
 * loadComponents either reuses tables already cached as session attributes under the RSSBUS_*
 * keys, or scans and then caches them. scanDirectory and scanJar pass class names to
 * loadComponentClass, which calls registerComponent. Each module is stored under two lowercase
 * keys: its class name and its qualified name.
 */
package JalraTor;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

class ModuleRegistry
{
	public static final String BIN_DIR_KEY         = "bin_dir";
	public static final String ROOT_DIR_KEY        = "root_dir";

	public static final String OPERATIONS_KEY      = "RSSBUS_OPERATIONS";
	public static final String FORMATTERS_KEY      = "RSSBUS_FORMATTERS";
	public static final String ITEM_FORMATTERS_KEY = "RSSBUS_ITEM_FORMATTERS";
	public static final String FEED_FORMATTERS_KEY = "RSSBUS_FEED_FORMATTERS";
	public static final String CONNECTORS_KEY      = "RSSBUS_CONNECTORS";

	/**
	 * Module tables map lowercase names to ModuleInfo, and connectors maps package names to
	 * FileInfo. loadComponents replaces these objects with the session's copies when the session
	 * already holds them.
	 */
	private Hashtable operations = new Hashtable();
	private Hashtable formatters = new Hashtable();
	private Hashtable itemFormatters = new Hashtable();
	private Hashtable feedFormatters = new Hashtable();
	private Hashtable connectors = new Hashtable();

	public ModuleRegistry() {
	}

	public void initialize( RequestContext context )
	{
		loadComponents( context, false );
	}

	public void loadComponents( RequestContext context, boolean isDesktop )
	{
		LogSession session = CurrentContext.getContext();
		if( session != null )
		{
			// Only the operations attribute is tested. When it is present, all five tables are
			// taken from the session, so this registry works on the very table objects the session
			// holds.
			if( session.getAttribute( OPERATIONS_KEY ) != null )
			{
				operations     = (Hashtable)session.getAttribute( OPERATIONS_KEY );
				formatters     = (Hashtable)session.getAttribute( FORMATTERS_KEY );
				itemFormatters = (Hashtable)session.getAttribute( ITEM_FORMATTERS_KEY );
				feedFormatters = (Hashtable)session.getAttribute( FEED_FORMATTERS_KEY );
				connectors     = (Hashtable)session.getAttribute( CONNECTORS_KEY );
			}
			else
			{
				String path = StringUtils3.joinPath( context.getContext().webAppRoot, "WEB-INF" );

				// Only desktop mode scans WEB-INF/lib and then WEB-INF/classes. Otherwise the
				// tables are cached below exactly as they are.
				if( isDesktop )
				{
					scanPackage(StringUtils3.joinPath(path, "lib"), "" );
					scanPackage(StringUtils3.joinPath(path, "classes"), "" );
				}

				// Caching the tables makes the next loadComponents call on this session take the
				// reuse branch above.
				session.setAttribute( OPERATIONS_KEY,      operations );
				session.setAttribute( FORMATTERS_KEY,      formatters );
				session.setAttribute( ITEM_FORMATTERS_KEY, itemFormatters );
				session.setAttribute( FEED_FORMATTERS_KEY, feedFormatters );
				session.setAttribute( CONNECTORS_KEY,      connectors );
			}
		}
		else
		{
			if( isDesktop )
			{
				// With no session, desktop mode scans the directory that holds this class's code
				// source, then the context's root directory. A non-desktop call does nothing.
				File exe = new File( getClass().getProtectionDomain().getCodeSource().getLocation().getFile());
				scanPackage( exe.getParent(), "" );

				scanPackage( context.getContext().rootDir, "" );
			}
		}
	}

	/**
	 * Returns the absolute path of fileName inside webAppRoot/WEB-INF/lib. Nothing checks that the
	 * file exists.
	 */
	public static String getLibPath( RequestContext context, String fileName )
	{
		String lib = StringUtils3.joinPath( StringUtils3.joinPath( context.getContext().webAppRoot, "WEB-INF" ), "lib" );
		return new File(lib, fileName).getAbsolutePath();
	}

	/**
	 * Keys are stored lowercase, so this and the other lookups find only lowercase names. A miss
	 * returns null.
	 */
	public synchronized ModuleInfo getOperation( String name )
	{
		return (ModuleInfo)operations.get( name );
	}

	public synchronized ModuleInfo getFormatter( String name )
	{
		return (ModuleInfo)formatters.get( name );
	}

	public synchronized ModuleInfo getItemFormatter( String name )
	{
		return (ModuleInfo)itemFormatters.get( name );
	}

	public synchronized ModuleInfo getFeedFormatter( String name )
	{
		return (ModuleInfo)feedFormatters.get( name );
	}

	public synchronized FileInfo getConnector( String name )
	{
		return (FileInfo)connectors.get( name );
	}

	/**
	 * The array gets one slot per table entry. A module stored under two different keys therefore
	 * appears twice.
	 */
	public ModuleInfo[] getOperations()
	{
		return toArray( operations );
	}

	public ModuleInfo[] getFormatters()
	{
		return toArray( formatters );
	}

	public ModuleInfo[] getItemFormatters()
	{
		return toArray( itemFormatters );
	}

	public ModuleInfo[] getFeedFormatters()
	{
		return toArray( feedFormatters );
	}

	/**
	 * Holds the lock so the array size and the enumerated values come from the same table state.
	 */
	public synchronized FileInfo[] getConnectors()
	{
		FileInfo[] connectors = new FileInfo[this.connectors.size()];

		int i = 0;
		for( java.util.Enumeration e = this.connectors.elements(); e.hasMoreElements(); i++ )
			connectors[i] = (FileInfo)e.nextElement();

		return connectors;
	}

	public void scanPackage( String dir, String path )
	{
		scanDirectory( new File(dir), path );
	}

	/**
	 * Recurses through dir, building a dotted package prefix from subdirectory names; for example
	 * a/b/C.class under the start directory becomes a.b.C. When listFiles returns null, as for a
	 * missing or unreadable path, the walk ends quietly.
	 */
	public void scanDirectory( File dir, String path )
	{
		File[] files = dir.listFiles();
		if( files == null )
			return;

		for( int i = 0; i < files.length ; i++ )
		{
			if( files[i].isDirectory() )
			{
				String newPath = "";
				if( path.length() > 0 )
					newPath = path + "." + files[i].getName();
				else
					newPath = files[i].getName();

				scanDirectory( files[i], newPath );
			}

			// Scan jar files
			String jar = files[i].getName().toLowerCase();
			// The name tests use the lowercased file name, so RSSBus.JAR matches. Only jars whose
			// names start with rssbus are opened.
			if( jar.endsWith(".jar") && jar.startsWith("rssbus") )
				scanJar( files[i] );
			else
			{
				// Scan class files for components
				if( jar.endsWith( ".class" ))
				{
					String className = files[i].getName();
					// Strips the six-character .class suffix: Foo.class gives Foo, which is
					// prefixed with the package path if there is one.
					String simpleName = className.substring( 0, className.length() - ".class".length() );
					loadComponentClass( path.length() > 0 ? path + "." + simpleName : simpleName, "" );
				}
			}
		}
	}

	/**
	 * Turns each .class entry path into a dotted name (com/x/Op.class becomes com.x.Op) and loads
	 * it, tagged with the jar's file name. Any failure, including failure to open the jar,
	 * silently abandons the rest of the jar.
	 */
	public void scanJar( File jar )
	{
		try
		{
			JarFile jarFile = new JarFile( jar.getAbsolutePath() );

			int i = 0;
			for( Enumeration e = jarFile.entries(); e.hasMoreElements(); i++ )
			{
				ZipEntry entry = (ZipEntry)e.nextElement();
				String className = entry.getName().replace( '/', '.' );
				if( className.endsWith( ".class" ))
				{
					className = className.substring( 0, className.length() - ".class".length() );
					Class componentClass = loadComponentClass( className, jar.getName() );
					if( componentClass == Transformer.class )
					{
						// registerComponent returns the category class, so this identity test
						// means the class was registered as an operation. Its package becomes a
						// connector only once, and the first jar seen keeps it.
						String connName = FileInfo.getPackageName( className );
						if( !connectors.containsKey( connName ))
							registerConnector( connName, jar );
					}
				}
			}
		}
		catch( Throwable t )
		{
		}
	}

	/**
	 * Class.forName resolves the name through this class's loader and initializes the class.
	 * Interfaces, unknown names and any loading or initialization error return null and register
	 * nothing.
	 */
	public Class loadComponentClass( String className, String jarName )
	{
		try
		{
			Class componentClass = Class.forName( className );
			if( componentClass.isInterface() )
				return null;

			return registerComponent( componentClass, jarName );
		}
		catch( Throwable t )
		{
		}
		return null;
	}

	/**
	 * Categories are tested in a fixed order, so a class assignable to several of Transformer,
	 * SqlNameMapper, ItemFormatter and ScalarFunction is registered only under the first. A class
	 * that matches none returns null.
	 */
	public Class registerComponent( Class componentClass, String jarName )
	{
		Class result = null;

		Class    operationClass = Transformer.class;
		Class    formatterClass = SqlNameMapper.class;
		Class itemFormatterClass = ItemFormatter.class;
		Class feedFormatterClass = ScalarFunction.class;

		if( operationClass.isAssignableFrom( componentClass ) )
		{
			registerOperation( componentClass, jarName );
			result = operationClass;
		}
		else if( formatterClass.isAssignableFrom( componentClass ))
		{
			registerFormatter( componentClass, jarName );
			result = formatterClass;
		}
		else if( itemFormatterClass.isAssignableFrom( componentClass ))
		{
			registerItemFormatter( componentClass, jarName );
			result = itemFormatterClass;
		}
		else if( feedFormatterClass.isAssignableFrom( componentClass ))
		{
			registerFeedFormatter( componentClass, jarName );
			result = feedFormatterClass;
		}

		return result;
	}

	private synchronized void registerOperation( Class componentClass, String jarName )
	{
		// Each register method passes its own tag, 1 to 4, in the order operation, formatter, item
		// formatter, feed formatter.
		ModuleInfo module = new ModuleInfo( componentClass, jarName, 1 );
		// Both lowercase keys point to one ModuleInfo. A later class with an equal key overwrites
		// only that key's entry.
		operations.put( module.getClassName().toLowerCase(), module );
		operations.put( module.getQualifiedName().toLowerCase(), module );
	}

	private synchronized void registerFormatter( Class componentClass, String jarName )
	{
		ModuleInfo module = new ModuleInfo( componentClass, jarName, 2 );
		formatters.put( module.getClassName().toLowerCase(), module );
		formatters.put( module.getQualifiedName().toLowerCase(), module );
	}

	private synchronized void registerItemFormatter( Class componentClass, String jarName )
	{
		ModuleInfo module = new ModuleInfo( componentClass, jarName, 3 );
		itemFormatters.put( module.getClassName().toLowerCase(), module );
		itemFormatters.put( module.getQualifiedName().toLowerCase(), module );
	}

	private synchronized void registerFeedFormatter( Class componentClass, String jarName )
	{
		ModuleInfo module = new ModuleInfo( componentClass, jarName, 4 );
		feedFormatters.put( module.getClassName().toLowerCase(), module );
		feedFormatters.put( module.getQualifiedName().toLowerCase(), module );
	}

	private synchronized void registerConnector( String connName, File jarFile )
	{
		FileInfo file = new FileInfo( connName, jarFile );
		// Keyed by file.getName() as it is, not lowercased like the module tables.
		connectors.put (file.getName(), file );
	}

	private synchronized ModuleInfo[] toArray( Hashtable table )
	{
		ModuleInfo[] modules = new ModuleInfo[table.size()];
		int i = 0;
		for( java.util.Enumeration e = table.elements(); e.hasMoreElements(); i++ )
			modules[i] = (ModuleInfo)e.nextElement();
		return modules;
	}
}
