/*
 * Holds static helpers for reading SQL token streams and for evaluating simple WHERE trees against
 * strings or rows. The token helpers skip comments and differ in whether they honour !-comments
 * and quoted tokens. The matchers walk SqlCriteria leaves joined by And/Or, treat any other node,
 * including null, as a match, and compare text case-insensitively. LIKE patterns become anchored
 * regular expressions. Further helpers pull a column's compared value out of a condition and split
 * or resolve schema-qualified table names.
 */
package JalraTor;

import cdata.sql.ComparisonType;
import cdata.sql.SqlColumn;
import cdata.sql.SqlCondition;
import cdata.sql.SqlConditionNode;
import cdata.sql.SqlCriteria;
import cdata.sql.SqlExpression;
import cdata.sql.SqlGeneralColumn;
import cdata.sql.SqlLogicalOperator;
import cdata.sql.SqlStatement;
import cdata.sql.SqlToken;
import cdata.sql.SqlTokenizer;
import cdata.sql.TokenKind;

import java.util.Vector;
import java.util.regex.Pattern;

class SqlUtil
{
	/**
	 * Returns the first !-comment or the first non-comment token whose text was not quoted; other
	 * comments and quoted tokens are consumed and skipped, and SqlToken.None is returned at end of
	 * input.
	 */
	public static SqlToken nextSignificantToken(SqlTokenizer tokenizer) throws Exception
	{
		SqlToken tok;
		while ( !tokenizer.EOF() )
		{
			tok = tokenizer.NextToken();

			// Stop at !-comments
			if ( isBangComment(tok) )
			{
				return tok;
			}

			if ( tok.Kind != TokenKind.Comment && !tokenizer.LastToken().WasQuoted )
			{
				return tok;
			}
		}
		return SqlToken.None;
	}

	public static void skipToEnd(SqlTokenizer tokenizer) throws Exception
	{
		// If nothing has been read yet, the stream is left untouched.
		if ( tokenizer.LastToken() == SqlToken.None )
			return;

		while ( !tokenizer.EOF() )
		{
			nextSignificantToken(tokenizer);
		}
	}

	public static String nextTokenText(SqlTokenizer tokenizer) throws Exception
	{
		SqlToken tok = nextSignificantToken(tokenizer);
		return tok == null ? "" : tok.Value;
	}

	/**
	 * Peeks with LookaheadToken2 so the first non-comment token stays unread for the next caller.
	 */
	public static void skipLeadingComments(SqlTokenizer tokenizer) throws Exception
	{
		while ( !tokenizer.EOF() && (tokenizer.LookaheadToken2().Kind == TokenKind.Comment) )
		{
			tokenizer.NextToken();
		}
	}

	/**
	 * Unlike nextSignificantToken, quoted tokens and !-comments are not special here; returns null
	 * once the stream runs out.
	 */
	public static String nextNonCommentValue(SqlTokenizer tokenizer, boolean requireToken) throws Exception
	{
		while ( !tokenizer.EOF() )
		{
			SqlToken tok = tokenizer.NextToken();
			if ( tok.Kind != TokenKind.Comment )
				return tok.Value;
		}
		return null;
	}

	
	/**
	 * Converts SQL LIKE syntax to a case-insensitive regex: % becomes .*, _ becomes ., and a
	 * backslash makes the next character literal. Tracing "a\_b%": a, then the backslash is
	 * dropped, _ is kept literal, b, % becomes .*, giving ^a_b.*$, which matches "A_Bcd". pattern
	 * must be non-null.
	 */
	public static boolean likeMatch(String pattern, String value) {
		StringBuilder builder = new StringBuilder();
		
		// start at beginning only
		builder.append("^");
		
		boolean wasPriorCharacterEscape = false;
		char escapeChar = '\\';
		// Characters that would be regex syntax are prefixed with a backslash.
		String escapableChars = "-$^[]()?.+*{}|\\";
		
		for (int indexOfCharacterBeingEvaluated = 0; indexOfCharacterBeingEvaluated < pattern.length(); indexOfCharacterBeingEvaluated++) {
			
			char characterBeingEvaluated = pattern.charAt(indexOfCharacterBeingEvaluated);
			
			boolean wasItJustPriorCharacterEscape = wasPriorCharacterEscape;
			// A backslash that itself follows a backslash is not treated as a new escape, so "\\"
			// yields one literal backslash; a trailing lone backslash is dropped.
			if (!wasPriorCharacterEscape &&	characterBeingEvaluated == escapeChar) {
				wasPriorCharacterEscape = true;
			} else {
				wasPriorCharacterEscape = false;
			}
			
			// Skip processing if it was a escape character
			if (wasPriorCharacterEscape) {
				continue;
			}
			
			// check for wildcard %
			if (!wasItJustPriorCharacterEscape && characterBeingEvaluated == '%') {
				builder.append(".*"); //look for 0 or more characters
			}
			else if (! wasItJustPriorCharacterEscape && characterBeingEvaluated == '_') {
				builder.append("."); // any single character
			}
			else {
				// Literal characters that are regex syntax get a backslash so they match
				// themselves.
				if (escapableChars.indexOf(characterBeingEvaluated) > -1) {
					builder.append('\\');
				}
				builder.append(characterBeingEvaluated);
			}
		}
		// end at end only
		builder.append("$");
		
		// A null value throws inside this try and so returns false rather than propagating.
		try {
			Pattern newPattern = Pattern.compile(builder.toString(), Pattern.CASE_INSENSITIVE);
			return newPattern.matcher(value).matches();	
		}
		catch (Exception ex) {
			// pattern match failed, return no result
			return false;
		}
	}
	
