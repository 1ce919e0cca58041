package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Following a match live (stubs/matches.txt, match 101, seconds after the subscription). */
public class LiveScoresTest {

    @Test
    public void followsAMatchLive() throws Exception {
        Phone.start("demo1");
        Phone.awaitTitle("MyMobileLife");
        Phone.follow("Live Scores");
        Phone.awaitTitle("Today's Matches");
        Phone.fire();
        Phone.down();
        Phone.fire(); // Match Details: the live page
        Phone.awaitTitle("Arsenal v Chelsea");
        MatchEvent live = (MatchEvent) Phone.screen().getItem(0);
        // The score when the page opens, before any event from the stub.
        assertEquals("1-0", live.note);

        Phone.left(); // to the browse tab: Lampard's goal at second 3 comes as a ticker with a link back
        // A non-null source marks a ticker that links back, so other messages do not end the wait.
        Phone.await("the goal's ticker", () -> ChatCanvas.currentMessage != null && ChatCanvas.currentMessage.source != null);
        assertEquals("Arsenal 1-1 Chelsea: 38' Lampard", ChatCanvas.currentMessage.message);
        assertEquals("1-1", live.note);
        // The item took the new score while its page was not shown.
        assertTrue(live.pendingUpdate);
        Phone.right(); // follows the link
        Phone.awaitTitle("Arsenal v Chelsea");
        // The link leads back to the live page of match 101.
        assertEquals("@join_l_101", Phone.screen().name);

        Phone.await("Bergkamp's goal on the page", () -> "2-1".equals(live.note));
        Phone.await("its ticker", () -> ChatCanvas.currentMessage != null
                && "Arsenal 2-1 Chelsea: 71' Bergkamp".equals(ChatCanvas.currentMessage.message));
        Phone.await("the result", () -> live.getStatus() == 15);
        assertFalse(live.isLive());
        assertEquals("2-1", live.note); // Drogba's goal was taken back
        assertEquals("Drogba's goal ruled out for offside", live.getSubtitle().text);
        assertEquals(6, live.getEventCount());
    }
}
