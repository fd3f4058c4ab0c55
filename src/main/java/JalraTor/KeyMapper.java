/*
 * Copies attribute values from one row item into another according to a textual map, as a
 * configurable node that can also be compiled to code. The node constructor reads the from, to and
 * map specs. On execute, mapRows evaluates them against the request context and parses the map
 * string into name pairs, reusing the parse between calls. It then copies each source attribute's
 * values into numbered target attributes through mapColumns. A pair containing * copies every
 * matching source attribute and must be the only pair handled.
 */
package JalraTor;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class KeyMapper implements CompilableNode {
    static final OperatorDef KEYWORD_NAMES = new OperatorDef("map", "rsb:map", "api:map", "arc:map");

// Variables
  private String name = null;
  private FormatterParser fromSource, toTarget;
  private FormatterParser mapSpec;
  Hashtable mappings = null;
  String mapString = null;
  private XmlNode config;

// Constructors
  public KeyMapper(XmlNode node) throws ConfigurationException {
    this.config = node;
    this.name = KEYWORD_NAMES.buildKey(this.config);
    int count=0;
    // Names are matched loosely: from, or any name starting with in, sets the source, and to, or
    // any name starting with out, sets the target. Any other attribute name is a configuration
    // error.
    for(Enumeration e=config.attributes.elements(); e.hasMoreElements(); ) {
      XmlAttribute item = (XmlAttribute)e.nextElement();
      String key = item.getName();
      String value = item.getValue();
      if (key.equals("from")||key.startsWith("in"))
	fromSource = new FormatterParser(value, config);
      else if (key.equals("to")||key.startsWith("out"))
	toTarget = new FormatterParser(value, config);
      else if (key.equals("map"))
	mapSpec = new FormatterParser(value, config);
      else
	throw new ConfigurationException(getName(),
				  "Unknown attribute \""+key+"\".",
				  config);
      count++;
    }
    if (fromSource==null|toTarget==null|mapSpec==null)
      throw new ConfigurationException(getName(),
				"The \"from\", \"to\" and \"map\" attributes must be specified.",
				config);
  }

// Methods
  @Override
  public String getName() { return name; }

  /**
   * Copies every value of the source attribute named from into target as to#1, to#2 and so on. For
   * values [x, y] under b with to=a, it sets a#1=x and a#2=y. A missing attribute copies nothing.
   */
  private static void mapColumns(String from, String to, RowKey source, RowKey target) throws ConnectorException {
    Vector columnNames = source.getValues(from, true);
    if (columnNames == null)
      return;
    for(int i=0; i < columnNames.size(); i++)
      target.setValue(to+"#"+(i+1), (String)columnNames.elementAt(i));
  }
  @Override
  public void execute(RequestContext settings) throws ConnectorException {
    // The location, when known, is set before enter() so errors reported by onError() point at this node;
    // leave() runs even when the mapping throws.
    if (config != null)
      settings.setLocation(config.location);
    settings.enter(this);
    try {
      mapRows(this, settings);
    }
    catch(ConnectorException e) {
      settings.onError(this, e);
      throw e;
    } finally {
      settings.exit(this);
    }
  }

  public static void mapRows(KeyMapper mapper, RequestContext settings)
    throws ConnectorException {
    RowKey source = settings.findItem(mapper.fromSource.evaluate(settings));
    if (source == null)
      throw new ConfigurationException(mapper.getName(),
				"The input item "+mapper.fromSource.evaluate(settings)
				+" could not be found.",
				mapper.config);
    RowKey target = settings.getOrCreateItem(mapper.toTarget.evaluate(settings));
    // The parsed table is rebuilt on the first call and on every call where mapSpec.isFormatted()
    // returns true; otherwise the earlier parse is reused.
    if ((mapper.mapString==null)||(mapper.mapSpec.isFormatted())) {
      mapper.mapString = mapper.mapSpec.evaluate(settings);
      mapper.mappings = new Hashtable();
      String priorName = null;
      String name = "";
      int NAME=1, VALUE=2;
      int thisMode=NAME;
      // Tokens are runs of letters, digits and : @ # _ *, or a - that is not followed by >; every
      // other character ends a token. Tokens alternate left and right, so "a -> b, c -> d" yields
      // a->b and c->d, with the arrow's characters acting as separators.
      for(int i=0; i < mapper.mapString.length(); i++) {
	char ch = mapper.mapString.charAt(i);
	if (((ch>='A')&&(ch<='Z'))||
	    ((ch>='a')&&(ch<='z'))||
	    ((ch>='0')&&(ch<='9'))||
	    (ch==':')||
	    (ch=='@')||
	    (ch=='#')||
	    (ch=='_')||
	    (ch=='*')||
	    (ch=='-'&&(i+1)<mapper.mapString.length()&&
	     mapper.mapString.charAt(i+1)!='>'))
	  name = name + ch;
	else {
	  if (!name.equals("")) {
	    if (thisMode==NAME) {
	      priorName = name.toString();
	      thisMode=VALUE; name="";
	    } else {
	      thisMode=NAME;
	      mapper.mappings.put(priorName, name);
	      name="";
	    }
	  } // end if
	} // end else
      } // end for
      // The last token must be a right side. Both "a -> b c", which ends on a lone left token, and
      // "a ->", which has no right side, are rejected.
      if (!name.equals("")) {
	if (thisMode==VALUE) {
	  mapper.mappings.put(priorName, name);
	} else {
	  throw new ConfigurationException(mapper.getName(),
				    "Invalid map string.",
				    mapper.config);
	}
      } else {
	if (thisMode==VALUE) {
	  throw new ConfigurationException(mapper.getName(),
				    "Invalid map string.",
				    mapper.config);
	}
      } // end if
    } // end if
    // Once a wildcard pair has been handled, meeting any further pair throws.
    boolean one2Many = false;
    for(Enumeration e=mapper.mappings.keys(); e.hasMoreElements(); ) {
      if (one2Many)
	throw new ConfigurationException(mapper.getName(),
				  "The map can have only one mapping if an aggregate map (foo:* -> bar:*) is used.",
				  mapper.config);
      String from = (String)e.nextElement();
      String to = (String)mapper.mappings.get(from);
      int wildFrom = from.indexOf('*');
      int wildTo = to.indexOf('*');
      // For a wildcard right side, matchNames selects the source attributes it matches. Each one
      // is copied to the left prefix plus the matched name's tail from the right's * position:
      // with out:* -> in:*, the source attribute in:name is written to out:name#1.
      if (wildTo != -1) {
	one2Many=true;
	if (wildFrom == -1)
	  throw new ConfigurationException(mapper.getName(),
				    "If the source maps to more than one attribute, the destination cannot be a single attribute.",
				    mapper.config);
	  Vector columnNames = source.matchNames(to);
	  for(int i=0; i < columnNames.size(); i++) {
	    String targetFrom = ""
	      + from.substring(0, wildFrom);
	    String targetTo = (String)columnNames.elementAt(i);
	    mapColumns(targetTo,
		       targetFrom + targetTo.substring(wildTo),
		       source, target);
	  } // end for
      } else {
	// A plain pair reads the right-hand name from the source and writes the left-hand name into
	// the target.
	mapColumns(to, from, source, target);
      } // end if
    } // end for
  } // end mapRows

  @Override
  public void compile(SourceBuilder b) throws ConnectorException {
    if (b instanceof CodeBuilder)
      emitSql((CodeBuilder)b);
    else
      b.unsupported(getName());
  }
  /**
   * Writes the node's configuration when present, then one statement that builds a keyword object
   * from the name and the three parsers and runs it with the context.
   */
  private void emitSql(CodeBuilder b) throws ConnectorException {
    if (config != null)
      b.appendValue(config).newLine();
    b.append("RSBMapKeyWord.Exec(");
    b.appendNew("RSBMapKeyWord", getName(),
	fromSource, toTarget, mapSpec).append(", ");
    b.appendContext().append(")").endStatement();
  }

  /**
   * A null spec leaves its parser null, and nothing checks that all three specs are given. config
   * stays null, so execute sets no location and emitSql writes no configuration.
   */
  public KeyMapper(String name, String fromSpec, String toSpec,
		   String mapSpec)
    throws ConfigurationException {
    this.name = name;
    fromSource = fromSpec == null ? null : new FormatterParser(fromSpec, (XmlNode)null);
    toTarget = toSpec == null ? null : new FormatterParser(toSpec, (XmlNode)null);
    this.mapSpec = mapSpec == null ? null : new FormatterParser(mapSpec, (XmlNode)null);
  }

}
