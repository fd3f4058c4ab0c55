/*
 * Gives SQL functions a shared base. It holds the name, result type code and argument-count range
 * passed to the constructor and reports them through the IFunction getters. Subclasses supply
 * evaluate, and every instance is reported as client-side, non-aggregate and pre-evaluatable.
 * prepare turns the declared result type into column metadata named after the function. It derives
 * the type from the argument only when the declared code is -99 and a subclass reports itself as
 * an aggregate.
 */
package JalraTor;

import cdata.sql.FunctionEvaluationContext;
import cdata.sql.IFunction;
import cdata.sql.IFunctionArg;
import cdata.sql.MetaInfo;

abstract class BaseFunction2 implements IFunction {
   private final String name;
   private final int returnType;
   private final int minArgs;
   private final int maxArgs;

   public BaseFunction2(String name, int returnType, int minArgs, int maxArgs) {
      this.name = name;
      this.returnType = returnType;
      this.minArgs = minArgs;
      this.maxArgs = maxArgs;
   }

   @Override
   public String getName() {
      return this.name;
   }

   @Override
   public int getReturnDataType() {
      return this.returnType;
   }

   @Override
   public int getMaxArgs() {
      return this.maxArgs;
   }

   @Override
   public int getMinArgs() {
      return this.minArgs;
   }

   @Override
   public boolean isServerSideFunction() {
      return false;
   }

   @Override
   public boolean isAggregateFunction() {
      return false;
   }

   @Override
   public IFunctionArg prepare(IFunctionArg[] args) throws Exception {
      // Starts from the declared type code. isAggregateFunction returns false in this class, so
      // the derivation below runs only for subclasses that override it.
      int returnType = this.getReturnDataType();
      // -99 marks an aggregate whose result type follows its argument
      if (returnType == -99 && this.isAggregateFunction()) {
         // A derived-type aggregate takes exactly one argument; any other count is rejected with
         // an error that names the function.
         if (args.length != 1) {
            throw ErrorFactory4.create("Function", ErrorFactory4.format("Wrong list of parameters in the aggregate function {0}", new Object[]{this.getName()}), new Object[0]);
         } else {
            // The static binding wins over the dynamic one. If neither exists the code stays -99,
            // which SUM and names other than AVG, MEDIAN and COUNT then keep unchanged.
            if (args[0].getStaticBinding() != null) {
               returnType = args[0].getStaticBinding().getDataType();
            } else if (args[0].getDynamicBinding() != null) {
               returnType = args[0].getDynamicBinding().getDataType();
            }

            // Name checks ignore case. SUM widens its argument code: -6 becomes 4, 4 and 5 become
            // -5, and any other code passes through, so SUM over a type-4 column reports -5.
            if (StringUtils3.equalsIgnoreCase("SUM", this.getName())) {
               switch (returnType) {
                  case -6:
                     returnType = 4;
                     break;
                  case 4:
                  case 5:
                     returnType = -5;
               }
            } else if (!StringUtils3.equalsIgnoreCase("AVG", this.getName()) && !StringUtils3.equalsIgnoreCase("MEDIAN", this.getName())) {
               // COUNT reports code 4 whatever its argument type is; other names reaching this
               // branch keep the argument's code.
               if (StringUtils3.equalsIgnoreCase("COUNT", this.getName())) {
                  returnType = 4;
               }
            } else {
               // AVG and MEDIAN keep codes 3, 91, 92 and 93 and report 8 for every other code,
               // including an unresolved -99.
               switch (returnType) {
                  case 3:
                  case 91:
                  case 92:
                  case 93:
                     return new FunctionColumnInfo(new MetaInfo(-1, "", "", "", "", this.getName(), this.getName(), returnType, 0, 0, 0, 0, false, false, false, true, true, false, false, (String)null, (String)null, null), null);
                  default:
                     returnType = 8;
               }
            }

            return new FunctionColumnInfo(new MetaInfo(-1, "", "", "", "", this.getName(), this.getName(), returnType, 0, 0, 0, 0, false, false, false, true, true, false, false, (String)null, (String)null, null), null);
         }
      } else {
         // A function without a derived type reports its declared code unchanged in the same
         // metadata shape.
         return new FunctionColumnInfo(new MetaInfo(-1, "", "", "", "", this.getName(), this.getName(), returnType, 0, 0, 0, 0, false, false, false, true, true, false, false, (String)null, (String)null, null), null);
      }
   }

   @Override
   public abstract Object evaluate(FunctionEvaluationContext context, Object[] args) throws Exception;

   @Override
   public boolean isPreEvaluatable() {
      return true;
   }
}
