/*
 * Talks to the server over HTTP. For page requests, work is handed to a RequestThread and the
 * caller blocks on a shared lock until setResponse or setError reports back; images, logo bytes
 * and raw downloads are fetched directly. A request id, bumped for each page request, lets late
 * answers from earlier attempts be dropped, and a state number tracks idle, waiting, reading and
 * answered. Logos are cached in the record store under name and version, and the session cookie
 * returned by the server is sent on later connections.
 */
package unnamed;

import com.tortenor.mobile.TortenorMIDlet;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Image;
import javax.microedition.pki.Certificate;
import javax.microedition.pki.CertificateException;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;

public final class ServerClient {
    /**
     * Message left by setError; sendAndWait throws it and clears it.
     */
    private static String lastError;
    /**
     * Answers accepted for the current request; reset to 0 by sendAndWait.
     */
    private static int responseCount;
    public static String baseUrl;
    public static String serviceUrl;
    public static String resourceUrl;
    /**
     * Incremented for each page request; results reported with any other id are ignored.
     */
    private static int requestId;
    /**
     * 0 idle or retry, 2 sent and waiting, 3 response being read, 1 answered.
     */
    private static int state;
    private static Screen response;
    private static Object lock;
    /**
     * Shared collector for downloadBytes, emptied before and after each use.
     */
    private static ByteArrayOutputStream buffer;
    /**
     * When set, connections carry a key header derived from the session cookie.
     */
    public static boolean keyed;
    public static boolean cancelled;
    /**
     * Set from the server's response header as a session id cookie string; null until the first
     * one arrives.
     */
    public static String sessionCookie;

    /**
     * Returns null for a null request. If the platform refuses network access with a
     * SecurityException, a local permission screen is returned instead of an error; its last item
     * is the messaging text place only when mailbox 1 exists, and null otherwise.
     */
    public static Screen sendRequest(final PageRequest request) throws IOException, CodecException {
        if (request == null) {
            return null;
        }
        try {
            return sendAndWait(request);
        }
        catch (SecurityException ex) {
            return new Screen(TortenorMIDlet.currentLocation.name, "permission", "Permission Required", true, null, new PageItem[] { new LabelItem("Permission Required", true, 1), new LabelItem("The application cannot run without permission to call the server. Please check in the application manager or when you are asked that permission is granted."), (Mailbox.findById(1) != null) ? MessagingManager.textPlace : null });
        }
    }

    /**
     * Relative paths are prefixed with the resource server address. Returns null on a non-200
     * status, a zero content length or any failure; an unknown length of -1 still tries to decode.
     */
    public static Image loadImage(String s) {
        if (!s.startsWith("http")) {
            s = new StringBuffer().append(ServerClient.resourceUrl).append(s).toString();
        }
        Image image = null;
        HttpConnection connection = null;
        InputStream inputStream = null;
        try {
            connection = (HttpConnection) Connector.open(s);
            connection.setRequestMethod("GET");
            if (connection.getResponseCode() == HttpConnection.HTTP_OK) {
                inputStream = connection.openInputStream();
                if ((int) connection.getLength() != 0) {
                    image = Image.createImage(inputStream);
                }
            }
        }
        catch (Exception ex) {
            image = null;
        }
        finally {
            closeQuietly(connection, null, null, inputStream);
        }
        return image;
    }

    /**
     * Reads the body one byte at a time into the shared buffer and returns a copy of it; returns
     * null on a non-200 status or any exception.
     */
    public static byte[] downloadBytes(final String s) {
        byte[] toByteArray = null;
        final int n = 4096;
        HttpConnection connection = null;
        InputStream inputStream = null;
        try {
            connection = (HttpConnection) Connector.open(s);
            connection.setRequestMethod("GET");
            if (connection.getResponseCode() == HttpConnection.HTTP_OK) {
                int read = 0;
                inputStream = connection.openInputStream();
                if (inputStream != null) {
                    if (ServerClient.buffer.size() > 0) {
                        ServerClient.buffer.reset();
                    }
                    read = inputStream.read();
                    while (read != -1) {
                        ServerClient.buffer.write(read);
                        read = inputStream.read();
                    }
                    // Resetting again means the next call starts empty and the buffer does not
                    // hold on to these bytes.
                    toByteArray = ServerClient.buffer.toByteArray();
                    ServerClient.buffer.reset();
                }
            }
        }
        catch (Exception ex) {
        }
        finally {
            closeQuietly(connection, null, null, inputStream);
        }
        return toByteArray;
    }

