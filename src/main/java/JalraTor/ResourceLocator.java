/*
 * Opens resources by path, returning further locators or indexed entries.
 */
package JalraTor;

interface ResourceLocator {
    ResourceLocator open(String path)
            throws ConnectorException;

    ExtensionEntry openAt(String name, int index)
            throws ConnectorException;
}
