/*
 * Facade over a ConnectionSettingsCore that holds all the connection settings: name, title,
 * catalog, schema, server credentials, and lists of attributes, atom attributes, elements and
 * named values. Every accessor delegates to the core object. The checked ProtocolException is
 * turned into an unchecked ChannelException, so callers need no throws clauses. The class also
 * serves as the core's MetadataListener2. Each metadata callback is relayed to one fixed log
 * method of an optional EventListener2, and is dropped when no listener is set.
 */
package JalraTor;

import java.io.InputStream;
import java.io.OutputStream;

public class ConnectionSettings5 implements MetadataListener2 {
	
  /**
   * Created once in the constructor, which passes this wrapper in as the first argument. All
   * settings state lives here rather than in the wrapper.
   */
  private ConnectionSettingsCore settings = null;
  
  /**
   * May be null, and may be replaced at any time through setListener. Each callback checks it at
   * call time, so a new listener receives only later events.
   */
  private EventListener2 listener = null;
	
  /**
   * No listener, and the core receives this wrapper as its second argument too.
   */
  public ConnectionSettings5() {
    this(null);
  }
  
  public ConnectionSettings5(EventListener2 l) {
    this(l, null);
  }
 
  /**
   * temp is handed to the core as its second argument. When temp is null, this wrapper is used
   * instead.
   */
  public ConnectionSettings5(EventListener2 l, Object temp) {
    listener = l;
    
    try {
      settings = new ConnectionSettingsCore(this, (temp == null) ? this : temp);
      
      // The initializing flag is raised while the defaults below are applied. It is lowered after
      // the try block, so it is reset even when a default setter fails.
      settings.initializing = true;
      // The defaults set the object inactive and enabled, case-insensitive, trimming values, with
      // every text field set to the empty string.
      settings.setActive(false);
      settings.setEnabled(true);
      settings.setName("");
      settings.setTitle("");
      settings.setCatalog("");
      settings.setSchema("");
      settings.setCaseSensitive(false);
      settings.setTrimValues(true);
      settings.setTemplate("");
      settings.setServer("");
      settings.setUser("");
      settings.setPassword("");
      // A ProtocolException from any default setter is swallowed, and the defaults after it are
      // skipped. Example: if setTitle throws, catalog through port keep whatever the core
      // constructor gave them.
      settings.setPort("");
    } catch (ProtocolException ex) {}
    
    settings.initializing = false;
  }
  
  public void setListener(EventListener2 l) {
    listener = l;
  }
  
  public boolean isEnabled() {
    return settings.isEnabled();
  }
  
  /**
   * The same pattern is used by every setter below: the core call is made, and a ProtocolException
   * is rethrown wrapped in a ChannelException.
   */
  public void setEnabled(boolean value) {
    try {
      settings.setEnabled(value);
    } catch (ProtocolException ex) {
      throw new ChannelException(ex);
    }
  }
  
  public String getName() {
    return settings.getName();
  }
  
  public void setName(String value) {
    try {
      settings.setName(value);
    } catch (ProtocolException ex) {
      throw new ChannelException(ex);
    }
  }
  
  public String getTitle() {
    return settings.getTitle();
  }
  
  public void setTitle(String value) {
    try {
      settings.setTitle(value);
    } catch (ProtocolException ex) {
      throw new ChannelException(ex);
    }
  }
  
  /**
   * Indexes are passed straight to the underlying list with no range check here, so a valid index
   * runs from 0 to getAttributeCount() minus 1.
   */
  public void removeAttribute(int index) {
    settings.getAttributes().removeElementAt(index);
  }
  
  public void clearAttributes() {
    settings.getAttributes().clear();
  }
  
  /**
   * Appends a blank entry at the end. Fill it through setAttributeName and setAttributeValue with
   * index getAttributeCount() minus 1.
   */
  public void addAttribute() {
    settings.getAttributes().add(new XmlAttribute2());
  }
  
  public void addAttribute(String name, String value) {
    settings.getAttributes().add(new XmlAttribute2(name, value));
  }
  
  public int getAttributeCount() {
    return settings.getAttributes().size();
  }
  
  public String getAttributeName(int index) {
    // The cast relies on the list holding only XmlAttribute2 entries, which are the only type this
    // class adds to it.
    return ((XmlAttribute2)settings.getAttributes().elementAt(index)).getName();
  }
  
  public void setAttributeName(int index, String value) {
    try {
      ((XmlAttribute2)settings.getAttributes().elementAt(index)).setName(value);
    } catch (ProtocolException ex) {
      throw new ChannelException(ex);
    }
  }
  
  public String getAttributeValue(int index) {
    return ((XmlAttribute2)settings.getAttributes().elementAt(index)).getValue();
  }
  
