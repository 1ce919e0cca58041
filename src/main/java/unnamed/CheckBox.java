/*
 * A page item for a check box with a name, a wrapped label and hint, an optional tag and a checked
 * flag. The flag can change, and the value it started with is kept in initialChecked. readFrom
 * rebuilds the item from the fields that writeTo emits after the type byte. readFrom itself does
 * not read that byte.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class CheckBox extends PageItem {
    public final String name;
    public final FormattedText label;
    public final FormattedText hint;
    public final String tag;
    public boolean checked;
    public final boolean initialChecked;

    public CheckBox(String name, FormattedText label, FormattedText hint, String tag, boolean checked) {
        super(true, true, (byte) 8);
        this.name = name;
        this.label = label;
        this.hint = hint;
        this.tag = tag;
        this.checked = checked;
        this.initialChecked = checked;
        // Height is the label's height plus one, or one font line plus one when there is no label.
        this.itemHeight = this.label != null ? this.label.height + 1 : ChatCanvas.fontHeight + 1;
    }

    public static CheckBox readFrom(DataInputStream stream) throws IOException, ClassNotFoundException {
        String name = stream.readUTF();
        String labelText = stream.readUTF();
        String hintText = stream.readUTF();
        String tag = stream.readUTF();
        // writeTo emits a null tag as an empty string, so an empty tag turns back into null here.
        if (tag.length() == 0) {
            tag = null;
        }
        boolean checked = stream.readBoolean();
        return new CheckBox(name,
                FormattedText.create(labelText, ChatCanvas.labelWidth, 0, true),
                FormattedText.create(hintText, ChatCanvas.listWidth, 0, true),
                tag,
                checked);
    }

    /**
     * The order must match readFrom: type byte 8, name, label text, hint text, tag, then the
     * current checked state rather than the initial one. Any null is written as an empty string.
     */
    public void writeTo(DataOutputStream stream) throws IOException {
        stream.writeByte(8);
        stream.writeUTF(this.name == null ? "" : this.name);
        stream.writeUTF(this.label == null ? "" : this.label.text);
        stream.writeUTF(this.hint == null ? "" : this.hint.text);
        stream.writeUTF(this.tag == null ? "" : this.tag);
        stream.writeBoolean(this.checked);
    }
}
