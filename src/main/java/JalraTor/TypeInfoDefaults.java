package JalraTor;

/**
 * A packet subclass whose constructor only fixes its initial settings, through initWithFlag and
 * depth 3.
 */
class TypeInfoDefaults extends AbstractEncryptedPacket {
    public TypeInfoDefaults() {
        initWithFlag(24, 1, false);
        depth = 3;
    }
}
