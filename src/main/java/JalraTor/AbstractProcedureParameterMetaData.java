/*
 * Adapts a ProcedureParameters list into metadata getters that take 1-based parameter indexes.
 * Each getter first checks the index with checkIndex, then asks metadata for slot param - 1. Any
 * ConnectorException is turned into an SQLException through SqlExceptions. Beside this, the class
 * keeps a parameter count and an int array of declared types. The count starts at metadata.size()
 * and setParameterCount can lower it; setDeclaredType fills the array and getDeclaredType reads
 * it.
 */
package JalraTor;

import java.sql.SQLException;
import java.sql.Types;

public abstract class AbstractProcedureParameterMetaData
{
   ProcedureParameters metadata;

   /**
    * Starts at metadata.size() and can be changed only within that bound; checkIndex limits every
    * index by it.
    */
   private int parameterCount;

   /**
    * One declared type per counted parameter; a slot left at 0 reads back as VARCHAR.
    */
   private int[] parameterTypes;

   public AbstractProcedureParameterMetaData(ProcedureParameters metadata)
   {
      this.metadata = null;
      this.metadata = metadata;
      this.parameterCount = metadata.size();
      this.parameterTypes = new int[this.parameterCount];
   }

   public String getParameterClassName(int param) throws SQLException
   {
      checkIndex(param);

      // Goes through getParameterType, which checks the index again, and maps the returned type
      // code to a Java class name.
      int sqltype = this.getParameterType(param);
      return SqlValueConverter.getJavaClassName(sqltype);
   }

   public int getParameterCount() throws SQLException
   {
      return this.parameterCount;
   }

   public int getParameterMode(int param) throws SQLException
   {
      checkIndex(param);

      try
      {
         int paramType = this.metadata.getParamType2(param - 1);
         // A type code of 4 is reported as 4, and every other code is reported as 1.
         return paramType != 4 ? 1 : 4;
      }
      catch (ConnectorException connectorException)
      {
         throw SqlExceptions.createErrorException(connectorException.getMessage());
      }
   }

   public String getParameterName(int param) throws SQLException
   {
      this.checkIndex(param);

      try
      {
         return metadata.getParameterName2(param - 1);
      }
      catch (Exception connectorException)
      {
         throw SqlExceptions.createErrorException(connectorException.getMessage());
      }
   }

   public int getParameterType(int param) throws SQLException
   {
      this.checkIndex(param);

      try
      {
         return this.metadata.getDataType2(param - 1);
      }
      catch (ConnectorException connectorException)
      {
         throw SqlExceptions.createErrorException(connectorException.getMessage());
      }
   }

   public String getParameterTypeName(int param) throws SQLException
   {
      this.checkIndex(param);

      int dataType = this.getParameterType(param);

      try
      {
         return JdbcTypes.getTypeName(dataType);
      }
      catch (ConnectorException connectorException)
      {
         // Unlike the other getters, the error text here comes from ExceptionText.format instead
         // of the bare exception message.
         throw SqlExceptions.createErrorException(ExceptionText.format(connectorException));
      }
   }

   public int getPrecision(int param) throws SQLException
   {
      checkIndex(param);

      try
      {
         return metadata.getColumnSize2(param - 1);
      }
      catch (ConnectorException connectorException)
      {
         throw SqlExceptions.createErrorException(connectorException.getMessage());
      }
   }

   public int getScale(int param) throws SQLException
   {
      checkIndex(param);

      try
      {
         return metadata.getScale2(param - 1);
      }
      catch (ConnectorException connectorException)
      {
         throw SqlExceptions.createErrorException(connectorException.getMessage());
      }
   }

   public int isNullable(int param) throws SQLException
   {
      checkIndex(param);

      try
      {
         // A nullable parameter is reported as 1 and any other parameter as 0.
         return metadata.isNullable(param - 1) ? 1 : 0;
      }
      catch (ConnectorException connectorException)
      {
         throw SqlExceptions.createErrorException(connectorException.getMessage());
      }
   }

   public boolean isSigned(int param) throws SQLException
   {
      return false;
   }

   public boolean isWrapperFor(Class<?> iface) throws SQLException
   {
      return false;
   }

   public <T> T unwrap(Class<T> iface) throws SQLException
   {
      return null;
   }

   void setParameterCount(int paramCount) throws SQLException
   {
      // The new count may be anything from 0 to metadata.size(); with 5 parameters, 3 is accepted
      // and 6 throws.
      if (paramCount < 0 || paramCount > metadata.size())
      {
         throw SqlExceptions.createErrorException(ErrorFactory4.format("Procedure may have at most {0} parameters.", metadata.size()));
      }
      this.parameterCount = paramCount;
      // The array is replaced, so every type set earlier through setDeclaredType is lost.
      this.parameterTypes = new int[this.parameterCount];
   }

   int getDeclaredType(int param) throws SQLException
   {
      checkIndex(param);

      // New int arrays start zeroed, so 0 marks a slot that was never set.
      if (parameterTypes[param - 1] == 0)
      {
         return Types.VARCHAR;
      }
      else
      {
         return parameterTypes[param - 1];
      }
   }

   void setDeclaredType(int param, int type) throws SQLException
   {
      checkIndex(param);

      parameterTypes[param - 1] = type;
   }

   void checkIndex(int paramIndex) throws SQLException
   {
      int count = getParameterCount();

      // Throws when the index is negative or above the current count; with a count of 3, index 4
      // throws.
      if (paramIndex < 0 || paramIndex > count)
      {
         throw SqlExceptions.createErrorException(ErrorFactory4.format("Index [{0}] in the parameter metadata is out of range.", paramIndex));
      }
   }
}
