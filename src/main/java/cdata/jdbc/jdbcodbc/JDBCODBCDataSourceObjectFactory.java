/*
 * JNDI ObjectFactory that rebuilds data sources from the Reference made by
 * JDBCODBCDataSource.getReference. It checks that the class and URL entries exist, then creates
 * either a plain or a pooled data source from the stored URL. The name, context and environment
 * arguments are not used.
 */
package cdata.jdbc.jdbcodbc;

import JalraTor.SqlExceptions;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.RefAddr;
import javax.naming.Reference;
import javax.naming.spi.ObjectFactory;

public class JDBCODBCDataSourceObjectFactory implements ObjectFactory {

  public static final String DATA_SOURCE = JDBCODBCDataSource.class.getName();
  public static final String POOLED_DATA_SOURCE = JDBCODBCConnectionPoolDataSource.class.getName();

  @Override
  @SuppressWarnings("rawtypes")
  public Object getObjectInstance(Object refObj, Name name, Context nameCtx, Hashtable env) throws Exception {
    Object result = null;
    // The cast assumes refObj is a Reference; any other object throws ClassCastException.
    Reference ref = (Reference) refObj;
    RefAddr addr = ref.get(JDBCODBCDataSource.REF_NAME_CLASS);
    if ((null == addr) || (null == addr.getContent())) {
      throw SqlExceptions.createErrorException("Invalid class name of the DataSource Reference.");
    }
    addr = ref.get(JDBCODBCDataSource.REF_NAME_URL);
    // Unlike the class entry, the URL entry must also be non-empty.
    if ((null == addr) || (null == addr.getContent()) || (((String) addr.getContent()).length() == 0)) {
      throw SqlExceptions.createErrorException("Invalid url connection string of DataSource Reference.");
    }
    String className = (String) (ref.get(JDBCODBCDataSource.REF_NAME_CLASS)).getContent();
    // Only exact class-name matches are accepted, so a subclass of either data source is rejected;
    // for example, a reference from JDBCODBCConnectionPoolDataSource yields a new pooled data
    // source with the same URL.
    if (DATA_SOURCE.equals(className)) {
        result = new JDBCODBCDataSource((String) (ref.get(JDBCODBCDataSource.REF_NAME_URL)).getContent());
    } else if (POOLED_DATA_SOURCE.equals(className)) {
        result = new JDBCODBCConnectionPoolDataSource((String) (ref.get(JDBCODBCDataSource.REF_NAME_URL)).getContent());
    } else {
      throw SqlExceptions.createErrorException("Invalid JDBCODBCDataSource Reference.");
    }
    return result;
  }
}
