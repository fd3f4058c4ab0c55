/*
 * Receives one key and value pair per call to accept.
 */
package JalraTor;

interface NameValueCallback {
    void accept(String key, String value);
}
