package JalraTor;

import cdata.sql.ColumnInfo;
import cdata.sql.ITransformEvents;
import cdata.sql.MetaInfo;
import cdata.sql.SqlTable;
import cdata.sql.TransformEventArgs;

import java.util.Hashtable;

/**
 * Event handler used to transform metadata
 */
class ColumnTransformEvents implements ITransformEvents {

	/**
	 * A depth above 0 or the enabled flag turns on name normalization; a non-empty prefix turns on
	 * character filtering.
	 */
	private int transformDepth = 0;
	private boolean transformEnabled = false;
	private String namingPrefix = null;

	/**
	 * Create an instance of ColumnTransformEvents
	 */
	public ColumnTransformEvents() {
	}

	/**
	 * Set the transformation depth
	 *
	 * @param depth The depth.
	 */
	public void setTransformDepth(int depth) {
		transformDepth = depth;
	}

	/**
	 * Set whether column naming transformation is enabled
	 *
	 * @param enabled Whether transformation is enabled.
	 */
	public void setTransformEnabled(boolean enabled) {
		transformEnabled = enabled;
	}

	/**
	 * Set the prefix to be used during transformation
	 *
	 * @param prefix The prefix to use.
	 */
	public void setNamingPrefix(String prefix) {
		namingPrefix = prefix;
	}

	@Override
	public void fireTransformSchema(TransformEventArgs e) throws Exception {
		// When neither normalization nor a prefix is active, the original column array is reused
		// as is.
		boolean naming = (transformDepth > 0 || transformEnabled);
		boolean prefixEnabled = !StringUtils3.isNullOrEmpty(namingPrefix);

		if(naming || prefixEnabled) {

			// create a transformed columns collection
			e.TransformedColumns = new ColumnInfo[e.Columns.length];

			CharacterFilter cf = null;
			Hashtable h = null;
			SqlTable table = null;
			for(int i = 0; i < e.Columns.length; i++) {
				ColumnInfo ci = e.Columns[i];

				// get the column alias if specified, otherwise use the column name
				String newName;
				newName = ci.getColumnAlias() == null? ci.getColumnName() : ci.getColumnAlias();

				if(naming) {
					// The map and the empty table are created lazily and shared across all
					// columns, so each normalized name is recorded and later columns are
					// normalized against the names already taken.
					if(h == null) h = new Hashtable<>();
					if(table == null) table = SqlTable.createBuilder("").build();
					newName = AliasGenerator.normalizeName(h, table, newName, transformDepth, transformEnabled);
					h.put(table.getFullName() + "[" + StringUtils3.normalizeKey(newName) + "]", newName);
				}

				// The prefix filter runs after normalization, so it acts on the normalized name.
				if(prefixEnabled) {
					if(cf == null) cf = new CharacterFilter(namingPrefix);
					newName = cf.filter(newName);
				}

				e.TransformedColumns[i] = MetaInfo.createFrom(
					ci.getOrdinal(),
					ci.getTableName(),
					ci.getTableAlias(),
					ci.getColumnName(),
					newName,
					ci
				);
			}

		}
		else {
			e.TransformedColumns = e.Columns;
		}
	}

}