	/**
	 * Appends matching rows to output in input order; a null cond keeps every row.
	 */
	public static void filterRecords(ResultRow[] records, String propName, SqlConditionNode cond, Vector output) throws ConnectorException
	{
		if (records == null)
			return;
		
		String comparativeValue = null;
		
		if (cond instanceof SqlCriteria) {
			// A criteria whose left side evaluates to null (the branch below) is tested against
			// the propName attribute alone; otherwise the row-aware matcher picks the column from
			// the criteria.
			comparativeValue = ((SqlCriteria) cond).getLeft().evaluate().getValueAsString(null);
		}

		for (int i = 0; i < records.length; i++)
		{
			if (cond == null)
			{
				output.add(records[i]);    
			}
			else
			{
				ResultRow row = records[i];

				if (cond instanceof SqlCriteria && comparativeValue == null)
				{
					String attributeValue = row.getAttribute(propName);
					if (matches2(cond, attributeValue))
						output.add(row);
				}
				else if (matchesRecord(cond, row, propName))
				{
					output.add(row);
				}
			}
		}
	}

	/**
	 * A null cond keeps every name, since matchesValue treats non-criteria nodes as true.
	 */
	public static void filterNames(String[] names, SqlConditionNode cond, Vector destination) throws ConnectorException
	{
		if (names == null)
			return;

		for (int i = 0; i < names.length; i++)
		{
			String name = names[i];
			if (matches2(cond, name))
				destination.add(name);    
		}
	}

	public static boolean matchesValue(SqlExpression expr, String value, SqlStatement statement)
	{
		if (expr instanceof SqlCriteria)
		{
			SqlCriteria criteria = (SqlCriteria)expr;
			String rightValue = evaluateRightValue(criteria, statement);

			// Only EQUAL and LIKE are supported here; any other operator fails the match, and LIKE
			// uses the right side as the pattern.
			if (criteria.getOperator() == ComparisonType.EQUAL)
				return value != null && value.equalsIgnoreCase(rightValue);
			else if (criteria.getOperator() == ComparisonType.LIKE)
				return likeMatch(rightValue, value);
			else
				return false;
		}

		if (expr instanceof SqlCondition)
		{
			SqlCondition condition = (SqlCondition)expr;

			if (condition.getLogicOp() == SqlLogicalOperator.And)
			{
				return matchesValue(condition.getLeft(), value, statement) && matchesValue(condition.getRight(), value, statement);
			}
			else if (condition.getLogicOp() == SqlLogicalOperator.Or)
			{
				return matchesValue(condition.getLeft(), value, statement) || matchesValue(condition.getRight(), value, statement);
			}
			else
			{
				return false;
			}
		}

		// Null and unrecognised node types count as a match.
		return true;
	}

	public static boolean matches2(SqlConditionNode cond, String value)
	{
		return matchesValue(cond, value, null);
	}
	
	
	public static boolean matchesRecord(SqlConditionNode expr, ResultRow record, String propName)
	{
		return matchesRecordValue(expr, record, propName, null);
	}

	public static boolean matchesRecordValue(SqlExpression expr, ResultRow record, String propName, SqlStatement statement)
	{
		if (expr instanceof SqlCriteria)
		{
			SqlCriteria criteria = (SqlCriteria)expr;
			String rowValue = "";

			try {
				// The attribute read is the one named by whichever side is the column, left first;
				// if that yields null or empty, propName is used instead.
				if (criteria.getLeft() instanceof SqlGeneralColumn)
					rowValue = record.getAttribute(criteria.getResolvedLeftName());
				else if (criteria.getRight() instanceof SqlGeneralColumn)
					rowValue = record.getAttribute(criteria.getResolvedRightName());
				if (StringUtils3.isNullOrEmpty(rowValue))
				{
					rowValue = record.getAttribute(propName);
				}
			}
			catch (Exception ex) {
				return false;
			}
			if (rowValue == null)
				return false;

			String rightValue = evaluateRightValue(criteria, statement);

			// Besides EQUAL and LIKE, this row version also supports NOT_EQUAL, all
			// case-insensitive.
			if (criteria.getOperator() == ComparisonType.EQUAL)
				return rowValue.equalsIgnoreCase(rightValue);
			else if (criteria.getOperator() == ComparisonType.NOT_EQUAL)
				return !rowValue.equalsIgnoreCase(rightValue);
			else if (criteria.getOperator() == ComparisonType.LIKE)
				return likeMatch(rightValue, rowValue);
			else
				return false;
		}

		if (expr instanceof SqlCondition)
		{
			SqlCondition condition = (SqlCondition)expr;

			if (condition.getLogicOp() == SqlLogicalOperator.And)
			{
				return matchesRecordValue(condition.getLeft(), record, propName, statement) && matchesRecordValue(condition.getRight(), record, propName, statement);
			}
			else if (condition.getLogicOp() == SqlLogicalOperator.Or)
			{
				return matchesRecordValue(condition.getLeft(), record, propName, statement) || matchesRecordValue(condition.getRight(), record, propName, statement);
			}
			else
			{
				return false;
			}
		}

		return true;
	}

