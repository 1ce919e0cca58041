package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.io.file.FileConnection;

import org.hamcrest.Matcher;
import org.junit.Assert;
import org.junit.Test;
import org.microemu.app.Headless;

import com.tortenor.mobile.TortenorMIDlet;

import server.ReplacementServer;

/** The phone's record stores are files (MicroEmulator's --rms file under user.home); each restart of the
 *  client is a fresh MIDlet in a class loader of its own, as on a phone that is switched off and on. */
public class TextRestartTest {

    @Test
    public void foldersAndMessagesSurviveARestartAndAResetOrAnotherIdentClearThem() throws Exception {
        // A fresh user.home, set before any MIDlet starts, means the file record stores begin
        // empty and no earlier run's stores are read.
        System.setProperty("user.home", Files.createTempDirectory("home").toString());
        ReplacementServer server = ReplacementServer.start(0, 0);
        SocketPeer emma = SocketPeer.login(server, "demo2");
        // The first run uses the test's own loader, so its Phone class is the one Texts and the
        // direct Phone calls use.
        start(Headless.class.getClassLoader(), server, "demo1");
        Phone.awaitTitle("MyMobileLife");
        Texts.folders();
        emma.send("text", "send", Texts.message(-1, "Anna <+491701234567>", "Keep this"));
        emma.send("text", "send", Texts.message(-2, "Anna <+491701234567>", "Move this"));
        Phone.await("two unread", () -> Phone.text().contains("Inbox <b>(2)</b>"));
        Phone.command("New Folder");
        Phone.awaitTitle("New Folder");
        Phone.select("Folder Name");
        Phone.keys("966677755");
        Phone.follow("Save");
        Phone.await("the new folder", () -> Phone.text().contains("work"));
        Phone.follow("Inbox");
        Phone.awaitTitle("Inbox");
        Phone.follow("Emma Jones"); // the newest first
        Phone.awaitTitle("Move this");
        Phone.command("Move to Folder");
        Phone.awaitTitle("Move Message to...");
        Phone.follow("work");
        Phone.awaitTitle("Inbox");
        Phone.await("the move", () -> Phone.text().equals("Emma Jones\nView archived messages\n"));
        exit(Headless.class.getClassLoader());

        // A fresh loader gives the client all new static state; only the record store files carry
        // over.
        ClassLoader second = start(null, server, "demo1");
        // Both the unread message and the work folder survived the restart.
        folders(second, "Inbox <b>(1)</b>\nOutbox\nSent\nDrafts\nwork\n");
        call(second, "follow", "work");
        call(second, "awaitTitle", "work");
        assertTrue(text(second).startsWith("Emma Jones\n"));
        exit(second);

        // another ident on the phone: the client clears the old account's stores itself
        emma.send("text", "send", Texts.message(-3, "Liu <+8613800138000>", "Hi Liu"));
        // The server must file -3 before the next client logs in.
        emma.await("the server to file it", g -> g.name.equals("messagereceived") && g.title.equals("-3"));
        // it says so over "Logging into" (no key closes it while the login loads; the home page does): the login
        // answer waits until the test has seen it, as on a slow network
        CountDownLatch seen = new CountDownLatch(1);
        // The login answer is held until the popup has been seen. The wait is bounded by
        // Phone.TIMEOUT, so a popup that never shows cannot hold the server forever.
        server.onLogin((session, settings) -> {
            try {
                seen.await(Phone.TIMEOUT, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        });
        ClassLoader third = start(null, server, "demo3");
        call(third, "await", "the popup", (BooleanSupplier) () -> "Old account found and cleared.".equals(call(third, "popup")));
        seen.countDown();
        // The unread one is -3; the list runs straight on to "View", so no work folder is left.
        folders(third, "Inbox <b>(1)</b>\nOutbox\nSent\nDrafts\nView");
        exit(third);

        // a server that has no store for the user tells the phone to drop what it holds (resettext)
        server.stop();
        // The new server has no store for the user, so the client must drop the messages it kept.
        server = ReplacementServer.start(0, 0);
        ClassLoader fourth = start(null, server, "demo3");
        folders(fourth, "Inbox\nOutbox\nSent\nDrafts\nView");
        call(fourth, "await", "the messaging socket", (BooleanSupplier) () -> (Boolean) call(fourth, "socketReady"));
        call(fourth, "follow", "Inbox");
        call(fourth, "awaitTitle", "Inbox");
        assertEquals("No messages\nView archived messages\n", text(fourth));
        exit(fourth);
        server.stop();
    }

    /** From the home page to the folders, once they read so. */
    private static void folders(ClassLoader phone, String folders) {
        call(phone, "awaitTitle", "MyMobileLife");
        call(phone, "follow", "Text Messages");
        call(phone, "awaitTitle", "Message Folders");
        call(phone, "await", "the folders", (BooleanSupplier) () -> text(phone).contains(folders));
    }

    private static String text(ClassLoader phone) {
        return (String) call(phone, "text");
    }

    /** Starts the MIDlet against the server with its own class loader (null: a fresh one), file record stores. */
    private static ClassLoader start(ClassLoader loader, ReplacementServer server, String ident) throws Exception {
        if (loader == null) {
            // One entry per class in from; the two arrays must stay the same length.
            URL[] urls = new URL[6];
            Class<?>[] from = { TortenorMIDlet.class, Phone.class, Headless.class, FileConnection.class, Assert.class,
                    Matcher.class };
            for (int i = 0; i < urls.length; i++) {
                urls[i] = from[i].getProtectionDomain().getCodeSource().getLocation();
            }
            // The parent is above the system loader, so no class of the test's classpath is shared
            // and every static starts fresh.
            loader = new URLClassLoader(urls, ClassLoader.getSystemClassLoader().getParent());
        }
        // (?m) makes ^ and $ match at each line, so each property line is replaced in place; a
        // property missing from the file is simply not set.
        String jad = new String(Files.readAllBytes(Paths.get("MyMobileLife.jad")), StandardCharsets.UTF_8)
                .replaceAll("(?m)^RMA-server: .*$", "RMA-server: " + server.address())
                .replaceAll("(?m)^RMA-image-server: .*$", "RMA-image-server: " + server.imageAddress())
                .replaceAll("(?m)^RMA-ident: .*$", "RMA-ident: " + ident);
        File file = File.createTempFile("restart", ".jad");
        file.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(jad.getBytes(StandardCharsets.UTF_8));
        }
        // --rms file keeps the record stores in files under user.home, which is what lets them
        // survive a restart.
        loader.loadClass(Headless.class.getName()).getMethod("main", String[].class).invoke(null, (Object) new String[] {
                "--appclassloader", "system", "--rms", "file", "--propertiesjad", file.getPath(),
                TortenorMIDlet.class.getName() });
        ClassLoader phone = loader;
        // The MIDlet counts as started once it has a title.
        call(phone, "await", "the first page", (BooleanSupplier) () -> call(phone, "title") != null);
        return phone;
    }

    /** Exit, and Yes with the left soft key: the MIDlet is gone before the key is released. */
    private static void exit(ClassLoader loader) throws Exception {
        call(loader, "command", "Exit");
        try {
            call(loader, "softLeft");
        } catch (AssertionError gone) {
            // no display left to release the key on
        }
        // The loader's own TortenorMIDlet class must report it stopped.
        assertFalse(loader.loadClass(TortenorMIDlet.class.getName()).getField("running").getBoolean(null));
    }

    /** A static method of that loader's Phone. */
    private static Object call(ClassLoader loader, String name, Object... args) {
        try {
            for (Method method : loader.loadClass(Phone.class.getName()).getMethods()) {
                // Methods are matched by name and argument count only; the first match wins, so
                // same-arity overloads are ambiguous.
                if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                    return method.invoke(null, args);
                }
            }
            throw new NoSuchMethodException(name);
        } catch (ReflectiveOperationException e) {
            // The invoked method's own exception is rethrown, so the phone's assertion message
            // shows instead of the reflection wrapper.
            throw new AssertionError(e.getCause() != null ? e.getCause() : e);
        }
    }
}
