package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FormTest {

    /** Follows the submit link and returns the popup the client shows, closing it. */
    private static String submitRefused() {
        Phone.follow("Join");
        String popup = Phone.popup();
        // Closes the popup so the form can be used again.
        Phone.fire();
        return popup;
    }

    @Test
    public void fillsInAndSubmitsTheForm() throws Exception {
        Phone.start("demo1");
        Phone.awaitTitle("MyMobileLife");
        Phone.follow("Services");
        Phone.awaitTitle("Services");
        Phone.follow("Join the club");
        Phone.awaitTitle("Join the club");
        assertEquals("Your name is a required field.", submitRefused());

        // inline, multi-tap: * = capital, 2 = A, 66 = n, pause, 66 = n
        Phone.select("Your name");
        Phone.fire();
        Phone.keys("*2 66 66");
        Phone.fire();
        Phone.select("Nickname");
        // One tap of 2 gives "a", below the minimum of two. "22 2" below then appends "b" and "a",
        // giving "aba".
        Phone.keys("2");
        assertEquals("Nickname must be between 2 and 8 characters long.", submitRefused());
        Phone.select("Nickname");
        Phone.keys("22 2");

        // the phone's own text box
        Phone.select("Age");
        Phone.fire();
        Phone.textBox().setString("4O");
        Phone.command("OK");
        assertEquals("Please enter numbers only.", Phone.popup());
        // The first FIRE closes the popup and the second opens the text box again.
        Phone.fire();
        Phone.fire();
        Phone.textBox().setString("40");
        Phone.command("OK");
        Phone.select("About you");
        Phone.fire();
        Phone.textBox().setString("I like boats");
        Phone.command("OK");

        Phone.select("Send me the newsletter");
        Phone.fire();
        // a date before 1970 is read; a date that does not exist gives way to the field's date on Done
        assertEquals("01/05/1960", ((DateField) Phone.item("Born on")).getText());
        Phone.select("Start on");
        Phone.fire();
        // 30 February 2026 does not exist, so the field keeps 01/06/2026.
        Phone.keys("30022026");
        Phone.fire();
        assertEquals("01/06/2026", ((DateField) Phone.item("Start on")).getText());
        Phone.fire();
        // 1 January 2027 is after the last allowed day.
        Phone.keys("01012027");
        Phone.fire();
        assertEquals("Start on must be no later than 31 December 2026", submitRefused());
        Phone.select("Start on");
        Phone.fire();
        Phone.keys("24122026");
        Phone.fire();
        assertEquals("Please select a Plan.", submitRefused());
        // up from Join into the choice: its last option, Gold
        Phone.select("Plan");
        Phone.fire();

        Phone.follow("Join");
        Phone.awaitTitle("Welcome aboard");
        // The fields show day/month/year, but the submitted dates arrive as year-month-day:
        // 01/05/1960 comes back as 1960-05-01.
        assertEquals("Welcome aboard, Ann\nNickname: aba\nAge: 40\nBorn on 1960-05-01\nAbout you: I like boats\nNewsletter: yes\n"
                + "Starting on 2026-12-24 with the gold plan.\nServices\n", Phone.text());
        // back to the form, its empty Finish by date left empty
        Phone.softLeft();
        Phone.awaitTitle("Join the club");
        assertEquals(null, ((DateField) Phone.item("Finish by")).date);
    }
}
