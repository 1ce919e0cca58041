/*
 * Receives two texts from Emma, then checks that the archive lists every folder with its message
 * count and that opening the inbox shows both messages, the later one first.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TextArchiveTest {

    @Test
    public void theArchiveCountsEachFolderAndShowsAFoldersMessagesNewestFirst() throws Exception {
        SocketPeer emma = Texts.received("See you at eight", "Or nine?");
        Phone.follow("View archived messages");
        Phone.awaitTitle("Archived Messages");
        assertEquals("Inbox (2)\nOutbox (0)\nSent (0)\nDrafts (0)\n", Phone.text());
        Phone.follow("Inbox (2)");
        Phone.awaitTitle("Inbox");
        // The date and time vary, so the pattern only asks for digits with slashes before the
        // space and digits with colons after it.
        assertTrue(Phone.text(), Phone.text().matches(
                "From Emma Jones\n[0-9/]+ [0-9:]+\nOr nine\\?\nFrom Emma Jones\n[0-9/]+ [0-9:]+\nSee you at eight\n"));
        emma.close();
    }
}
