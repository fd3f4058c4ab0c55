package JalraTor;

class DefaultConfig extends Node {
    public DefaultConfig() {
        super();
        // Every default config node starts with size 10.
        setSize(10);
    }
}
