/*
 * Keeps its own copy of a slice of a byte array, so later changes to the source do not reach it;
 * getData returns that internal array directly.
 */
package unnamed;

public class BinaryBlock implements Listener {
    private byte[] data;

    public BinaryBlock(byte[] source) {
        this(source, 0, source.length);
    }

    public BinaryBlock(byte[] source, int offset, int length) {
        this.data = new byte[length];
        System.arraycopy(source, offset, this.data, 0, length);
    }

    public byte[] getData() {
        return this.data;
    }
}
