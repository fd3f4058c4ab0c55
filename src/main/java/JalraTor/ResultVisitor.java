package JalraTor;

/**
 * Visitor over schema elements; it also lets callers remove column groups and fields.
 */
interface ResultVisitor {
    void visitColumnGroup(NamedColumnGroup group);

    void visitTable(TableDescriptor table);

    void removeColumnGroup(NamedColumnGroup group);

    void visitSchemaRef(SchemaRef ref);

    void visitField(FieldSpec entry);

    void removeField(FieldSpec entry);

    void visitPreviewRequest(QueryPreviewRequest request);

    String formatTable(TableDescriptor descriptor);
}