    /**
     * Adds the bytes as a new record, creating the store if needed. With fewer than 4096 free
     * bytes it calls freeStorage first, and a full store triggers one more freeStorage and a
     * single retry; every failure is swallowed.
     */
    private static void saveRecord(final String s, final byte[] array) {
        RecordStore openRecordStore = null;
        try {
            openRecordStore = RecordStore.openRecordStore(s, true);
            if (openRecordStore.getSizeAvailable() < 4096) {
                freeStorage();
            }
            try {
                openRecordStore.addRecord(array, 0, array.length);
            }
            catch (RecordStoreFullException ex2) {
                freeStorage();
                openRecordStore.addRecord(array, 0, array.length);
            }
        }
        catch (RecordStoreFullException ex3) {
        }
        catch (RecordStoreException ex4) {
        }
        catch (Exception ex5) {}
        finally {
            if (openRecordStore != null) {
                try {
                    openRecordStore.closeRecordStore();
                }
                catch (Exception ex6) {}
            }
        }
    }

    /**
     * Deletes whichever record store the platform lists first, to make room; failures are ignored.
     */
    private static void freeStorage() {
        try {
            final String[] listRecordStores = RecordStore.listRecordStores();
            if (listRecordStores != null) {
                RecordStore.deleteRecordStore(listRecordStores[0]);
            }
        }
        catch (Exception ex) {}
    }

    /**
     * Store names are the logo name, a bar and the version. Asking for version 3 first deletes the
     * stores for versions 0, 1 and 2, then reads record 1 of the version 3 store.
     */
    public static Image loadLogo(final String name, final int version) throws RecordStoreException, IOException, CodecException {
        Image image = null;
        byte[] record = null;
        try {
            if (version > 0) {
                // drop cached logos of older versions
                for (int i = 0; i < version; ++i) {
                    try {
                        RecordStore.deleteRecordStore(new StringBuffer().append(name).append('|').append(i).toString());
                    }
                    catch (Exception ex2) {}
                }
            }
            // Opening without create throws when the store is missing, and the outer catch turns
            // that into a cache miss.
            RecordStore openRecordStore = RecordStore.openRecordStore(new StringBuffer().append(name).append('|').append(version).toString(), false);
            try {
                record = openRecordStore.getRecord(1);
                openRecordStore.closeRecordStore();
            }
            catch (InvalidRecordIDException ex3) {
                record = null;
                openRecordStore.closeRecordStore();
                // A store without record 1 is removed so a later save starts fresh.
                RecordStore.deleteRecordStore(new StringBuffer().append(name).append('|').append(version).toString());
            }
        }
        catch (Exception ex4) {}
        if (record != null) {
            try {
                image = Image.createImage(record, 0, record.length);
            }
            catch (Exception ex5) {
                // Cached bytes that fail to decode are discarded so the download path below runs.
                record = null;
                image = null;
            }
        }
        if (record == null) {
            // Cache miss: fetch the PNG from the resource server under the logo name, and store it
            // for this version only after it decodes.
            final String string = new StringBuffer().append(ServerClient.resourceUrl).append("/resources/logo/150/").append(name).append(".png").toString();
            try {
                record = downloadBytes(string);
            }
            catch (Exception ex6) {
                ex6.printStackTrace();
                record = null;
            }
            if (record != null) {
                try {
                    image = Image.createImage(record, 0, record.length);
                }
                catch (Exception ex7) {
                    image = null;
                    record = null;
                }
            }
            if (image == null) {
                throw new IOException("Logo file not loaded");
            }
            try {
                saveRecord(new StringBuffer().append(name).append('|').append(version).toString(), record);
            }
            catch (Exception ex8) {}
        }
        // A cancellation is reported as CodecException, and any other missing image as
        // IOException.
        if (image == null) {
            if (ServerClient.cancelled) {
                throw new CodecException("Cancelled");
            }
            throw new IOException("Logo file not found");
        }
        else {
            return image;
        }
    }

