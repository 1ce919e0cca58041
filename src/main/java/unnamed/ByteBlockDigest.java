/*
 * Collects bytes into 4-byte blocks and hands each full block to the subclass's processBlock,
 * counting bytes as it goes. finish pads the data, reports the bit length through processLength
 * and then calls finishBlock. reset readies the object for reuse.
 */
package unnamed;

public abstract class ByteBlockDigest {

    private byte[] buffer = new byte[4];
    private int bufferPos = 0;
    private long byteCount;

    public ByteBlockDigest() {
    }

    public abstract void processBlock(byte[] input, int offset);

    public abstract void processLength(long bitLength);

    public abstract void finishBlock();

    public void update(byte input) {

        buffer[bufferPos++] = input;
        if (bufferPos == buffer.length) {
            this.processBlock(buffer, 0);
            bufferPos = 0;
        }
        byteCount++;
    }

    public void update(byte[] input, int offset, int length) {

        while (bufferPos != 0 && length > 0) {
            update(input[offset]);
            offset++;
            length--;
        }

        // Whole blocks go straight from the caller's array. The strict test sends a final full
        // block through the byte path instead.
        while (length > buffer.length) {
            this.processBlock(input, offset);
            offset += buffer.length;
            length -= buffer.length;
            byteCount += buffer.length;
        }

        while (length > 0) {
            update(input[offset]);
            offset++;
            length--;
        }
    }

    public void finish() {
        // Counted before padding, so 5 input bytes give 40 bits.
        long bitLength = (byteCount << 3);
        update((byte) 128);
        // Zeros fill out the block holding 0x80. If 0x80 completed a block, no zeros are added.
        while (bufferPos != 0) {
            update((byte) 0);
        }
        processLength(bitLength);
        finishBlock();
    }

    public void reset() {

        byteCount = 0;
        bufferPos = 0;
        for (int i = 0; i < buffer.length; i++) {
            buffer[i] = 0;
        }
    }
}
