/*
 * Joins differentFilterMode, keyField and filterMode with NUL separators. When index is not -1,
 * the result is encoded through ByteUtil, and when index is 1, CR and LF are also stripped.
 */
package JalraTor;

class LookupKeyBuilder extends IndexedBase {
    public String buildLookupKey(final String keyField, final String filterMode, final String differentFilterMode) {
        String result = String.valueOf(differentFilterMode) + '\0' + keyField + '\0' + filterMode; if (this.index != -1) { result = ByteUtil.encode(this.index, result); if (this.index == 1) { result = result.replace("\r", "").replace("\n", ""); } } return result;
    }
}
