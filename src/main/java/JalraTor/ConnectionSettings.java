/*
 * Holds a connection's options in one mutable object: text options sit in TextBuffer holders owned
 * by the instance, and the others in primitive fields. The constructor allocates all sixteen
 * holders and then calls reset, so a new instance and a reset one hold the same defaults. Getters
 * and setters go through the holders' getText and setText, and reset clears the holders in place
 * instead of replacing them. clone starts from Object's field copy, which would leave both objects
 * sharing holders, and then gives the copy its own holder for each text option.
 */
package JalraTor;

public class ConnectionSettings implements Cloneable
{
    private boolean enabled;
    /**
     * Each text holder is created once per instance, by the constructor or by clone, and neither
     * the setters nor reset replace it.
     */
    private TextBuffer user;
    private TextBuffer database;
    private TextBuffer server;
    private TextBuffer password;
    private TextBuffer charset;
    private TextBuffer collation;
    private TextBuffer timezone;
    private TextBuffer driver;
    private TextBuffer url;
    private TextBuffer dsn;
    private TextBuffer catalog;
    private TextBuffer schema;
    private TextBuffer locale;
    private TextBuffer transaction;
    private long timeout;
    private boolean autoCommit;
    private TextBuffer description;
    private boolean readOnly;
    private int fetchSize;
    private boolean ssl;
    private TextBuffer logFile;

    /**
     * The holders must exist before reset runs, because reset calls clear on every one of them;
     * moving the reset call earlier would fail on the first null holder.
     */
    public ConnectionSettings()
    {
        user = new TextBuffer();
        database = new TextBuffer();
        this.server = new TextBuffer();
        password = new TextBuffer();
        charset = new TextBuffer();
        collation = new TextBuffer();
        timezone = new TextBuffer();
        driver = new TextBuffer();
        url = new TextBuffer();
        dsn = new TextBuffer();
        catalog = new TextBuffer();
        schema = new TextBuffer();
        locale = new TextBuffer();
        transaction = new TextBuffer();
        description = new TextBuffer();
        logFile = new TextBuffer();
        // Defaults come from reset alone, so changing a default there changes it for new instances
        // too.
        reset();
    }

    /**
     * Restores defaults: text cleared, every boolean false, and timeout and fetch size zero. The
     * holders themselves are kept, only their text is cleared.
     */
    public void reset()
    {
        // enabled is reset too, so a reset instance reports disabled until setEnabled(true) is
        // called.
        this.enabled = false;
        user.clear();
        database.clear();
        this.server.clear();
        password.clear();
        charset.clear();
        collation.clear();
        timezone.clear();
        driver.clear();
        url.clear();
        dsn.clear();
        catalog.clear();
        schema.clear();
        locale.clear();
        transaction.clear();
        timeout = 0L;
        autoCommit = false;
        description.clear();
        readOnly = false;
        fetchSize = 0;
        ssl = false;
        logFile.clear();
    }

    public boolean isEnabled()
    {
        return enabled;
    }

    public void setEnabled(boolean val)
    {
        enabled = val;
    }

    public String getUser()
    {
        return user.getText();
    }

    /**
     * Text setters write into the existing holder, so the holder set up by the constructor or
     * clone stays the same object.
     */
    public void setUser(String val)
    {
        user.setText(val);
    }

    public String getDatabase()
    {
        return database.getText();
    }

    public void setDatabase(String val)
    {
        database.setText(val);
    }

    public String getServer()
    {
        return server.getText();
    }

    public void setServer(String val)
    {
        server.setText(val);
    }

    public String getPassword()
    {
        return password.getText();
    }

    public void setPassword(String val)
    {
        password.setText(val);
    }

    public String getCharset()
    {
        return charset.getText();
    }

    public void setCharset(String val)
    {
        charset.setText(val);
    }

    public String getCollation()
    {
        return collation.getText();
    }

    public void setCollation(String val)
    {
        collation.setText(val);
    }

    public String getTimezone()
    {
        return timezone.getText();
    }

    public void setTimezone(String val)
    {
        timezone.setText(val);
    }

    public String getDriver()
    {
        return driver.getText();
    }

    public void setDriver(String val)
    {
        driver.setText(val);
    }

    public String getUrl()
    {
        return url.getText();
    }

    public void setUrl(String val)
    {
        url.setText(val);
    }

    public String getDsn()
    {
        return dsn.getText();
    }

    public void setDsn(String val)
    {
        dsn.setText(val);
    }

    public String getCatalog()
    {
        return catalog.getText();
    }

    public void setCatalog(String val)
    {
        catalog.setText(val);
    }

    public String getSchema()
    {
        return schema.getText();
    }

    public void setSchema(String val)
    {
        schema.setText(val);
    }

    public String getLocale()
    {
        return locale.getText();
    }

    public void setLocale(String val)
    {
        locale.setText(val);
    }

    public String getTransaction()
    {
        return transaction.getText();
    }

    public void setTransaction(String val)
    {
        transaction.setText(val);
    }

    public long getTimeout()
    {
        return timeout;
    }

    public void setTimeout(long val)
    {
        timeout = val;
    }

    public boolean isAutoCommit()
    {
        return autoCommit;
    }

    public void setAutoCommit(boolean val)
    {
        autoCommit = val;
    }

    public String getDescription()
    {
        return description.getText();
    }

    public void setDescription(String val)
    {
        description.setText(val);
    }

    public boolean isReadOnly()
    {
        return readOnly;
    }

    public void setReadOnly(boolean val)
    {
        readOnly = val;
    }

    public int getFetchSize()
    {
        return fetchSize;
    }

    public void setFetchSize(int val)
    {
        fetchSize = val;
    }

    public boolean isSsl()
    {
        return ssl;
    }

    public void setSsl(boolean val)
    {
        ssl = val;
    }

    public String getLogFile()
    {
        return logFile.getText();
    }

    public void setLogFile(String val)
    {
        logFile.setText(val);
    }
    
    /**
     * super.clone copies primitives by value but holder references as they are; without the
     * reassignments below, a text setter on the copy would change the original's text as well.
     */
    @Override
    public Object clone() throws CloneNotSupportedException
    {
        ConnectionSettings copy = (ConnectionSettings) super.clone();
        copy.user = copyOf(user);
        copy.database = copyOf(database);
        copy.server = copyOf(server);
        copy.password = copyOf(password);
        copy.charset = copyOf(charset);
        copy.collation = copyOf(collation);
        copy.timezone = copyOf(timezone);
        copy.driver = copyOf(driver);
        copy.url = copyOf(url);
        copy.dsn = copyOf(dsn);
        copy.catalog = copyOf(catalog);
        copy.schema = copyOf(schema);
        copy.locale = copyOf(locale);
        copy.transaction = copyOf(transaction);
        copy.description = copyOf(description);
        copy.logFile = copyOf(logFile);
        return copy;
    }

    /**
     * Makes a new holder and copies only the text into it; the source holder is left as it was.
     */
    private static TextBuffer copyOf(TextBuffer src)
    {
        TextBuffer b = new TextBuffer();
        b.setText(src.getText());
        return b;
    }
}
