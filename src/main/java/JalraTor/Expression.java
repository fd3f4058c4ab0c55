package JalraTor;

/**
 * An arithmetic, comparison or logical expression parsed from text, such as "1+2*3" or
 * "5 >= 2 && 'a' != 'b'", and evaluated to text. Numbers, and true and false (1 and 0), take
 * part in arithmetic; {n} stands for the n-th (from 0) of the values given to evaluate. The
 * operators, from the tightest binding: - ! ~ (unary), **, * / \ %, + -, < <= >= >,
 * == != like =~, &amp;, ^, |, &amp;&amp;, ||. Comparisons and logical operators give true or
 * false. Parsed with OPTION_TEXT, quoted and bare words are text that the operators compare and
 * join; without it, an operator on text gives "#Error!".
 */
abstract class Expression {
    public static final int OPTION_TEXT = 1;

    static final int TYPE_NUMBER = 1;
    static final int TYPE_TEXT = 2;
    static final int TYPE_BOOLEAN = 3;

    /** The expression gives true or false. */
    static final int FLAG_BOOLEAN = 1;
    /** The expression is an operand of a pattern operator and gives its text as written. */
    static final int FLAG_TEXT = 2;
    /** The expression was parsed with OPTION_TEXT. */
    static final int FLAG_TEXT_ALLOWED = 4;

    int flags;

    private int position;

    protected Expression(int position) {
        this.position = position;
    }

    public static Expression parse(String text) throws EvaluationException {
        return parse(text, 0);
    }

    public static Expression parseWithOption(String text, int option) throws EvaluationException {
        return parse(text, option);
    }

    public static Expression parse(String text, int option) throws EvaluationException {
        Parser parser = new Parser(text, option);
        Expression expr = parser.parseLevel(11);
        if (parser.token != null) {
            throw new EvaluationException("Unexpected '" + parser.token + "'.", parser.tokenPos);
        }
        return expr;
    }

    /**
     * The value of the expression: a number, true or false, or text.
     */
    protected abstract Object calculate(String[] values) throws EvaluationException;

    /**
     * The value of the expression as text, with the given values standing for {0}, {1}, ...
     */
    public String evaluate(String[] values) throws EvaluationException {
        Object value = calculate(values);
        if (value instanceof Number && isBooleanType()) {
            return ((Number) value).doubleValue() > 0 ? "true" : "false";
        }
        if (value instanceof Number) {
            return StringUtils3.formatNumber(((Number) value).doubleValue());
        }
        return String.valueOf(value);
    }

    public int getOperandPosition() {
        return position;
    }

    public int getResultType() {
        return (flags & FLAG_BOOLEAN) != 0 ? TYPE_BOOLEAN : TYPE_NUMBER;
    }

    protected boolean isBooleanType() {
        return getResultType() == TYPE_BOOLEAN;
    }

    protected boolean isValid() {
        return (flags & FLAG_TEXT_ALLOWED) != 0;
    }

    protected boolean isNumeric(Object value) {
        return value instanceof Number || value instanceof Boolean;
    }

    protected double toDouble(Object value) {
        if (value instanceof Boolean) {
            return ((Boolean) value).booleanValue() ? 1 : 0;
        }
        return ((Number) value).doubleValue();
    }

    protected double toNumber(Object value) {
        return toDouble(value);
    }

    /**
     * A number, text, true or false as written.
     */
    private static class Literal extends Expression {
        private Object value;
        private String text;
        private int type;

        Literal(Object value, String text, int type, int position) {
            super(position);
            this.value = value;
            this.text = text;
            this.type = type;
        }

        @Override
        protected Object calculate(String[] values) {
            return (flags & FLAG_TEXT) != 0 ? text : value;
        }

        @Override
        public int getResultType() {
            return type;
        }
    }

    /**
     * {n}: the n-th value given to evaluate, a number when it reads as one.
     */
    private static class Parameter extends Expression {
        private int index;

        Parameter(int index, int position) {
            super(position);
            this.index = index;
        }

        @Override
        protected Object calculate(String[] values) throws EvaluationException {
            if (values == null || index >= values.length) {
                throw new EvaluationException("No value is given for {" + index + "}.", getOperandPosition());
            }
            String value = values[index];
            if ((flags & FLAG_TEXT) == 0 && value != null) {
                try {
                    return Double.valueOf(value.trim());
                } catch (NumberFormatException ex) {
                    return value;
                }
            }
            return value;
        }

        @Override
        public int getResultType() {
            return TYPE_TEXT;
        }
    }

    private static class Parser {
        private static final String[] OPERATORS = { "**", "<=", ">=", "==", "!=", "<>", "&&", "||", "=~",
                "<", ">", "=", "+", "-", "*", "/", "\\", "%", "&", "|", "^", "!", "~", "(", ")" };

        private String text;
        private int option;
        private int pos;
        String token;
        int tokenPos;
        private boolean quoted;

        Parser(String text, int option) throws EvaluationException {
            this.text = text;
            this.option = option;
            next();
        }

