package server;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The messaging socket of the replacement server (../shared/PROTOCOL.md, "Socket"): the client opens it, over
 * TLS (ssl://), on the port of its "chatport" setting once "opensocket" tells it to. Client to server: a byte 0 is a
 * keep-alive, a byte 1 is followed by one PageRequest. The first PageRequest is the handshake
 * ("chat", "login" or "reconnect", [i, v, h, d, s = the session cookie, p]); it must name a session the
 * HTTP part opened. Every later PageRequest goes to the part registered for its channel ("chat", "text",
 * "sportwatch"). Server to client: Screens, one after the other.
 *
 * {@link #start(ReplacementServer)} starts it beside the HTTP part, with the chat part, and puts "chatport"
 * and "opensocket" in every login answer; the text and scores parts {@link #register} with server.hub.
 */
public final class SocketHub {

    /** A part of the server that serves one channel over the socket. */
    public interface Part {
        /** One PageRequest of the part's channel, on the reader thread of that peer. */
        void handle(Peer peer, Wire.Request request) throws IOException;

        /** The peer has logged in (login or reconnect handshake). */
        default void joined(Peer peer) throws IOException {
        }

        /** The peer's connection has ended. */
        default void left(Peer peer) {
        }
    }

    /** One socket connection of a logged-in user. */
    public final class Peer {
        private final Socket socket;
        private final DataOutputStream out;
        /** The user's session and ident, null until the handshake. */
        public volatile ReplacementServer.Session session;
        public volatile String ident;
        /** "login" or "reconnect": what the handshake said. */
        public volatile String handshake;

        Peer(Socket socket) throws IOException {
            this.socket = socket;
            this.out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
        }

        /** Writes one Screen to this connection; false when the connection is gone. */
        public boolean send(Wire.Page page) {
            synchronized (out) {
                try {
                    page.writeTo(out);
                    out.flush();
                    return true;
                } catch (IOException e) {
                    close();
                    return false;
                }
            }
        }

        /** Ends the connection from the server's side (the client sees a lost connection). */
        public void close() {
            try {
                socket.close();
            } catch (IOException e) {
                // already closed
            }
        }

        public String toString() {
            return ident + "@" + socket.getPort();
        }
    }

    /** ms without even a keep-alive (the client sends one every 15 s) after which a connection is dead. */
    private static final int KEEP_ALIVE_TIMEOUT = 45000;

    private final ReplacementServer sessions;
    private final Map<String, Part> parts = new ConcurrentHashMap<>();
    private final List<Peer> peers = new CopyOnWriteArrayList<>();
    private ServerSocket server;

    /** sessions: the server whose sessions the handshake must name. */
    public SocketHub(ReplacementServer sessions) {
        this.sessions = sessions;
    }

    /** Starts a hub on a free loopback port for the server, with the chat part; every login answer then
     *  carries chatport and opensocket. */
    public static SocketHub start(ReplacementServer server) throws IOException {
        SocketHub hub = new SocketHub(server);
        int port = hub.start(0);
        ChatPart chat = new ChatPart(hub);
        hub.register("chat", chat);
        server.pages("chat", chat::accounts);
        server.onLogin((session, settings) -> {
            settings.put("chatport", Integer.toString(port));
            settings.put("opensocket", "1");
        });
        server.onStop(hub::stop);
        return hub;
    }

    /** Serves the PageRequests of this channel ("chat", "text", "sportwatch") with the part. */
    public void register(String channel, Part part) {
        parts.put(channel, part);
    }

    /** Listens on a loopback port (0 = a free one) and returns it. */
    public int start(int port) throws IOException {
        server = ReplacementServer.tls().getServerSocketFactory().createServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(this::accept, "socket-hub");
        acceptor.setDaemon(true);
        acceptor.start();
        return server.getLocalPort();
    }

    public int port() {
        return server.getLocalPort();
    }

    public void stop() {
        try {
            server.close();
        } catch (IOException e) {
            // already closed
        }
        for (Peer peer : peers) {
            peer.close();
        }
    }

    /** The logged-in connections. */
    public List<Peer> peers() {
        List<Peer> result = new ArrayList<>();
        for (Peer peer : peers) {
            if (peer.ident != null) {
                result.add(peer);
            }
        }
        return result;
    }

    public boolean online(String ident) {
        for (Peer peer : peers) {
            if (ident.equals(peer.ident)) {
                return true;
            }
        }
        return false;
    }

    /** Writes the Screen to every connection of the user; false when the user has none. */
    public boolean push(String ident, Wire.Page page) {
        boolean sent = false;
        for (Peer peer : peers) {
            if (ident.equals(peer.ident)) {
                sent |= peer.send(page);
            }
        }
        return sent;
    }

    /** Ends every connection of the user from the server's side. */
    public void drop(String ident) {
        for (Peer peer : peers) {
            if (ident.equals(peer.ident)) {
                peer.close();
            }
        }
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                Peer peer = new Peer(socket);
                peers.add(peer);
                Thread reader = new Thread(() -> serve(peer), "socket-peer");
                reader.setDaemon(true);
                reader.start();
            } catch (IOException e) {
                // closed, or a connection that failed at once
            }
        }
    }

    private void serve(Peer peer) {
        try {
            peer.socket.setSoTimeout(KEEP_ALIVE_TIMEOUT);
            DataInputStream in = new DataInputStream(new BufferedInputStream(peer.socket.getInputStream()));
            while (true) {
                if (in.readByte() == 0) {
                    continue; // keep-alive
                }
                Wire.Request request = Wire.readRequest(in);
                if (request.name.equals("chat")
                        && (request.value.equals("login") || request.value.equals("reconnect"))) {
                    login(peer, request);
                } else if (peer.ident != null && parts.containsKey(request.name)) {
                    parts.get(request.name).handle(peer, request);
                }
                // before a valid handshake, and for a channel nobody serves, a command gets no answer
            }
        } catch (SocketTimeoutException e) {
            // no keep-alive in time: the connection counts as dead
        } catch (IOException e) {
            // closed by either side
        } finally {
            peer.close();
            peers.remove(peer);
            if (peer.ident != null) {
                for (Part part : parts.values()) {
                    part.left(peer);
                }
            }
        }
    }

    /** The handshake: s is the client's cookie "JSESSIONID=<id>;". */
    private void login(Peer peer, Wire.Request request) throws IOException {
        ReplacementServer.Session session = sessions.session(request.get("s"));
        if (session == null) {
            Wire.Page alert = new Wire.Page("alert", "chat", "Your session has ended. Please log in again.");
            peer.send(alert);
            return;
        }
        peer.handshake = request.value;
        peer.session = session;
        peer.ident = session.ident;
        for (Part part : parts.values()) {
            part.joined(peer);
        }
    }
}
