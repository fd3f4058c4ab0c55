/*
 * Pads the buffered input, absorbs it in blocks of rate bytes and squeezes size/8 output bytes out
 * of the state lanes, absorbing a fresh zero block before each further pass; init must set the
 * output size before the reset.
 */
package JalraTor;

class KeccakSponge extends PermutationSponge {
    protected int rate2;

    public KeccakSponge() {
        rate2 = 256;
        size = 512;
        rate = 136;
    }

    public void setSize(int size) throws CryptoException {
        this.size = size;
    }

    /**
     * Starts a new hash that squeezes outputBits bits.
     */
    public void init(int outputBits) throws CryptoException {
        setSize(outputBits);
        reset();
    }

    @Override
    protected byte[] finishBytes() {
        byte[] temp = pad(buffer, bufferLength);
        output = new byte[size / 8];

        int position = 0;
        int index = 0;

        // Each pass reads only lanes with y + 5x below rate/8, low byte first; with size 512 and
        // rate 136, 17 lanes give 136 bytes per pass, so one pass fills all 64 output bytes.
        while (position < size / 8) {
            absorbBlocks(temp, rate);

            for (int x = 0; x < 5; x++) {
                for (int y = 0; y < 5; y++) {
                    if (y + 5 * x < rate / 8) {
                        long value = state[y][x];
                        index = 0;

                        while (index < 8 && position < size / 8) {
                            output[position] = (byte) value;
                            position += 1;
                            value >>= 8;
                            index += 1;
                        }
                    }
                }
            }

            temp = new byte[rate];
        }

        return output;
    }

    private byte[] pad(byte[] data, int length) {
        // Rounds up to the next multiple of rate (10 bytes with rate 136 gives 136); 0x1F follows
        // the data and 0x80 is XORed into byte rate-1.
        byte[] temp = new byte[length + rate - length % rate];
        System.arraycopy(data, 0, temp, 0, length);
        temp[length] = (byte) 0x1F;
        temp[rate - 1] ^= (byte) 0x80;
        return temp;
    }
}
