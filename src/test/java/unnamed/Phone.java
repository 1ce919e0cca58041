package unnamed;

import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import com.tortenor.mobile.TortenorMIDlet;

import server.ReplacementServer;

/**
 * The test harness: the replacement server on a free loopback port and the MIDlet in MicroEmulator's headless
 * runner against it, driven the way a user drives it (keys on the canvas, the canvas's commands, links).
 * One MIDlet per JVM (it lives in static fields): each test class starts it once.
 */
public final class Phone {

    public static final long TIMEOUT = 10000;
    /**
     * Set by start. startMidlet takes its image address from it, or reuses the given address when
     * it is null.
     */
    public static ReplacementServer server;

    private Phone() {
    }

    /** Starts the server on a free loopback port and the MIDlet against it with this RMA-ident (null: none). */
    public static ReplacementServer start(String ident) throws Exception {
        server = ReplacementServer.start(0, 0);
        startMidlet(server.address(), ident);
        return server;
    }

    /** Starts the MIDlet headless with a copy of MyMobileLife.jad that points at this host:port (and at the
     *  image server of the server started here, if any). */
    public static void startMidlet(String address, String ident) throws Exception {
        // (?m) lets ^ and $ match at each line. When ident is null the ident line goes together
        // with its line break, so the JAD keeps no empty line.
        String jad = new String(Files.readAllBytes(Paths.get("MyMobileLife.jad")), StandardCharsets.UTF_8)
                .replaceAll("(?m)^RMA-server: .*$", "RMA-server: " + address)
                .replaceAll("(?m)^RMA-image-server: .*$", "RMA-image-server: " + (server == null ? address : server.imageAddress()))
                .replaceAll("(?m)^RMA-ident: .*\r?\n", ident == null ? "" : "RMA-ident: " + ident + "\n");
        File file = File.createTempFile("phone", ".jad");
        file.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(jad.getBytes(StandardCharsets.UTF_8));
        }
        // The system class loader lets the tests read the same static fields the MIDlet uses.
        // "memory" keeps record stores from lasting past the run.
        Headless.main(new String[] { "--appclassloader", "system", "--rms", "memory",
                "--propertiesjad", file.getPath(), "com.tortenor.mobile.TortenorMIDlet" });
        // Headless.main returns before the first page is shown.
        await("the first page", () -> ChatCanvas.currentScreen != null);
    }

    /** Waits until the condition holds, failing after TIMEOUT with what the phone shows. */
    public static void await(String what, BooleanSupplier condition) {
        // Polls every 20 ms. An interrupt becomes an AssertionError, so the test fails instead of
        // waiting on.
        long end = System.currentTimeMillis() + TIMEOUT;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("waited for " + what + "; the phone shows \"" + title() + "\":\n" + text());
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits until the canvas shows a page with this title and has finished loading. */
    public static void awaitTitle(String title) {
        // The title alone is not enough, because a page can show it while still loading. sync then
        // lets the queued events settle.
        await("the page \"" + title + "\"", () -> title.equals(title()) && !ChatCanvas.isLoading());
        sync();
    }

    /** True once the messaging socket has logged in: its worker has ended, after showing the open chat and text
     *  pages anew (the server's first pages may come before or after). */
    public static boolean socketReady() {
        return MessagingManager.connected && !MessagingManager.workerRunning;
    }

    public static Screen screen() {
        return ChatCanvas.currentScreen;
    }

    public static String title() {
        Screen screen = screen();
        return screen == null ? null : screen.title;
    }

    /** The texts of the current page's items, one per line. */
    public static String text() {
        StringBuilder text = new StringBuilder();
        Screen screen = screen();
        for (int i = 0; screen != null && i < screen.getItemCount(); i++) {
            String label = label(screen.getItem(i));
            if (label != null) {
                text.append(label).append('\n');
            }
        }
        return text.toString();
    }

    /** The item of the current page whose text starts with this label (an image link: its link's label). */
    public static PageItem item(String label) {
        Screen screen = screen();
        for (int i = 0; screen != null && i < screen.getItemCount(); i++) {
            String text = label(screen.getItem(i));
            // This is a prefix match and the first matching item wins, so a label that also starts
            // an earlier item selects that one.
            if (text != null && text.startsWith(label)) {
                return screen.getItem(i);
            }
        }
        fail("no item \"" + label + "\" on \"" + title() + "\":\n" + text());
        // fail throws, so this line is never reached.
        return null;
    }

    private static String label(PageItem item) {
        FormattedText text = null;
        // A null item counts as type 0 and has no label.
        switch (item == null ? 0 : item.type) {
            case 2:
                text = ((ActionItem) item).label;
                break;
            case 3:
                text = ((LabelItem) item).label;
                break;
            case 5:
                // An image link reports its link's label; a plain image reports its name.
                return ((ImageItem) item).child != null ? label(((ImageItem) item).child) : ((ImageItem) item).name;
            case 7:
                text = ((ActionItem2) item).label;
                break;
            case 8:
                text = ((CheckBox) item).label;
                break;
            case 9:
                text = ((DateField) item).label;
                break;
            case 10:
                text = ((ChoiceItem) item).label;
                break;
            case 11:
                text = ((Channel) item).titleLayout;
                break;
            default:
                return null;
        }
        // A labelled item type with no label still gives a line, an empty one.
        return text == null ? "" : text.text;
    }

    /** Moves the focus with UP and DOWN until the item with this label is selected. */
    public static PageItem select(String label) {
        PageItem target = item(label);
        // At most 60 presses: Down while the selection is above the target or absent, Up
        // otherwise.
        for (int i = 0; i < 60 && screen().getSelectedItem() != target; i++) {
            PageItem selected = screen().getSelectedItem();
            key(getKeyCode(selected == null || selected.top < target.top ? Canvas.DOWN : Canvas.UP));
        }
        if (screen().getSelectedItem() != target) {
            fail("could not move to \"" + label + "\" on \"" + title() + "\"");
        }
        return target;
    }

    /** Selects the link (or channel, image link) with this label and presses FIRE. */
    public static void follow(String label) {
        select(label);
        fire();
    }

    public static int getKeyCode(int gameAction) {
        return TortenorMIDlet.canvas.getKeyCode(gameAction);
    }

    public static void up() {
        key(getKeyCode(Canvas.UP));
    }

    public static void down() {
        key(getKeyCode(Canvas.DOWN));
    }

    public static void left() {
        key(getKeyCode(Canvas.LEFT));
    }

    public static void right() {
        key(getKeyCode(Canvas.RIGHT));
    }

    public static void fire() {
        key(getKeyCode(Canvas.FIRE));
    }

    /** The left soft key (Back, Home, Yes, Delete). */
    public static void softLeft() {
        key(-6);
    }

    /** The right soft key (Options, No, Unlock). */
    public static void softRight() {
        key(-7);
    }

    /** Presses and releases a key on the current screen, through the emulator's event queue. */
    public static void key(int keyCode) {
        // Press, then release, then wait, so the effect is handled before the next step.
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
        sync();
    }

    /** Presses the keypad keys of this text one after the other ('0'-'9', '*', '#'); ' ' waits for the
     *  multi-tap of the last key to end (the canvas's timer takes its letter after a second), as a user waits
     *  before pressing the same key again. */
    public static void keys(String keys) {
        for (char c : keys.toCharArray()) {
            if (c == ' ') {
                // The multi-tap is over once the blink time is back to -1 and no letter is
                // pending. Pressing the same key earlier would cycle that letter instead.
                await("the multi-tap to end", () -> (Long) field("cursorBlinkTime") == -1L && field("editBuffer") == null);
            } else {
                // A char is its own key code: '2' is 50, KEY_NUM2, and '*' is 42, KEY_STAR.
                key(c);
            }
        }
    }

    /** Runs this on the emulator's event thread and waits for it. */
    public static void onEventThread(Runnable action) {
        CountDownLatch done = new CountDownLatch(1);
        // callSerially runs after the events already queued. The latch is counted down in finally,
        // so a throwing action does not leave the wait hanging.
        display().callSerially(() -> {
            try {
                action.run();
            } finally {
                done.countDown();
            }
        });
        // once the MIDlet has exited, its event thread may be gone
        await("the event thread", () -> {
            try {
                // Short waits let it also stop once the MIDlet is no longer running. await still
                // fails after TIMEOUT.
                return done.await(20, TimeUnit.MILLISECONDS) || !TortenorMIDlet.running;
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        });
    }

    /** Waits until the events queued so far have been handled. */
    public static void sync() {
        onEventThread(() -> { });
    }

    public static Display display() {
        return Display.getDisplay(TortenorMIDlet.instance);
    }

    public static Displayable current() {
        return display().getCurrent();
    }

    /** The text of the canvas's popup box, or null when none is open. */
    public static String popup() {
        FormattedText popup = (FormattedText) field("popup");
        return popup == null ? null : popup.text;
    }

    /** A private static field of the canvas. */
    private static Object field(String name) {
        try {
            Field field = ChatCanvas.class.getDeclaredField(name);
            // The canvas's fields are private, so setAccessible is needed to read them.
            field.setAccessible(true);
            return field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The phone's own text box, when a field is being edited in it. */
    public static TextBox textBox() {
        await("the text box", () -> current() instanceof TextBox);
        return (TextBox) current();
    }

    /** The labels of the commands the current screen offers (the canvas's options menu, or a text box's). */
    public static List<String> commands() {
        List<String> labels = new ArrayList<>();
        for (Command command : commandList()) {
            labels.add(command.getLabel());
        }
        return labels;
    }

    /** Fires the current screen's command with this label through the MIDlet's commandAction, once the screen
     *  offers it (a page that another thread shows gets its commands after its items). */
    public static void command(String label) {
        // Waits because a page shown by another thread gets its commands after its items.
        await("the command \"" + label + "\"", () -> commands().contains(label));
        // Taken before the lookup so commandAction gets the screen that offered the command.
        Displayable displayable = current();
        for (Command command : commandList()) {
            if (command.getLabel().equals(label)) {
                onEventThread(() -> TortenorMIDlet.instance.commandAction(command, displayable));
                return;
            }
        }
        fail("no command \"" + label + "\" in " + commands());
    }

    private static List<Command> commandList() {
        List<Command> list = new ArrayList<>();
        try {
            // The canvas keeps its menu in its own static array, with null in unused places.
            if (current() == TortenorMIDlet.canvas) {
                Field field = ChatCanvas.class.getDeclaredField("commands");
                field.setAccessible(true);
                for (Command command : (Command[]) field.get(null)) {
                    if (command != null) {
                        list.add(command);
                    }
                }
            } else {
                // Other screens keep their commands in the emulator's Displayable, read by
                // reflection through its getCommands.
                Method method = Displayable.class.getDeclaredMethod("getCommands");
                method.setAccessible(true);
                for (Object command : (Vector<?>) method.invoke(current())) {
                    list.add((Command) command);
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        return list;
    }
}
