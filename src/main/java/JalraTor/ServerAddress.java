package JalraTor;

/**
 * A server of a cluster: its host name and its port.
 */
class ServerAddress {
    final String name;
    final int index;

    ServerAddress(String name, int index) {
        this.name = name;
        this.index = index;
    }
}
