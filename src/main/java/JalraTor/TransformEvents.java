package JalraTor;

import cdata.sql.ColumnInfo;
import cdata.sql.ITransformEvents;
import cdata.sql.TransformEventArgs;

import java.util.ArrayList;
import java.util.List;

/**
 * Leaves out of the transformed schema the columns whose name or alias is one of the ignored
 * names, compared ignoring case.
 */
class TransformEvents implements ITransformEvents {
	private String[] ignoredColumns = new String[0];

	public void setIgnoredColumns(String[] names) {
		this.ignoredColumns = names == null ? new String[0] : names;
	}

	@Override
	public void fireTransformSchema(TransformEventArgs e) throws Exception {
		List<ColumnInfo> kept = new ArrayList<ColumnInfo>();
		for (int i = 0; i < e.Columns.length; i++) {
			ColumnInfo ci = e.Columns[i];
			String name = ci.getColumnAlias() == null ? ci.getColumnName() : ci.getColumnAlias();
			if (StringUtils3.indexOfIgnoreCase(this.ignoredColumns, name) < 0) {
				kept.add(ci);
			}
		}
		e.TransformedColumns = kept.toArray(new ColumnInfo[kept.size()]);
	}
}
