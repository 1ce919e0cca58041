/*
 * A chat line built from a sender and text and laid out once, in the constructor. A null sender
 * lays out the text alone. Sender system uses a separate layout call with extra styling arguments.
 * Any other sender is prefixed, as in "sender: text". writeTo emits type byte 14 and the text
 * only, while readFrom consumes sender, text, extra and highlight.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class TextMessage extends PageItem {
    public final String sender;
    public final String text;
    public final FormattedText layout;
    public final String extra;
    public final boolean highlight;

    public TextMessage(String sender, String text, String extra, boolean highlight) {
        super(false, false, (byte) 14);
        this.sender = sender;
        this.text = text;
        this.highlight = highlight;
        this.extra = extra;
        if (this.sender == null) {
            this.layout = FormattedText.create(this.text, ChatCanvas.listWidth, 0, highlight);
        } else if (this.sender.equals("system")) {
            this.layout = FormattedText.layout(this.text, ChatCanvas.listWidth, 2, highlight, 4, 6710886);
        } else {
            this.layout = FormattedText.create(this.sender + ": " + this.text, ChatCanvas.listWidth, 0, highlight);
        }
        // Without a layout the height is one font line with no extra pixel, unlike the one pixel
        // added after laid-out text.
        this.itemHeight = this.layout != null ? this.layout.height + 1 : ChatCanvas.fontHeight;
    }

    public void writeTo(DataOutputStream stream) throws IOException {
        stream.writeByte(14);
        stream.writeUTF(this.text == null ? "" : this.text);
    }

    public static TextMessage readFrom(DataInputStream stream) throws IOException, ClassNotFoundException {
        String text = stream.readUTF();
        // An empty sender string becomes null, so the message is laid out without a prefix.
        if (text.length() == 0) {
            text = null;
        }
        String msg = stream.readUTF();
        String extra = stream.readUTF();
        boolean hightlight = stream.readBoolean();
        return new TextMessage(text, msg, extra, hightlight);
}
}
