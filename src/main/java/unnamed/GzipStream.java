/*
 * Decompresses gzip data as it is read. The constructor checks and skips the gzip header. After
 * that, each read takes bytes from a 32K ring buffer that inflate refills one step at a time.
 * getBits keeps a reservoir of unread bits, low bits first, from one call to the next. Huffman
 * symbols are decoded with canonical tables, which fixedTables or dynamicTables rebuild through
 * build at each compressed block. Back-references copy earlier output out of the same ring, so the
 * window serves both as the output queue and as the match history.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a gzip stream (RFC 1952) and returns the inflated data (RFC 1951).
 * CLDC has no java.util.zip, so the inflater is our own.
 */
public class GzipStream extends InputStream {
    /**
     * Symbol 257+k has a length of LENGTH_BASE[k] plus LENGTH_EXTRA[k] extra bits.
     */
    private static final int[] LENGTH_BASE = {
        3, 4, 5, 6, 7, 8, 9, 10, 11, 13, 15, 17, 19, 23, 27, 31,
        35, 43, 51, 59, 67, 83, 99, 115, 131, 163, 195, 227, 258};
    private static final int[] LENGTH_EXTRA = {
        0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 2, 2, 2, 2,
        3, 3, 3, 3, 4, 4, 4, 4, 5, 5, 5, 5, 0};
    private static final int[] DIST_BASE = {
        1, 2, 3, 4, 5, 7, 9, 13, 17, 25, 33, 49, 65, 97, 129, 193,
        257, 385, 513, 769, 1025, 1537, 2049, 3073, 4097, 6145,
        8193, 12289, 16385, 24577};
    /**
     * Distance code k covers DIST_BASE[k] plus DIST_EXTRA[k] extra bits. For example, code 4 with
     * one extra bit gives 5 or 6.
     */
    private static final int[] DIST_EXTRA = {
        0, 0, 0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6,
        7, 7, 8, 8, 9, 9, 10, 10, 11, 11, 12, 12, 13, 13};
    /**
     * Order in which a dynamic block header sends the lengths of the 19 code-length symbols.
     */
    private static final int[] CODE_LENGTH_ORDER = {
        16, 17, 18, 0, 8, 7, 9, 6, 10, 5, 11, 4, 12, 3, 13, 2, 14, 1, 15};

    private final InputStream in;
    /**
     * The next unread bit is bit 0 of bitBuffer, and bitCount says how many bits are valid.
     */
    private int bitBuffer;
    private int bitCount;

    /** The last 32K of output; the bytes not yet read are its newest `pending` bytes. */
    private final byte[] window = new byte[32768];
    /**
     * Index where the next output byte goes; it wraps at 32768.
     */
    private int windowPos;
    /**
     * Output bytes that read has not returned yet.
     */
    private int pending;

    /** 0 between blocks, 1 in a stored block, 2 in a Huffman block. */
    private int blockState;
    private boolean lastBlock;
    private boolean finished;
    /**
     * Bytes left to copy in the current stored block.
     */
    private int storedLeft;

    // Canonical Huffman tables: code count per length, symbols in code order.
    private final int[] litCount = new int[16];
    /**
     * 288 and 32 entries are enough for both the fixed tables and the largest dynamic tables.
     */
    private final int[] litSymbol = new int[288];
    private final int[] distCount = new int[16];
    private final int[] distSymbol = new int[32];

    public GzipStream(InputStream in) throws IOException {
        this.in = in;
        // The header is consumed here, so a stream that is not gzip fails at construction, before
        // any read.
        readHeader();
    }

    public int read() throws IOException {
        if (this.pending == 0) {
            inflate();
            // When inflate still produced nothing, the last block has ended, so -1 reports the end
            // of the data.
            if (this.pending == 0) {
                return -1;
            }
        }
        // The oldest waiting byte sits pending places behind windowPos, and the mask wraps the
        // ring. For example, windowPos 2 with pending 5 reads index 32765.
        int b = this.window[(this.windowPos - this.pending) & 0x7fff] & 0xff;
        this.pending--;
        return b;
    }

    public void close() throws IOException {
        this.in.close();
    }

    private void readHeader() throws IOException {
        // Requires the gzip magic bytes 0x1f 0x8b and compression method 8. The bit buffer is
        // empty at this point, so each getBits(8) takes exactly one input byte.
        if (getBits(8) != 0x1f || getBits(8) != 0x8b || getBits(8) != 8) {
            throw new IOException("Not in gzip format");
        }
        int flags = getBits(8);
        getBits(16); // modification time
        getBits(16);
        getBits(16); // extra flags, operating system
        if ((flags & 4) != 0) {
            // The extra field's length is little-endian, which matches getBits taking the low byte
            // first.
            int length = getBits(16);
            while (length-- > 0) {
                getBits(8);
            }
        }
        if ((flags & 8) != 0) {
            while (getBits(8) != 0) {
                // file name
            }
        }
        if ((flags & 16) != 0) {
            while (getBits(8) != 0) {
                // comment
            }
        }
        if ((flags & 2) != 0) {
            getBits(16); // header CRC
        }
    }

