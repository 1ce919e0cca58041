/*
 * Drives one session through reply, forward, delete, creating a folder, moving a message into it
 * and deleting the folder. It then pushes a message that carries a link and checks that forwarding
 * leaves the link out. The helper open steps through a folder's list to the message with a given
 * preview. Every step waits on a title or on the text, because the pages update asynchronously.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.DataOutputStream;

import org.junit.Test;

import server.Wire;

public class TextManageTest {

    @Test
    public void replyForwardDeleteAndAFolderToMoveInto() throws Exception {
        Phone.start("demo1");
        SocketPeer emma = SocketPeer.login(Phone.server, "demo2");
        Phone.awaitTitle("MyMobileLife");
        Texts.folders();
        // Each send uses its own negative outbox id, as Texts.received does.
        emma.send("text", "send", Texts.message(-1, "Anna <+491701234567>", "Lunch?"));
        emma.send("text", "send", Texts.message(-2, "Anna <+491701234567>", "Call me"));
        Phone.await("two unread", () -> Phone.text().contains("Inbox <b>(2)</b>"));

        open("Inbox", "Call me");
        Phone.command("Reply");
        Phone.awaitTitle("Compose Message");
        Texts.write("Message", "In five minutes");
        Phone.follow("Send");
        // Only the copy for her inbox, where i(1) is 1, is taken as the reply.
        SocketPeer.Item reply = emma.await("the reply", g -> g.name.equals("newmessage") && g.items.get(0).i(1) == 1)
                .items.get(0);
        assertEquals("Emma Jones <+447700900123>", reply.s(3));
        assertEquals("In five minutes", reply.parts.get(0).s(0));

        Phone.awaitTitle("Message Folders");
        open("Inbox", "Call me");
        Phone.command("Forward");
        Phone.awaitTitle("Compose Message");
        assertEquals("Call me", ((ActionItem2) Phone.item("Message")).getText());
        // The left soft key leaves the forward unsent and returns to the folders.
        Phone.softLeft();

        Phone.awaitTitle("Message Folders");
        open("Inbox", "Lunch?");
        Phone.command("Delete");
        assertEquals("Are you sure you want to delete this message?", Phone.popup());
        // The left soft key answers the delete question with yes.
        Phone.softLeft();
        Phone.awaitTitle("Inbox");
        Phone.await("one message left", () -> Phone.text().equals("Emma Jones\nView archived messages\n"));

        Phone.softLeft();
        Phone.awaitTitle("Message Folders");
        Phone.command("New Folder");
        Phone.awaitTitle("New Folder");
        Phone.select("Folder Name");
        // Multi-tap presses that spell "work", the folder name awaited below.
        Phone.keys("966677755");
        Phone.follow("Save");
        Phone.awaitTitle("Message Folders");
        Phone.await("the new folder", () -> Phone.text().contains("work"));

        open("Inbox", "Call me");
        Phone.command("Move to Folder");
        Phone.awaitTitle("Move Message to...");
        Phone.follow("work");
        Phone.awaitTitle("Inbox");
        // Moving the only message left empties the inbox.
        Phone.await("the message to move", () -> Phone.text().startsWith("No messages"));
        Phone.softLeft();
        Phone.awaitTitle("Message Folders");
        open("work", "Call me");
        Phone.softLeft();
        Phone.awaitTitle("work");
        Phone.command("Delete Folder");
        Phone.softLeft();
        Phone.awaitTitle("Message Folders");
        Phone.await("the folder to go", () -> !Phone.text().contains("work"));

        // a message with a link: forwarding it leaves the link out of the new message and in the old
        Wire.Page page = new Wire.Page("newmessage", "text", "");
        DataOutputStream o = page.item(15);
        o.writeInt(900);
        o.writeInt(1);
        o.writeInt(0);
        o.writeUTF("Anna <+491701234567>");
        o.writeUTF("Emma Jones");
        o.writeUTF("+447700900123");
        o.writeUTF("Today");
        o.writeShort(2);
        o.writeByte(3);
        o.writeUTF("See the menu");
        o.writeBoolean(false);
        o.writeInt(0);
        o.writeBoolean(false);
        o.writeByte(2);
        Wire.writeLink(o, "The menu", 4, null, "menu", 1, false);
        Phone.server.hub.push("demo1", page);
        Phone.await("the message", () -> Phone.text().contains("Inbox <b>(1)</b>"));
        open("Inbox", "See the menu");
        Phone.command("Forward");
        Phone.awaitTitle("Compose Message");
        assertEquals("See the menu", ((ActionItem2) Phone.item("Message")).getText());
        Phone.softLeft();
        Phone.awaitTitle("Message Folders");
        open("Inbox", "See the menu");
        Phone.item("The menu");
        emma.close();
    }

    /** Opens the message of the folder whose preview is this text. */
    private static void open(String folder, String preview) {
        Phone.follow(folder);
        Phone.awaitTitle(folder);
        // Steps down until the selected entry's hint equals the preview; the first match wins, so
        // the previews in a folder must differ.
        while (!((ActionItem) Phone.screen().getSelectedItem()).hint.text.equals(preview)) {
            Phone.down();
        }
        Phone.fire();
        // A message page is titled with its preview text.
        Phone.awaitTitle(preview);
    }
}
