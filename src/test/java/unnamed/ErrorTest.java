package unnamed;

import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.Test;

import com.tortenor.mobile.TortenorMIDlet;

import server.ReplacementServer;

public class ErrorTest {

    @Test
    public void showsTheConnectionProblemAndRetries() throws Exception {
        ReplacementServer server = ReplacementServer.start(0, 0);
        // Set before startMidlet so the JAD's image server points at this server too.
        Phone.server = server;
        // Stopped before the MIDlet starts, so its first request fails into the Error page.
        server.stopHttp();
        Phone.startMidlet(server.address(), "demo1");
        Phone.awaitTitle("Error");
        assertTrue(Phone.text().startsWith("Connection Problem\nCould not connect to Acme service.\n"));
        server.startHttp(0);
        Phone.follow("Retry");
        Phone.awaitTitle("MyMobileLife");

        server.stopHttp();
        Phone.follow("News");
        Phone.awaitTitle("Error");
        server.startHttp(0);
        Phone.follow("Retry");
        Phone.awaitTitle("Headlines");

        // a request for a place the phone does not know: the worker shows why it failed
        Phone.onEventThread(() -> TortenorMIDlet.instance.navigate(new PageRequest("nowhere", "1", null), true));
        Phone.awaitTitle("Error");
        assertTrue(Phone.text().startsWith("Connection Problem\nFailed to enter nowhere.\n"));

        // a server that takes the request and never answers: Exit while the page loads ends the MIDlet at once
        server.stopHttp();
        // This socket, bound on the server's port, accepts the connection but never reads or
        // answers, so the page stays loading until the socket closes.
        try (ServerSocket silent = new ServerSocket(server.port(), 50, InetAddress.getLoopbackAddress())) {
            Phone.onEventThread(() -> TortenorMIDlet.instance.navigate(new PageRequest("news", "pictures", null), true));
            Phone.await("the page to load", ChatCanvas::isLoading);
            Phone.softLeft();
            Phone.await("the MIDlet to end", () -> !TortenorMIDlet.running);
        }
    }
}
