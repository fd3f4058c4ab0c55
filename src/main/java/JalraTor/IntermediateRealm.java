package JalraTor;

/**
 * A realm on the way from the user's realm to the service's, with the KDC that serves it.
 */
class IntermediateRealm {
    final String realm;
    final String kdcHost;
    final int kdcPort;

    IntermediateRealm(String realm, String kdcHost, int kdcPort) {
        this.realm = realm;
        this.kdcHost = kdcHost;
        this.kdcPort = kdcPort;
    }
}
