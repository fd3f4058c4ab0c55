package JalraTor;

class ProtocolMessage17 extends AbstractPacket {

    /**
     * An OpenPGP user attribute packet (tag 17).
     */
    public ProtocolMessage17() {super();setTag(17);}
}
