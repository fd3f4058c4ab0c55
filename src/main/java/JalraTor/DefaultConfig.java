package JalraTor;

class DefaultConfig extends AbstractPacket {
    public DefaultConfig() {
        super();
        // The OpenPGP marker packet (tag 10).
        setTag(10);
    }
}
