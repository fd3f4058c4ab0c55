package JalraTor;

/**
 * The connection's default catalog, as CatalogResolver reads it.
 */
interface CatalogContext {
    String getDefaultCatalog();

    boolean hasDefaultCatalog();
}
