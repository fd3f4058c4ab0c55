/*
 * Holds property descriptions as a list of writable rows, built from one flat string array that is
 * cut into rows with one value per column name. Each pair of getters reads one named attribute
 * from a row found either by position through getAt or by name through getByName. The overridden
 * hooks supply the error messages for a bad index or name. They also give the parent list each
 * row's name from its Name attribute and an ordering by Category and then Name.
 */
package JalraTor;

import java.util.ArrayList;

public class PropertyDescriptors extends AbstractColumnList {
	/**
	 * Column order used by the public constructor, so values passed to it must be laid out in this
	 * order, 18 strings per property.
	 */
	static public String[] defaultColumns =
		new String[] {
			"Name",
			"ShortDescription",
			"Type",
			"Values",
			"Default",
			"Category",
			"Required",
			"Value",
			"IsSessionProperty",
			"Sensitivity",
			"PropertyName",
			"Ordinal",
			"CatOrdinal",
			"Hierarchy",
			"alias",
			"display",
			"placeholder",
			"usercredential"};
	
	public PropertyDescriptors(String[] values) { this(values, defaultColumns); }

	protected PropertyDescriptors(String[] values, String[] columnNames) {
		// Starts from an empty row array and a fresh columns list, so populate provides every row.
		super(new ResultRow[0]);
		columns = new ArrayList<Object>();
		populate(values, columnNames);
	}

	public void populate(String[] values, String[] columnNames) {
		// Null or empty input leaves the list empty rather than throwing.
		if ((columnNames == null) || (values == null) || (columnNames.length == 0) || (values.length == 0)) return;
		// Integer division drops a trailing partial row: with 18 column names and 40 values, two
		// rows are built and the last 4 values are ignored.
		int rowcount = values.length/columnNames.length;
		for (int x = 0; x < rowcount; x++) {
			RowKey value = new RowKey();
			ItemAdapter row = new ItemAdapter(value);
			row.setWritable(true);
			ResultRow vr = row;
			for (int y = 0; y < columnNames.length; y++) {
				// A ConnectorException on one attribute is swallowed so the row still gets its
				// other attributes and is still added.
				try {
					// Row x's value for column y is at x * columnNames.length + y; with 18
					// columns, row 1's Type (column 2) is values[20].
					vr.setAttribute(columnNames[y], values[x * columnNames.length + y]);
				} catch (ConnectorException ce) {
					//ignored
				}
			}
			// Rows are added in input order; any sorting is left to the list's compare hook.
			add(vr);
		}
	}
	
	public String getName(int idx) throws ConnectorException {
		// The cast relies on every stored item being a ResultRow, which holds for the rows
		// populate adds.
		return ((ResultRow)getAt(idx)).getAttribute("Name");
	}

	public String getName(String alias) throws ConnectorException {
		return ((ResultRow)getByName(alias)).getAttribute("Name");
	}
	
	public String getShortDescription(int idx) throws ConnectorException {
		return ((ResultRow)getAt(idx)).getAttribute("ShortDescription");
	}

	public String getShortDescription(String alias) throws ConnectorException {
		return ((ResultRow)getByName(alias)).getAttribute("ShortDescription");
	}
	
	public String getType(int idx) throws ConnectorException {
		return ((ResultRow)getAt(idx)).getAttribute("Type");
	}

	public String getType(String alias) throws ConnectorException {
		return ((ResultRow)getByName(alias)).getAttribute("Type");
	}
	
	public String getValues(int idx) throws ConnectorException {
		return ((ResultRow)getAt(idx)).getAttribute("Values");
	}

	public String getValues(String alias) throws ConnectorException {
		return ((ResultRow)getByName(alias)).getAttribute("Values");
	}
	
	public String getDefault(int idx) throws ConnectorException {
		return ((ResultRow)getAt(idx)).getAttribute("Default");
	}

	public String getDefault(String alias) throws ConnectorException {
		return ((ResultRow)getByName(alias)).getAttribute("Default");
	}
	
	public String getCategory(int idx) throws ConnectorException {
		return ((ResultRow)getAt(idx)).getAttribute("Category");
	}

	public String getCategory(String alias) throws ConnectorException {
		return ((ResultRow)getByName(alias)).getAttribute("Category");
	}
	
	public String getRequired(int idx) throws ConnectorException {
		return ((ResultRow)getAt(idx)).getAttribute("Required");
	}

	public String getRequired(String alias) throws ConnectorException {
		return ((ResultRow)getByName(alias)).getAttribute("Required");
	}
	
