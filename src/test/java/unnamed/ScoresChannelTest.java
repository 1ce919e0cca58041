/*
 * Opens the Live Scores channel from the demo1 home page and checks the first three matches'
 * score, status and start time. FIRE on the selected match steps its detail level up, showing
 * first the goals and then every incident, and key 0 collapses it again. Its details link opens
 * the live page of match 101, and its Close Score Service command returns home and drops the
 * channel's page stack.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The scores channel lists the matches; SELECT cycles a match's detail levels. */
public class ScoresChannelTest {

    @Test
    public void opensTheScoresChannel() throws Exception {
        Phone.start("demo1");
        Phone.awaitTitle("MyMobileLife");
        Phone.follow("Live Scores");
        Phone.awaitTitle("Today's Matches");
        // The first three items are the matches in list order, and the first starts out selected.
        MatchEvent arsenal = (MatchEvent) Phone.screen().getItem(0);
        MatchEvent liverpool = (MatchEvent) Phone.screen().getItem(1);
        MatchEvent united = (MatchEvent) Phone.screen().getItem(2);
        assertEquals("Arsenal 1-0 Chelsea", arsenal.homeLabel.text + " " + arsenal.note + " " + arsenal.awayLabel.text);
        assertTrue(arsenal.isLive());
        assertEquals(15, liverpool.getStatus());
        assertEquals("2-2", liverpool.note);
        assertEquals("17:30", united.elapsedText);
        assertSame(arsenal, Phone.screen().getSelectedItem());

        // Kept so that the collapse by key 0 can be shown to restore the match's original height.
        int collapsed = arsenal.itemHeight;
        Phone.fire(); // the goals: Henry's, not Makelele's booking
        assertEquals(2, arsenal.getDetailLevel());
        assertTrue(arsenal.getEvent(1).active);
        assertFalse(arsenal.getEvent(0).active);
        Phone.fire(); // every incident
        assertTrue(arsenal.getEvent(0).active);
        Phone.key('0');
        assertEquals(1, arsenal.getDetailLevel());
        assertEquals(collapsed, arsenal.itemHeight);

        Phone.fire();
        // Once expanded, DOWN moves inside the match to its details link rather than on to the
        // next match.
        Phone.down();
        assertSame(arsenal.detailsItem, Phone.screen().getSelectedItem());
        Phone.fire();
        Phone.awaitTitle("Arsenal v Chelsea");
        assertEquals("@join_l_101", Phone.screen().name);
        assertEquals(101, ((MatchEvent) Phone.screen().getItem(0)).eventId);

        Phone.command("Close Score Service");
        Phone.awaitTitle("MyMobileLife");
        // Closing the service leaves no page stack for channel -3.
        assertNull(PageStack.forChannel(-3));
    }
}
