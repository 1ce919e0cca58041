package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.tortenor.mobile.TortenorMIDlet;

public class CommandsTest {

    @Test
    public void locksKeysAndAsksBeforeExit() throws Exception {
        Phone.start("demo1");
        Phone.awaitTitle("MyMobileLife");

        Phone.command("Lock Keys");
        assertTrue(ChatCanvas.isKeysLocked());
        Phone.down();
        assertEquals("Keys locked.", Phone.popup());
        Phone.key('*');
        assertTrue(ChatCanvas.isKeysLocked());
        Phone.softRight();
        assertEquals("Press * to unlock.", Phone.popup());
        Phone.key('*');
        assertFalse(ChatCanvas.isKeysLocked());
        assertNull(Phone.popup());
        Phone.follow("News");
        Phone.awaitTitle("Headlines");

        Phone.command("Exit");
        assertEquals("Are you sure you want to exit MyMobileLife?", Phone.popup());
        Phone.softRight();
        assertNull(Phone.popup());
        assertTrue(TortenorMIDlet.running);
        Phone.command("Exit");
        Phone.softLeft();
        Phone.await("the MIDlet to end", () -> !TortenorMIDlet.running);
    }
}
