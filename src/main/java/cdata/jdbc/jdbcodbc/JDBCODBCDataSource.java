/*
 * JNDI-bindable JDBC DataSource that holds only a connection URL and a log writer. Each
 * getConnection call builds a Properties object from any non-null user and password and passes it
 * with the URL to a new JDBCODBCDriver. getReference stores the runtime class name and the URL, so
 * JDBCODBCDataSourceObjectFactory can later rebuild the same kind of data source.
 */
package cdata.jdbc.jdbcodbc;

import java.io.PrintWriter;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;

import javax.naming.Reference;
import javax.naming.Referenceable;
import javax.naming.StringRefAddr;
import javax.sql.DataSource;

public class JDBCODBCDataSource implements Referenceable, DataSource {

  private static final String factoryClassName = JDBCODBCDataSourceObjectFactory.class.getName();
  /**
   * Reference address keys that JDBCODBCDataSourceObjectFactory reads back; renaming them stops
   * references bound under the old keys from being rebuilt.
   */
  public static final String REF_NAME_CLASS = "class";
  public static final String REF_NAME_URL = "_url";

  public static final String PROPERTY_NAME_USER = "user";
  public static final String PROPERTY_NAME_PWD = "password";

  public JDBCODBCDataSource() {
    this(null);
  }

  public JDBCODBCDataSource(String connectionUrl) {
    this.connectionUrl = connectionUrl;
  }

  @Override
  public java.sql.Connection getConnection() throws SQLException {
    return getConnection(null, null);
  }

  @Override
  public java.sql.Connection getConnection(String user, String password) throws SQLException {
    Properties properties = new Properties();
    // Null arguments are skipped rather than stored, so getConnection() sends an empty Properties
    // object.
    if (password != null) {
      properties.setProperty(PROPERTY_NAME_PWD, password);
    }
    if (user != null) {
      properties.setProperty(PROPERTY_NAME_USER, user);
    }
    // A fresh driver instance is made on every call, and a null connectionUrl is passed through as
    // it is.
    return new JDBCODBCDriver().connect(connectionUrl, properties);
  }

  /**
   * Calls a static driver method, so nothing is kept on this instance and the setting is not
   * scoped to this data source.
   */
  public void setRTK(String rtk) {
  	JDBCODBCDriver.setRTK(rtk);
  }
  
  
  @Override
  public PrintWriter getLogWriter() throws SQLException {
    return logWriter;
  }

  @Override
  public void setLogWriter(PrintWriter out) throws SQLException {
    logWriter = out;
  }

  @Override
  public void setLoginTimeout(int seconds) throws SQLException { }

  @Override
  public int getLoginTimeout() throws SQLException {
    return 0;
  }

  @Override
  public java.util.logging.Logger getParentLogger() throws SQLFeatureNotSupportedException {
    return null;
  }

  @Override
  public <T> T unwrap(Class<T> iface) throws java.sql.SQLException {
    // Unwrapping succeeds only when iface is this class or one of its supertypes, and it returns
    // this same object.
    if (iface.isAssignableFrom(getClass())) {
      return iface.cast(this);
    } else {
      throw new SQLException("Cannot unwrap to " + iface.getName());
    }
  }

  @Override
  public boolean isWrapperFor(Class<?> iface) throws SQLException {
    return iface.isInstance(this);
  }

  @Override
  public javax.naming.Reference getReference() {
    // The reference names JDBCODBCDataSourceObjectFactory as its factory, and because getClass()
    // gives the runtime type, a pooled subclass is recorded under its own class name.
    Reference ref = new Reference(getClass().getName(), factoryClassName, null);
    ref.add(new StringRefAddr(REF_NAME_CLASS, getClass().getName()));
    ref.add(new StringRefAddr(REF_NAME_URL, connectionUrl));
    return ref;
  }

  public String getUrl() {
    return connectionUrl;
  }

  public void setUrl(String connectionUrl) {
    this.connectionUrl = connectionUrl;
  }

  /**
   * Upper-case alias of getUrl and setUrl; both pairs read and write the same field, so either
   * bean property name works.
   */
  public String getURL() {
    return connectionUrl;
  }

  public void setURL(String connectionUrl) {
    this.connectionUrl = connectionUrl;
  }

  private String connectionUrl;
  private PrintWriter logWriter;
}
