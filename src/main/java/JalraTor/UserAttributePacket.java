package JalraTor;

class UserAttributePacket extends AbstractPacket {

    /**
     * An OpenPGP user attribute packet (tag 17).
     */
    public UserAttributePacket() {super();setTag(17);}
}
