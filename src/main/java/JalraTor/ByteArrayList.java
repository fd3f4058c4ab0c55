/*
 * Typed view of ObjectList: getByteArray casts the element at index n to byte[].
 */
package JalraTor;

class ByteArrayList extends ObjectList
{
    public byte[] getByteArray(final int n) {
        return (byte[])this.items.get(n);
    }
}
