/*
 * Implements the sqlescape() formatter, turning a value into a single-line SQL expression. Runs of
 * ordinary characters become quoted literals. Each CR, LF, tab, semicolon or single quote becomes
 * its own CHAR(n) term, or a hex term in SQLite mode. Terms are joined with + for SQL or || for
 * SQLite. formatSingle sets the mode field first, and escapeChar reads it afterwards.
 */
package JalraTor;

public class SqlEscapeFormatter extends AttributeFormatter2 implements SqlNameMapper{

    private static final int MODE_SQL = 0;
    private static final int MODE_SQLITE = 1;

    /**
     * The mode is kept on the instance and is set again from the options on every call, so calls
     * without the option use SQL.
     */
    private int mode = MODE_SQL;

    @Override
    public String describe() {
        String name = "[rss:attr | sqlescape()]";
        String desc = "Converts the attribute value to an SQL-escaped, single-line string.";

        StringBuilder sb = new StringBuilder();

        sb.append("<rsb:info");
        sb.append(" title='").append(name).append("'");
        sb.append(" desc='").append(desc).append("'");
        sb.append(">");
        sb.append("<ns prefix=String         name=http://www.rssbus.com/formatters/string />");
        sb.append("<input name='dbtype' desc='The database type to encode. The allowed values are SQL or SQLite. Default is SQL.' default='SQL' values='SQL,SQLite' />");
        sb.append("<output desc='An SQL-escaped version of the attribute value.'/>");
        sb.append("</rsb:info>");

        return sb.toString();
    }

    @Override
    public String formatSingle(String value, String[] options) throws ConnectorException {
        mode = MODE_SQL;
        // options[0] equal to "sqlite", ignoring case, selects SQLite; any other value or no
        // option selects SQL.
        if (options != null && options.length > 0 && options[0].toLowerCase().equals("sqlite")){
            mode = MODE_SQLITE;
        } 

        boolean sqlTerms = true;
        // options[1] equal to "false" drops the quotes around literal runs, leaving only the
        // concatenated pieces.
        if (options != null && options.length > 1 && options[1].toLowerCase().equals("false")){
            sqlTerms = false;
        }

        //NOTE: An empty string is returned as '' instead of CHAR(0) plus concat.
        if (value.length() == 0)
            return sqlTerms ? "''" : "";

        String concat = "";
        switch(mode) {
            case MODE_SQL:
                concat = "+";
                break;
            case MODE_SQLITE:
                concat = "||";
                break;
        }

        String expression = "";
        // True while a quoted literal is open and still receiving ordinary characters.
        boolean inGroup = false;
        for (int i = 0; i < value.length(); i++){
            char c = value.charAt(i);
            switch (c){
                case '\r':
                case '\n':
                case '\t':
                case ';':
                case '\'':
                    // A special character first closes any open literal, so it never appears
                    // inside quotes.
                    if (inGroup){
                        expression += (sqlTerms ? "' " : " ");
                        inGroup = false;
                    }

                    if (expression.length() > 0){
                        expression += concat + " "; 
                    }

                    // Each escape term ends with a space, which separates it from the following
                    // operator.
                    expression += escapeChar(c) + " ";
                    break;
                default:
                    // For example, "a'b" in SQL mode traces to 'a' + CHAR(39) + 'b'.
                    if (!inGroup){
                        if (expression.length() > 0){
                            expression += concat + " ";
                        }

                        if (sqlTerms) expression += "'";
                        inGroup = true;
                    }

                    // Only the five characters listed above are replaced; all others are copied
                    // into the literal as they are.
                    expression += c;
                    break;
            }
        }

        // Closes the final literal when the value ends with ordinary characters.
        if (inGroup && sqlTerms){
            expression += "'";
        }

        return expression;
    }

    private static final char[] HEX_DIGITS = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' }; 

    private String escapeChar(char c){
        switch(mode){
            case MODE_SQL:
                // Uses the decimal value of the char, so a single quote becomes CHAR(39).
                return "CHAR(" + ((int)c) + ")";
            case MODE_SQLITE: {
                // All five escaped characters fit in one byte, so the low 8 bits give two hex
                // digits; for example, a line feed becomes x'0A'.
                byte b = (byte)c;
                return "x'" + HEX_DIGITS[(b >> 4) & 0x0f] + HEX_DIGITS[b & 0x0f] + "'";
            }
            default:
                return "";
        }
    }

}