    /**
     * Accepts a result only for the current request id. A null screen as the first answer while
     * logged in resets state to 0, which makes sendAndWait launch another attempt instead of
     * finishing. responseCount is still incremented, so a second null answer is taken as final.
     */
    public static void setResponse(final Screen screen, final int n) {
        synchronized (ServerClient.lock) {
            if (n == ServerClient.requestId) {
                if (TortenorMIDlet.loggedIn && screen == null && ServerClient.responseCount <= 0) {
                    ServerClient.state = 0;
                }
                else {
                    ServerClient.state = 1;
                    ServerClient.response = screen;
                }
                ++ServerClient.responseCount;
                ServerClient.lock.notifyAll();
            }
        }
    }

    /**
     * Marks the current request answered with no screen and keeps the message for sendAndWait to
     * throw; calls for other ids are ignored.
     */
    public static void setError(final String lastError, final int n) {
        synchronized (ServerClient.lock) {
            if (n == ServerClient.requestId) {
                ServerClient.state = 1;
                ServerClient.response = null;
                ServerClient.lastError = lastError;
                ++ServerClient.responseCount;
                ServerClient.lock.notifyAll();
            }
        }
    }

    /**
     * Builds a POST to the service address with a plain-text body, any accepted type and
     * compressed responses allowed. The three optional app properties are forwarded as headers
     * when set. The cookie header joins the session cookie with an extra marker for buffered
     * requests and is sent only when non-empty.
     */
    public static HttpConnection openConnection(final PageRequest request) throws IOException {
        HttpConnection httpConnection = (HttpConnection) Connector.open(ServerClient.serviceUrl);
        httpConnection.setRequestMethod("POST");
        httpConnection.setRequestProperty("Content-Type", "text/plain");
        httpConnection.setRequestProperty("Accept", "*/*");
        httpConnection.setRequestProperty("Accept-Encoding", "gzip,deflate");
        final TortenorMIDlet instance = TortenorMIDlet.getInstance();
        if (instance.getAppProperty("RMA-dev") != null) {
            httpConnection.setRequestProperty("x-rpr-dev", instance.getAppProperty("RMA-dev"));
        }
        if (instance.getAppProperty("RMA-demo") != null) {
            httpConnection.setRequestProperty("x-rpr-demo", instance.getAppProperty("RMA-demo"));
        }
        if (instance.getAppProperty("RMA-version") != null) {
            httpConnection.setRequestProperty("x-rpr-ver", instance.getAppProperty("RMA-version"));
        }
        String string = (ServerClient.sessionCookie != null) ? ServerClient.sessionCookie : "";
        if (request.buffered) {
            string = new StringBuffer().append(string).append("ck-3=1;").toString();
        }
        if (ServerClient.keyed) {
            httpConnection.setRequestProperty("x-rpr-key", BufferedStream.makeKey(ServerClient.sessionCookie));
        }
        if (string.length() > 0) {
            httpConnection.setRequestProperty("x-rpr-ck", string);
        }
        return httpConnection;
    }

    /**
     * Clears the previous result, takes a new request id and publishes the request for
     * RequestThread under the lock. It starts at most two attempts, each waiting up to 15 seconds;
     * while state is 3 the loop waits in 5-second steps without using up an attempt.
     */
    private static Screen sendAndWait(final PageRequest request) throws IOException, CodecException {
        int i = 0;
        ServerClient.responseCount = 0;
        ServerClient.response = null;
        synchronized (ServerClient.lock) {
            ++ServerClient.requestId;
            ServerClient.state = 2;
            RequestThread.request = request;
            // state 3: a response is being read, wait without counting an attempt
            while (ServerClient.state != 1 && i < 2) {
                if (ServerClient.state == 3) {
                    try {
                        ServerClient.lock.wait(5000L);
                    }
                    catch (Exception ex6) {}
                }
                else {
                    // Each thread gets its attempt number and the id it must report with.
                    new RequestThread(i, ServerClient.requestId).start();
                    try {
                        ServerClient.lock.wait(15000L);
                    }
                    catch (Exception ex7) {
                        ex7.printStackTrace();
                    }
                    finally {
                        // Counted in finally, so an interrupted wait still uses up the attempt.
                        ++i;
                    }
                }
            }
            // After two attempts with no answer, outstanding threads are pruned and a timeout is
            // recorded under the current id, which sets state to 1 and fills lastError.
            if (ServerClient.state != 1) {
                RequestThread.pruneThreads();
                setError("Request timed out.", ServerClient.requestId);
            }
        }
        // A stored error surfaces as a CodecException and is cleared first so it is not thrown
        // twice; otherwise the screen is returned, which may be null.
        if (ServerClient.response == null && ServerClient.lastError != null) {
            final String lastError = ServerClient.lastError;
            ServerClient.lastError = null;
            throw new CodecException(lastError);
        }
        return ServerClient.response;
    }

