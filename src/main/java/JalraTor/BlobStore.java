/*
 * Interface for storing and reading byte arrays by string key, with index-to-key lookup.
 */
package JalraTor;

interface BlobStore {
    String keyAt(int index);

    void putBlob(String key, byte[] blob);

    byte[] getBlob(String key);
}