  public void setAttributeValue(int index, String value) {
    try {
      ((XmlAttribute2)settings.getAttributes().elementAt(index)).setValue(value);
    } catch (ProtocolException ex) {
      throw new ChannelException(ex);
    }
  }
  
  public String getCatalog() {
    return settings.getCatalog();
  }
  
  public void setCatalog(String value) {
    try {
      settings.setCatalog(value);
    } catch (ProtocolException ex) {
      throw new ChannelException(ex);
    }
  }
  
  public String getSchema() {
    return settings.getSchema();
  }
  
  public void setSchema(String value) {
    try {
      settings.setSchema(value);
    } catch (ProtocolException ex) {
      throw new ChannelException(ex);
    }
  }
  
  public boolean isCaseSensitive() {
    return settings.isCaseSensitive();
  }
  
  public void setCaseSensitive(boolean value) {
    try {
      settings.setCaseSensitive(value);
    } catch (ProtocolException ex) {
      throw new ChannelException(ex);
    }
  }
  
  public boolean isTrimValues() {
    return settings.isTrimValues();
  }
  
  public void setTrimValues(boolean value) {
    try {
      settings.setTrimValues(value);
    } catch (ProtocolException ex) {
      throw new ChannelException(ex);
    }
  }
  
  /**
   * Atom attributes can only be removed, cleared or added blank here, and only getters exist for
   * their fields.
   */
  public void removeAtomAttribute(int index) {
    settings.getAtomAttributes().removeElementAt(index);
  }
  
  public void clearAtomAttributes() {
    settings.getAtomAttributes().clear();
  }
  
  public void addAtomAttribute() {
    settings.getAtomAttributes().add(new AtomAttribute());
  }
  
  public int getAtomAttributeCount() {
    return settings.getAtomAttributes().size();
  }
  
  public String getAtomRel(int index) {
    return ((AtomAttribute)settings.getAtomAttributes().elementAt(index)).getRel();
  }
  
  public String getAtomHref(int index) {
    return ((AtomAttribute)settings.getAtomAttributes().elementAt(index)).getHref();
  }
  
  public String getAtomType(int index) {
    return ((AtomAttribute)settings.getAtomAttributes().elementAt(index)).getType();
  }
  
  public String getAtomTitle(int index) {
    return ((AtomAttribute)settings.getAtomAttributes().elementAt(index)).getTitle();
  }
  
  public void removeElement(int index) {
    settings.getElements().removeElementAt(index);
  }
  
  public void clearElements() {
    settings.getElements().clear();
  }
  
  /**
   * Elements, like atom attributes, can only be added blank through this class, and their fields
   * are read-only here.
   */
  public void addElement() {
    settings.getElements().add(new XmlElement());
  }
  
  public int getElementCount() {
    return settings.getElements().size();
  }
  
  public String getElementName(int index) {
    return ((XmlElement)settings.getElements().elementAt(index)).getName();
  }
  
  public String getElementPrefix(int index) {
    return ((XmlElement)settings.getElements().elementAt(index)).getPrefix();
  }
  
  public String getElementUri(int index) {
    return ((XmlElement)settings.getElements().elementAt(index)).getUri();
  }
  
  public String getElementText(int index) {
    return ((XmlElement)settings.getElements().elementAt(index)).getText();
  }
  
  public void removeNamedValue(int index) {
    settings.getNamedValues().removeElementAt(index);
  }
  
  public void clearNamedValues() {
    settings.getNamedValues().clear();
  }
  
  public void addNamedValue() {
    settings.getNamedValues().add(new NamedValue3());
  }
  
  /**
   * The single string goes to the NamedValue3 constructor. The name can be set afterwards with
   * setNamedValueName.
   */
  public void addNamedValue(String value) {
    settings.getNamedValues().add(new NamedValue3(value));
  }
  
  public int getNamedValueCount() {
    return settings.getNamedValues().size();
  }
  
  public String getNamedValueName(int index) {
    return ((NamedValue3)settings.getNamedValues().elementAt(index)).getName();
  }
  
  public void setNamedValueName(int index, String value) {
    try {
      ((NamedValue3)settings.getNamedValues().elementAt(index)).setName(value);
    } catch (ProtocolException ex) {
      throw new ChannelException(ex);
    }
  }
  
  public String getTemplate() {
    return settings.getTemplate();
  }
  
  public void setTemplate(String value) {
    try {
      settings.setTemplate(value);
    } catch (ProtocolException ex) {
      throw new ChannelException(ex);
    }
  }
  
  /**
   * The cast picks the ExtensionSetting overload of setExtension for the null argument.
   */
  public void clearExtension() {
    try {
      settings.setExtension((ExtensionSetting)null);
    } catch (ProtocolException ex) {
      throw new ChannelException(ex);
    }
  }
  
