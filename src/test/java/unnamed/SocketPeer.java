package unnamed;

import static org.junit.Assert.fail;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import javax.net.ssl.HttpsURLConnection;

import server.ReplacementServer;

/**
 * A raw second user for the tests: logs in over HTTP like the client (to get a session cookie and the
 * chatport setting), opens the messaging socket with the login handshake, sends PageRequests and collects the
 * Screens the server pushes.
 */
public final class SocketPeer implements AutoCloseable {

    public final String ident;
    /** The cookie as the client sends it: "JSESSIONID=id;". */
    public final String cookie;
    private final Socket socket;
    private final DataOutputStream out;
    private final List<Got> received = new ArrayList<>();

    /** Logs in as ident over HTTPS and on the socket. */
    public static SocketPeer login(ReplacementServer server, String ident) throws IOException {
        // The HTTP login is one command posted to /in, with no frame marker byte in front; only
        // socket frames carry one.
        HttpURLConnection http = (HttpURLConnection) new URL("https://" + server.address() + "/in").openConnection();
        http.setDoOutput(true);
        http.setRequestMethod("POST");
        // The timeout takes an int of milliseconds, the same unit Phone.TIMEOUT is used in
        // elsewhere.
        http.setReadTimeout((int) Phone.TIMEOUT);
        Items login = new Items().param("v", "1.0.0").param("h", "peer").param("d", "1").param("i", ident);
        try (OutputStream body = http.getOutputStream()) {
            body.write(command(112, "root", "login", login));
        }
        // Settings come back as type-12 items of two strings, name then value; if several are
        // named "chatport", the last wins. With none, port stays null and parseInt throws.
        Got home = read(new DataInputStream(new BufferedInputStream(http.getInputStream())));
        String port = null;
        for (Item item : home.items) {
            if (item.type == 12 && item.s(0).equals("chatport")) {
                port = item.s(1);
            }
        }
        // The session id is read from the set-x-rpr-ck header and rebuilt in the client's
        // "JSESSIONID=id;" form. The socket is TLS, always to loopback.
        SocketPeer peer = new SocketPeer(ident, "JSESSIONID=" + http.getHeaderField("set-x-rpr-ck") + ";",
                HttpsURLConnection.getDefaultSSLSocketFactory().createSocket("127.0.0.1", Integer.parseInt(port)));
        // The socket login repeats the HTTP login's parameters and adds the session cookie as s
        // and an empty p.
        peer.send("chat", "login", new Items().param("i", ident).param("v", "1.0.0").param("h", "peer")
                .param("d", "1").param("s", peer.cookie).param("p", ""));
        return peer;
    }

    private SocketPeer(String ident, String cookie, Socket socket) throws IOException {
        this.ident = ident;
        this.cookie = cookie;
        this.socket = socket;
        this.out = new DataOutputStream(socket.getOutputStream());
        DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
        // One thread reads Screens for the peer's whole life. Any IOException ends it silently,
        // from close() or from an item type it cannot read, and later awaits then time out.
        Thread reader = new Thread(() -> {
            try {
                while (true) {
                    Got got = read(in);
                    // received is also the lock await holds while it scans and removes.
                    synchronized (received) {
                        received.add(got);
                    }
                }
            } catch (IOException e) {
                // closed
            }
        }, "peer " + ident);
        // Daemon, so a peer a test never closes does not keep the JVM alive.
        reader.setDaemon(true);
        reader.start();
    }

    /** Sends (112, channel, path, items) as the client's SocketWriter does. */
    public void send(String channel, String path, Items items) throws IOException {
        send(112, channel, path, items);
    }

    /**
     * Synchronized so two threads sending at once cannot interleave their bytes in one frame.
     */
    public synchronized void send(int type, String channel, String path, Items items) throws IOException {
        // Every socket frame starts with byte 1, then the command.
        out.writeByte(1);
        out.write(command(type, channel, path, items));
        out.flush();
    }

