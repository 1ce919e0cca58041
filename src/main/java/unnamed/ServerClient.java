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
    private static String lastError_s;
    private static int responseCount;
    public static String baseUrl_s;
    public static String serviceUrl_s;
    public static String resourceUrl_s;
    private static int requestId_s;
    private static int state_s;
    private static Screen response_s;
    private static Object lock_s;
    private static ByteArrayOutputStream buffer_r;
    public static boolean keyed;
    public static boolean cancelled;
    public static String sessionCookie;

    public static Screen sendRequest(final PageRequest command2) throws IOException, CodecException {
        if (command2 == null) {
            return null;
        }
        try {
            return sendAndWait(command2);
        }
        catch (SecurityException ex) {
            return new Screen(TortenorMIDlet.currentLocation.name, "permission", "Permission Required", true, null, new PageItem[] { new LabelItem("Permission Required", true, 1), new LabelItem("The application cannot run without permission to call the server. Please check in the application manager or when you are asked that permission is granted."), (Mailbox.findById(1) != null) ? MessagingManager.textPlace : null });
        }
    }

    public static Image loadImage(String s) {
        if (!s.startsWith("http")) {
            s = new StringBuffer().append(ServerClient.resourceUrl_s).append(s).toString();
        }
        Image image = null;
        HttpConnection connection = null;
        InputStream inputStream = null;
        try {
            connection = (HttpConnection) Connector.open(s);
            connection.setRequestMethod("GET");
            if (connection.getResponseCode() == 200) {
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

    public static byte[] downloadBytes(final String s) {
        byte[] toByteArray = null;
        final int n = 4096;
        HttpConnection connection = null;
        InputStream inputStream = null;
        try {
            connection = (HttpConnection) Connector.open(s);
            connection.setRequestMethod("GET");
            if (connection.getResponseCode() == 200) {
                int read = 0;
                inputStream = connection.openInputStream();
                if (inputStream != null) {
                    if (ServerClient.buffer_r.size() > 0) {
                        ServerClient.buffer_r.reset();
                    }
                    read = inputStream.read();
                    while (read != -1) {
                        ServerClient.buffer_r.write(read);
                        read = inputStream.read();
                    }
                    toByteArray = ServerClient.buffer_r.toByteArray();
                    ServerClient.buffer_r.reset();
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

    private static void freeStorage() {
        try {
            final String[] listRecordStores = RecordStore.listRecordStores();
            if (listRecordStores != null) {
                RecordStore.deleteRecordStore(listRecordStores[0]);
            }
        }
        catch (Exception ex) {}
    }

    public static Image loadLogo(final String str, final int n) throws RecordStoreException, IOException, CodecException {
        Image image = null;
        byte[] record = null;
        try {
            if (n > 0) {
                // drop cached logos of older versions
                for (int i = 0; i < n; ++i) {
                    try {
                        RecordStore.deleteRecordStore(new StringBuffer().append(str).append('|').append(i).toString());
                    }
                    catch (Exception ex2) {}
                }
            }
            RecordStore openRecordStore = RecordStore.openRecordStore(new StringBuffer().append(str).append('|').append(n).toString(), false);
            try {
                record = openRecordStore.getRecord(1);
                openRecordStore.closeRecordStore();
            }
            catch (InvalidRecordIDException ex3) {
                record = null;
                openRecordStore.closeRecordStore();
                RecordStore.deleteRecordStore(new StringBuffer().append(str).append('|').append(n).toString());
            }
        }
        catch (Exception ex4) {}
        if (record != null) {
            try {
                image = Image.createImage(record, 0, record.length);
            }
            catch (Exception ex5) {
                record = null;
                image = null;
            }
        }
        if (record == null) {
            final String string = new StringBuffer().append(ServerClient.resourceUrl_s).append("/resources/logo/150/").append(str).append(".png").toString();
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
                saveRecord(new StringBuffer().append(str).append('|').append(n).toString(), record);
            }
            catch (Exception ex8) {}
        }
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

    public static void setResponse(final Screen screen, final int n) {
        synchronized (ServerClient.lock_s) {
            if (n == ServerClient.requestId_s) {
                if (TortenorMIDlet.loggedIn && screen == null && ServerClient.responseCount <= 0) {
                    ServerClient.state_s = 0;
                }
                else {
                    ServerClient.state_s = 1;
                    ServerClient.response_s = screen;
                }
                ++ServerClient.responseCount;
                ServerClient.lock_s.notifyAll();
            }
        }
    }

    public static void setError(final String lastError_s, final int n) {
        synchronized (ServerClient.lock_s) {
            if (n == ServerClient.requestId_s) {
                ServerClient.state_s = 1;
                ServerClient.response_s = null;
                ServerClient.lastError_s = lastError_s;
                ++ServerClient.responseCount;
                ServerClient.lock_s.notifyAll();
            }
        }
    }

    public static HttpConnection openConnection(final PageRequest command2) throws IOException {
        HttpConnection httpConnection = (HttpConnection) Connector.open(ServerClient.serviceUrl_s);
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
        if (command2.nullable) {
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

    private static Screen sendAndWait(final PageRequest request) throws IOException, CodecException {
        int i = 0;
        ServerClient.responseCount = 0;
        ServerClient.response_s = null;
        synchronized (ServerClient.lock_s) {
            ++ServerClient.requestId_s;
            ServerClient.state_s = 2;
            RequestThread.request = request;
            // state 3: a response is being read, wait without counting an attempt
            while (ServerClient.state_s != 1 && i < 2) {
                if (ServerClient.state_s == 3) {
                    try {
                        ServerClient.lock_s.wait(5000L);
                    }
                    catch (Exception ex6) {}
                }
                else {
                    new RequestThread(i, ServerClient.requestId_s).start();
                    try {
                        ServerClient.lock_s.wait(15000L);
                    }
                    catch (Exception ex7) {
                        ex7.printStackTrace();
                    }
                    finally {
                        ++i;
                    }
                }
            }
            if (ServerClient.state_s != 1) {
                RequestThread.pruneThreads();
                setError("Request timed out.", ServerClient.requestId_s);
            }
        }
        if (ServerClient.response_s == null && ServerClient.lastError_s != null) {
            final String lastError_s = ServerClient.lastError_s;
            ServerClient.lastError_s = null;
            throw new CodecException(lastError_s);
        }
        return ServerClient.response_s;
    }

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
        if (responseCode == 200) {
            DataInputStream using = null;
            if ("gzip".equals(httpConnection.getHeaderField("content-encoding"))) {
                using = new DataInputStream(new GzipStream(httpConnection.openDataInputStream()));
            }
            else {
                using = httpConnection.openDataInputStream();
            }
            final String cookie = httpConnection.getHeaderField("set-x-rpr-ck");
            if (cookie != null) {
                ServerClient.sessionCookie = new StringBuffer().append("JSESSIONID=").append(cookie).append(';').toString();
            }
            ServerClient.state_s = 3;
            return using;
        }
        throw new CodecException(new StringBuffer().append(Integer.toString(responseCode)).append(" Could not connect to Acme service.").toString());
    }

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
        ServerClient.requestId_s = 0;
        ServerClient.state_s = 0;
        ServerClient.responseCount = 0;
        ServerClient.response_s = null;
        ServerClient.lock_s = new Object();
        ServerClient.buffer_r = new ByteArrayOutputStream();
        ServerClient.keyed = false;
        ServerClient.cancelled = false;
        if (TortenorMIDlet.serverUrl != null) {
            ServerClient.baseUrl_s = new StringBuffer().append("https://").append(TortenorMIDlet.serverUrl).toString();
        }
        else {
            ServerClient.baseUrl_s = "https://www.acme.example";
        }
        ServerClient.serviceUrl_s = new StringBuffer().append(ServerClient.baseUrl_s).append("/in").toString();
        ServerClient.resourceUrl_s = new StringBuffer().append("http://").append(TortenorMIDlet.imageServerUrl).toString();
        ServerClient.sessionCookie = null;
    }
}
