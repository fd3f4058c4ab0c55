package JalraTor;

import cdata.sql.ColumnInfo;
import cdata.sql.ILogger;
import cdata.sql.IResultSet;
import cdata.sql.SqlTable;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.sql.BatchUpdateException;
import java.sql.Blob;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;

abstract class RowCacheTransfer {

   protected JdbcDataAccess connection = null;
   protected ILogger logger = null;
   protected int logLevel = 0;
   protected CacheTableWriter context;
   protected HashMap<String, Object> seenKeys;
   protected TableSource encoder;
   protected DataTypeConverter formatter;

   protected RowCacheTransfer(JdbcDataAccess con, ILogger log, int logLvl) {
      this.connection = con;
      this.logger = log;
      this.logLevel = logLvl;
   }

   public abstract BatchResult buildResult(IResultSet rsResult, SqlTable destTable, ColumnInfo[] destColumns, Integer[] mapping, WriteOptions settings) throws Exception;

   public void setContext(CacheTableWriter ctx) {
      this.context = ctx;
   }

   protected BatchResult transferRows(PreparedStatement stmt, IResultSet rsResult, ColumnInfo[] destColumns, Integer[] mapping, WriteOptions settings) throws Exception {
      BatchResult result = new BatchResult();

      int batchSize = settings.batchSize;
      int txSize = settings.timeoutSeconds;
      if (txSize > 0 && txSize < batchSize) {
         txSize = batchSize;
      }

      ColumnInfo[] readColumns = rsResult.getMetadata();
      boolean checkSize = (settings.hasQueryFlag(2)) && (destColumns != null) && (destColumns.length > 0) && this.connection.getDriver().supportsMerge();

      int insQueryTimeout = settings.cacheTimeout;
      this.connection.setStatementTimeout(stmt, insQueryTimeout);

      boolean bAutoCommit = false;
      if (settings.autoCommit) {
         bAutoCommit = suspendAutoCommit();
      }

      int cnt = 0;

      for(int i = 0; i < mapping.length; ++i) {
         if (mapping[i] != -1) {
            ++cnt;
         }
      }

      Object[] objCache = new Object[cnt];
      int[] typeCache = new int[cnt];
      int[] typeCache2 = new int[cnt];
      boolean[] bTruncated = null;
      this.seenKeys = new HashMap<>();
      int nRow = 0;
      StringBuilder strb = null;
      boolean hasKey = this.hasKeyColumn(destColumns);
      if (settings.strict && hasKey) {
         strb = new StringBuilder();
      }

      Integer[] indexMapping = new Integer[destColumns.length];

      for(int i = 0; i < mapping.length; ++i) {
         indexMapping[i] = ColumnUtils.indexOfColumn(rsResult.getMetadata(), destColumns[i].getColumnName(), settings.usePaging);
      }

      Invocable[] coverCall = new Invocable[mapping.length];

      for(int i = 0; i < mapping.length; ++i) {
         if (mapping[i] != -1) {
            coverCall[i] = ColumnConverterFactory.createConverter(readColumns[indexMapping[mapping[i]]], destColumns[mapping[i]], settings, this.getFormatter(settings.password));
         }
      }

      boolean[] skipConversion = new boolean[readColumns.length];

      for(int i = 0; i < readColumns.length; ++i) {
         skipConversion[i] = StringUtils3.toBoolean(readColumns[i].getExtraInfo("isUnsigned"), false);
      }

      boolean[] isLocalTime = new boolean[readColumns.length];
      if (settings.logged) {
         for(int i = 0; i < readColumns.length; ++i) {
            isLocalTime[i] = StringUtils3.toBoolean(readColumns[i].getExtraInfo("IsLocalDateTime"), false);
         }
      }

      try {
         long elapsedUTC = 0L;
         long processUTC = 0L;
         long elapsedSum = 0L;
         long processSum = 0L;
         long execSum = 0L;
         long periodUTC = 0L;
         long markUTC = System.currentTimeMillis();

         while (rsResult.next()) {
            long currentUTC = System.currentTimeMillis();
            elapsedUTC += currentUTC - markUTC;
            markUTC = currentUTC;
            ++nRow;
            if (settings.catalogName != null && (nRow - 1) % 100 == 0 && !ConnectionRegistry.isEnabled(settings.catalogName)) {
               throw new Exception("Operation interrupted.");
            }

            StringBuilder strPlaceholder = null;
            int loopCnt = 0;
            int keyCount = 0;

            for(int i = 0; i < mapping.length; ++i) {
               if (mapping[i] != -1) {
                  ColumnInfo sourceCol = readColumns[indexMapping[mapping[i]]];
                  Object val = null;
                  if (nRow == 1) {
                     typeCache[loopCnt] = sourceCol.getDataType();
                     typeCache2[loopCnt] = destColumns[mapping[i]].getDataType();
                  }

                  if (skipConversion[indexMapping[mapping[i]]]) {
                     val = rsResult.getValue(indexMapping[mapping[i]], ColumnUtils.mapSqlType(typeCache[loopCnt]));
                  } else if (isLocalTime[indexMapping[mapping[i]]]) {
                     val = rsResult.getValue(indexMapping[mapping[i]], 132183);
                  } else {
                     val = rsResult.getValue(indexMapping[mapping[i]], typeCache[loopCnt]);
                  }

                  if (coverCall[i] != null) {
                     val = coverCall[i].invoke(val, settings);
                  } else {
                     try {
                        val = this.convertValue(val, sourceCol, settings);
                     } catch (Exception e) {
                        if (logger != null && logLevel >= 1) {
                           logger.log(1, LogCategory.TRANSFER.withConnId(this.connection.getConnectionId()), MessageFormatter.format("The value [{0}] for column [{1}] is not suitable for type: [{2}].", val == null ? "<NULL>" : val + "", sourceCol.getColumnName(), sourceCol.getDataTypeName()));
                        }

                        val = null;
                     }
                  }

                  if (checkSize && val != null && (typeCache[loopCnt] == Types.VARCHAR || typeCache[loopCnt] == Types.CHAR) && !sourceCol.getIsKey()) {
                     ColumnInfo destCol = destColumns[mapping[i]];
                     String strVal = val.toString();
                     boolean[] noTruncation = new boolean[1];
                     noTruncation[0] = false;
                     if (destCol.getColumnSize() != -1 && destCol.getColumnSize() != 0) {
                        if (settings.hasOptionFlag(2)) {
                           val = this.connection.truncateString(strVal, destCol.getColumnSize() / settings.fetchSize, noTruncation);
                        } else {
                           this.connection.truncateString(strVal, destCol.getColumnSize() / settings.fetchSize, noTruncation);
                        }

                     }

                     if (noTruncation[0]) {
                        if (this.logger != null) {
                           if (bTruncated == null) {
                              bTruncated = new boolean[destColumns.length];
                           }

                           if (!bTruncated[i]) {
                              bTruncated[i] = true;
                              if (this.logLevel >= 2) {
                                 this.logger.log(2, LogCategory.TRANSFER.withConnId(this.connection.getConnectionId()), "Warning: The size of data for the column '" + destCol.getColumnName() + "' with size '" + strVal.length() + "' is too large and " + (noTruncation[0] ? "is" : "may be") + " truncated to '" + destCol.getColumnSize() + "'.");
                              }
                           }
                        }
                        if (!settings.hasOptionFlag(2)) {
                           if (settings.hasFeatureFlag(1)) {
                              throw new Exception("Warning: The size of string data for the column '" + destCol.getColumnName() + "' with size '" + strVal.length() + "' is too large.");
                           }
                        }
                     }
                  } else if (val != null && (typeCache[loopCnt] == Types.BINARY || typeCache[loopCnt] == Types.VARBINARY || typeCache[loopCnt] == Types.LONGVARBINARY) && !sourceCol.getIsKey()) {
                     ColumnInfo destCol = destColumns[mapping[i]];
                     if (destCol.getColumnSize() != -1 && destCol.getColumnSize() != 0) {
                        if (val instanceof byte[]) {
                           byte[] byteVal = (byte[])val;
                           if (byteVal.length > destCol.getColumnSize()) {
                              if (this.logger != null) {
                                 if (bTruncated == null) {
                                    bTruncated = new boolean[destColumns.length];
                                 }

                                 if (!bTruncated[i]) {
                                    bTruncated[i] = true;
                                    if (this.logLevel >= 2) {
                                       this.logger.log(2, LogCategory.TRANSFER.withConnId(this.connection.getConnectionId()), "Warning: The size of data for the column '" + destCol.getColumnName() + "' with size '" + byteVal.length + "' is too large and may be truncated to '" + destCol.getColumnSize() + "'.");
                                    }
                                 }
                              }

                              if (!settings.hasOptionFlag(8)) {
                                 if (settings.hasFeatureFlag(1)) {
                                    throw new Exception("Warning: The size of binary data for the column '" + destCol.getColumnName() + "' with size '" + byteVal.length + "' is too large.");
                                 }
                              }

                              if (settings.hasOptionFlag(8)) {
                                 val = Arrays.copyOf(byteVal, destCol.getColumnSize());
                              }
                           }
                        } else if (val instanceof Blob) {
                           Blob blobVal = (Blob)val;
                           if (blobVal.length() > (long)destCol.getColumnSize()) {
                              if (this.logger != null) {
                                 if (bTruncated == null) {
                                    bTruncated = new boolean[destColumns.length];
                                 }

                                 if (!bTruncated[i]) {
                                    bTruncated[i] = true;
                                    if (this.logLevel >= 2) {
                                       this.logger.log(2, LogCategory.TRANSFER.withConnId(this.connection.getConnectionId()), "Warning: The size of data for the column '" + destCol.getColumnName() + "' with size '" + blobVal.length() + "' is too large and may be truncated to '" + destCol.getColumnSize() + "'.");
                                    }
                                 }
                              }

                              if (!settings.hasOptionFlag(8)) {
                                 if (settings.hasFeatureFlag(1)) {
                                    throw new Exception("Warning: The size of binary data for the column '" + destCol.getColumnName() + "' with size '" + blobVal.length() + "' is too large.");
                                 }
                              }

                              if (settings.hasOptionFlag(8)) {
                                 val = new BlobStream(blobVal, destCol.getColumnSize());
                              }
                           }
                        } else if (val instanceof java.io.ByteArrayInputStream && settings.hasOptionFlag(8)) {
                           val = new LimitedInputStream((ByteArrayInputStream)val, destCol.getColumnSize());
                        }
                     }
                  }

                  if (sourceCol.getIsKey() && strb != null) {
                     if (val != null) {
                        strb.append(val.toString()).append('\u0000');
                     }
                     ++keyCount;
                  }

                  if (this.logger != null && this.logLevel >= 5) {
                     if (strPlaceholder == null) {
                        strPlaceholder = new StringBuilder();
                     } else {
                        strPlaceholder.append(", ");
                     }

                     strPlaceholder.append(MessageFormatter.format("[Parameter Column:{0}, DataType:{1}, Value:{2}]", sourceCol.getColumnAlias(), typeCache[loopCnt], val == null ? "<NULL>" : ColumnUtils.formatValue(val, "yyyy-MM-dd'T'HH:mm:ss.SSSZ")));
                  }

                  objCache[loopCnt] = val;
                  ++loopCnt;
               }
            }

            if (strb != null && strb.length() > 0) {
               String strKey = strb.toString();
               strb.setLength(0);
               if (this.seenKeys.containsKey(strKey)) {
                  --nRow;
                  // Keep the latest row values for a repeated key.
                  if (objCache.length > keyCount) this.seenKeys.put(strKey, objCache.clone());
                  if (this.logger != null && this.logLevel >= 2) {
                     this.logger.log(2, LogCategory.TRANSFER.withConnId(this.connection.getConnectionId()), "The current row with key = '" + strKey + "' is a duplicate.");
                  }
                  continue;
               }

               this.seenKeys.put(strKey, null);
            }

            if (settings.enabled) {
               this.addBatchRow(stmt, objCache, typeCache2);
            } else {
               result.merge(this.executeRow(stmt, objCache, typeCache2));
            }

            if (settings.catalogName != null) {
               ConnectionRegistry.addTraffic(settings.catalogName, 1L);
            }

            if (this.logger != null && this.logLevel >= 5) {
               this.logger.log(5, LogCategory.TRANSFER.withConnId(this.connection.getConnectionId()), MessageFormatter.format("Prepared Parameters: {0}.", strPlaceholder.toString()));
            }

            // Batch Update has been enabled
            if (settings.enabled && batchSize > 0 && nRow % batchSize == 0) {
               currentUTC = System.currentTimeMillis();
               if (this.logger != null) {
                  this.logger.log(2, LogCategory.TRANSFER.withConnId(this.connection.getConnectionId()).withConnId(this.connection.getConnectionId()), (new StringBuilder()).append(nRow).append(" rows are being committed.").toString());
               }

               result.merge(executeBatchResult(stmt));
               long commitUTC = System.currentTimeMillis();
               periodUTC = commitUTC - currentUTC;
               markUTC = commitUTC;
               if (this.logger != null) {
                  this.logger.log(2, LogCategory.TRANSFER.withConnId(this.connection.getConnectionId()), (new StringBuilder()).append(nRow).append(" rows are committed. Elapsed time: ").append(elapsedUTC + processUTC + periodUTC).append("ms, Next time: ").append(elapsedUTC).append("ms, Process time: ").append(processUTC).append("ms, Commit time: ").append(periodUTC).append("ms").toString());
               }
               elapsedSum += elapsedUTC;
               processSum += processUTC;
               execSum += periodUTC;
               elapsedUTC = 0L;
               processUTC = 0L;
            }

            if (settings.autoCommit && txSize > 0 && nRow % txSize == 0) {
               this.commitTransaction();
               if (this.logger != null && this.logLevel >= 5) {
                  this.logger.log(5, LogCategory.TRANSFER.withConnId(this.connection.getConnectionId()), MessageFormatter.format("Ended transaction"));
               }
            }

            currentUTC = System.currentTimeMillis();
            processUTC += currentUTC - markUTC;
            markUTC = currentUTC;
         }

         if (settings.enabled) {
            long currentUTC = System.currentTimeMillis();
            if (this.logger != null) {
               this.logger.log(2, LogCategory.TRANSFER.withConnId(this.connection.getConnectionId()), nRow + " rows are being committed.");
            }

            result.merge(executeBatchResult(stmt));

            periodUTC = System.currentTimeMillis() - currentUTC;
            if (this.logger != null) {
               this.logger.log(2, LogCategory.TRANSFER.withConnId(this.connection.getConnectionId()), nRow + " rows are committed. Elapsed time: " + (elapsedUTC + processUTC + periodUTC) + "ms, Next time: " + elapsedUTC + "ms, Process time: " + processUTC + "ms, Commit time: " + periodUTC + "ms");
            }
            elapsedSum += elapsedUTC;
            processSum += processUTC;
            execSum += periodUTC;
         }

         if (settings.autoCommit) {
            this.commitTransaction();
         }

         if (this.logger != null) {
            this.logger.log(2, LogCategory.TRANSFER.withConnId(this.connection.getConnectionId()), "The transfer is finished. Elapsed time: " + (elapsedSum + processSum + execSum) + "ms, Next time: " + elapsedSum + "ms, " + "Process time: " + processSum + "ms, Commit time: " + execSum + "ms");
         }

         return result;
      } catch (Exception e) {
         StringBuilder sbLog = new StringBuilder();
         StringBuilder sbErr = new StringBuilder();
         int affected;
         if (e instanceof BatchUpdateException) {
            affected = sumAffectedRows(((BatchUpdateException) e).getUpdateCounts());
            affected += result.successCount;
            sbLog.append(StringUtils3.format("Updating Row is failed. ERROR: {0}, AffectedCount: {1} ", new String[]{e.getMessage(), String.valueOf(affected)}));
            sbErr.append(StringUtils3.format("Updating Row is failed. ERROR: {0}, AffectedCount: {1} ", new String[]{e.getMessage(), String.valueOf(affected)}));
         } else if (!StringUtils3.isEmpty(this.connection.getLogText())) {
            sbLog.append(this.connection.getLogText()).append(StringUtils3.getSystemProperty("line.separator", "\r\n"));
            sbErr.append(this.connection.getLogText());
         } else {
            sbLog.append("Failed to cache row [").append(nRow).append("] ").append(StringUtils3.exceptionSummary(e)).append(StringUtils3.getSystemProperty("line.separator", "\r\n"));
            sbErr.append("Failed to cache row [").append(nRow).append("] ").append(e.getMessage());
         }

         sbLog.append("StackTrace:\r\n").append(StringUtils3.stackTrace(e));

         for(Throwable t = e.getCause(); t != null; t = t.getCause()) {
            sbLog.append("\r\n").append(t).append("\r\n");
            sbLog.append("StackTrace:\r\n").append(StringUtils3.stackTrace(t));
         }

         result.lastError = new Exception(sbErr.toString(), e);
         if (settings.autoCommit) {
            try {
               this.rollbackTransaction();
            } catch (Exception rollbackError) {
               sbLog.append("Failed to rollback transaction ").append(StringUtils3.exceptionSummary(rollbackError)).append(StringUtils3.getSystemProperty("line.separator", "\r\n"));
            }
         }

         if (this.logger != null) {
            this.logger.log(0, LogCategory.TRANSFER.withConnId(this.connection.getConnectionId()), sbLog.toString());
         }

         throw result.lastError; // solve on upper level
      } finally {
         if (settings.autoCommit && bAutoCommit) {
            this.resumeAutoCommit();
         }
      }
   }

