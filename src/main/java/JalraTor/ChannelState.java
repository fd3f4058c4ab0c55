package JalraTor;

/**
 * Tag checking is off, and after decoding the tag that was actually read is adopted.
 */
class ChannelState extends BerElement {
    public ChannelState() {
        this.validateTag = false;
    }

    @Override
    protected void onDecoded() {
        this.adoptActualTag();
    }
}
