package unnamed;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.microemu.app.Headless;

public class StartTest {

    @Test
    public void startsWithTheLoginPage() throws Exception {
        // a server that accepts and never answers keeps the first page on screen
        ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        String server = "127.0.0.1:" + silent.getLocalPort();
        String jad = new String(Files.readAllBytes(Paths.get("MyMobileLife.jad")), StandardCharsets.UTF_8)
                .replaceAll("(?m)^(RMA-(image-)?server): .*$", "$1: " + server);
        File file = File.createTempFile("start", ".jad");
        file.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(jad.getBytes(StandardCharsets.UTF_8));
        }
        Headless.main(new String[] { "--appclassloader", "system", "--rms", "memory",
                "--propertiesjad", file.getPath(), "com.tortenor.mobile.TortenorMIDlet" });

        String title = null;
        for (int i = 0; i < 200 && title == null; i++) {
            Thread.sleep(50);
            if (ChatCanvas.currentScreen != null) {
                title = ChatCanvas.currentScreen.title;
            }
        }
        assertTrue("first page: " + title, "Logging into MyMobileLife".equals(title));
        silent.close();
    }
}
