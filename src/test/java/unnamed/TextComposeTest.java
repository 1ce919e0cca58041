/*
 * Sends one text to two recipients, a contact from the address book and a new contact typed in,
 * then checks what Emma receives and that the phone's copy leaves the outbox and arrives in Sent.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TextComposeTest {

    @Test
    public void aMessageToAContactAndATypedNumberLeavesTheOutboxAndReachesTheRecipient() throws Exception {
        SocketPeer emma = Texts.compose();
        // The recipient picker is the selected item on a fresh compose page; keeping a reference
        // to it lets the check below read its text after both recipients are added.
        ContactPickerItem to = (ContactPickerItem) Phone.screen().getSelectedItem();
        Phone.fire();
        Phone.awaitTitle("Select contact");
        Phone.await("the address book", () -> Phone.text().contains("Emma Jones"));
        Phone.follow("Emma Jones");
        Phone.awaitTitle("Compose Message");
        // The picker is still selected on return, so a second fire adds another recipient.
        Phone.fire();
        Phone.awaitTitle("Select contact");
        Phone.follow("New contact");
        Phone.select("Name");
        // Multi-tap keypad presses: the space ends the first run on the 2 key, giving the "bob"
        // that the recipient check expects.
        Phone.keys("22666 22");
        Phone.select("Number");
        Phone.keys("5550100");
        Phone.follow("Add");
        Phone.awaitTitle("Compose Message");
        assertEquals("Emma Jones; bob", to.text.text);
        Texts.write("Message", "Dinner at eight?");
        Phone.follow("Send");
        Phone.awaitTitle("Message Folders");

        // Pushes that carry no items are skipped; the first item is the delivered message.
        SocketPeer.Item got = emma.await("the message", g -> g.name.equals("newmessage") && !g.items.isEmpty())
                .items.get(0);
        assertEquals(1, got.i(1)); // her inbox
        assertEquals("Emma Jones <+447700900123>; bob <5550100> from Anna Becker <+491701234567>",
                got.s(3) + " from " + got.s(4) + " <" + got.s(5) + ">");
        assertEquals("Dinner at eight?", got.parts.get(0).s(0));
        // the server confirms the outbox copy, then gives the phone its sent copy
        Phone.await("the server's confirmation", () -> Mailbox.findById(2).getMessageCount() == 0);
        Phone.await("the sent copy", () -> Mailbox.findById(3).getMessageCount() == 1);
        Phone.follow("Sent");
        Phone.awaitTitle("Sent");
        Phone.follow("Emma Jones");
        Phone.awaitTitle("Dinner at eight?");
        assertTrue(Phone.text(), Phone.text().contains("Message received."));
        emma.close();
    }
}
