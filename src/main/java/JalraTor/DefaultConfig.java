package JalraTor;

class DefaultConfig extends AbstractPacket {
    public DefaultConfig() {
        super();
        // Every default config node starts with size 10.
        setSize(10);
    }
}
