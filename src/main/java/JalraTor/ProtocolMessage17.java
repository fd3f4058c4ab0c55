package JalraTor;

class ProtocolMessage17 extends AbstractPacket {

    /**
     * Reads at index 17 immediately after the base constructor runs.
     */
    public ProtocolMessage17() {super();readAt(17);}
}