   protected abstract String buildSql(SqlTable destTable, ColumnInfo[] destColumns, Integer[] mapping, WriteOptions settings) throws Exception;

   protected PreparedStatement prepareStatement2(SqlTable destTable, ColumnInfo[] destColumns, Integer[] mapping, WriteOptions settings) throws Exception {
      String sql = this.buildSql(destTable, destColumns, mapping, settings);
      if (this.logger != null) {
         this.logger.log(4, LogCategory.PREPARE.withConnId(this.connection.getConnectionId()), "Preparing statement: [{0}].", sql);
      }

      return this.connection.getJdbcConnection().prepareStatement(sql);
   }

   protected void addBatchRow(PreparedStatement stmt, Object[] values, int[] types) throws Exception {
      for(int i = 0; i < values.length; ++i) {
         if (values[i] == null) {
            stmt.setNull(i + 1, types[i]);
         } else if (values[i] instanceof InputStream) {
            stmt.setBinaryStream(i + 1, (InputStream)values[i]);
         } else {
            stmt.setObject(i + 1, values[i]);
         }
      }

      stmt.addBatch();
   }

   protected BatchResult executeBatchResult(PreparedStatement stmt) throws Exception {
      BatchResult result = new BatchResult();
      int[] rowCount = null;

      try {
         rowCount = stmt.executeBatch();
      } catch (BatchUpdateException e) {
         throw e;
      } finally {
         stmt.clearBatch();
      }

      result.successCount = sumAffectedRows(rowCount);
      return result;
   }

