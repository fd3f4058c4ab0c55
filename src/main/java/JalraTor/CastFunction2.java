/*
 * Works out the result type of a CAST formula from its arguments. Argument 1 is the target type
 * name; arguments 2 and 3 are optional numeric options, evaluated in the given context. The name
 * is matched case-insensitively to a type code, and the options are assigned to size, precision or
 * scale by type family. The connection then turns them into column size, precision and scale. The
 * result is cached in resultType2, so later calls return it without evaluating any argument.
 */
package JalraTor;

import cdata.sql.FormulaEvaluationContext;
import cdata.sql.IDataConnection;
import cdata.sql.IFormula;
import cdata.sql.ResultDataType;
import cdata.sql.SqlFormulaColumn;

import java.sql.Types;
import java.util.List;

final class CastFunction2 extends FunctionFormula {
  /**
   * Null until the first successful computation and never reset, so the first context's connection
   * fixes the type for all later calls.
   */
  private ResultDataType resultType2;

  public CastFunction2(SqlFormulaColumn formulaOwner, List<IFormula> argList) {
    super(formulaOwner, "CAST", argList);
  }

  @Override
  public ResultDataType getResultDataType(FormulaEvaluationContext evaluationContext) throws Exception {
    if (resultType2 != null) {
      return resultType2;
    } else {
      Object firstOption = null;
      Object secondOption = null;
      int argCount = getArgumentCount();
      // Options are read only when present: four or more arguments fill both, exactly three fills
      // only firstOption. Argument 0 is not evaluated here.
      if (argCount >= 4) {
        firstOption = getArgument(2).evaluate(evaluationContext, null);
        secondOption = getArgument(3).evaluate(evaluationContext, null);
      } else if (argCount >= 3) {
        firstOption = getArgument(2).evaluate(evaluationContext, null);
      }

      // With fewer than two arguments nothing is computed, resultType2 stays null, and the method
      // ends in the exception below.
      if (argCount >= 2) {
        // The type argument must evaluate to a String, or the cast throws ClassCastException.
        String typeName = (String) getArgument(1).evaluate(evaluationContext, null);
        Object size = null;
        Object precision = null;
        Object scale = null;
        int sqlType;
        // The seven character type names fall through to VARCHAR with the first option as size:
        // CAST(x, 'nvarchar', 50) gives size 50.
        if (!StringUtils3.equalsIgnoreCase(typeName, "varchar") && !StringUtils3.equalsIgnoreCase(typeName, "string") && !StringUtils3.equalsIgnoreCase(typeName, "nvarchar") && !StringUtils3.equalsIgnoreCase(typeName, "nchar") && !StringUtils3.equalsIgnoreCase(typeName, "char") && !StringUtils3.equalsIgnoreCase(typeName, "text") && !StringUtils3.equalsIgnoreCase(typeName, "ntext")) {
          if (StringUtils3.equalsIgnoreCase(typeName, "tinyint")) {
            sqlType = Types.TINYINT;
            precision = firstOption;
          } else if (!StringUtils3.equalsIgnoreCase(typeName, "short") && !StringUtils3.equalsIgnoreCase(typeName, "smallint") && !StringUtils3.equalsIgnoreCase(typeName, "int16")) {
            if (!StringUtils3.equalsIgnoreCase("int", typeName) && !StringUtils3.equalsIgnoreCase("integer", typeName) && !StringUtils3.equalsIgnoreCase("int32", typeName)) {
              if (!StringUtils3.equalsIgnoreCase(typeName, "long") && !StringUtils3.equalsIgnoreCase(typeName, "bigint") && !StringUtils3.equalsIgnoreCase(typeName, "int64")) {
                if (StringUtils3.equalsIgnoreCase(typeName, "real")) {
                  sqlType = Types.FLOAT;
                  precision = firstOption;
                  scale = secondOption;
                } else if (!StringUtils3.equalsIgnoreCase(typeName, "double") && !StringUtils3.equalsIgnoreCase(typeName, "float")) {
                  if (!StringUtils3.equalsIgnoreCase(typeName, "decimal") && !StringUtils3.equalsIgnoreCase(typeName, "numeric") && !StringUtils3.equalsIgnoreCase(typeName, "number")) {
                    if (!StringUtils3.equalsIgnoreCase(typeName, "bool") && !StringUtils3.equalsIgnoreCase(typeName, "boolean") && !StringUtils3.equalsIgnoreCase(typeName, "bit")) {
                      // The "datetime" prefix is tested before "date", because "date" is a prefix
                      // of "datetime". Reversing the order would map a name such as "datetime2" to
                      // DATE.
                      if (!StringUtils3.startsWith(StringUtils3.normalize(typeName), "datetime", true) && !StringUtils3.equalsIgnoreCase(typeName, "timestamp")) {
                        if (StringUtils3.startsWith(StringUtils3.normalize(typeName), "date", true)) {
                          sqlType = Types.DATE;
                          scale = firstOption;
                        } else if (StringUtils3.equalsIgnoreCase(typeName, "time")) {
                          sqlType = Types.TIME;
                          scale = firstOption;
                        } else if (!StringUtils3.equalsIgnoreCase(typeName, "guid") && !StringUtils3.equalsIgnoreCase(typeName, "uuid")) {
                          if (StringUtils3.equalsIgnoreCase(typeName, "binary")) {
                            sqlType = Types.BINARY;
                            size = firstOption;
                          } else if (StringUtils3.equalsIgnoreCase(typeName, "varbinary")) {
                            sqlType = Types.VARBINARY;
                            size = firstOption;
                          } else {
                            // "longvarbinary" is recognized but rejected with its own message; any
                            // other name unmatched so far is reported as unknown.
                            if (!StringUtils3.equalsIgnoreCase(typeName, "longvarbinary")) {
                              throw ErrorFactory4.createException("sql:function", "Unknown datatype: {0}.", new Object[]{typeName});
                            }

                            throw ErrorFactory4.createException("sql:function", "{0} is not supported as a target type for CAST.", new Object[]{typeName});
                          }
                        } else {
                          // guid and uuid map to this numeric code, with the first option as size.
                          sqlType = 66647;
                          size = firstOption;
                        }
                      } else {
                        sqlType = Types.TIMESTAMP;
                        scale = firstOption;
                      }
                    } else {
                      // BOOLEAN takes no options; any that are given are ignored.
                      sqlType = Types.BOOLEAN;
                    }
                  } else {
                    sqlType = Types.DECIMAL;
                    precision = firstOption;
                    scale = secondOption;
                    // A precision with no scale gets scale 0: CAST(x, 'decimal', 10) gives
                    // precision 10 and scale 0. With no options, both stay null.
                    if (precision != null && scale == null) {
                      scale = 0;
                    }
                  }
                } else {
                  sqlType = Types.DOUBLE;
                  precision = firstOption;
                  scale = secondOption;
                }
              } else {
                sqlType = Types.BIGINT;
                precision = firstOption;
              }
            } else {
              sqlType = Types.INTEGER;
              precision = firstOption;
            }
          } else {
            sqlType = Types.SMALLINT;
            precision = firstOption;
          }
        } else {
          sqlType = Types.VARCHAR;
          size = firstOption;
        }

        IDataConnection iDataConnection = evaluationContext.getConnection();
        // The resolver computes the sizes, but a new ResultDataType is built so that the sqlType
        // chosen above is kept, whatever type the resolver returned.
        if (iDataConnection instanceof ConnectionContext) {
          ConnectionContext connectionContext = (ConnectionContext) iDataConnection;
          ResultDataType resultType = connectionContext.getDataTypeResolver().createTypeFromObjects(sqlType, size, precision, scale);
          resultType = new ResultDataType(sqlType, resultType.ColumnSize, resultType.Precision, resultType.Scale);
          resultType2 = resultType;
        } else {
          // For other connections the options are passed as strings, with null kept as null. The
          // returned array holds column size, precision and scale at indices 0, 1 and 2.
          int[] columnSizes = TypeNames.computeColumnSizesWithScale(iDataConnection, sqlType, size == null ? null : "" + size, precision == null ? null : "" + precision, scale == null ? null : "" + scale, false);
          resultType2 = new ResultDataType(sqlType, columnSizes[0], columnSizes[1], columnSizes[2]);
        }
      }

      // Null is possible here only when fewer than two arguments were given.
      if (resultType2 == null) {
        throw ErrorFactory4.createException("Formula", "Invalid CASE expression.", new Object[0]);
      } else {
        return resultType2;
      }
    }
  }
}
