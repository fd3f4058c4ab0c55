package JalraTor;

/**
 * What the data model panel asks of the dialog: the tables and views with their columns, running
 * a procedure, creating a view and previewing a query.
 */
interface ResultVisitor {
    void loadTables(NamedColumnGroup group);

    void loadTableColumns(TableDescriptor table);

    void loadViews(NamedColumnGroup group);

    void loadViewColumns(SchemaRef ref);

    void executeProcedure(FieldSpec entry);

    void createView(FieldSpec entry);

    void previewQuery(QueryPreviewRequest request);

    String buildSelectQuery(TableDescriptor descriptor);
}
