package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import server.Wire;

/**
 * The chat steps, one after the other as one user (alice, the MIDlet) goes through them with a second
 * user (bob, a SocketPeer).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ChatTest {

    /**
     * Logged in once in start and shared by every step.
     */
    private static SocketPeer bob;

    @BeforeClass
    public static void start() throws Exception {
        Phone.start("alice");
        bob = SocketPeer.login(Phone.server, "bob");
        Phone.awaitTitle("MyMobileLife");
        // the socket's login shows an open chat page anew at its end
        Phone.await("the messaging socket", Phone::socketReady);
    }

    @Test
    public void step1_contactsAndChatRooms() {
        // Signing in to the chat rooms here stays in effect for the later steps.
        Phone.follow("Chat");
        Phone.await("bob among the online contacts", () -> contact("bob") != null);
        Phone.follow("Chat Rooms");
        Phone.follow("Login");
        Phone.await("the room in the list", () -> contact("The Lobby") != null);
        assertEquals("Chatrooms", Phone.title());
    }

    @Test
    public void step2_conversation() throws Exception {
        Phone.command("Online Contacts");
        Phone.await("bob", () -> contact("bob") != null);
        // Focus moves to the contact and fire opens the conversation. The compose box's OK then
        // sends the text over the socket.
        select(contact("bob"));
        Phone.fire();
        Phone.textBox().setString("Hello bob");
        press("OK");
        // The peer later sends its replies under the name of this message, which links them to the
        // same conversation.
        SocketPeer.Got said = bob.await("alice's message", got -> got.toString().contains("[alice, Hello bob"));

        // A numbered send with no items is expected to bring up the typing notice in the title.
        bob.send(1, "chat", said.name, new SocketPeer.Items());
        Phone.await("bob's typing notice", () -> "bob is typing".equals(Phone.title()));
        bob.send("chat", said.name, new SocketPeer.Items().text("Hi alice"));
        Phone.await("bob's answer in the conversation", () -> said("Hi alice"));

        // While the phone is on the home page, a new message only raises a ticker. RIGHT then
        // moves to the conversation tab.
        Phone.command("MyMobileLife Home");
        Phone.awaitTitle("MyMobileLife");
        bob.send("chat", said.name, new SocketPeer.Items().text("Still there?"));
        awaitTicker("Instant message from bob");
        Phone.right();
        Phone.await("the conversation again", () -> said("Still there?"));
    }

    @Test
    public void step3_roomSessionsAndClose() throws Exception {
        // The peer signs the phone user in to room account 200 and pushes a room contact. It then
        // waits for a message named -1.
        bob.send("chat", "signin", new SocketPeer.Items().param("account", "200"));
        bob.send("chat", "-1", new SocketPeer.Items().contact("lobby", "The Lobby", 200, "Zephyr Chat", 40));
        bob.await("the room's id", got -> got.name.equals("-1"));

        // LEFT moves one tab to the left, off the conversation.
        Phone.left();
        Phone.command("Chat Rooms");
        Phone.await("the room", () -> contact("The Lobby") != null);
        select(contact("The Lobby"));
        Phone.fire();
        // A contact count of 2 is taken to mean that the peer has joined the room.
        Phone.await("bob in the room", () -> Phone.screen() instanceof ChatConversation
                && ((ChatConversation) Phone.screen()).getContactCount() == 2);
        Phone.command("Who's Here / Private Chat");
        Phone.awaitTitle("Who's Chatting");
        assertTrue(contact("bob") != null);
        Phone.softLeft();
        Phone.awaitTitle("The Lobby");

        // Leaving the room sends the peer a leave notice and returns to the room list. The earlier
        // conversation tab is still open to the right.
        Phone.command("Leave Conversation");
        bob.await("alice leaving the room", got -> got.toString().contains("[alice, alice, 200, Zephyr Chat, 20"));
        Phone.awaitTitle("Chatrooms");
        Phone.right();
        Phone.awaitTitle("bob");
        Phone.left();
        Phone.awaitTitle("Chatrooms");
        // Close Chat leaves the last conversation and closes the chat tabs. Only the browse tab is
        // left, because PageStack never removes it.
        Phone.command("Close Chat");
        bob.await("alice leaving the conversation", got -> got.toString().contains("[alice, alice, 1, Zephyr, 20"));
        Phone.awaitTitle("MyMobileLife");
        assertEquals(1, PageStack.size());
    }

    @Test
    public void step4_reconnect() throws Exception {
        // Dropping the phone's socket is expected to show a ticker and a fresh login whose
        // handshake is reconnect.
        Phone.server.hub.drop("alice");
        awaitTicker("Lost Connection");
        Phone.await("alice back on the socket", () -> Phone.server.hub.peers().stream()
                .anyMatch(peer -> peer.ident.equals("alice") && peer.handshake.equals("reconnect")));
        Phone.follow("Chat");
        Phone.await("bob online again", () -> contact("bob") != null);
    }

    @Test
    public void step5_roomAfterPartnerLeft() throws Exception {
        // The peer opens a new conversation, named -2, with a first message.
        bob.send("chat", "-2", new SocketPeer.Items().contact("alice", "alice", 1, "Zephyr", 10).text("Bye soon"));
        SocketPeer.Got started = bob.await("the conversation's id", got -> got.name.equals("-2"));
        awaitTicker("Instant message from bob");
        Phone.right();
        Phone.await("bob's message", () -> said("Bye soon"));
        // The numbered send on started.subtitle is expected to remove the peer, leaving the
        // conversation with no contacts.
        bob.send(3, "chat", started.subtitle, new SocketPeer.Items());
        Phone.await("bob gone", () -> ((ChatConversation) Phone.screen()).getContactCount() == 0);

        Phone.command("MyMobileLife Home");
        Phone.awaitTitle("MyMobileLife");
        Phone.follow("Chat");
        Phone.follow("Chat Rooms"); // still signed in to the rooms since step1
        Phone.await("the room", () -> contact("The Lobby") != null);
        select(contact("The Lobby"));
        Phone.fire();
        Phone.awaitTitle("The Lobby");
        // Firing on the room page opens the compose box.
        Phone.fire();
        Phone.textBox().setString("Hello room");
        press("OK");
        bob.await("alice's words in the room", got -> got.toString().contains("[alice, Hello room"));
    }

    @Test
    public void step6_imAccounts() throws Exception {
        Phone.command("MyMobileLife Home");
        Phone.awaitTitle("MyMobileLife");
        Phone.follow("Chat");
        Phone.follow("IM Accounts");
        Phone.awaitTitle("IM Accounts");
        // Phone.text lists the item texts one per line. Both accounts are signed in at this point.
        assertEquals("Zephyr\nSigned in\nZephyr Chat\nSigned in\nLog Out\n", Phone.text());
        Phone.follow("Log Out");
        // Logging out leaves the room, so the peer sees the same leave notice as in step 3.
        bob.await("alice leaving the room", got -> got.toString().contains("[alice, alice, 200, Zephyr Chat, 20"));
        Phone.awaitTitle("Instant Messaging Contacts");
        Phone.follow("IM Accounts");
        Phone.awaitTitle("IM Accounts");
        assertEquals("Zephyr\nSigned in\nZephyr Chat\nNot signed in\nLogin\n", Phone.text());
    }

    @Test
    public void step7_anotherRoomEndsTheOpenOne() throws Exception {
        Phone.follow("Login");
        Phone.await("the room", () -> contact("The Lobby") != null);
        select(contact("The Lobby"));
        Phone.fire();
        Phone.awaitTitle("The Lobby");
        bob.send("chat", "-3", new SocketPeer.Items().contact("alice", "alice", 1, "Zephyr", 10).text("Back again"));
        awaitTicker("Instant message from bob");
        // a server with a second room; the client's list: bob's first conversation, the open room, bob's second
        Phone.server.hub.push("alice", new Wire.Page("updateContacts", "chat", "")
                .contact("garden", "The Garden", 200, "Zephyr Chat", 40, ""));
        Phone.command("MyMobileLife Home");
        Phone.awaitTitle("MyMobileLife");
        Phone.follow("Chat");
        Phone.follow("Chat Rooms");
        Phone.await("the second room", () -> contact("The Garden") != null);
        select(contact("The Garden"));
        Phone.fire();
        Phone.awaitTitle("The Garden");
        // Opening the second room ends the open one, which the peer sees as a leave notice.
        bob.await("alice leaving the room", got -> got.toString().contains("[alice, alice, 200, Zephyr Chat, 20"));
    }

    /** Tickers wait their turn (5 to 10 s each), so this waits longer than Phone.await. */
    private static void awaitTicker(String start) throws InterruptedException {
        // 1500 polls 20 ms apart give up to 30 s.
        for (int i = 0; i < 1500; i++) {
            AlertQueueEntry ticker = ChatCanvas.currentMessage;
            if (ticker != null && ticker.message.startsWith(start)) {
                return;
            }
            Thread.sleep(20);
        }
        fail("no ticker \"" + start + "\"");
    }

    private static boolean said(String text) {
        Screen screen = Phone.screen();
        // The loop condition also stops at once when the current screen is not a conversation.
        for (int i = 0; screen instanceof ChatConversation && i < screen.getItemCount(); i++) {
            if (screen.getItem(i) instanceof TextMessage && text.equals(((TextMessage) screen.getItem(i)).text)) {
                return true;
            }
        }
        return false;
    }

    private static Contact2 contact(String title) {
        Screen screen = Phone.screen();
        for (int i = 0; i < screen.getItemCount(); i++) {
            // Only Contact2 items are compared, by exact title.
            if (screen.getItem(i) instanceof Contact2 && ((Contact2) screen.getItem(i)).title.equals(title)) {
                return (Contact2) screen.getItem(i);
            }
        }
        return null;
    }

    /** Moves the focus with UP and DOWN to the item. */
    private static void select(PageItem target) {
        // Presses at most 30 keys: DOWN when nothing is selected or the target lies lower, UP
        // otherwise. The assert fails if the focus never reaches the target.
        for (int i = 0; i < 30 && Phone.screen().getSelectedItem() != target; i++) {
            PageItem selected = Phone.screen().getSelectedItem();
            boolean down = selected == null || selected.top < target.top;
            Phone.key(Phone.getKeyCode(down ? Canvas.DOWN : Canvas.UP));
        }
        assertSame(target, Phone.screen().getSelectedItem());
    }

    /** Fires a command of the current screen through that screen's own listener (the compose box's is
     *  MessagingManager). */
    private static void press(String label) throws ReflectiveOperationException {
        Displayable screen = Phone.current();
        // Both methods are looked up as declared methods of Displayable and made accessible before
        // they are invoked.
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
        commands.setAccessible(true);
        listener.setAccessible(true);
        for (Object command : (Vector<?>) commands.invoke(screen)) {
            if (((Command) command).getLabel().equals(label)) {
                CommandListener target = (CommandListener) listener.invoke(screen);
                // The command is delivered to the screen's listener on the event thread through
                // Phone.onEventThread.
                Phone.onEventThread(() -> target.commandAction((Command) command, screen));
                return;
            }
        }
        // Reached only when the screen has no command with that label.
        fail("no command " + label);
    }
}
