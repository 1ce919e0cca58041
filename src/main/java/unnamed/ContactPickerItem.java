/*
 * A page item that shows a label above the picked contacts, whose names are joined by "; " into
 * one wrapped text. Adding or removing a contact rebuilds that text and the item height. The
 * owning page is asked to lay out again only when the height changed. writeTo and readFrom carry
 * the name, the label and a counted list of contact name and number pairs.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public final class ContactPickerItem extends PageItem {
    private final String name;
    public final FormattedText label;
    public FormattedText text;
    private final Vector contacts = new Vector();

    public ContactPickerItem(String name, String label, PhoneContact[] contacts) {
        super(true, true, (byte) 19);
        this.name = name;
        this.label = FormattedText.create(label, ChatCanvas.listWidth, 0, true);
        if (contacts != null) {
            for (int i = 0; i < contacts.length; i++) {
                this.contacts.addElement(contacts[i]);
            }
        }
        // Text and height are built here, so the item has a size before any page owns it.
        this.updateText();
    }

    public int getContactCount() {
        return this.contacts.size();
    }

    public PhoneContact getContact(int index) {
        return (PhoneContact) this.contacts.elementAt(index);
    }

    public void addContact(PhoneContact contact) {
        this.contacts.addElement(contact);
        this.changed();
    }

    public void removeContact(int index) {
        this.contacts.removeElementAt(index);
        this.changed();
    }

    private void changed() {
        int oldHeight = this.itemHeight;
        this.updateText();
        // Layout is redone only on a height change, for example when a new name adds a wrapped
        // line. It is skipped while no page owns the item.
        if (oldHeight != this.itemHeight && this.owner != null) {
            this.owner.layout(false);
        }
    }

    private void updateText() {
        StringBuffer names = new StringBuffer();
        int count = this.contacts.size();
        for (int i = 0; i < count; i++) {
            if (i > 0) {
                names.append("; ");
            }
            names.append(((PhoneContact) this.contacts.elementAt(i)).name);
        }
        this.text = FormattedText.create(names.toString(), ChatCanvas.textClipWidth, 0, false);
        // The text adds only its height beyond one font line. For example, with fontHeight 12, a
        // text 36 high adds 24, and a single-line text adds nothing.
        this.itemHeight = this.label.height + ChatCanvas.spinnerPadding;
        // The null check covers the case where no text object was made for the joined names.
        if (this.text != null) {
            this.itemHeight += this.text.height - ChatCanvas.fontHeight;
        }
    }

    public static ContactPickerItem readFrom(DataInputStream stream) throws IOException, ClassNotFoundException {
        String name = stream.readUTF();
        String label = stream.readUTF();
        // The count is a signed short, as written by writeShort in writeTo.
        PhoneContact[] contacts = new PhoneContact[stream.readShort()];
        for (int i = 0; i < contacts.length; i++) {
            String contactName = stream.readUTF();
            String number = stream.readUTF();
            contacts[i] = new PhoneContact(contactName, number);
        }
        return new ContactPickerItem(name, label, contacts);
    }

    public void writeTo(DataOutputStream stream) throws IOException {
        stream.writeByte(19);
        stream.writeUTF(this.name == null ? "" : this.name);
        stream.writeUTF(this.label == null ? "" : this.label.text);
        int count = this.contacts.size();
        stream.writeShort(count);
        for (int i = 0; i < count; i++) {
            PhoneContact contact = (PhoneContact) this.contacts.elementAt(i);
            stream.writeUTF(contact.name);
            // Only the number at numberIndex goes into the stream, so readFrom rebuilds each
            // contact from that single number.
            stream.writeUTF(contact.numbers[contact.numberIndex]);
        }
    }
}
