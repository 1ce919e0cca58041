/*
 * A page item holding wrapped label text that can be bold, aligned and parsed as markup. The
 * shorter constructors default to not bold, align 4 and markup on. writeTo and readFrom carry the
 * text and these three settings after type byte 3.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class LabelItem extends PageItem {
    public final FormattedText label;
    private final boolean bold;
    private final int align;
    private final boolean markup;

    public LabelItem(String text) {
        this(text, false, 4);
    }

    public LabelItem(String text, boolean bold, int align) {
        this(text, bold, align, true);
    }

    public LabelItem(String text, boolean bold, int align, boolean markup) {
        super(false, false, (byte) 3);
        this.bold = bold;
        this.align = align;
        this.markup = markup;
        // Bold selects style 1 instead of 0, and the text wraps to the list width.
        this.label = FormattedText.create(text, ChatCanvas.listWidth, bold ? 1 : 0, markup, align);
        // Height is the text height plus one, or one font line plus one when there is no text.
        this.itemHeight = this.label != null ? this.label.height + 1 : ChatCanvas.fontHeight + 1;
    }

    public static LabelItem readFrom(DataInputStream stream) throws IOException, ClassNotFoundException {
        String text = stream.readUTF();
        boolean bold = stream.readBoolean();
        int align = stream.readInt();
        boolean markup = stream.readBoolean();
        return new LabelItem(text, bold, align, markup);
    }

    public void writeTo(DataOutputStream stream) throws IOException {
        stream.writeByte(3);
        stream.writeUTF(this.label == null ? "" : this.label.text);
        stream.writeBoolean(this.bold);
        stream.writeInt(this.align);
        stream.writeBoolean(this.markup);
    }
}
