/*
 * Builds a memory card holding a small PNG and a large one of random noise, then drives the
 * compose page. The large file is refused, the small one is attached and removed, and the "Send
 * as" choice is checked to survive a visit to the card. A camera attempt only writes to the log.
 * Finally the small picture is sent, and the test checks that Emma receives its exact bytes.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Random;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.microemu.cldc.file.FileSystem;

import server.Wire;

public class TextAttachTest {

    @Test
    public void attachAPictureFromThePhonesFilesButNotOneOver32KB() throws Exception {
        // the phone's memory card "c/" is a folder of this machine (microemu-jsr-75's fsRoot)
        File root = Files.createTempDirectory("phone").toFile();
        File card = new File(root, "c");
        card.mkdir();
        File small = new File(card, "small.png");
        ImageIO.write(new BufferedImage(16, 12, BufferedImage.TYPE_INT_RGB), "png", small);
        BufferedImage noise = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
        Random random = new Random(1);
        // i % 200 is the column and i / 200 the row, so i = 201 colours pixel (1, 1); the fixed
        // seed gives the same noise, and so the same file size, on every run.
        for (int i = 0; i < 200 * 200; i++) {
            noise.setRGB(i % 200, i / 200, random.nextInt());
        }
        // Random pixels barely compress, so this PNG stays above the 32KB limit that the refusal
        // below relies on.
        ImageIO.write(noise, "png", new File(card, "big.png"));
        new FileSystem().registerImplementation(Collections.singletonMap("fsRoot", root.getPath()));
        SocketPeer emma = Texts.compose();
        // the server lets the user send a message as SMS: the compose page offers "Send as"
        Phone.server.hub.push("demo1", new Wire.Page("newmessage", "text", "").setting("send_as_sms", "1"));
        // The pushed page reaches the client asynchronously, so the steps below wait until the
        // client has taken the setting.
        Phone.await("the setting", () -> MessagingManager.prioritySupported);
        // On a fresh compose page the selected item is the recipient picker, and fire opens it.
        Phone.fire();
        Phone.awaitTitle("Select contact");
        Phone.await("the address book", () -> Phone.text().contains("Emma Jones"));
        Phone.follow("Emma Jones");
        Phone.awaitTitle("Compose Message");
        Texts.write("Message", "The view");
        assertTrue(!Phone.text().contains("Camera")); // MicroEmulator does not say supports.video.capture
        System.setProperty("supports.video.capture", "true"); // the compose page offers Camera from now on
        attach("big.png");
        // The refused file leaves a page whose only text is the size message.
        assertEquals("The image is too large. Size limit is 32KB.\n", Phone.text());
        // The left soft key goes back to the card's listing, and the small file is picked from
        // there.
        Phone.softLeft();
        Phone.await("the card", () -> Phone.text().contains("small.png"));
        Phone.follow("small.png");
        Phone.awaitTitle("small.png");
        Phone.follow("Attach image");
        Phone.awaitTitle("Compose Message");
        assertTrue(Phone.text(), Phone.text().contains("<B>Picture:</B> small.png\nRemove\n"));
        Phone.follow("Remove");
        Phone.awaitTitle("Compose Message");
        assertTrue(Phone.text(), Phone.text().contains("No Picture Attached\nBrowse\nCamera\n"));
        // its second option stays chosen over a visit to the card
        ChoiceItem sendAs = (ChoiceItem) Phone.select("Send as");
        // Down and then fire picks the second option, index 1.
        Phone.down();
        Phone.fire();
        assertEquals(1, sendAs.selectedIndex);
        Phone.follow("Browse");
        Phone.awaitTitle("Browse Root Directories");
        Phone.softLeft();
        Phone.awaitTitle("Compose Message");
        // The item is looked up again after the visit to the card rather than read from sendAs.
        assertEquals(1, ((ChoiceItem) Phone.item("Send as")).selectedIndex);
        // MicroEmulator's Manager.createPlayer answers null: the user is told nothing, the Debug log has it
        Phone.follow("Camera");
        assertEquals("Compose Message", Phone.title());
        assertTrue(ErrorLog.getLog(), ErrorLog.getLog().contains("showCamera()\nError: java.lang.NullPointerException"));

        attach("small.png");
        Phone.follow("Attach image");
        Phone.awaitTitle("Compose Message");
        Phone.follow("Send");
        SocketPeer.Item got = emma.await("the picture", g -> g.name.equals("newmessage") && !g.items.isEmpty())
                .items.get(0);
        // Part 0 carries the typed text; part 1 carries the file name and, in its second field,
        // bytes identical to the file on the card.
        assertEquals("The view", got.parts.get(0).s(0));
        assertEquals("small.png", got.parts.get(1).s(0));
        assertArrayEquals(Files.readAllBytes(small.toPath()), (byte[]) got.parts.get(1).fields.get(1));

        emma.close();
    }

    /** From the compose page, Browse the card and open the file. */
    private static void attach(String file) {
        Phone.follow("Browse");
        Phone.awaitTitle("Browse Root Directories");
        Phone.follow("c/");
        // The directory listing fills in asynchronously, so the test waits for the file name
        // before following it.
        Phone.await("the card", () -> Phone.text().contains(file));
        Phone.follow(file);
        Phone.awaitTitle(file);
    }
}
