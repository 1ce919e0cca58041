/*
 * Drives the options menu and key lock of the demo1 home page the way a user would, then checks
 * the exit confirmation. Commands are fired, menus opened and answered through the soft keys, and
 * commands are changed directly on the canvas through the event thread.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Command;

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
        // A lone * while the popup is open leaves the keys locked; the right soft key first asks
        // for *, and only the * after it unlocks and closes the popup.
        Phone.key('*');
        assertTrue(ChatCanvas.isKeysLocked());
        Phone.softRight();
        assertEquals("Press * to unlock.", Phone.popup());
        Phone.key('*');
        assertFalse(ChatCanvas.isKeysLocked());
        assertNull(Phone.popup());
        Phone.follow("News");
        Phone.awaitTitle("Headlines");

        // a command taken from the middle of the menu leaves no gap: Up from its top reaches its last command
        Phone.onEventThread(() -> TortenorMIDlet.canvas.removeCommand(TortenorMIDlet.homeCommand));
        Phone.softRight();
        Phone.up();
        Phone.fire();
        assertEquals("Are you sure you want to exit MyMobileLife?", Phone.popup());
        Phone.softRight();
        // a full menu still takes a command that ranks before its last one
        Phone.onEventThread(() -> {
            // Fills the menu to exactly ten commands: with seven already there it adds More 7,
            // More 8 and More 9.
            for (int i = Phone.commands().size(); i < 10; i++) {
                TortenorMIDlet.canvas.addCommand(new Command("More " + i, Command.SCREEN, 600));
            }
            TortenorMIDlet.canvas.addCommand(TortenorMIDlet.homeCommand);
        });
        // Still ten after the home command is added, so one command gave way to it.
        assertEquals(10, Phone.commands().size());
        assertTrue(Phone.commands().contains("MyMobileLife Home"));

        Phone.command("Exit");
        assertEquals("Are you sure you want to exit MyMobileLife?", Phone.popup());
        // The right soft key answers No: the popup closes and the MIDlet keeps running, while the
        // left soft key below answers Yes.
        Phone.softRight();
        assertNull(Phone.popup());
        assertTrue(TortenorMIDlet.running);
        Phone.command("Exit");
        Phone.softLeft();
        Phone.await("the MIDlet to end", () -> !TortenorMIDlet.running);
    }
}
