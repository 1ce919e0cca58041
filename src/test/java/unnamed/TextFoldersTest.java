/*
 * Receives one text, follows the ticker's prompt into the inbox and opens the message, then checks
 * that once the server marks it read its entry is no longer bold and the inbox shows no unread
 * count.
 */
package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TextFoldersTest {

    @Test
    public void theInboxCountsTheUnreadAndAnOpenedMessageBecomesRead() throws Exception {
        SocketPeer emma = Texts.received("See you at eight");
        Phone.await("the ticker", () -> ChatCanvas.currentMessage != null
                && ChatCanvas.currentMessage.message.equals("New message received. Push right to view."));

        Phone.right();
        Phone.awaitTitle("Inbox");
        Phone.follow("Emma Jones");
        Phone.awaitTitle("See you at eight");
        assertTrue(Phone.text(), Phone.text().contains("From: Emma Jones <+447700900123>"));
        Message message = Message.getById(Integer.parseInt(((NameValue) Phone.screen().getItem(3)).value)); // generatorid
        Phone.await("the server to mark it read", () -> (message.flags & 2) == 2);
        Phone.softLeft();
        Phone.awaitTitle("Inbox");
        assertTrue(!((ActionItem) Phone.item("Emma Jones")).bold);
        Phone.softLeft();
        Phone.awaitTitle("Message Folders");
        // With unread messages the entry reads "Inbox <b>(n)</b>", so a bare "Inbox" line means
        // the count is gone.
        assertTrue(Phone.text(), Phone.text().contains("Inbox\n"));
        emma.close();
    }
}