  /**
   * Replaces the extension with a default-constructed ExtensionSetting, while setExtension builds
   * one from a name, value and enabled flag.
   */
  public void resetExtension() {
    try {
      settings.setExtension(new ExtensionSetting());
    } catch (ProtocolException ex) {
      throw new ChannelException(ex);
    }
  }
  
  public void setExtension(String name, String value, boolean enabled) {
    try {
      settings.setExtension(new ExtensionSetting(name, value, enabled));
    } catch (ProtocolException ex) {
      throw new ChannelException(ex);
    }
  }
  
  /**
   * The extension accessors work on whatever object getExtension() currently returns, and the
   * setters change that object in place rather than replacing it.
   */
  public String getExtensionName() {
    return settings.getExtension().getName();
  }
  
  public void setExtensionName(String value) {
    try {
      settings.getExtension().setName(value);
    } catch (ProtocolException ex) {
      throw new ChannelException(ex);
    }
  }
  
  public boolean isExtensionEnabled() {
    return settings.getExtension().isEnabled();
  }
  
  public void setExtensionEnabled(boolean value) {
    try {
      settings.getExtension().setEnabled(value);
    } catch (ProtocolException ex) {
      throw new ChannelException(ex);
    }
  }
  
  public String getExtensionValue() {
    return settings.getExtension().getValue();
  }
  
  public void setExtensionValue(String value) {
    try {
      settings.getExtension().setValue(value);
    } catch (ProtocolException ex) {
      throw new ChannelException(ex);
    }
  }
  
  public String getServer() {
    return settings.getServer();
  }
  
  public void setServer(String value) {
    try {
      settings.setServer(value);
    } catch (ProtocolException ex) {
      throw new ChannelException(ex);
    }
  }
  
  public String getPassword() {
    return settings.getPassword();
  }
  
  public void setPassword(String value) {
    try {
      settings.setPassword(value);
    } catch (ProtocolException ex) {
      throw new ChannelException(ex);
    }
  }
  
  public String getUser() {
    return settings.getUser();
  }
  
  public void setUser(String value) {
    try {
      settings.setUser(value);
    } catch (ProtocolException ex) {
      throw new ChannelException(ex);
    }
  }
  
  public String getPort() {
    return settings.getPort();
  }
  
  public void setPort(String value) {
    try {
      settings.setPort(value);
    } catch (ProtocolException ex) {
      throw new ChannelException(ex);
    }
  }
  
  /**
   * Database and charset are read-only through this class.
   */
  public String getDatabase() {
    return settings.getDatabase();
  }
  
  public String getCharset() {
    return settings.getCharset();
  }
  
  public void reset() {
    try {
      settings.reset();
    } catch (ProtocolException ex) {
      throw new ChannelException(ex);
    }
  }
  
  public void clear() {
    try {
      settings.clear();
    } catch (ProtocolException ex) {
      throw new ChannelException(ex);
    }
  }
  
  /**
   * resolveValue, formatValue and isValid return the core's result directly, and only wrap a
   * failure.
   */
  public String resolveValue(String value) {
    try {
      return settings.resolveValue(value);
    } catch (ProtocolException ex) {
      throw new ChannelException(ex);
    }
  }
  
  public String formatValue(String value) {
    try {
      return settings.formatValue(value);
    } catch (ProtocolException ex) {
      throw new ChannelException(ex);
    }
  }
  
  public boolean isValid(String value) {
    try {
      return settings.isValid(value);
    } catch (ProtocolException ex) {
      throw new ChannelException(ex);
    }
  }
  
  public void addValue(String value) {
    try {
      settings.addValue(value);
    } catch (ProtocolException ex) {
      throw new ChannelException(ex);
    }
  }
  
  public void removeValue(String value) {
    try {
      settings.removeValue(value);
    } catch (ProtocolException ex) {
      throw new ChannelException(ex);
    }
  }
  
  public void flush() {
    try {
      settings.flush();
    } catch (ProtocolException ex) {
      throw new ChannelException(ex);
    }
  }
  
  public void addOption(String name, String value, String flags) {
    try {
      settings.addOption(name, value, flags);
    } catch (ProtocolException ex) {
      throw new ChannelException(ex);
    }
  }
  
  /**
   * setKey and setSecret only forward their values to the core; this class keeps no copy.
   */
  public void setKey(String value) {
    try {
      settings.setKey(value);
    } catch (ProtocolException ex) {
      throw new ChannelException(ex);
    }
  }
  
  public void setSecret(String value) {
    try {
      settings.setSecret(value);
    } catch (ProtocolException ex) {
      throw new ChannelException(ex);
    }
  }
  
  public void updateOption(String name, String value, String flags) {
    try {
      settings.updateOption(name, value, flags);
    } catch (ProtocolException ex) {
      throw new ChannelException(ex);
    }
  }