    /**
     * Decodes until some output is waiting or the last block has ended.
     */
    private void inflate() throws IOException {
        // Block headers and end-of-block codes produce no output, so the loop keeps going until at
        // least one byte is waiting.
        while (this.pending == 0 && !this.finished) {
            if (this.blockState == 0) {
                // lastBlock was set from the final block's header, so coming back between blocks
                // means that block is done.
                if (this.lastBlock) {
                    this.finished = true;
                    return;
                }
                this.lastBlock = getBits(1) == 1;
                int blockType = getBits(2);
                if (blockType == 0) {
                    // Stored: skip to a byte boundary, then LEN and NLEN.
                    getBits(this.bitCount & 7);
                    this.storedLeft = getBits(16);
                    // NLEN must be the one's complement of LEN. For example, LEN 5 needs NLEN
                    // 0xfffa.
                    if ((getBits(16) ^ 0xffff) != this.storedLeft) {
                        throw new IOException("Bad stored block");
                    }
                    this.blockState = 1;
                } else if (blockType == 1) {
                    fixedTables();
                    this.blockState = 2;
                } else if (blockType == 2) {
                    dynamicTables();
                    this.blockState = 2;
                } else {
                    throw new IOException("Bad block type");
                }
            } else if (this.blockState == 1) {
                if (this.storedLeft == 0) {
                    this.blockState = 0;
                } else {
                    // After the alignment above, each getBits(8) is exactly one input byte.
                    put(getBits(8));
                    this.storedLeft--;
                }
            } else {
                // A symbol below 256 is a literal byte, 256 ends the block, and 257 to 285 start a
                // back-reference.
                int symbol = decode(this.litCount, this.litSymbol);
                if (symbol < 256) {
                    put(symbol);
                } else if (symbol == 256) {
                    this.blockState = 0;
                } else {
                    symbol -= 257;
                    if (symbol >= 29) {
                        throw new IOException("Bad length code");
                    }
                    // For example, symbol 266 gives index 9, so the length is 13 plus one extra
                    // bit: 13 or 14.
                    int length = LENGTH_BASE[symbol] + getBits(LENGTH_EXTRA[symbol]);
                    symbol = decode(this.distCount, this.distSymbol);
                    if (symbol >= 30) {
                        throw new IOException("Bad distance code");
                    }
                    int distance = DIST_BASE[symbol] + getBits(DIST_EXTRA[symbol]);
                    // Copying one byte at a time lets a match overlap its own output. With
                    // distance 1 and length 10, one byte is repeated ten times.
                    while (length-- > 0) {
                        put(this.window[(this.windowPos - distance) & 0x7fff]);
                    }
                }
            }
        }
    }

    /**
     * inflate runs only when pending is 0, and one step adds at most 258 bytes. Bytes not yet read
     * are therefore never overwritten.
     */
    private void put(int b) {
        this.window[this.windowPos] = (byte) b;
        this.windowPos = (this.windowPos + 1) & 0x7fff;
        this.pending++;
    }

    /**
     * Reads n bits, least significant first.
     */
    private int getBits(int n) throws IOException {
        // Input is added one byte at a time above the bits already held. With n at most 16, the
        // buffer never needs more than 23 bits.
        while (this.bitCount < n) {
            int b = this.in.read();
            // Input that ends before the last block is an error. End of data is reported only by
            // read, once the last block has finished.
            if (b == -1) {
                throw new IOException("Unexpected end of gzip data");
            }
            this.bitBuffer |= b << this.bitCount;
            this.bitCount += 8;
        }
        // With n = 0 the mask is 0, so the zero-extra-bit entries in the tables read nothing.
        int value = this.bitBuffer & ((1 << n) - 1);
        this.bitBuffer >>>= n;
        this.bitCount -= n;
        return value;
    }

