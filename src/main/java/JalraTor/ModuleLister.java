/*
 * Lists modules and the metadata from their jar manifests, writing a set of output fields per
 * module into the operation context. With no assembly input it loads the module registry and does
 * one of two things. It lists every connector sorted by name, or, when only an operation filter is
 * given, it lists the connector of the first matching operation. With an assembly it lists that
 * single library under the name external. Every candidate passes through addModule, which applies
 * the connector filter and reads the manifest.
 */
package JalraTor;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

public class ModuleLister
  implements Transformer
{
  /**
   * Both filters start as the wildcard and are overwritten from the context at the start of each
   * execute call, so addModule sees the current request's values.
   */
  private String operationFilter = "*";
  private String connectorFilter = "*";

  public String getDescription()
  {
    return "<rsb:info desc='Lists all available modules or reads modules information from a specified assembly.' treatas='list'><ns prefix='rsb' name='http://www.vendor.example/ns?RsbOps/v2/'/><input name=connector desc='To select the connector to be listed based on name.' default='*'/><input name=operation desc='To select the modules based on an operation name.' default='*'/><input name=assembly desc='The assembly to read the module information from.'/><input name=listinfo desc='To optionally list the info of the connector.' def='false' values='false, true'/><output name=connector desc='The name of the module.'/><output name=library desc='The name of the library that contains the module.'/><output name=description desc='The description of the module.'/><output name=title desc='The title of the module.'/><output name=company desc='The company that authored the module.'/><output name=product desc='The name of the product.'/><output name=copyright desc='The copyright of the module.'/><output name=version desc='The version of the module.'/><output name=info desc='The info of the connector.'/><output name=date desc='The creation date of the module.'/><output name=keywords desc='Keywords that describe the utility of the connector.'/></rsb:info>";
  }

  public void execute(OperationContext context)
    throws ConnectorException
  {
    this.connectorFilter = context.getStringValue("connector");
    this.operationFilter = context.getStringValue("operation");
    String assembly = context.getStringValue("assembly");
    ValueParser.parseBoolean(context.getStringValue("listinfo"));

    RequestContext rx = ((ExecutionContext2)context).getRequestContext();
    try
    {
      if (assembly == null) {
        ModuleRegistry registry = new ModuleRegistry();

        registry.loadComponents(rx, true);
        // The per-operation search runs only when the operation filter is set and the connector
        // filter is left at the wildcard.
        if ((this.operationFilter.equals("*")) || (!(this.connectorFilter.equals("*"))))
        {
          FileInfo[] connectors = registry.getConnectors();
          Arrays.sort(connectors, new ModuleComparator());
          for (int i = 0; i < connectors.length; ++i)
            addModule(context, connectors[i].getName(), new File(connectors[i].getPath()));
        }
        else {
          ModuleInfo[] operations = registry.getOperations();
          for (int i = 0; i < operations.length; ++i) {
            ModuleInfo op = operations[i];
            // An operation matches if the filter fits its qualified name, its class name, or its
            // class name checked against rssbus. plus the filter.
            if ((!(WildcardMatcher.matchesWildcard(op.getQualifiedName(), this.operationFilter))) && 
              (!(WildcardMatcher.matchesWildcard(op.getClassName(), this.operationFilter))) && 
              (!(WildcardMatcher.matchesWildcard(op.getClassName(), "rssbus." + this.operationFilter))))
            {
              continue;
            }
            FileInfo info = registry.getConnector(op.getSimpleName());
            if (info != null)
            {
              addModule(context, info.getName(), new File(info.getPath()));

              // Stops after the first matching operation whose connector is registered; matching
              // operations without a connector are passed over.
              return; } 
          }
        }
      } else { String libPath = ModuleRegistry.getLibPath(rx, assembly);
        addModule(context, "external", new File(libPath));
      }
    }
    catch (IOException ex)
    {
      // I/O failures from the registry or from reading a jar become a ConnectorException carrying
      // the original message.
      throw new ConnectorException("rsbListConnectors", "The operation could not be completed: " + ex.getMessage());
    }
  }

  private void addModule(OperationContext context, String name, File file) throws IOException, ConnectorException
  {
    // A module is kept if its name fits the connector filter, or if it equals, ignoring case,
    // rssbus. plus the filter or that plus ops. With filter foo, the name RSSBus.FooOps is kept.
    if ((!(StringUtils3.matches(this.connectorFilter, name))) && (!(name.toLowerCase().equals("rssbus." + this.connectorFilter.toLowerCase()))) && (!(name.toLowerCase().equals("rssbus." + this.connectorFilter.toLowerCase() + "ops"))))
      return;
    if (name.equals("anonymous")) {
      return;
    }
    // The jar is closed right after its manifest is read, and only the attributes are used
    // afterwards.
    JarFile jar = new JarFile(file.getAbsolutePath());
    Attributes atts;
    try {
      atts = jar.getManifest().getMainAttributes();
    } finally {
      jar.close();
    }

    context.removeKey("rsb");
    context.putString("library", file.getName());
    context.putString("connector", name);

    // Output names map to manifest attributes; Title comes from Specification-Title and Version
    // from Implementation-Version.
    context.putString("Company", atts.getValue("Company"));
    context.putString("Configuration", atts.getValue("Configuration"));
    context.putString("Copyright", atts.getValue("Copyright"));
    context.putString("Description", atts.getValue("Description"));
    context.putString("Product", atts.getValue("Product"));
    context.putString("Title", atts.getValue("Specification-Title"));
    context.putString("Version", atts.getValue("Implementation-Version"));

    // A missing Keywords attribute is written as an empty string rather than null.
    String keywords = atts.getValue("Keywords");
    if (keywords == null) {
      keywords = "";
    }
    context.putString("keywords", keywords);

    context.setString("Module:" + name, "");
  }

  /**
   * Walks the jar entries and turns each .class path into a dotted class name, which it loads with
   * Class.forName. It reports true at the first class assignable to Transformer. Any throwable,
   * such as a class that cannot load, ends the scan and returns false.
   */
  private boolean isConnectorJar(JarFile file) {
    Class connectorInterface = Transformer.class;
    boolean result = false;
    try
    {
      Enumeration en = file.entries();
      while (en.hasMoreElements()) {
        ZipEntry entry = (ZipEntry)en.nextElement();
        String name = entry.getName().replace('/', '.');
        if ((name.endsWith(".class")) && 
          (connectorInterface.isAssignableFrom(Class.forName(name.substring(0, name.length() - ".class".length())))))
        {
          result = true;
          break;
        }
      }
    }
    catch (Throwable ex)
    {
    }

    return result;
  }

  class ModuleComparator
    implements Comparator
  {
    ModuleComparator()
    {
    }

    /**
     * Orders entries by name with String.compareTo, so the sort is case-sensitive.
     */
    public int compare(Object o1, Object o2)
    {
      FileInfo f1 = (FileInfo)o1;
      FileInfo f2 = (FileInfo)o2;

      return f1.getName().compareTo(f2.getName());
    }
  }
}
