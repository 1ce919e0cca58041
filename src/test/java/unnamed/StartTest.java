package unnamed;

import static org.junit.Assert.assertEquals;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.Test;

public class StartTest {

    @Test
    public void startsWithTheLoginPage() throws Exception {
        // a server that accepts and never answers keeps the first page on screen
        try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            // Port 0 picks a free port. The backlog of 50 takes the client's connection although
            // nothing accepts it, so no answer ever comes.
            Phone.startMidlet("127.0.0.1:" + silent.getLocalPort(), "demo1");
            assertEquals("Logging into MyMobileLife", Phone.title());
        }
    }
}
