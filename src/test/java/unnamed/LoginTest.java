/*
 * Starts the MIDlet with no ident, so the server names the user, and checks the home page and the
 * settings the login answer gave the client.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.tortenor.mobile.TortenorMIDlet;

public class LoginTest {

    @Test
    public void logsInToTheHomePageOfChannelsWithItsSettings() throws Exception {
        Phone.start(null);
        Phone.awaitTitle("MyMobileLife");
        assertEquals("Welcome, guest1\nChoose a channel:\nNews and pictures\nServices\nChat with friends\n"
                + "Text Messages\nLive Scores\n", Phone.text());
        // the login answer's settings: logged in, the ident the server gave, images always (the client starts at 0)
        assertTrue(TortenorMIDlet.loggedIn);
        assertEquals("guest1", TortenorMIDlet.userIdent);
        assertEquals(1, TortenorMIDlet.imageLoading);
        assertTrue(Phone.commands().contains("MyMobileLife Options"));
        // The server's session, found by the client's own cookie, holds the same ident, so client
        // and server agree on the login.
        assertEquals("guest1", Phone.server.session(ServerClient.sessionCookie).ident);
    }
}
