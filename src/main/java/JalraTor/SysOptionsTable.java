package JalraTor;

import cdata.sql.ColumnInfo;
import cdata.sql.DbOptions;
import cdata.sql.IDataAccess;
import cdata.sql.QueryParameterCollection;
import cdata.sql.SqlConditionNode;
import cdata.sql.SqlCriteria;
import cdata.sql.SqlGeneralColumn;
import cdata.sql.SqlQueryStatement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

class SysOptionsTable extends AbstractMetaTable
{
	
	public static final int NAME_INDEX = 0;
	public static final int VALUE_INDEX = 1;
	
	public SysOptionsTable()
	{
		super("sys_options");
	}

	@Override
	public void initialize() throws Exception 
	{	
		columns = new ColumnInfo[2];		
		columns[NAME_INDEX] = createVarcharColumn(NAME_INDEX, "Name", 255);
		columns[VALUE_INDEX] = createVarcharColumn(VALUE_INDEX, "Value", 2000);
		super.initialize();
	}

	@Override
	public List<ResultRow> queryRows(IDataAccess container, SqlQueryStatement statement, QueryParameterCollection parameters) throws Exception
	{
		List<ResultRow> allRows = loadOptions();
		SqlConditionNode condition = statement.getCriteria();
		// Only a single column-operator-value criterion is filtered. Compound conditions return
		// every option unfiltered.
		if (condition instanceof SqlCriteria)
		{
			SqlCriteria criteria = (SqlCriteria)condition;
			if (criteria.getLeft() instanceof SqlGeneralColumn &&
				criteria.getOperatorAsString() != null && criteria.getRight() != null)
			{
				try
				{
					return filterRows(criteria.getResolvedLeftName(), criteria.getOperatorAsString(),
						criteria.getRight().evaluate().getValueAsString(null), 
						allRows);
				}
				catch(Exception ex)
				{
					throw new ConnectorException("", ExceptionText.getMessage(ex), ex);
				}
			}
		}
		return allRows;
	}
	
	private static List<ResultRow> filterRows(String column, String operator, String value, List<ResultRow> rows) throws ConnectorException
	{
		List<ResultRow> results = new ArrayList<ResultRow>();
		
		for (ResultRow row : rows)
		{
			String colValue = row.getAttribute(column);
			// A row whose column is null never matches.
			if (colValue != null)
			{
				boolean accept = false;
				// Only LIKE (any case) and "=" are handled. Any other operator matches nothing and
				// returns an empty list.
				if (operator.equalsIgnoreCase("LIKE")) //$NON-NLS-1$
				{
					accept = WildcardMatcher.matches(colValue, StringUtils3.normalizePattern(value));
				}
				else if (operator.equals("=")) //$NON-NLS-1$
				{
					// Equality ignores case, so name = 'x' also matches 'X'.
					accept = colValue.equalsIgnoreCase(value);
				}
				
				if (accept)
					results.add(row);
			}
		}
		return results;
	}
	
	private ResultRow createRow(HashMap indexes, String name, String value) throws Exception
	{
		// Slots 0 and 1 must line up with NAME_INDEX and VALUE_INDEX. Any appended columns stay
		// null.
		Vector values = new Vector(indexes.size());
		values.setSize(indexes.size());
		
		values.set(0, name);
		values.set(1, value);
		
		AttributeMap attributes = new AttributeMap(false, indexes, values, null);
		RowKey data = new RowKey("", attributes); //$NON-NLS-1$
		return new ItemAdapter(data, true);
	}
	
	private List<ResultRow> loadOptions() throws Exception
	{
		ArrayList<ResultRow> results = new ArrayList<ResultRow>();
		
		ColumnInfo[] allColumns =  appendColumns(columns, null);
		HashMap indexes = indexColumnsByName(allColumns);
		DbOptions[] options = DbOptions.values();
		
		
		if (options != null)
		{
			for (int i=0; i < options.length; i++)
			{
				DbOptions option = options[i];
				Object value = DataAccessProvider.optionBuilder.getConfigAsObject(option);
				if (value != null)
				{
					// Other value types are left out of the table.
					if (value instanceof String || value instanceof Boolean || value instanceof Integer)
					{
						results.add(createRow(indexes, option.name(), value.toString()));
					}
					else if (value instanceof String[])
					{
						StringBuffer str = new StringBuffer();
						String[] values = (String[])value;
						// Joined with commas and no spaces, e.g. {"a","b"} becomes "a,b".
						for (int y=0; y < values.length; y++)
						{
							if (y != 0)
								str.append(","); //$NON-NLS-1$
							str.append(values[y]);
						}
						results.add(createRow(indexes, option.name(), str.toString()));
					}
				}
			}
		}
		return results;
	}
}