    /**
     * Decodes one symbol with a canonical Huffman table, one bit at a time.
     */
    private int decode(int[] count, int[] symbol) throws IOException {
        // code holds the bits read so far. first is the first canonical code of the current
        // length, and index is where that length's symbols start in symbol.
        int code = 0;
        int first = 0;
        int index = 0;
        for (int length = 1; length < 16; length++) {
            // Huffman codes arrive most significant bit first, so each new bit goes in below the
            // bits already in code.
            code |= getBits(1);
            int n = count[length];
            // code lies among the n codes of this length, so its symbol sits at index + (code -
            // first).
            if (code - n < first) {
                return symbol[index + (code - first)];
            }
            index += n;
            // By the canonical rule, the next length's first code is (first + n) shifted left by
            // one.
            first = (first + n) << 1;
            code <<= 1;
        }
        throw new IOException("Bad Huffman code");
    }

    /**
     * Orders symbols by code length, and by symbol value within one length, which is the order
     * decode expects. For example, lengths {2,1,3,3} give count[1]=1, count[2]=1, count[3]=2 and
     * the symbol order 1, 0, 2, 3.
     */
    private static void build(int[] count, int[] symbol, int[] lengths, int offset, int n) {
        int[] offs = new int[16];
        int i;
        for (i = 0; i < 16; i++) {
            count[i] = 0;
        }
        for (i = 0; i < n; i++) {
            count[lengths[offset + i]]++;
        }
        // Symbols of length 0 have no code, so after counting they are removed from count.
        count[0] = 0;
        for (i = 1; i < 15; i++) {
            // offs[len] is where the symbols of that length start in symbol.
            offs[i + 1] = offs[i] + count[i];
        }
        for (i = 0; i < n; i++) {
            if (lengths[offset + i] != 0) {
                symbol[offs[lengths[offset + i]]++] = i;
            }
        }
    }

    /**
     * Fixed code lengths: literals 0 to 143 take 8 bits, 144 to 255 take 9, 256 to 279 take 7 and
     * 280 to 287 take 8. All 30 distance codes take 5 bits.
     */
    private void fixedTables() {
        int[] lengths = new int[288];
        int i;
        for (i = 0; i < 144; i++) {
            lengths[i] = 8;
        }
        for (; i < 256; i++) {
            lengths[i] = 9;
        }
        for (; i < 280; i++) {
            lengths[i] = 7;
        }
        for (; i < 288; i++) {
            lengths[i] = 8;
        }
        build(this.litCount, this.litSymbol, lengths, 0, 288);
        // The same array is reused, and only its first 30 entries are passed to build.
        for (i = 0; i < 30; i++) {
            lengths[i] = 5;
        }
        build(this.distCount, this.distSymbol, lengths, 0, 30);
    }

    private void dynamicTables() throws IOException {
        // The header gives 257 to 288 literal/length codes, 1 to 32 distance codes and 4 to 19
        // code-length codes. Counts above 286 and 30 are rejected.
        int literals = getBits(5) + 257;
        int distances = getBits(5) + 1;
        int codes = getBits(4) + 4;
        if (literals > 286 || distances > 30) {
            throw new IOException("Bad code counts");
        }
        // Literal and distance lengths are stored back to back, at most 316 of them. Entries 0 to
        // 18 hold the code-length lengths first, and build is done with those before they are
        // overwritten.
        int[] lengths = new int[320];
        int i;
        for (i = 0; i < codes; i++) {
            // Code-length symbols that are not sent keep length 0 and get no code.
            lengths[CODE_LENGTH_ORDER[i]] = getBits(3);
        }
        int[] lenCount = new int[16];
        int[] lenSymbol = new int[19];
        build(lenCount, lenSymbol, lengths, 0, 19);
        i = 0;
        // All the lengths are read as one sequence, so a repeat can run from the literal lengths
        // into the distance lengths.
        while (i < literals + distances) {
            int symbol = decode(lenCount, lenSymbol);
            if (symbol < 16) {
                lengths[i++] = symbol;
            } else {
                int value = 0;
                int repeat;
                // Symbol 16 repeats the previous length 3 to 6 times. Symbol 17 writes 3 to 10
                // zeros and symbol 18 writes 11 to 138 zeros, because value stays 0 for both.
                if (symbol == 16) {
                    if (i == 0) {
                        throw new IOException("Bad repeat");
                    }
                    value = lengths[i - 1];
                    repeat = 3 + getBits(2);
                } else if (symbol == 17) {
                    repeat = 3 + getBits(3);
                } else {
                    repeat = 11 + getBits(7);
                }
                if (i + repeat > literals + distances) {
                    throw new IOException("Bad repeat");
                }
                while (repeat-- > 0) {
                    lengths[i++] = value;
                }
            }
        }
        // The distance lengths start right after the literal ones. For example, 286 literal codes
        // put them at index 286.
        build(this.litCount, this.litSymbol, lengths, 0, literals);
        build(this.distCount, this.distSymbol, lengths, literals, distances);
    }
}
