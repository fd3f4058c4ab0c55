/*
 * Evaluates a boolean comparison for a result-set row, either between two operand formulas or, for
 * IN and NOT IN, between a left operand and a list of value formulas. The constructor chosen
 * decides which of rightOperand and valueList is set, and the other stays null. Each comparison is
 * delegated to the context's comparer. The formula reports itself constant only when every operand
 * it holds is constant.
 */
package JalraTor;

import cdata.sql.ComparisonType;
import cdata.sql.FormulaBase;
import cdata.sql.FormulaEvaluationContext;
import cdata.sql.IFormula;
import cdata.sql.IResultSet;
import cdata.sql.ResultDataType;

import java.util.List;

final class ComparisonFormula extends FormulaBase {

        private final IFormula leftOperand;
        private final IFormula rightOperand;
        private final List<IFormula> valueList;
        private final ComparisonType comparisonType;

        public ComparisonFormula(IFormula leftOperand, ComparisonType comparisonType, IFormula rightOperand) {
            this.leftOperand = leftOperand;
            this.comparisonType = comparisonType;
            this.rightOperand = rightOperand;
            this.valueList = null;
        }

        public ComparisonFormula(IFormula leftOperand, ComparisonType comparisonType, List<IFormula> valueList) {
            this.leftOperand = leftOperand;
            this.comparisonType = comparisonType;
            this.rightOperand = null;
            this.valueList = valueList;
        }

        @Override
        public Object evaluate(FormulaEvaluationContext context, IResultSet rs)
            throws Exception {
            Object left = this.leftOperand.evaluate(context, rs);
            // IN stops at the first value the comparer reports as equal. A null comparer result
            // counts as not equal, so an empty list, or one where every comparison returns null,
            // yields false.
            if (this.comparisonType == ComparisonType.IN) {
                for (int i = 0; i < this.valueList.size(); i++) {
                    Object result = context.getComparer().compare(left, this.valueList.get(i).evaluate(context, rs), ComparisonType.EQUAL);
                    if (result != null && (Boolean)result)
                        return true;
                }
                return false;
            }
            else if (this.comparisonType == ComparisonType.NOT_IN) {
                for (int i = 0; i < this.valueList.size(); i++) {
                    Object result = context.getComparer().compare(left, this.valueList.get(i).evaluate(context, rs), ComparisonType.EQUAL);
                    if (result != null && (Boolean)result)
                        return false;
                }
                return true;
            }
            else {
                Object right = this.rightOperand.evaluate(context, rs);
                 // Unlike the IN branches, this returns the comparer's result unchanged, so it may
                 // be null rather than a Boolean.
                 return context.getComparer().compare(left, right, this.comparisonType);
            }
        }

        @Override
        public ResultDataType getResultDataType(FormulaEvaluationContext context)
            throws Exception {
            return ResultDataType.BOOLEAN;
        }

        @Override
        public boolean resultIsConstant()
            throws Exception {
            
            if (!this.leftOperand.resultIsConstant())
                return false;
            if (null != this.rightOperand && !this.rightOperand.resultIsConstant())
                return false;
            if (null != this.valueList)
                for(int i = 0; i < this.valueList.size(); i++)
                    if (!this.valueList.get(i).resultIsConstant())
                        return false;
            return true;
        }
    }