        private void next() throws EvaluationException {
            while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
                pos++;
            }
            tokenPos = pos + 1;
            quoted = false;
            if (pos >= text.length()) {
                token = null;
                return;
            }
            char c = text.charAt(pos);
            int start = pos;
            if (c == '\'' || c == '"') {
                StringBuilder value = new StringBuilder();
                pos++;
                while (true) {
                    if (pos >= text.length()) {
                        throw new EvaluationException("The text is not closed.", tokenPos);
                    }
                    char d = text.charAt(pos++);
                    if (d == c) {
                        if (pos < text.length() && text.charAt(pos) == c) {
                            value.append(c);
                            pos++;
                            continue;
                        }
                        break;
                    }
                    value.append(d);
                }
                token = value.toString();
                quoted = true;
                return;
            }
            if (c == '{') {
                int end = text.indexOf('}', pos);
                if (end == -1) {
                    throw new EvaluationException("The parameter is not closed.", tokenPos);
                }
                pos = end + 1;
                token = text.substring(start, pos);
                return;
            }
            if (Character.isLetterOrDigit(c) || c == '.' || c == '_') {
                while (pos < text.length() && (Character.isLetterOrDigit(text.charAt(pos)) || text.charAt(pos) == '.'
                        || text.charAt(pos) == '_')) {
                    pos++;
                }
                token = text.substring(start, pos);
                return;
            }
            for (int i = 0; i < OPERATORS.length; i++) {
                if (text.startsWith(OPERATORS[i], pos)) {
                    pos += OPERATORS[i].length();
                    token = OPERATORS[i];
                    return;
                }
            }
            throw new EvaluationException("Unexpected '" + c + "'.", tokenPos);
        }

        private int binaryOperator() {
            if (token == null || quoted) {
                return 0;
            }
            switch (token.toLowerCase()) {
                case "**": return 21;
                case "*": return 31;
                case "/": return 32;
                case "%": return 33;
                case "\\": return 34;
                case "+": return 41;
                case "-": return 42;
                case "<": return 51;
                case "<=": return 52;
                case ">=": return 53;
                case ">": return 54;
                case "==":
                case "=": return 61;
                case "!=":
                case "<>": return 62;
                case "like": return 63;
                case "=~": return 64;
                case "&": return 71;
                case "^": return 81;
                case "|": return 91;
                case "&&": return 101;
                case "||": return 111;
                default: return 0;
            }
        }

        /**
         * Reads operators of the level (the tens of their code) and those binding tighter, left to
         * right. BinaryExpression applies its operands as right op left, so they are handed on in
         * that order.
         */
        Expression parseLevel(int level) throws EvaluationException {
            if (level == 1) {
                return parseUnary();
            }
            Expression left = parseLevel(level - 1);
            int operator;
            while ((operator = binaryOperator()) != 0 && operator / 10 == level) {
                int operatorPos = tokenPos;
                next();
                Expression right = parseLevel(level - 1);
                left = new BinaryExpression(operator, right, left, operatorPos);
                left.flags |= optionFlags();
                if (level == 5 || level == 6 || level == 10 || level == 11) {
                    left.flags |= FLAG_BOOLEAN;
                }
            }
            return left;
        }

        private Expression parseUnary() throws EvaluationException {
            int operator = 0;
            if ("-".equals(token) && !quoted) {
                operator = 11;
            } else if ("!".equals(token) && !quoted) {
                operator = 12;
            } else if ("~".equals(token) && !quoted) {
                operator = 13;
            }
            if (operator == 0) {
                return parsePrimary();
            }
            int operatorPos = tokenPos;
            next();
            Expression expr = new UnaryOperatorExpression(operator, parseUnary(), operatorPos);
            expr.flags |= optionFlags();
            return expr;
        }

        private Expression parsePrimary() throws EvaluationException {
            if (token == null) {
                throw new EvaluationException("An operand is missing.", tokenPos);
            }
            String t = token;
            int at = tokenPos;
            Expression expr;
            if (quoted) {
                expr = new Literal(t, t, TYPE_TEXT, at);
            } else if (t.equals("(")) {
                next();
                expr = parseLevel(11);
                if (!")".equals(token)) {
                    throw new EvaluationException("A ')' is missing.", tokenPos);
                }
            } else if (t.startsWith("{")) {
                try {
                    expr = new Parameter(Integer.parseInt(t.substring(1, t.length() - 1).trim()), at);
                } catch (NumberFormatException ex) {
                    throw new EvaluationException("Invalid parameter " + t + ".", at);
                }
            } else if (t.equalsIgnoreCase("true") || t.equalsIgnoreCase("false")) {
                expr = new Literal(Boolean.valueOf(t.equalsIgnoreCase("true")), t, TYPE_BOOLEAN, at);
            } else if (Character.isDigit(t.charAt(0)) || t.charAt(0) == '.') {
                try {
                    expr = new Literal(Double.valueOf(t), t, TYPE_NUMBER, at);
                } catch (NumberFormatException ex) {
                    throw new EvaluationException("Invalid number " + t + ".", at);
                }
            } else if ((option & OPTION_TEXT) != 0 && Character.isLetter(t.charAt(0))) {
                expr = new Literal(t, t, TYPE_TEXT, at);
            } else {
                throw new EvaluationException("Unexpected '" + t + "'.", at);
            }
            expr.flags |= optionFlags();
            next();
            return expr;
        }

        private int optionFlags() {
            return (option & OPTION_TEXT) != 0 ? FLAG_TEXT_ALLOWED : 0;
        }
    }
}
