package JalraTor;

/**
 * An element that may be left out: present says whether it is there to encode, or was found when
 * decoding. It takes whatever tag it meets.
 */
class OptionalElement extends BerElement {

    private boolean present = false;

    public OptionalElement() {
        validateTag = false;
    }

    public boolean isPresent() {
        return present;
    }

    public void setPresent(boolean present) {
        this.present = present;
    }
}
