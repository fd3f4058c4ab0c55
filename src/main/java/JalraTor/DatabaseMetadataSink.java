/*
 * Receives database metadata item by item through one add method per kind of item, such as tables,
 * columns, indexes, foreign keys, procedures, privileges, remarks and type information, plus a
 * flushBatch call that carries no data. Arguments are positional strings and ints whose meaning
 * each implementer fixes.
 */
package JalraTor;

public interface DatabaseMetadataSink {
  void addParameter(String paramString1, String paramString2, int paramInt, String paramString3);
  
  void addTable(String paramString1, String paramString2, String paramString3);
  
  void flushBatch();
  
  void addIndex(String paramString1, String paramString2, int paramInt, String paramString3);
  
  void addColumnName(int paramInt, String paramString);
  
  void addSchemaName(String paramString1, String paramString2);
  
  void addProcedure(String paramString1, String paramString2, String paramString3, String paramString4);
  
  void addCatalogName(String paramString1, String paramString2, String paramString3);
  
  void addPrivilege(String paramString1, String paramString2, String paramString3);
  
  void addRemark(String paramString);
  
  void addForeignKey(String paramString1, String paramString2, String paramString3, String paramString4);
  
  void addTypeInfo(int paramInt1, String paramString1, int paramInt2, String paramString2, String paramString3, String paramString4, String paramString5, int paramInt3);
}
