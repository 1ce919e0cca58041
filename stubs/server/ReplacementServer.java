package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

import javax.imageio.ImageIO;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Stands in for the maker's server, which cannot be had: the HTTPS service the client posts its page requests
 * to (https://RMA-server/in) and the image server it loads pictures and channel logos from
 * (http://RMA-image-server/...). A small working replacement: it opens sessions at login, works out every page
 * from the request, the session and the site's content in stubs/site.txt, and draws the images it serves.
 * The chat, text and scores channels are answered by the parts registered with {@link #pages}.
 * Wire format: ../shared/PROTOCOL.md and {@link Wire}.
 *
 * Started in-process by the tests ({@code ReplacementServer.start(0, 0)}: free loopback ports), and by the
 * README's start command through {@link #main}, which starts it on the JAD's RMA-server and RMA-image-server
 * ports and then opens the MicroEmulator window.
 */
public final class ReplacementServer {

    /** A part of the server that answers the page requests of one channel (null: a path it does not have). */
    public interface Pages {
        Wire.Page answer(Session session, Wire.Request request) throws IOException;
    }

    /** One logged-in client: the cookie id the server gave it and the user's ident. */
    public static final class Session {
        public final String id;
        public final String ident;
        /** The image setting ("i") this user chose on the Options page. */
        public volatile String images;
        /** For the parts of the server to keep their own per-session state. */
        public final Map<String, Object> data = new ConcurrentHashMap<>();

        Session(String id, String ident) {
            this.id = id;
            this.ident = ident;
        }
    }

    private static final Pattern IMAGE = Pattern.compile("/images/([a-z]+)-(\\d{1,3})x(\\d{1,3})\\.png");
    private static final Pattern LOGO = Pattern.compile("/resources/logo/150/([^/]+)\\.png");

    private final Site site;
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final Map<String, Pages> parts = new ConcurrentHashMap<>();
    private final List<BiConsumer<Session, Map<String, String>>> loginHooks = new CopyOnWriteArrayList<>();
    private final List<Runnable> stopHooks = new CopyOnWriteArrayList<>();
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private final SecureRandom random = new SecureRandom();
    private final AtomicInteger guests = new AtomicInteger();
    /** The page service, over TLS, and the image server. */
    private HttpsServer http;
    private HttpServer images;
    private int port;
    private int imagePort;
    private static SSLContext tls;
    /** The messaging socket (chat, text, scores); its port goes to the client in the login answer. */
    public SocketHub hub;

    public ReplacementServer(Path siteFile) throws IOException {
        this.site = new Site(Files.readAllLines(siteFile, StandardCharsets.UTF_8));
    }

    /** Starts a server with stubs/site.txt (or the file the system property server.site names) on these
     *  loopback ports (the page service's, over TLS, and the image server's), 0 for a free one. */
    public static ReplacementServer start(int port, int imagePort) throws IOException {
        ReplacementServer server = new ReplacementServer(Paths.get(System.getProperty("server.site", "stubs/site.txt")));
        server.imagePort = imagePort;
        server.startHttp(port);
        server.hub = SocketHub.start(server);
        TextPart.start(server);
        new ScoresPart(server);
        return server;
    }

    /** Opens the HTTPS service on this loopback port (0: the port it had before, or a free one) and the image
     *  server on its port. */
    public synchronized void startHttp(int wanted) throws IOException {
        if (http != null) {
            return;
        }
        http = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), wanted > 0 ? wanted : port), 50);
        http.setHttpsConfigurator(new HttpsConfigurator(tls()));
        images = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), imagePort), 50);
        for (HttpServer server : new HttpServer[] { http, images }) {
            server.createContext("/", this::handle);
            server.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "http");
                t.setDaemon(true);
                return t;
            }));
            server.start();
        }
        port = http.getAddress().getPort();
        imagePort = images.getAddress().getPort();
    }

    /** Closes the HTTPS service and the image server; the sessions stay, so startHttp() brings the same server
     *  back. */
    public synchronized void stopHttp() {
        if (http != null) {
            http.stop(0);
            images.stop(0);
            http = null;
        }
    }

    /**
     * The TLS of the page service: its key and certificate (for localhost and 127.0.0.1), made once by the JDK's
     * keytool into target/replacement-server.p12. The emulated phone in this JVM trusts that certificate, as a
     * real phone trusts the maker's. Made once a JVM, for the service, the socket hub and the start.
     */
    public static synchronized SSLContext tls() throws IOException {
        if (tls != null) {
            return tls;
        }
        Path store = Paths.get("target", "replacement-server.p12");
        String password = "replacement";
        try {
            if (!Files.exists(store)) {
                Files.createDirectories(store.getParent());
                Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                        "-genkeypair", "-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                        "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-storetype", "PKCS12",
                        "-keystore", store.toString(), "-storepass", password).inheritIO().start();
                if (keytool.waitFor() != 0) {
                    throw new IOException("keytool could not make " + store);
                }
            }
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = Files.newInputStream(store)) {
                keys.load(in, password.toCharArray());
            }
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagers.init(keys, password.toCharArray());
            TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagers.init(keys);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
            HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
            tls = context;
            return context;
        } catch (GeneralSecurityException | InterruptedException e) {
            throw new IOException(e);
        }
    }

    /** Stops the HTTP service and every part that registered with {@link #onStop}. */
    public void stop() {
        stopHttp();
        for (Runnable hook : stopHooks) {
            hook.run();
        }
    }

    public int port() {
        return port;
    }

    /** host:port as the JAD's RMA-server names it. */
    public String address() {
        return "127.0.0.1:" + port;
    }

    /** host:port as the JAD's RMA-image-server names it. */
    public String imageAddress() {
        return "127.0.0.1:" + imagePort;
    }

    /** Lets a part answer the page requests whose PageRequest channel is this one (chat, text, sportwatch). */
    public void pages(String channel, Pages part) {
        parts.put(channel, part);
    }

    /** Lets a part add settings to the login answer (in order; applied by the client as it reads them). */
    public void onLogin(BiConsumer<Session, Map<String, String>> hook) {
        loginHooks.add(hook);
    }

    public void onStop(Runnable hook) {
        stopHooks.add(hook);
    }

    /** The session of a cookie as the client sends it ("JSESSIONID=id;", maybe with more), or null. */
    public Session session(String cookie) {
        if (cookie == null) {
            return null;
        }
        int start = cookie.indexOf("JSESSIONID=");
        if (start < 0) {
            return null;
        }
        start += "JSESSIONID=".length();
        int end = cookie.indexOf(';', start);
        return sessions.get(end < 0 ? cookie.substring(start) : cookie.substring(start, end));
    }

    /** Every request so far: "channel path" for a page, "GET path" for an image. */
    public List<String> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if ("POST".equals(exchange.getRequestMethod()) && path.equals("/in")) {
                Wire.Request request = Wire.readRequest(new DataInputStream(exchange.getRequestBody()));
                requests.add(request.name + " " + request.value);
                Wire.Page page = answer(exchange, request);
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                String encoding = exchange.getRequestHeaders().getFirst("Accept-Encoding");
                if (encoding != null && encoding.contains("gzip")) {
                    exchange.getResponseHeaders().add("content-encoding", "gzip");
                    try (GZIPOutputStream zip = new GZIPOutputStream(body)) {
                        page.writeTo(new DataOutputStream(zip));
                    }
                } else {
                    page.writeTo(new DataOutputStream(body));
                }
                send(exchange, 200, body.toByteArray());
            } else if ("GET".equals(exchange.getRequestMethod())) {
                requests.add("GET " + path);
                byte[] png = image(path);
                send(exchange, png == null ? 404 : 200, png == null ? new byte[0] : png);
            } else {
                send(exchange, 404, new byte[0]);
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            send(exchange, 500, new byte[0]);
        }
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private Wire.Page answer(HttpExchange exchange, Wire.Request request) throws IOException {
        if (request.name.equals("root") && request.value.equals("login")) {
            return login(exchange, request);
        }
        Session session = session(exchange.getRequestHeaders().getFirst("x-rpr-ck"));
        if (session == null) {
            Wire.Page page = new Wire.Page(request.value, "root", "Not logged in");
            page.headerVisible = true;
            page.label("You are not logged in.", true, 1).link("Log in", "^login");
            return page;
        }
        if ("1".equals(site.settings.get("sendkey"))
                && !key(session).equals(exchange.getRequestHeaders().getFirst("x-rpr-key"))) {
            Wire.Page page = new Wire.Page(request.value, "root", "Refused");
            page.headerVisible = true;
            page.label("The request's key does not match its session.", true, 1);
            return page;
        }
        Pages part = parts.get(request.name);
        Wire.Page answered = part == null ? null : part.answer(session, request);
        if (answered != null) {
            return answered;
        }
        if (request.name.equals("root") && request.value.startsWith("]T:options:")) {
            return options(session, request);
        }
        return site.page(session, request, new Wire.Page(request.value, request.name, ""));
    }

    /** The x-rpr-key a client sends once the sendkey setting is on: the lower-case hex SHA-1 of its cookie. */
    private static String key(Session session) throws IOException {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(("JSESSIONID=" + session.id + ";").getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    /** ("root", "login", [v, h, d, and i, or s and g]): opens a session and answers the home page with the
     *  settings a logged-in client needs. */
    private Wire.Page login(HttpExchange exchange, Wire.Request request) {
        String ident = request.get("i");
        boolean guest = ident == null || ident.isEmpty();
        if (request.get("v") == null || (guest && (request.get("s") == null || request.get("g") == null))) {
            Wire.Page page = new Wire.Page("login", "root", "Login failed");
            page.headerVisible = true;
            page.label("Login failed", true, 1).label("The login request is incomplete.").link("Retry", "`0");
            return page;
        }
        if (guest) {
            ident = "guest" + guests.incrementAndGet();
        }
        Session session = new Session(Long.toHexString(random.nextLong() & Long.MAX_VALUE), ident);
        session.images = site.settings.getOrDefault("i", "0");
        sessions.put(session.id, session);
        exchange.getResponseHeaders().add("set-x-rpr-ck", session.id);

        Map<String, String> settings = new LinkedHashMap<>();
        if (guest) {
            settings.put("ident", ident);
        }
        settings.put("l", "1");
        settings.put("time", "0");
        settings.putAll(site.settings);
        for (BiConsumer<Session, Map<String, String>> hook : loginHooks) {
            hook.accept(session, settings);
        }
        Wire.Page page = new Wire.Page("1", "root", "");
        for (Map.Entry<String, String> setting : settings.entrySet()) {
            page.setting(setting.getKey(), setting.getValue());
        }
        // the home page's own path as the subtitle: the client keeps ("root", "1") in its history, not the login
        page.subtitle = "1";
        return site.page(session, new Wire.Request(112, "root", "1", request.items), page);
    }

    /** The canvas's "Options" command asks for "]T:options:display"; its form saves the image setting. */
    private Wire.Page options(Session session, Wire.Request request) {
        String[] values = { "1", "0", "-1" };
        Wire.Page page = new Wire.Page(request.value, "root", "Options");
        page.headerVisible = true;
        if (request.value.equals("]T:options:save") && request.get("i") != null) {
            session.images = request.get("i");
            page.setting("i", session.images);
            page.label("Options saved", true, 1);
        } else {
            page.label("Options", true, 1);
        }
        int selected = 0;
        while (selected < values.length && !values[selected].equals(session.images)) {
            selected++;
        }
        page.choice("i", "Load images", selected, true,
                "Always", values[0], "As each channel says", values[1], "Never", values[2]);
        page.link("Save", 4, "", "]T:options:save", 4, false);
        page.separator(true);
        page.link("History", "^history").link("About", "^about").link("Debug Log", "^showdebug");
        return page;
    }

    /** The PNG for an image path: /images/WORD-WxH.png drawn with the word, a channel's logo, else null. */
    private byte[] image(String path) throws IOException {
        Matcher m = IMAGE.matcher(path);
        BufferedImage image;
        if (m.matches()) {
            int width = Integer.parseInt(m.group(2));
            int height = Integer.parseInt(m.group(3));
            if (width == 0 || height == 0) {
                return null;
            }
            Color colour = new Color(Color.HSBtoRGB((m.group(1).hashCode() & 255) / 255f, 0.5f, 0.8f));
            image = picture(width, height, colour, m.group(1));
        } else if ((m = LOGO.matcher(path)).matches() && site.channels.containsKey(m.group(1))) {
            String[] channel = site.channels.get(m.group(1));
            image = picture(150, 24, new Color(Integer.parseInt(channel[3], 16)), channel[1]);
        } else {
            return null;
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    private static BufferedImage picture(int width, int height, Color colour, String text) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setPaint(new GradientPaint(0, 0, colour.brighter(), 0, height, colour.darker()));
        g.fillRect(0, 0, width, height);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, Math.max(8, Math.min(height / 2, 16))));
        g.setColor(Color.WHITE);
        int textWidth = g.getFontMetrics().stringWidth(text);
        g.drawString(text, Math.max(2, (width - textWidth) / 2), (height + g.getFontMetrics().getAscent()) / 2 - 1);
        g.dispose();
        return image;
    }

    /** The site's content, read from stubs/site.txt (its format is described at its top). */
    private static final class Site {
        /** name -> name, title, description, colour, logo version, images, start path. */
        final Map<String, String[]> channels = new LinkedHashMap<>();
        final Map<String, List<String>> menus = new LinkedHashMap<>();
        /** The settings of the login answer. */
        final Map<String, String> settings = new LinkedHashMap<>();
        /** "channel path" -> title, then one line per item. */
        final Map<String, List<String>> pages = new LinkedHashMap<>();

        Site(List<String> lines) {
            List<String> page = null;
            for (String raw : lines) {
                String line = raw.trim();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                String word = line.split(" ", 2)[0];
                String rest = line.substring(word.length()).trim();
                String[] f = fields(rest);
                if (word.equals("setting")) {
                    settings.put(f[0], f[1]);
                } else if (word.equals("channel")) {
                    channels.put(f[0], f);
                    menus.put(f[0], new ArrayList<>());
                } else if (word.equals("menu")) {
                    menus.get(f[0]).add(f[1]);
                    menus.get(f[0]).add(f[2]);
                } else if (word.equals("page")) {
                    page = new ArrayList<>();
                    page.add(f[1]);
                    pages.put(f[0], page);
                } else {
                    page.add(line);
                }
            }
        }

        static String[] fields(String text) {
            String[] f = text.split("\\|", -1);
            for (int i = 0; i < f.length; i++) {
                f[i] = f[i].trim();
            }
            return f;
        }

        /** Adds the page the request asks for to the given page (or says that there is no such page). */
        Wire.Page page(Session session, Wire.Request request, Wire.Page page) {
            List<String> lines = pages.get(request.name + " " + request.value);
            if (lines == null) {
                page.title = "Not found";
                page.headerVisible = true;
                page.label("Page not found", true, 1);
                page.label("There is no page \"" + request.value + "\" here.");
                page.link("Back", "`1");
                return page;
            }
            page.title = lines.get(0);
            for (String line : lines.subList(1, lines.size())) {
                String word = line.split(" ", 2)[0];
                String rest = fill(line.substring(word.length()).trim(), session, request, page);
                String[] f = fields(rest);
                switch (word) {
                    case "heading":
                        page.label(rest, true, 1);
                        break;
                    case "text":
                        page.label(rest);
                        break;
                    case "link":
                        page.link(f[0], f[1]);
                        break;
                    case "image":
                        page.image(f[0], size(f[0], 2, 60), size(f[0], 3, 40), 1, 2);
                        break;
                    case "imagelink":
                        page.imageLink(f[0], size(f[0], 2, 60), size(f[0], 3, 40), 1, 2, f[1], f[2]);
                        break;
                    case "view":
                        page.link(f[0], 4, "", f[1], 2, false);
                        break;
                    case "url":
                        page.link(f[0], 4, "", f[1], 3, false);
                        break;
                    case "rule":
                        page.separator(true);
                        break;
                    case "channels":
                        for (String[] c : channels.values()) {
                            page.channel(c[0], c[1], c[2], Integer.parseInt(c[3], 16), Integer.parseInt(c[4]),
                                    c[5].equals("on"), c[6], menus.get(c[0]).toArray(new String[0]));
                        }
                        break;
                    case "field":
                        page.textField(f[0], f[1], f[2], flags(f[5]), Integer.parseInt(f[4]), Integer.parseInt(f[3]));
                        break;
                    case "check":
                        page.checkBox(f[0], f[1], "", f[2].equals("on"));
                        break;
                    case "date":
                        page.dateField(f[0], f[1], date(f[2]), date(f[3]), date(f[4]), true);
                        break;
                    case "choice": {
                        List<String> options = new ArrayList<>();
                        for (String option : f[3].split(",")) {
                            String[] pair = option.trim().split("=", 2);
                            options.add(pair[0]);
                            options.add(pair[1]);
                        }
                        page.choice(f[0], f[1], -1, f[2].equals("required"), options.toArray(new String[0]));
                        break;
                    }
                    case "submit":
                        page.link(f[0], 4, "", f[1], 4, true);
                        break;
                    default:
                        throw new IllegalStateException("site.txt: unknown item " + line);
                }
            }
            return page;
        }

        /** Puts the submitted values (and the ident) in place of {KEY}; such a page is not to be cached. */
        private static String fill(String text, Session session, Wire.Request request, Wire.Page page) {
            if (text.indexOf('{') < 0) {
                return text;
            }
            page.headerVisible = true;
            Map<String, String> values = new LinkedHashMap<>();
            for (Wire.Item item : request.items) {
                if (item.key == null) {
                    continue;
                }
                String value = item.value;
                if (item.type == 8) {
                    value = value.equals("true") ? "yes" : "no";
                } else if (item.type == 9) {
                    long ms = Long.parseLong(value);
                    value = ms == 0 ? "" : format().format(new java.util.Date(ms));
                }
                values.put(item.key, value);
            }
            values.put("ident", session.ident);
            Matcher m = Pattern.compile("\\{(\\w+)\\}").matcher(text);
            StringBuffer out = new StringBuffer();
            while (m.find()) {
                String value = values.get(m.group(1));
                m.appendReplacement(out, Matcher.quoteReplacement(value == null ? "" : value));
            }
            m.appendTail(out);
            return out.toString();
        }

        private static int size(String name, int group, int otherwise) {
            Matcher m = IMAGE.matcher(name);
            return m.matches() ? Integer.parseInt(m.group(group)) : otherwise;
        }

        private static int flags(String words) {
            int flags = 0;
            for (String word : words.split(" ")) {
                flags |= word.equals("password") ? 1 : word.equals("numeric") ? 2 : word.equals("decimal") ? 4
                        : word.equals("box") ? 16 : 0;
            }
            return flags;
        }

        private static SimpleDateFormat format() {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
            format.setTimeZone(TimeZone.getDefault());
            return format;
        }

        private static long date(String text) {
            if (text.equals("-")) {
                return 0;
            }
            try {
                return format().parse(text).getTime();
            } catch (ParseException e) {
                throw new IllegalStateException("site.txt: bad date " + text);
            }
        }
    }

    /**
     * The start: starts the server on the ports of the JAD's RMA-server and RMA-image-server (the JAD given with
     * --propertiesjad), then opens the MicroEmulator window with the same arguments. A server already on those
     * ports (a second window) is used as it is.
     */
    public static void main(String[] args) throws Exception {
        String jad = null;
        for (int i = 0; i + 1 < args.length; i++) {
            if (args[i].equals("--propertiesjad")) {
                jad = args[i + 1];
            }
        }
        String[] keys = { "RMA-server:", "RMA-image-server:" };
        int[] ports = { 8443, 8080 };
        if (jad != null) {
            for (String line : Files.readAllLines(Paths.get(jad), StandardCharsets.UTF_8)) {
                for (int i = 0; i < keys.length; i++) {
                    if (line.startsWith(keys[i]) && line.lastIndexOf(':') > keys[i].length()) {
                        ports[i] = Integer.parseInt(line.substring(line.lastIndexOf(':') + 1).trim());
                    }
                }
            }
        }
        tls();
        try {
            ReplacementServer server = start(ports[0], ports[1]);
            System.out.println("Replacement server on " + server.address() + " (images on " + server.imageAddress() + ")");
        } catch (java.net.BindException e) {
            System.out.println("Port " + ports[0] + " or " + ports[1] + " is taken: using the server that is there");
        }
        org.microemu.app.Main.main(args);
    }
}
