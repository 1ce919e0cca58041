package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Holds the request body and writes it to the connection in one piece on flush or close.
 */
public class BufferedStream extends OutputStream {
    private final OutputStream out;
    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

    public BufferedStream(OutputStream out) {
        this.out = out;
    }

    /**
     * Bytes only collect in memory here; the connection sees nothing until flush or close.
     */
    public void write(int b) throws IOException {
        this.buffer.write(b);
    }

    public void flush() throws IOException {
        // One write sends the whole body, and reset keeps a second flush from sending it again.
        if (this.buffer.size() > 0) {
            this.out.write(this.buffer.toByteArray());
            this.buffer.reset();
        }
        this.out.flush();
    }

    public void close() throws IOException {
        flush();
        this.out.close();
    }

    /**
     * The x-rpr-key header: the lower-case hex SHA-1 of the session cookie.
     */
    public static String makeKey(String sessionCookie) {
        // getBytes uses the platform default encoding, so a non-ASCII cookie can hash differently
        // on devices with another default.
        byte[] data = sessionCookie.getBytes();
        Sha1Digest digest = new Sha1Digest();
        digest.update(data, 0, data.length);
        byte[] hash = new byte[digest.getDigestLength()];
        digest.finishDigest(hash, 0);
        ByteArrayOutputStream hex = new ByteArrayOutputStream();
        try {
            new HexEncoder().encode(hash, 0, hash.length, hex);
        } catch (IOException e) {
        }
        return new String(hex.toByteArray());
    }
}
