package JalraTor;

class UnaryOperatorExpression extends Expression {

    // The operator for this expression.
    private int operator;

    // The operand for this expression.
    private Expression operand;


    // Initializes an instance of UnaryOperatorExpression with the given
    // operands.
    //
    // Parameters:
    //   operator - Operator for this expression.
    //   operand - Operand for this expression.
    //   resultType - Result type for this unary expression.
    public UnaryOperatorExpression(int operator, Expression operand, int resultType)
    {
        super(resultType);
        this.operator = operator;
        this.operand = operand;
    }


    // Calculates the result of this expression.
    //
    // Parameters:
    //   data - Input data for evaluation.
    //
    // Returns:
    //   Calculated result of this expression, or "#Error!" when it
    //   cannot be calculated.
    //
    // Exceptions:
    //   EvaluationException: Value of the operand cannot be calculated.
    protected Object calculate(String[] data) throws EvaluationException
    {
    	// The operand is evaluated first. Any EvaluationException it throws propagates unchanged.
    	Object value = operand.calculate(data);
    	
        if (isNumeric(value)) {
            
            double val = toNumber(value);
            
            switch (operator) {

                // Negation.
                case 11:
                    return 0.0 - val;

                // Logical not.
                case 12:
                    // Any positive value counts as true. Zero and negatives give 1, so -3 yields 1
                    // and 2.5 yields 0.
                    return val > 0.0 ? 0 : 1;

                // Bitwise not.
                case 13:
                    // The value is truncated to int before inversion, so 5.9 becomes 5 and yields
                    // -6.
                    return ~(int) val;
            }
        }
        else if (operator == 12 && isBooleanType() && value != null) {
            
            if (StringUtils3.matchesIgnoreCase((String)value, "true"))
                return false;
            if (StringUtils3.matchesIgnoreCase((String)value, "false"))
                return true;
        }

        // This is reached for unknown operator codes and for non-numeric values that do not match
        // the branch above.
        return "#Error!";
    }

    // Returns result type for this expression.
    public int getResultType() { return operand.getResultType(); }

}
