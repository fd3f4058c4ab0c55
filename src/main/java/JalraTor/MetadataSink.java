/*
 * Callbacks through which metadata is reported: catalogs, schemas, tables, columns, constraints
 * and procedures as they are added, changed or removed, plus an error given as a number and text,
 * and a finish call. Only tables can be removed through it.
 */
package JalraTor;

public interface MetadataSink {
    void addCatalog(String str);

    void addColumn(String str, String str2, int i, String str3);

    void addConstraint(String str, String str2, String str3, String str4);

    void addProcedure(int i, String str, int i2, String str2, String str3, String str4, String str5, int i3);

    void addSchema(String str, String str2);

    void addTable(String str, String str2, String str3);

    void finish();

    void removeTable(String str, String str2, String str3);

    void setError(int i, String str);

    void updateColumn(String str, String str2, int i, String str3);

    void updateConstraint(String str, String str2, String str3, String str4);

    void updateTable(String str, String str2, String str3);
}
