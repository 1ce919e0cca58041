/*
 * Stand-in for the JSR-75 PIM API's contact list (javax.microedition.pim.ContactList) of a real
 * phone, not served by any registry: the contacts PIM.openPIMList read from the "pim.contacts" file.
 * Only the members ContactSelectScreen calls.
 */
package javax.microedition.pim;

import java.util.Enumeration;
import java.util.Vector;

public class ContactList {
    private final Vector contacts;

    ContactList(Vector contacts) {
        this.contacts = contacts;
    }

    /** The file holds names and phone numbers only. */
    public boolean isSupportedField(int field) {
        return field == Contact.FORMATTED_NAME || field == Contact.TEL;
    }

    /** Phone numbers may be marked mobile. */
    public boolean isSupportedAttribute(int field, int attribute) {
        return field == Contact.TEL && attribute == Contact.ATTR_MOBILE;
    }

    /** The contacts, each a Contact. */
    public Enumeration items() {
        return contacts.elements();
    }

    /**
     * Empty here, unlike JSR-75, where later calls on a closed list throw PIMException.
     */
    public void close() throws PIMException {
    }
}
