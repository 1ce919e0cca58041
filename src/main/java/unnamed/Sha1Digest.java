/*
 * Computes a SHA-1 digest. processBlock packs four bytes at a time into w, and each sixteenth word
 * triggers finishBlock. finishBlock expands the block to 80 words, runs four rounds of 20 steps
 * and adds the result into h0..h4. processLength places the 64-bit length in words 14 and 15.
 * finishDigest writes h0..h4 as 20 big-endian bytes and then resets, so one instance can hash
 * several messages in turn.
 */
package unnamed;

/**
 * SHA-1 message digest.
 */
public class Sha1Digest
	extends ByteBlockDigest {
	private int wordIndex;
	private int h0;
	private int h1;
	private int h2;
	private int h3;
	private int h4;
	private int[] w = new int[80];
	public Sha1Digest() {
		reset();
	}
	/**
	 * @return the size, in bytes, of the digest produced by this message digest.
	 */
	public int getDigestLength() {
		return 20;
	}
	/**
	 * Reads one big-endian word into the block buffer.
	 */
	public void processBlock(byte[] bytes, int offset) {
		// Bytes combine big-endian, e.g. 01 02 03 04 becomes 0x01020304.
		w[wordIndex++] = (bytes[offset] & 0xff) << 24 | (bytes[offset + 1] & 0xff) << 16 | (bytes[offset + 2] & 0xff) << 8 | (bytes[offset + 3] & 0xff);
		if (wordIndex == 16) {
			finishBlock();
		}
	}
	private void encodeInt(int from, byte[] bytes, int offset) {
		bytes[offset] = (byte) (from >>> 24);
		bytes[offset + 1] = (byte) (from >>> 16);
		bytes[offset + 2] = (byte) (from >>> 8);
		bytes[offset + 3] = (byte) from;
	}
	public void processLength(long l) {
		// Words 14 and 15 hold the length, so a block already holding 15 words is compressed first
		// and the length goes into a fresh zeroed block.
		if (wordIndex > 14) {
			finishBlock();
		}
		w[14] = (int) (l >>> 32);
		w[15] = (int) l;
	}
	/**
	 * Writes the digest to the array and resets the state.
	 *
	 * @return the digest size in bytes
	 */
	public int finishDigest(byte[] digest, int offset) {
		// The base class's finish() runs before the chaining values are read out.
		finish();
		encodeInt(h0, digest, offset);
		encodeInt(h1, digest, offset + 4);
		encodeInt(h2, digest, offset + 8);
		encodeInt(h3, digest, offset + 12);
		encodeInt(h4, digest, offset + 16);
		reset();
		return 20;
	}
	public void reset() {
		super.reset();
		h0 = 0x67452301;
		h1 = 0xefcdab89;
		h2 = 0x98badcfe;
		h3 = 0x10325476;
		h4 = 0xc3d2e1f0;
		wordIndex = 0;
		for (int i = 0; i != w.length; i++) {
			w[i] = 0;
		}
	}
	private int choose(int i, int j, int k) {
		return (i & j) | ((~i) & k);
	}
	private int parity(int i, int j, int k) {
		return i ^ j ^ k;
	}
	private int majority(int i, int j, int k) {
		return (i & j) | (i & k) | (j & k);
	}
	private int rotateLeft(int i, int distance) {
		return (i << distance) | (i >>> (32 - distance));
	}
	public void finishBlock() {
		int i;
		// Each added word is the XOR of the words 3, 8, 14 and 16 places back, rotated left by
		// one.
		for (i = 16; i <= 79; i++) {
			w[i] = rotateLeft(w[i - 3] ^ w[i - 8] ^ w[i - 14] ^ w[i - 16], 1);
		}
		int c = h0;
		int d = h1;
		int b = h2;
		int y = h3;
		int nam = h4;
		for (i = 0; i <= 19; i++) {
			int t = rotateLeft(c, 5) + choose(d, b, y) + nam + w[i] + 0x5a827999;
			nam = y;
			y = b;
			b = rotateLeft(d, 30);
			d = c;
			c = t;
		}
		for (i = 20; i <= 39; i++) {
			int t = rotateLeft(c, 5) + parity(d, b, y) + nam + w[i] + 0x6ed9eba1;
			nam = y;
			y = b;
			b = rotateLeft(d, 30);
			d = c;
			c = t;
		}
		for (i = 40; i <= 59; i++) {
			int t = rotateLeft(c, 5) + majority(d, b, y) + nam + w[i] + 0x8f1bbcdc;
			nam = y;
			y = b;
			b = rotateLeft(d, 30);
			d = c;
			c = t;
		}
		for (i = 60; i <= 79; i++) {
			int t = rotateLeft(c, 5) + parity(d, b, y) + nam + w[i] + 0xca62c1d6;
			nam = y;
			y = b;
			b = rotateLeft(d, 30);
			d = c;
			c = t;
		}
		h0 += c;
		h1 += d;
		h2 += b;
		h3 += y;
		h4 += nam;
		wordIndex = 0;
		// Zeroing w leaves a partly filled next block with zeros in the words not yet written.
		for (i = 0; i != w.length; i++) {
			w[i] = 0;
		}
	}
}