    /**
     * Turns the HTTP status into a readable stream or a CodecException. On a certificate failure,
     * a hint about the phone's clock is added when the current time lies outside the certificate's
     * validity window.
     */
    public static DataInputStream openResponseStream(final HttpConnection httpConnection) throws IOException, CodecException {
        int responseCode;
        try {
            responseCode = httpConnection.getResponseCode();
        }
        catch (CertificateException ex) {
            final Certificate certificate = ex.getCertificate();
            final long currentTimeMillis = System.currentTimeMillis();
            String string = "Could not connect to Acme service because of a secure connection failure.";
            if (certificate.getNotBefore() > currentTimeMillis || certificate.getNotAfter() < currentTimeMillis) {
                string = new StringBuffer().append(string).append("\n\nPlease check the time and date on your phone.").toString();
            }
            throw new CodecException(string);
        }
        catch (IOException ex3) {
            throw new CodecException("Could not connect to Acme service.");
        }
        if (responseCode == HttpConnection.HTTP_OK) {
            DataInputStream using = null;
            // Compressed bodies are wrapped in GzipStream before being read as data.
            if ("gzip".equals(httpConnection.getHeaderField("content-encoding"))) {
                using = new DataInputStream(new GzipStream(httpConnection.openDataInputStream()));
            }
            else {
                using = httpConnection.openDataInputStream();
            }
            // A returned session value replaces the stored cookie, formatted as a session id
            // cookie ending in a semicolon.
            final String cookie = httpConnection.getHeaderField("set-x-rpr-ck");
            if (cookie != null) {
                ServerClient.sessionCookie = new StringBuffer().append("JSESSIONID=").append(cookie).append(';').toString();
            }
            // Tells sendAndWait that data is arriving, so it keeps waiting without spending an
            // attempt.
            ServerClient.state = 3;
            return using;
        }
        // Any other status is reported with its code in front, for example 503 followed by the
        // connection message.
        throw new CodecException(new StringBuffer().append(Integer.toString(responseCode)).append(" Could not connect to Acme service.").toString());
    }

    /**
     * Closes each non-null argument and swallows failures, so cleanup in finally blocks never
     * throws from here.
     */
    public static void closeQuietly(HttpConnection connection, DataInputStream inputStream, DataOutputStream outputStream, InputStream inStream) {
        if (connection != null) {
            try {
                connection.close();
            } catch (Exception ignore) {
            }
            connection = null;
        }
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (Exception ignore) {
            }
            inputStream = null;
        }
        if (outputStream != null) {
            try {
                outputStream.close();
            } catch (Exception ignore) {
            }
            outputStream = null;
        }
        if (inStream != null) {
            try {
                inStream.close();
            } catch (Exception ignore) {
            }
            inStream = null;
        }
    }

    static {
        // Request tracking starts idle, with no id used yet and no cookie or key.
        ServerClient.requestId = 0;
        ServerClient.state = 0;
        ServerClient.responseCount = 0;
        ServerClient.response = null;
        ServerClient.lock = new Object();
        ServerClient.buffer = new ByteArrayOutputStream();
        ServerClient.keyed = false;
        ServerClient.cancelled = false;
        // Without a configured server, the secure base address falls back to a built-in default.
        // The service address appends a fixed path to it, and image resources use plain HTTP on
        // the separate image server.
        if (TortenorMIDlet.serverUrl != null) {
            ServerClient.baseUrl = new StringBuffer().append("https://").append(TortenorMIDlet.serverUrl).toString();
        }
        else {
            ServerClient.baseUrl = "https://www.acme.example";
        }
        ServerClient.serviceUrl = new StringBuffer().append(ServerClient.baseUrl).append("/in").toString();
        ServerClient.resourceUrl = new StringBuffer().append("http://").append(TortenorMIDlet.imageServerUrl).toString();
        ServerClient.sessionCookie = null;
    }
}
