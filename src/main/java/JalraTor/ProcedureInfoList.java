package JalraTor;

import cdata.sql.SpInfo;

/**
 * Holds stored procedure metadata and looks it up by index or name.
 */
public class ProcedureInfoList
  extends AbstractColumnList
 {

  public ProcedureInfoList(SpInfo[] columninfos) {
    super(columninfos);
  }

  public ProcedureInfoList() {
    super(new SpInfo[0]);
  }

  @Override
  public int compare(Object o1, Object o2) {
    // Orders entries by catalog, then schema, then procedure name; both arguments must be SpInfo
    // or the cast fails.
    return compareInfos((SpInfo)o1, (SpInfo)o2);
  }

  @Override
  protected String getNamedPart(Object info, String field) {
    // Delegates to the SpInfo overload, which falls back to the procedure name for unknown field
    // names.
    return getFieldValue((SpInfo)info, field);
  }

  public SpInfo getProcedureInfo(int index) throws ConnectorException {
    return (SpInfo)this.getAt(index);
  }
  public SpInfo findProcedureInfo(String name) throws ConnectorException {
    return (SpInfo)getByName(name);
  }

  public String getCatalogName(int index) throws ConnectorException {
    return ((SpInfo)this.getAt(index)).getCatalogName();
  }
  public String getCatalogByName(String name) throws ConnectorException {
    return ((SpInfo)getByName(name)).getCatalogName();
  }

  public String getSchemaName(int index) throws ConnectorException {
    return ((SpInfo)this.getAt(index)).getSchemaName();
  }

  public String getSchemaByName(String name) throws ConnectorException {
    return ((SpInfo)getByName(name)).getSchemaName();
  }
  public String getProcedureName(int index) throws ConnectorException {
    return ((SpInfo)this.getAt(index)).getProcedureName();
  }

  public String getProcedureByName(String name) throws ConnectorException {
    return ((SpInfo)getByName(name)).getProcedureName();
  }
  public String getProcedureType(int index) throws ConnectorException {
    return ((SpInfo)this.getAt(index)).getProcedureType();
  }

  public String getProcedureTypeByName(String name) throws ConnectorException {
    return ((SpInfo)getByName(name)).getProcedureType();
  }

  public String getDescription(int index) throws ConnectorException {
    return ((SpInfo)this.getAt(index)).getDescription();
  }
  public String getDescriptionByName(String name) throws ConnectorException {
    return ((SpInfo)getByName(name)).getDescription();
  }
  public SpInfo[] getAll() {
    // Returns a new array each call, so reordering it leaves the list's order unchanged.
    return columns.toArray(new SpInfo[columns.size()]);
  }

  @Override
  public String getExtraInfo(int index, String infoName) throws ConnectorException{
    return ((SpInfo)this.getAt(index)).getExtraInfo(infoName);
  }
  @Override
  public String getExtraInfo(String name, String infoName) throws ConnectorException {
    return ((SpInfo)this.getByName(name)).getExtraInfo(infoName);
  }
  @Override
  public String [] listExtraInfoNames(int index, String infoName) throws ConnectorException {
    // The infoName argument is ignored; every extra info name of the item is returned.
    return ((SpInfo)this.getAt(index)).listExtraInfoNames();
  }
  @Override
  public String [] listExtraInfoNames(String name) throws ConnectorException {
		return ((SpInfo)this.getByName(name)).listExtraInfoNames();
	}

  protected String getFieldValue(SpInfo collInfo, String fieldName) {
		if (StringUtils3.areEqual("CatalogName", fieldName)) {
			return collInfo.getCatalogName();
		} else if (StringUtils3.areEqual("SchemaName", fieldName)) {
			return collInfo.getSchemaName();
		} else if (StringUtils3.areEqual("ProcedureName", fieldName)) {
			return collInfo.getProcedureName();
		} else if (StringUtils3.areEqual("ProcedureType", fieldName)) {
      return collInfo.getProcedureType();
		} else {
			// Any other field name, including null, yields the procedure name.
			return collInfo.getProcedureName();
		}
	}
  /**
   * A null entry sorts before any non-null entry, and two nulls compare equal. For example, a null
   * and an entry in catalog "a" compare as -1.
   */
  public int compareInfos(SpInfo arg1, SpInfo arg2) {
    // Compare catalog, then schema, then procedure name
    if (arg1 != null) {
      if (arg2 != null) {
        int comp = 0;
        comp =  compareStrings(arg1.getCatalogName(), arg2.getCatalogName());
        if (comp != 0) {
          return comp;
        }

        comp =  compareStrings(arg1.getSchemaName(), arg2.getSchemaName());
        if (comp != 0) {
          return comp;
        }

        return compareStrings(arg1.getProcedureName(), arg2.getProcedureName());
      } else {
        // Non-null first argument against null second sorts after it.
        return 1;
      }
    } else if (arg2 != null) {
      return -1;
    }
    return 0;
  }

  protected String getProcedureNameOf(SpInfo col) {
    return col.getProcedureName();
  }

  @Override
  protected void throwInvalidIndex(int index) throws ConnectorException {
    // The index is formatted into the message so callers can see which position was out of range.
    throw new ConnectorException("ConnectorException", ErrorFactory4.format("Invalid procedure index [{0}].", index));
  }

  @Override
  protected void throwInvalidName(String name) throws ConnectorException {
    throw new ConnectorException("ConnectorException", ErrorFactory4.format("Invalid procedure name '{0}'", new Object[]{name}));
  }

  protected boolean isVisible(SpInfo col, int maxVendor, String catalogFilter, String schemaFilter) {
    // For 1001, visibility depends only on the hidden flag
    if (maxVendor == 1001) {
      return !col.getIsHidden();
    }
    return super.matchesFilter(col, maxVendor, catalogFilter, schemaFilter);
  }

  @Override
  protected boolean matchesFilter(Object col, int maxVendor, String catalogFilter, String schemaFilter) {

    return isVisible( (SpInfo)col, maxVendor, catalogFilter, schemaFilter);
  }

  @Override
  protected String getColumnName(Object col) {
    // Names used for lookup by name are procedure names only, not qualified with catalog or
    // schema.
    return getProcedureNameOf((SpInfo)col);
  }

}
