package unnamed;

import java.io.DataOutputStream;
import java.io.IOException;

import com.tortenor.mobile.TortenorMIDlet;

/** What the text-message tests share: a message as a client sends it, and the way to the folders. */
final class Texts {

    private Texts() {
    }

    /** ("text", "send", [15]) as the client's #send writes it: an outbox message with one text part. */
    static SocketPeer.Items message(int outboxId, String recipient, String text) throws IOException {
        SocketPeer.Items items = new SocketPeer.Items();
        DataOutputStream o = items.item(15);
        o.writeInt(outboxId);
        o.writeInt(2);
        o.writeInt(0);
        o.writeUTF(recipient);
        o.writeUTF("");
        o.writeUTF("");
        o.writeUTF("");
        // One part follows, so this count and the part's fields below must stay in step.
        o.writeShort(1);
        o.writeByte(3);
        o.writeUTF(text);
        o.writeBoolean(false);
        o.writeInt(4);
        o.writeBoolean(true);
        return items;
    }

    /** demo1 on the phone with the sample address book and demo2 (Emma) as the second user; the phone on a new
     *  message. */
    static SocketPeer compose() throws Exception {
        // Set before the phone starts, so the contact screen finds the sample address book.
        System.setProperty("pim.contacts", "stubs/contacts.txt");
        Phone.start("demo1");
        SocketPeer emma = SocketPeer.login(Phone.server, "demo2");
        Phone.awaitTitle("MyMobileLife");
        folders();
        Phone.follow("New Message");
        Phone.awaitTitle("Compose Message");
        return emma;
    }

    /** demo1 on the folders and demo2 (Emma) sending it these texts, one message each; the phone's inbox
     *  counts them unread. */
    static SocketPeer received(String... texts) throws Exception {
        Phone.start("demo1");
        Phone.awaitTitle("MyMobileLife");
        folders();
        SocketPeer emma = SocketPeer.login(Phone.server, "demo2");
        for (int i = 0; i < texts.length; i++) {
            // Outbox ids -1, -2, -3 for three texts: a distinct temporary id for each message.
            emma.send("text", "send", message(-1 - i, "Anna <+491701234567>", texts[i]));
        }
        // For two texts this waits for "Inbox <b>(2)</b>".
        Phone.await("the unread count", () -> Phone.text().contains("Inbox <b>(" + texts.length + ")</b>"));
        return emma;
    }

    /** From the home page, the text channel's folders once the server has sent them (each that comes shows the
     *  page anew, and so does the socket's login at its end). */
    static void folders() {
        Phone.follow("Text Messages");
        Phone.awaitTitle("Message Folders");
        // Waiting for the socket too means its login, which redraws the page, is already done.
        Phone.await("the folders", () -> Phone.text().contains("Drafts") && Phone.socketReady());
    }

    /** Writes the text into the selected field through the phone's text box. */
    static void write(String label, String text) {
        Phone.follow(label);
        Phone.textBox().setString(text);
        Phone.command("OK");
        // Back on the canvas, the text box has closed with its text taken.
        Phone.await("the canvas", () -> Phone.current() == TortenorMIDlet.canvas);
    }
}