   protected void beginTransaction() throws Exception {
      this.connection.beginTransaction();
   }

   protected void commitTransaction() throws Exception {
      this.connection.commitTransaction();
   }

   protected void rollbackTransaction() throws Exception {
      this.connection.rollbackTransaction();
   }

   protected Object convertValue(Object val, ColumnInfo destCol, WriteOptions settings) throws Exception {
      int convertMode = 0;
      if (settings.hasOptionFlag(4)) {
         convertMode = 1;
      }

      if (this.encoder != null) {
         convertMode |= 4;
      }

      return this.connection.convertValue(val, destCol.getDataType(), convertMode);
   }

   protected BatchResult executeRow(PreparedStatement stmt, Object[] values, int[] types) throws SQLException {
      for(int i = 0; i < values.length; ++i) {
         if (values[i] == null) {
            stmt.setNull(i + 1, types[i]);
         } else {
            stmt.setObject(i + 1, values[i]);
         }
      }

      BatchResult result = new BatchResult();
      result.successCount = stmt.execute() ? 1 : Math.max(stmt.getUpdateCount(), 0);
      return result;
   }

   protected HashMap<String, Object> getSeenKeys() {
      return this.seenKeys;
   }

   protected boolean suspendAutoCommit() {
      try {
         if (this.connection.getAutoCommit()) {
            this.connection.setAutoCommit(false);
            return true;
         }

         return false;
      } catch (Exception e) {
         if (this.logger != null) {
            this.logger.log(2, LogCategory.SESSION.withConnId(this.connection.getConnectionId()), "Unable to suspend the AutoCommit.");
         }

         return false;
      }
   }

   protected void resumeAutoCommit() {
      try {
         this.connection.setAutoCommit(true);
      } catch (Exception e) {
         if (this.logger != null) {
            this.logger.log(2, LogCategory.SESSION.withConnId(this.connection.getConnectionId()), "Unable to resume the AutoCommit.");
         }
      }

   }

   private int sumAffectedRows(int[] counts) {
      int sum = 0;
      if (counts != null) {
         for(int i = 0; i < counts.length; ++i) {
            if (counts[i] > 0) {
               sum = sum + counts[i];
            } else if (counts[i] == -2) {
               ++sum;
            }
         }
      }

      return sum;
   }

   private boolean hasKeyColumn(ColumnInfo[] columns) {
      if (columns != null) {
         for(int i = 0; i < columns.length; ++i) {
            if (columns[i].getIsKey()) {
               return true;
            }
         }
      }

      return false;
   }

   private DataTypeConverter getFormatter(String lc) {
      if (this.formatter == null) {
         this.formatter = DataTypeConverter.defaultInstance.copy();
         this.formatter.setLocale(new Locale(lc));
      }

      return this.formatter;
   }
}
