/*
 * Holds a selectable list of formatted options with an optional label, its current and pending
 * selection, and its serialized form. Both constructors fix the option count, clamp the starting
 * index and add up the rendered height. write emits a type byte followed by the fields, and read
 * rebuilds an item from those fields through the string constructor. equals compares the stored
 * fields and the current selection, not the pending one.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class ChoiceItem extends PageItem {
    public final int optionCount;
    public final FormattedText label;
    public final String name;
    public final FormattedText[] options;
    public final String[] optionNames;
    public final String[] optionHints;
    /**
     * Index of the chosen option, or -1 for none; the constructors turn any starting index at or
     * above the option count into -1.
     */
    public int selectedIndex;
    /**
     * Selection not yet applied; -1 means none, which is what both constructors and reset leave.
     */
    public int pendingIndex;
    public final boolean multiSelect;
    /**
     * Selection as it stood right after construction, kept even when selectedIndex later changes.
     */
    public final int initialIndex;

    public ChoiceItem(String name, String labelText, int selectedIndex, String[] optionTexts, String[] optionNames, String[] optionHints, boolean multiSelect) {
        // The type byte 10 passed here is the same value write puts first in the stream.
        super(true, true, (byte)10);
        this.pendingIndex = -1;
        this.optionCount = optionTexts.length;
        FormattedText[] array = new FormattedText[this.optionCount];
        for (int i = 0; i < this.optionCount; ++i) {
            // Each option is wrapped to the shared list width, so its height is known before the
            // item height is summed below.
            array[i] = FormattedText.create(optionTexts[i], ChatCanvas.listWidth, 0, true);
        }
        this.name = name;
        this.label = FormattedText.create(labelText, ChatCanvas.listWidth, 0, true);
        // With three options, a starting index of 3 or more becomes -1 while 2 stays 2; negative
        // values pass through unchanged.
        this.selectedIndex = ((selectedIndex < this.optionCount) ? selectedIndex : -1);
        this.initialIndex = this.selectedIndex;
        this.options = array;
        this.optionNames = optionNames;
        this.optionHints = optionHints;
        this.multiSelect = multiSelect;
        // total height: one line plus the label and every option
        this.itemHeight = 1;
        if (this.label != null) {
            this.itemHeight += this.label.height;
        }
        // Example: a 2-line label and options of 1, 1 and 3 lines give 1 + 2 + 5 = 8.
        for (int j = 0; j < this.optionCount; ++j) {
            this.itemHeight += this.options[j].height;
        }
    }

    public ChoiceItem(String name, FormattedText label, int selectedIndex, FormattedText[] options, String[] optionNames, String[] optionHints, boolean multiSelect) {
        super(true, true, (byte)10);
        this.pendingIndex = -1;
        this.name = name;
        this.label = label;
        // The assignment inside the comparison sets optionCount to the array length before the
        // index is checked against it, the same rule the string constructor applies.
        this.selectedIndex = ((selectedIndex < (this.optionCount = options.length)) ? selectedIndex : -1);
        this.initialIndex = this.selectedIndex;
        this.options = options;
        this.optionNames = optionNames;
        this.optionHints = optionHints;
        this.multiSelect = multiSelect;
        this.itemHeight = 1;
        if (this.label != null) {
            this.itemHeight += this.label.height;
        }
        for (int i = 0; i < this.optionCount; ++i) {
            this.itemHeight += this.options[i].height;
        }
    }

    public void reset() {
        this.pendingIndex = -1;
    }

    /**
     * Writes the type byte, then name and label text (null written as an empty string), then the
     * selected index and option count as shorts, then each option's text, name and hint, and
     * finally the multi-select flag. optionNames and optionHints must be at least as long as
     * options.
     */
    public void write(final DataOutputStream dataOutputStream) throws IOException {
        dataOutputStream.writeByte(10);
        dataOutputStream.writeUTF((this.name == null) ? "" : this.name);
        dataOutputStream.writeUTF((this.label == null) ? "" : this.label.toString());
        dataOutputStream.writeShort(this.selectedIndex);
        short n = 0;
        if (this.options != null) {
            n = (short)this.options.length;
        }
        dataOutputStream.writeShort(n);
        for (int i = 0; i < n; ++i) {
            dataOutputStream.writeUTF(this.options[i].toString());
            dataOutputStream.writeUTF(this.optionNames[i]);
            dataOutputStream.writeUTF(this.optionHints[i]);
        }
        dataOutputStream.writeBoolean(this.multiSelect);
    }

    /**
     * Reads the fields in write's order but starts at the name, one byte after where write starts.
     * Option texts are rewrapped through the string constructor, so a saved index at or past the
     * option count comes back as -1.
     */
    public static ChoiceItem read(final DataInputStream dataInputStream) throws IOException, ClassNotFoundException {
        final String name = dataInputStream.readUTF();
        final String labelText = dataInputStream.readUTF();
        final int selectedIndex = dataInputStream.readShort();
        final short count = dataInputStream.readShort();
        final String[] optionTexts = new String[count];
        final String[] optionNames = new String[count];
        final String[] optionHints = new String[count];
        for (int i = 0; i < count; ++i) {
            optionTexts[i] = dataInputStream.readUTF();
            optionNames[i] = dataInputStream.readUTF();
            optionHints[i] = dataInputStream.readUTF();
        }
        final boolean multiSelect = dataInputStream.readBoolean();
        return new ChoiceItem(name, labelText, selectedIndex, optionTexts, optionNames, optionHints, multiSelect);
    }

    public boolean equals(final Object o) {
        boolean equals = false;
        if (o == null) {
            equals = false;
        }
        else if (this == o) {
            equals = true;
        }
        else if (o instanceof ChoiceItem) {
            final ChoiceItem choiceItem = (ChoiceItem)o;
            // Two items match when name, label, multi-select flag, option count, selected index
            // and all three array lengths agree, and then every option, name and hint is equal;
            // pendingIndex and initialIndex are ignored.
            equals = ((this.name == null ? choiceItem.name == null : this.name.equals(choiceItem.name)) && (this.label == null ? choiceItem.label == null : this.label.equals(choiceItem.label)) && this.multiSelect == choiceItem.multiSelect && this.optionCount == choiceItem.optionCount && this.selectedIndex == choiceItem.selectedIndex && this.options.length == choiceItem.options.length && this.optionNames.length == choiceItem.optionNames.length && this.optionHints.length == choiceItem.optionHints.length);
            if (equals) {
                // Each of these loops walks from the last element down and stops at the first
                // mismatch.
                for (int i = this.options.length - 1; equals && i > -1; --i) {
                    if (!this.options[i].equals(choiceItem.options[i])) {
                        equals = false;
                    }
                }
            }
            if (equals) {
                for (int j = this.optionNames.length - 1; equals && j > -1; --j) {
                    if (!this.optionNames[j].equals(choiceItem.optionNames[j])) {
                        equals = false;
                    }
                }
            }
            if (equals) {
                for (int k = this.optionHints.length - 1; equals && k > -1; --k) {
                    if (!this.optionHints[k].equals(choiceItem.optionHints[k])) {
                        equals = false;
                    }
                }
            }
        }
        return equals;
    }
}
