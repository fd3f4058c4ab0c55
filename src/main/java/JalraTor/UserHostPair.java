/*
 * Immutable user and host pair; only a user of exactly "*" counts as wildcard.
 */
package JalraTor;

final class UserHostPair {
    public final String user;
    public final String host;

    public UserHostPair(String user, String host) {
        this.user = user;
        this.host = host;
    }

    public boolean isWildcard() {
        return "*".equals(this.user);
    }
}
