/*
 * Callback that receives a success flag and a diagnostic text.
 */
package JalraTor;

interface StatusCallback {
    void onStatus(boolean success, String diagnostic);
}
