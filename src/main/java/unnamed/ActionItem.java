/*
 * A selectable link-style page item that pairs a wrapped label and an optional hint with a command
 * string. All constructors funnel into the seven-argument one. That constructor normalises kind,
 * lays both texts out against the list width and derives itemHeight from them. readFrom and
 * writeTo carry the same six fields through data streams; writeTo prefixes them with type byte 2.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class ActionItem extends PageItem {
    public final FormattedText label;
    public final int kind;
    public final FormattedText hint;
    public final String command;
    public final int order;
    public final boolean bold;
    public final String tag;

    public ActionItem(String labelText, String command) {
        this(labelText, 4, null, command, 1, false);
    }

    public ActionItem(String labelText, int kind, String hintText, String command, int order, boolean bold) {
        this(labelText, kind, hintText, command, order, bold, null);
    }

    public ActionItem(String labelText, int kind, String hintText, String command, int order, boolean bold, String tag) {
        // kind is tested before it is normalised, so an unsupported nonzero kind still passes true
        // here.
        super(kind != 0, false, (byte) 2);
        // Only kinds 4, 1, 8 and 0 are kept; any other value falls back to 4, so kind 3 is stored
        // as 4.
        if (kind == 4 || kind == 1 || kind == 8 || kind == 0) {
            this.kind = kind;
        } else {
            this.kind = 4;
        }
        this.label = FormattedText.create(labelText, ChatCanvas.listWidth, bold ? 1 : 0, true, this.kind);
        this.hint = FormattedText.create(hintText, ChatCanvas.listWidth, 0, true, 8);
        this.command = command;
        this.order = order;
        this.bold = bold;
        this.tag = tag;
        // A kind-0 item has zero height, so Screen.layout gives it top -1 and no space.
        if (this.kind == 0) {
            this.itemHeight = 0;
        } else {
            // Height is the label's wrapped height plus one spacing pixel, or one font line plus
            // one when create returns null; a hint adds its own height below.
            this.itemHeight = this.label != null ? this.label.height + 1 : ChatCanvas.fontHeight + 1;
            if (this.hint != null) {
                this.itemHeight = this.itemHeight+ this.hint.height;
            }
        }
    }

    /**
     * Creates a kind-0 item with no hint, which takes no height when laid out.
     */
    public static ActionItem create(String label, String command, int order) {
        return new ActionItem(label, 0, null, command, order, false);
    }

    /**
     * Reads the fields in the order writeTo emits them after its type byte; tag is not stored, so
     * it comes back null.
     */
    public static ActionItem readFrom(DataInputStream stream) throws IOException, ClassNotFoundException {
        String labelText = stream.readUTF();
        int kind = stream.readInt();
        String hintText = stream.readUTF();
        String command = stream.readUTF();
        int order = stream.readInt();
        boolean bold = stream.readBoolean();
        return new ActionItem(labelText, kind, hintText, command, order, bold);
    }

    public void writeTo(DataOutputStream stream) throws IOException {
        stream.writeByte(2);
        // A null label or hint is written as an empty string.
        stream.writeUTF(this.label == null ? "" : this.label.text);
        stream.writeInt(this.kind);
        stream.writeUTF(this.hint == null ? "" : this.hint.text);
        stream.writeUTF(this.command);
        stream.writeInt(this.order);
        stream.writeBoolean(this.bold);
    }
}
