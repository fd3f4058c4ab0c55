/*
 * Kinds of database metadata that can be listed, plus a Root entry.
 */
package JalraTor;

enum MetadataType {
	Catalogs, Schemas, Tables, Views, Procedures, Functions, Columns, Indexes, SpParameters, FunctionParameters, PrimaryKeys, ImportedForeignKeys, ExportedForeignKeys,
	Root
};