	/**
	 * Searches left before right, depth first, for a criteria comparing columnName and returns the
	 * value on the other side. An empty string is a found value; null means no such criteria.
	 */
	public static String findColumnValue(SqlExpression cond, String columnName, SqlStatement statement)
	{
		if (cond == null || columnName == null)
			return null;

		if (cond instanceof SqlCriteria)
		{
			SqlCriteria criteria = (SqlCriteria)cond;

			// Either side may be the SqlColumn; the first match found walking left before
			// right wins.
			if (criteria.getLeft() instanceof SqlColumn && columnName.equalsIgnoreCase(((SqlColumn)criteria.getLeft()).getColumnName()))
				return evaluateRightValue(criteria, statement);
			if (criteria.getRight() instanceof SqlColumn && columnName.equalsIgnoreCase(((SqlColumn)criteria.getRight()).getColumnName()))
				return evaluateLeftValue(criteria);
		}
		else if (cond instanceof SqlCondition)
		{
			SqlCondition condition = (SqlCondition)cond;

			String value;
			value = findColumnValue(condition.getLeft(), columnName, statement);
			if (value != null)
				return value;

			value = findColumnValue(condition.getRight(), columnName, statement);
			if (value != null)
				return value;
		}

		return null;
	}



	/**
	 * Never returns null: a missing right side or a failed evaluation gives "".
	 */
	public static String evaluateRightValue(SqlCriteria criteria, Object statement)
	{
		String rightValue = "";

		try {
			if (criteria != null && criteria.getRight() != null)
				rightValue = criteria.getRight().evaluate().getValueAsString("");

		}
		catch (Exception ex) {
			// just leave as an empty string
		}

		return rightValue;
	}

	private static String evaluateLeftValue(SqlCriteria criteria)
	{
		try {
			if (criteria.getLeft() != null)
				return criteria.getLeft().evaluate().getValueAsString("");
		}
		catch (Exception ex) {
			// just leave as an empty string
		}
		return "";
	}

	/**
	 * Splits at the last dot, so "a.b.c" gives {"a.b", "c"}; with no dot the result has one
	 * element, so callers must check length. name must be non-null.
	 */
	public static String[] splitQualifiedName(String name)
	{
		String schemaName = "";
		String tableName = "";

		int indexOf = name.lastIndexOf(".");
		if (indexOf > -1) {
			schemaName = name.substring(0, indexOf);
			tableName = name.substring(indexOf + 1, name.length());

			return new String[] { schemaName, tableName };
		}
		else 
		{
			// no name indexOf so return the value itself as its assumed its a tablename
			return new String[] { name };
		}
		
	}

	/**
	 * Always returns two slots {schema, table}; null or empty fullname leaves both null.
	 */
	public static String[] resolveTableName(String fullname, String[] schemas, String defaultSchema) 
	{
		String[] theTableName = new String[2];

		if (fullname != null && fullname.length() > 0) 
		{
			String schemaName;
			String tableName;

			String[] splitNames = StringUtils3.split(fullname, ".");

			// Three parts: first is the schema and the rest stays dotted as the table, so "s.t.u"
			// gives {"s", "t.u"}.
			if (splitNames.length == 3) 
			{
				schemaName = splitNames[0];
				tableName = splitNames[1] + "." + splitNames[2];
			}
			else if (splitNames.length == 2)
			{
				// Two parts only split if the first is a listed schema or INFORMATION_SCHEMA; with
				// schemas {"dbo"}, "Sales.Orders" gives {defaultSchema, "Sales.Orders"}.
				if (containsIgnoreCase(schemas, splitNames[0]) || "INFORMATION_SCHEMA".equalsIgnoreCase(splitNames[0])) 
				{
					schemaName = splitNames[0];
					tableName = splitNames[1];
				}
				else {
					schemaName = defaultSchema;
					tableName = splitNames[0] + "." + splitNames[1];
				}
			}
			else {
				// One part, or four or more, leaves the schema null and the full name as table.
				schemaName = null;
				tableName = fullname;
			}

			theTableName[0] = schemaName;
			theTableName[1] = tableName;
		}

		return theTableName;
	}

	private static boolean containsIgnoreCase(String[] array, String searchString) {
		// A null array or null entries never match.
		for (int i =0 ; array != null && i < array.length; i++) {
			String stringToSearch = array[i];
			if (stringToSearch != null && stringToSearch.equalsIgnoreCase(searchString))
				return true;
		}
		
		return false;
	}

	public static boolean isBangComment(SqlToken token) {
		return token.Kind == TokenKind.Comment &&
				token.Value.startsWith("!");
	}
}
