/*
 * Drives browsing end to end through the Phone test helper: channel pages, image loading, back
 * navigation, history, options, about and the home command. It also checks how FormattedText
 * splits markup text into segments. Each step acts through Phone and then waits for the expected
 * page title before it checks anything.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.junit.Test;

import com.tortenor.mobile.TortenorMIDlet;

public class BrowseTest {

    /** The segments of this markup text as laid out in this width, separated by "|". */
    private static String lines(String text, int width) {
        // The segments are joined with "|", so a whole layout can be compared as one string.
        // Markup is on and the style is 0.
        StringBuilder labels = new StringBuilder();
        for (Spec segment : FormattedText.create(text, width, 0, true).segments) {
            labels.append(labels.length() == 0 ? "" : "|").append(segment.text);
        }
        return labels.toString();
    }

    private static ImageItem image(String name) {
        return (ImageItem) Phone.item(name);
    }

    @Test
    public void browsesChannelsLinksImagesHistoryAndTheMenu() throws Exception {
        Phone.start("demo1");
        Phone.awaitTitle("MyMobileLife");
        // text that ends in a short tag, a colour without its digits, lines with no width limit
        assertEquals("one", lines("one</>", ChatCanvas.listWidth));
        assertEquals("one", lines("one<>", ChatCanvas.listWidth));
        // The font tag ends a segment, so the text after it keeps its leading space in a segment
        // of its own.
        assertEquals("one| two", lines("<font color>one</font> two", ChatCanvas.listWidth));
        // A width of 0 still splits at the newline, which gives two segments.
        assertEquals("one|two", lines("one\ntwo", 0));
        Phone.follow("News");
        Phone.awaitTitle("Headlines");
        // the channel's logo heads its pages
        assertEquals(150, ((ImageItem) TortenorMIDlet.currentPage).getImage().getWidth());

        Phone.follow("Pictures of the week");
        Phone.awaitTitle("Pictures");
        // The test waits until both image items have an image set before it compares them.
        Phone.await("the images", () -> image("/images/market").getImage() != null
                && image("/images/lighthouse").getImage() != null);
        assertNotSame(ImageLoader.crossImage, image("/images/market").getImage());
        // The lighthouse item is expected to end up with the shared cross image, and the market
        // item with some other image.
        assertEquals(ImageLoader.crossImage, image("/images/lighthouse").getImage());

        Phone.follow("Sunset over the bay");
        Phone.awaitTitle("Harbour festival");
        Phone.follow("See the big picture");
        Phone.awaitTitle("Image");
        // Each soft-left press goes back one page, through the image page and the article.
        Phone.softLeft();
        Phone.awaitTitle("Harbour festival");
        Phone.softLeft();
        Phone.awaitTitle("Pictures");
        // Back came from the page cache
        assertEquals(1, Collections.frequency(Phone.server.requests(), "news pictures"));

        Phone.command("History");
        Phone.awaitTitle("History");
        Phone.follow("Headlines");
        Phone.awaitTitle("Headlines");
        // This link is expected to end on a Not found page.
        Phone.follow("From the archive");
        Phone.awaitTitle("Not found");

        Phone.command("MyMobileLife Options");
        Phone.awaitTitle("Options");
        Phone.follow("About");
        Phone.awaitTitle("About MyMobileLife");
        assertTrue(Phone.text().contains("Version: 1.0.0 (microemu)"));
        Phone.softLeft();
        Phone.awaitTitle("Options");
        Phone.follow("Debug Log");
        Phone.awaitTitle("Debug Log");
        Phone.command("MyMobileLife Home");
        Phone.awaitTitle("MyMobileLife");
    }
}
