/*
 * Base type for items shown on a Screen. Each item carries a one-byte type code, focus and enable
 * flags, visibility, neighbour links and vertical layout fields. read takes a leading type byte
 * and hands the rest of the record to the reader for that code. write chooses a writer from the
 * item's type, so the reader and writer for each code must agree on the byte layout. deserialize
 * wraps a byte array for read, and readAll fills an array from a stream with settings applied.
 */
package unnamed;

import com.tortenor.mobile.TortenorMIDlet;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public abstract class PageItem {

    public final byte type;

    /**
     * The second argument is stored as focusable. visible always starts true, whatever is passed.
     */
    public PageItem(boolean enabled, boolean visible, byte itemType) {
        this.enabled = enabled;
        this.focusable = visible;
        type = itemType;
        itemHeight = 0;
    }

    public Screen owner;
    public final boolean focusable;
    public final boolean enabled;
    public boolean visible = true;
    public int recordId = -1;
    public PageItem previous;
    public PageItem next;
    public int top;
    public int itemHeight;

    /**
     * Each slot is overwritten in order with read(input, true), so the array length decides how
     * many records are read. Type 12 records also apply their setting.
     */
    public static void readAll(PageItem[] items, DataInputStream input) throws IOException, ClassNotFoundException {
        for (int i = 0; i < items.length; i++) {
            items[i] = PageItem.read(input, true);
        }
    }

    /**
     * Null data gives null. Otherwise a single item is read with settings not applied.
     */
    public static PageItem deserialize(byte[] itemData) throws IOException, ClassNotFoundException {

        PageItem item = null;
        if (itemData != null) {

            ByteArrayInputStream bstream = new ByteArrayInputStream(itemData);
            DataInputStream stream = new DataInputStream(bstream);
            item = PageItem.read(stream, false);
            stream.close();
            bstream.close();
        }
        return item;
    }

    public static PageItem read(DataInputStream input, boolean isSetting) throws IOException, ClassNotFoundException {

        PageItem item = null;
        // The type byte is consumed here, before the subclass reader runs.
        byte type = input.readByte();
        switch (type) {
            // Codes 5 and 18 share one reader, which receives the code.
            case 5:
            case 18:
                item = ImageItem.readItem(type, input);
                break;
            case 6:
                item = NameValue.read(input);
                break;
            case 7:
                item = ActionItem2.readFrom(input);
                break;
            case 8:
                item = CheckBox.readFrom(input);
                break;
            case 9:
                item = DateField.readData(input);
                break;
            case 10:
                item = ChoiceItem.read(input);
                break;
            case 11:
                item = Channel.read(input);
                break;
            case 13:
                item = Contact2.read(input);
                break;
            case 15:
                item = Message.read(input);
                break;
            case 16:
                item = BinaryRecord.readFrom(input);
                break;
            case 17:
                item = Mailbox.read(input);
                break;
            // Type 12 is read inline as two UTF strings. When isSetting is true, the pair is also
            // passed to TortenorMIDlet.applySetting before it becomes a NameValue of type 12.
            case 12:
                {
                    final String key = input.readUTF();
                    final String value = input.readUTF();
                    if (isSetting) {
                        TortenorMIDlet.applySetting(key, value, true);
                    }
                    item = new NameValue(key, value, (byte) 12);
                    break;
                }
            case 19:
                item = ContactPickerItem.readFrom(input);
                break;
            case 2:
                item = ActionItem.readFrom(input);
                break;
            case 3:
                item = LabelItem.readFrom(input);
                break;
            case 14:
                item = TextMessage.readFrom(input);
                break;
            case 20:
                item = MatchEvent.readFrom(input);
                break;
            case 21:
                item = EventItem.readFrom(input);
                break;
            case 4:
                item = ContactButton.readFrom(input);
                break;
            // An unknown code is printed and null is returned; no further bytes of that record are
            // read.
            default:
                System.out.println("Unknown PageItem: " + type);
                break;
        }
        return item;
    }

    /**
     * Types 6 and 12 both go through NameValue.write. Codes 4, 5, 11, 18, 20 and 21 have no case
     * here, so they reach the default and only print a message.
     */
    public static void write(DataOutputStream output, PageItem item) throws IOException {
        switch (item.type) {
            case 6:
            case 12:
                ((NameValue) item).write(output);
                break;
            case 7:
                ((ActionItem2) item).writeTo(output);
                break;
            case 8:
                ((CheckBox) item).writeTo(output);
                break;
            case 9:
                ((DateField) item).writeData(output);
                break;
            case 10:
                ((ChoiceItem) item).write(output);
                break;
            case 16:
                ((BinaryRecord) item).writeTo(output);
                break;
            case 13:
                ((Contact2) item).write(output);
                break;
            case 15:
                ((Message) item).write(output);
                break;
            case 17:
                ((Mailbox) item).write(output);
                break;
            case 19:
                ((ContactPickerItem) item).writeTo(output);
                break;
            case 2:
                ((ActionItem) item).writeTo(output);
                break;
            case 3:
                ((LabelItem) item).writeTo(output);
                break;
            case 14:
                ((TextMessage) item).writeTo(output);
                break;
            default:
                System.out.println("Unknown PageItem: " + item.type);
                break;
        }
    }
}