	public String getValue(int idx) throws ConnectorException {
		return ((ResultRow)getAt(idx)).getAttribute("Value");
	}

	public String getValue(String alias) throws ConnectorException {
		return ((ResultRow)getByName(alias)).getAttribute("Value");
	}
	
	public String getIsSessionProperty(int idx) throws ConnectorException {
		return ((ResultRow)getAt(idx)).getAttribute("IsSessionProperty");
	}

	public String getIsSessionProperty(String alias) throws ConnectorException {
		return ((ResultRow)getByName(alias)).getAttribute("IsSessionProperty");
	}
	
	public String getPropertyName(int idx) throws ConnectorException {
		return ((ResultRow)getAt(idx)).getAttribute("PropertyName");
	}

	public String getPropertyName(String alias) throws ConnectorException {
		return ((ResultRow)getByName(alias)).getAttribute("PropertyName");
	}
	
	public String getCatOrdinal(int idx) throws ConnectorException {
		return ((ResultRow)getAt(idx)).getAttribute("CatOrdinal");
	}

	public String getCatOrdinal(String alias) throws ConnectorException {
		return ((ResultRow)getByName(alias)).getAttribute("CatOrdinal");
	}
	
	public String getAlias(int idx) throws ConnectorException {
		return ((ResultRow)getAt(idx)).getAttribute("alias");
	}

	public String getAlias(String alias) throws ConnectorException {
		return ((ResultRow)getByName(alias)).getAttribute("alias");
	}
	
	public String getDisplay(int idx) throws ConnectorException {
		return ((ResultRow)getAt(idx)).getAttribute("display");
	}

	public String getDisplay(String alias) throws ConnectorException {
		return ((ResultRow)getByName(alias)).getAttribute("display");
	}
	
	public String getPlaceholder(int idx) throws ConnectorException {
		return ((ResultRow)getAt(idx)).getAttribute("placeholder");
	}

	public String getPlaceholder(String alias) throws ConnectorException {
		return ((ResultRow)getByName(alias)).getAttribute("placeholder");
	}
	
	public String getUserCredential(int idx) throws ConnectorException {
		return ((ResultRow)getAt(idx)).getAttribute("usercredential");
	}

	public String getUserCredential(String alias) throws ConnectorException {
		return ((ResultRow)getByName(alias)).getAttribute("usercredential");
	}

    /**
     * this is the default comparer, category plus name combination
     */
    public int compareByCategoryName(ResultRow x, ResultRow y) {
        // A null on either side compares as equal, so null rows are not pushed to either end.
        if (x == null || y == null) {
            return 0;
        }
        
        //simple comparison for those - category and name
        String[] vals = new String[] {"Category", "Name"};
        // Category decides first and Name only breaks ties, both by case-sensitive
        // String.compareTo; e.g. Category "Auth" sorts before "Connection" whatever the names are.
        try {
            for (int x1 = 0; x1 < vals.length; x1++) {
                int ret = x.getAttribute(vals[x1]).compareTo(
                		y.getAttribute(vals[x1]));
                if (ret != 0) {
                    return ret;
                }
            }
        } catch (ConnectorException ce) {
        }
        // Reached when both attributes match or when reading one throws, so a failed read makes
        // the two rows compare as equal.
        return 0;
    }

	protected String nameOf(ResultRow x) {
		try {
			return x.getAttribute("Name");
		} catch (ConnectorException ce) {
			// A row whose Name cannot be read gets an empty name instead of an exception.
			return "";
		}
	}
	
	@Override
	protected void throwInvalidIndex(int idx) throws ConnectorException {
		// The parent list calls this for an index it cannot serve; the index is formatted into the
		// message.
		throw new ConnectorException("ConnectorException", ErrorFactory4.format("Invalid porperty index [{0}].", idx));
	}
	@Override
	protected void throwInvalidName(String name) throws ConnectorException {
		throw new ConnectorException("ConnectorException", ErrorFactory4.format("Invalid property name \'{0}\'.", name));
	}
	
	/**
	 * The parent list uses each row's Name attribute as its column name.
	 */
	@Override
	protected String getColumnName(Object o) { return nameOf((ResultRow)o); }
	/**
	 * The list's ordering hook; it delegates to the Category-then-Name order.
	 */
	@Override
	public int compare(Object o1, Object o2) { return compareByCategoryName((ResultRow)o1, (ResultRow)o2); }
}
