/*
 * Renders SQL text for the pieces this Dialect subclass overrides: a table rename, column
 * definitions, the primary-key clause and a column rename. Every identifier passes through
 * quoteIdentifier, which doubles embedded double quotes in encodeIdentifier and then applies the
 * shared REBUILD_OPTIONS. build and buildAlterAction return null for anything other than their
 * rename case.
 */
package JalraTor;

import cdata.sql.AlterAction;
import cdata.sql.AlterTableAction;
import cdata.sql.Dialect;
import cdata.sql.DialectUtilities;
import cdata.sql.ReNameColumnAction;
import cdata.sql.ReNameTableAction;
import cdata.sql.RebuildOptions;
import cdata.sql.SqlAlterOptions;
import cdata.sql.SqlAlterTableStatement;
import cdata.sql.SqlCollection;
import cdata.sql.SqlColumnDefinition;
import cdata.sql.SqlStatement;
import cdata.sql.SqlTable;
import cdata.sql.SqlToken;

import java.util.ArrayList;

public class OdbcDialect extends Dialect {
	
	/**
	 * One static instance serves both getRebuildOptions and each quoteIdentifier call.
	 */
	private static RebuildOptions REBUILD_OPTIONS = new RebuildOptions("\"%s\"", "?", false, true, false, false, false);

	@Override
	public String build(SqlStatement statement) throws Exception {
		// Only a table rename is handled, giving RENAME TABLE <old> TO <new>. With no statement
		// table the old name is omitted, leaving two spaces before TO.
		if ( statement instanceof SqlAlterTableStatement ) {
			SqlAlterTableStatement alterStatement = (SqlAlterTableStatement)statement;
			AlterTableAction action = alterStatement.getAlterTableAction();
			if ( action instanceof ReNameTableAction ) {
				ReNameTableAction rename = (ReNameTableAction)action;
				StringBuilder buffer = new StringBuilder();
				
				buffer.append("RENAME TABLE ");
				if ( statement.getTable() != null ) {
					buffer.append(quoteTableName(statement.getTable()));
				}
				
				buffer.append(" TO ");			
				buffer.append(quoteTableName(rename.getNameToTable()));
				
				return buffer.toString();
			}
		}
		
		return null;
	}
	
	@Override
	public String buildColumnDefinition( SqlColumnDefinition columnDefinition ) throws Exception {
		StringBuilder buffer = new StringBuilder();
		
		buffer.append(quoteIdentifier(columnDefinition.ColumnName));
		buffer.append(" ").append(DialectUtilities.appendDataType(columnDefinition.DataType, columnDefinition.ColumnSize, columnDefinition.Scale));
		
		// A key column always gets NOT NULL, even when it is declared nullable.
		if ( !columnDefinition.IsNullable || columnDefinition.IsKey) {
			buffer.append(" NOT NULL");
		}
		
		if ( columnDefinition.IsUnique) {
			buffer.append(" UNIQUE");
		}
		
		// Only whether AutoIncrement is empty matters; its text is never written.
		if ( StringUtils3.isEmpty(columnDefinition.AutoIncrement) ) {
		} else {
			buffer.append(" IDENTITY");			
		}
		
		// The default text is appended as given, without quoting.
		if ( !StringUtils3.isEmpty(columnDefinition.DefaultValue) ) { 
			buffer.append(" DEFAULT ").append(columnDefinition.DefaultValue);
		}
		
		return buffer.toString();
	}
	
	@Override
	public String buildTableConstraint(SqlCollection<SqlColumnDefinition> columnDefinitions) throws Exception {
		StringBuilder buffer = new StringBuilder();
		
		// Key columns Id and Code give PRIMARY KEY(<Id>, <Code>) with each name quoted. With no
		// key columns, the base class's result is returned.
		for ( SqlColumnDefinition definition: columnDefinitions ) {
			if ( definition.IsKey ) {
				if ( buffer.length() > 0 ) {
					buffer.append(", ");
				}
				buffer.append(quoteIdentifier(definition.ColumnName));
			}
		}
		
		if ( buffer.length() > 0 ) {
			buffer.insert(0, "PRIMARY KEY(");
			buffer.append(")");
			return buffer.toString();
		}
		
		return super.buildTableConstraint(columnDefinitions);
	}
	
	@Override
	public String buildAlterAction(AlterAction action) throws Exception {
		if ( action instanceof AlterTableAction ) {
			AlterTableAction alterAction = (AlterTableAction)action;
			
			// Yields " RENAME <old> TO <new>" with a leading space. An action carrying this option
			// must be a ReNameColumnAction, or the cast throws ClassCastException.
			if ( SqlAlterOptions.RENAME_COLUMN == alterAction.getAlterOption() ) {
				StringBuilder buffer = new StringBuilder();
				buffer.append(" RENAME ");
				
				ReNameColumnAction rename = (ReNameColumnAction)action;
				
				buffer.append(quoteIdentifier(rename.getSrcColumn().getColumnName()));
				buffer.append(" TO ");
				buffer.append(quoteIdentifier(rename.getNameToColumn().getColumnName()));
				return buffer.toString();
			}
		}
		
		return null;
	}
	
	@Override
	public String encodeIdentifier(String identifier, String escapeChar, String secondEscapeChar) {
		// An empty identifier or an empty escape string returns the identifier unchanged. A null
		// escape sets both escapes to a double quote.
		if ( StringUtils3.isEmpty(identifier) ) {
			return identifier;
		}
		
		if ( (escapeChar != null && 0 == escapeChar.length()) || (secondEscapeChar != null && 0 == secondEscapeChar.length()) ) {
			return identifier;
		}
		
		if ( null == escapeChar || null == secondEscapeChar ) {
			escapeChar = secondEscapeChar = "\"";
		}
		
		char firstChar = escapeChar.charAt(0);
		char secondChar = secondEscapeChar.charAt(0);
		
		// Double every closing quote character
		StringBuilder buffer = new StringBuilder();
		// No surrounding quotes are added here; with the default escape, a"b becomes a""b.
		for ( int index = 0; index < identifier.length(); index++ ) {
			char ch = identifier.charAt(index);
			if ( ch == secondChar ) {
				buffer.append(ch);
			}
			buffer.append(ch);
		}
		
		return buffer.toString();
	}
	
	@Override
	public RebuildOptions getRebuildOptions() {
		return REBUILD_OPTIONS;
	}
	
	private String quoteTableName(SqlTable table) {
		ArrayList<String> builder = new ArrayList<String>();
		String[] parts = table.getParts();
		// Null parts are skipped, and parts from the fourth on are inserted before the earlier
		// ones at position index-3. For example, parts a, b, c, d, e are joined as d, e, a, b, c.
		for ( int ii = 0; ii < parts.length; ii++ ) {
			if ( parts[ii] != null ) {
				String name = quoteIdentifier(parts[ii]);
				if ( ii < 3 ) {
					builder.add(name);					
				} else {
					builder.add(ii-3,name);
				}
			}
		}
		
		return StringUtils3.join(SqlToken.Dot.Value, builder);
	}
	
	private String quoteIdentifier(String identifier) {
		return REBUILD_OPTIONS.quoteIdentifierWithDot( encodeIdentifier( identifier, "\"", "\"" ) );
	}
}