  public void setPath(String value) {
    try {
      settings.setPath(value);
    } catch (ProtocolException ex) {
      throw new ChannelException(ex);
    }
  }
  
  public void setUrl(String value) {
    try {
      settings.setUrl(value);
    } catch (ProtocolException ex) {
      throw new ChannelException(ex);
    }
  }
  
  public void setAuthority(String value) {
    try {
      settings.setAuthority(value);
    } catch (ProtocolException ex) {
      throw new ChannelException(ex);
    }
  }
  
  public void clearOptions() {
    try {
      settings.clearOptions();
    } catch (ProtocolException ex) {
      throw new ChannelException(ex);
    }
  }
  
  public void clearFlags() {
    try {
      settings.clearFlags();
    } catch (ProtocolException ex) {
      throw new ChannelException(ex);
    }
  }
  
  public void clearAliases() {
    try {
      settings.clearAliases();
    } catch (ProtocolException ex) {
      throw new ChannelException(ex);
    }
  }
  
  public void reload() {
    try {
      settings.reload();
    } catch (ProtocolException ex) {
      throw new ChannelException(ex);
    }
  }
  
  public void setLanguage(String language) {
    try {
      settings.setLanguage(language);
    } catch (ProtocolException ex) {
      throw new ChannelException(ex);
    }
  }
  
  /**
   * The stream is handed to the core as is; this class neither opens nor closes it.
   */
  public void load(InputStream is) {
    try {
      settings.load(is);
    } catch (ProtocolException ex) {
      throw new ChannelException(ex);
    }
  }
  
  public void save(OutputStream os) {
    try {
      settings.save(os);
    } catch (ProtocolException ex) {
      throw new ChannelException(ex);
    }
  }
  
  public void addSetting(String key, String value) {
    try {
      settings.addSetting(key, value);
    } catch (ProtocolException ex) {
      throw new ChannelException(ex);
    }
  }
 
  public boolean hasSetting(String key) {
    try {
      return settings.hasSetting(key);
    } catch (ProtocolException ex) {
      throw new ChannelException(ex);
    }
  }
  
  /**
   * The null check lets close run even when the core object was never assigned.
   */
  public void close() {
    try {
      if (settings != null) {
        settings.close();
      }
    } catch (ProtocolException ex) {
      throw new ChannelException(ex);
    }
  }
  
  /**
   * The callbacks map one to one onto listener methods: beginTable to logInfo, endTable to
   * logWarning, addColumn to logConnection, dropTable to logError, and setValue to logLevel.
   */
  @Override
  public void beginTable(String name) {
    if (listener != null) {
      listener.logInfo(name);
    }
  }

  @Override
  public void endTable(String name) {
    if (listener != null) {
      listener.logWarning(name);
    }
  }

  @Override
  public void addColumn(String name, String type, String size, boolean nullable) {
    if (listener != null) {
      listener.logConnection(name, type, size, nullable);
    }
  }

  @Override
  public void dropTable(String tableName) {
    if (listener != null) {
      listener.logError(tableName);
    }
  }
  
  @Override
  public void setValue(int index, String value) {
    if (listener != null) {
      listener.logLevel(index, value);
    }
  }

  /**
   * The remaining callbacks map as follows: setValues to logList, renameTable to logDebug,
   * truncateTable to logTrace, createIndex to logFatal, addReference to logPair, updateColumn to
   * logDetail, and removeReference to logNamedValue.
   */
  @Override
  public void setValues(String section, String[] values) {
    if (listener != null) {
      listener.logList(section, values);
    }
  }
  
  @Override
  public void renameTable(String tableName) {
    if (listener != null) {
      listener.logDebug(tableName);
    }
  }
  
  @Override
  public void truncateTable(String tableName) {
    if (listener != null) {
      listener.logTrace(tableName);
    }
  }

  @Override
  public void createIndex(String indexName) {
    if (listener != null) {
      listener.logFatal(indexName);
    }
  }
  
  @Override
  public void addReference(String tableName, String referenceName) {
    if (listener != null) {
      listener.logPair(tableName, referenceName);
    }
  }
  
  @Override
  public void updateColumn(String column, String oldName, String newName, boolean nullable) {
    if (listener != null) {
      listener.logDetail(column, oldName, newName, nullable);
    }
  }
  
  @Override
  public void removeReference(String referenceName, String tableName) {
    if (listener != null) {
      listener.logNamedValue(referenceName, tableName);
    }
  }

  /**
   * This is not one of the listener callbacks. It is a public entry point that forwards the
   * message unchanged to the listener's logMessage.
   */
  public void logMessage(String message) {
    if (listener != null) {
      listener.logMessage(message);
    }
  }

}