    /** The first Screen received (and not taken before) that matches, waiting up to Phone.TIMEOUT; it is taken. */
    public Got await(String what, Predicate<Got> matches) {
        // Polls every 20 ms. Screens are tested in arrival order, so the oldest match is taken.
        long end = System.currentTimeMillis() + Phone.TIMEOUT;
        while (System.currentTimeMillis() < end) {
            synchronized (received) {
                for (Got got : received) {
                    if (matches.test(got)) {
                        // Removing inside the for-each is only sound because the method returns
                        // right after.
                        received.remove(got);
                        return got;
                    }
                }
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        synchronized (received) {
            // fail throws AssertionError and lists what arrived but did not match, so the null
            // below is never returned.
            fail(ident + " waited for " + what + "; it got " + received);
        }
        return null;
    }

    public void close() throws IOException {
        socket.close();
    }

    /**
     * Command layout: type byte, channel and path as writeUTF (2-byte length, then bytes; "root"
     * is 6 bytes), item count as a short, then the items.
     */
    private static byte[] command(int type, String channel, String path, Items items) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(bytes);
        o.writeByte(type);
        o.writeUTF(channel);
        o.writeUTF(path);
        // Only the low 16 bits of count are written.
        o.writeShort(items.count);
        o.write(items.bytes.toByteArray());
        return bytes.toByteArray();
    }

    /** The items of a PageRequest, as the client writes them. */
    public static final class Items {
        private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        private final DataOutputStream o = new DataOutputStream(bytes);
        private int count;

        /** Starts an item of this type; its fields go to the stream returned. */
        public DataOutputStream item(int type) throws IOException {
            count++;
            o.writeByte(type);
            return o;
        }

        public Items param(String key, String value) throws IOException {
            // Type 6 is two strings, key then value, as FORMATS[6] "SS" reads it.
            item(6).writeUTF(key);
            o.writeUTF(value);
            return this;
        }

        public Items contact(String key, String title, int status, String sender, int state) throws IOException {
            // Type 13 in FORMATS order "SSISHS": key, title, int status, sender, short state, then
            // an empty string.
            item(13).writeUTF(key);
            o.writeUTF(title);
            o.writeInt(status);
            o.writeUTF(sender);
            o.writeShort(state);
            o.writeUTF("");
            return this;
        }

        public Items text(String text) throws IOException {
            item(14).writeUTF(text);
            return this;
        }
    }

    /** A Screen the server sent. */
    public static final class Got {
        public String name, type, title, subtitle;
        public boolean headerVisible;
        public final List<Item> items = new ArrayList<>();

        public String toString() {
            return type + " " + name + " \"" + title + "\" " + headerVisible + " " + items + " \"" + subtitle + "\"";
        }
    }

    /** One item of a Screen: its type and its fields in wire order; parts holds the items nested in it. */
    public static final class Item {
        public final int type;
        public final List<Object> fields = new ArrayList<>();
        public final List<Item> parts = new ArrayList<>();

        Item(int type) {
            this.type = type;
        }

        /**
         * Both getters cast, so a field of another kind throws ClassCastException. i takes any
         * Number, which covers the widened H and Y fields.
         */
        public String s(int i) {
            return (String) fields.get(i);
        }

        public int i(int i) {
            return ((Number) fields.get(i)).intValue();
        }

        public String toString() {
            return type + fields.toString() + (parts.isEmpty() ? "" : parts.toString());
        }
    }

    private static Got read(DataInputStream in) throws IOException {
        Got got = new Got();
        // Screen layout: name, type, title, header flag, a short item count (zero or less reads no
        // items), the items, and the subtitle last.
        got.name = in.readUTF();
        got.type = in.readUTF();
        got.title = in.readUTF();
        got.headerVisible = in.readBoolean();
        for (int n = in.readShort(); n > 0; n--) {
            got.items.add(readItem(in));
        }
        got.subtitle = in.readUTF();
        return got;
    }

    /** The fields of each item type the server sends, as the client's readFrom methods read them: S UTF, I int,
     *  B boolean, L long, H short, Y byte, D int-length bytes; * one nested item, n (short) and N (int) a count
     *  of nested items. */
    private static final String[] FORMATS = { "", "", "SISSIB", "SBIB", "B", "SIIII", "SS", "", "", "", "", "SSSLHBSn",
            "SS", "SSISHS", "SSSB", "IIISSSSn", "SD", "IS", "SIIII*", "", "ISSYSSSSBN", "IIISBSS" };

    private static Item readItem(DataInputStream in) throws IOException {
        Item item = new Item(in.readByte());
        // A type past the table, or one whose format is empty, throws IOException, which also ends
        // the reader thread.
        String format = item.type < FORMATS.length ? FORMATS[item.type] : "";
        if (format.isEmpty()) {
            throw new IOException("SocketPeer cannot read item type " + item.type);
        }
        for (char c : format.toCharArray()) {
            switch (c) {
                case 'S': item.fields.add(in.readUTF()); break;
                case 'I': item.fields.add(in.readInt()); break;
                case 'B': item.fields.add(in.readBoolean()); break;
                case 'L': item.fields.add(in.readLong()); break;
                case 'H': item.fields.add((int) in.readShort()); break;
                case 'Y': item.fields.add((int) in.readByte()); break;
                case 'D': {
                    // D is an int length, then exactly that many bytes; readFully blocks until
                    // they have all arrived.
                    byte[] data = new byte[in.readInt()];
                    in.readFully(data);
                    item.fields.add(data);
                    break;
                }
                // Nested items are read recursively, each with its own type's format, into parts.
                case '*': item.parts.add(readItem(in)); break;
                case 'n': for (int n = in.readShort(); n > 0; n--) item.parts.add(readItem(in)); break;
                // Only N reaches here: an int count of nested items.
                default: for (int n = in.readInt(); n > 0; n--) item.parts.add(readItem(in)); break;
            }
        }
        return item;
    }
}
