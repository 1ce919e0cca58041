/*
 * Stand-in for the phone's address book, the JSR-75 PIM API (javax.microedition.pim), which a real
 * phone supplies and no package registry serves. Only the members ContactSelectScreen calls.
 *
 * The contacts come from a plain UTF-8 text file named by the system property "pim.contacts"
 * (e.g. java -Dpim.contacts=stubs/contacts.txt ...); without the property the phone has no contact
 * list. One contact a line:
 *
 *     name;number[;mobile][;number[;mobile]]...
 *
 * The first field is the contact's formatted name, each further field a phone number; the word
 * "mobile" after a number marks that number as the mobile one (attribute Contact.ATTR_MOBILE).
 * Fields are trimmed; blank lines and lines starting with '#' are skipped.
 */
package javax.microedition.pim;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Vector;

public class PIM {
    public static final int CONTACT_LIST = 1;
    public static final int READ_ONLY = 1;

    private static final String FILE_PROPERTY = "pim.contacts";
    private static final PIM instance = new PIM();

    private PIM() {
    }

    public static PIM getInstance() {
        return instance;
    }

    /** One contact list, named after the file, when the property names a file. */
    public String[] listPIMLists(int pimListType) {
        String file = System.getProperty(FILE_PROPERTY);
        // Any other type gives no lists here; JSR-75 throws IllegalArgumentException for an
        // undefined type.
        if (pimListType != CONTACT_LIST || file == null) {
            return new String[0];
        }
        return new String[] { file };
    }

    /** Reads the contacts file anew; the list is read-only whatever the mode. */
    public ContactList openPIMList(int pimListType, int mode, String name) throws PIMException {
        if (pimListType != CONTACT_LIST) {
            throw new PIMException("no such list type: " + pimListType);
        }
        Vector contacts = new Vector();
        try {
            // The name is opened as a file path, not looked up among the phone's lists.
            BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(name), "UTF-8"));
            try {
                String line;
                while ((line = in.readLine()) != null) {
                    line = line.trim();
                    if (line.length() > 0 && line.charAt(0) != '#') {
                        contacts.addElement(parse(line));
                    }
                }
            } finally {
                in.close();
            }
        } catch (IOException e) {
            throw new PIMException("cannot read contacts " + name + ": " + e.getMessage());
        }
        return new ContactList(contacts);
    }

    private static Contact parse(String line) {
        String[] fields = line.split(";");
        String[] numbers = new String[fields.length];
        int[] attributes = new int[fields.length];
        int count = 0;
        for (int i = 1; i < fields.length; i++) {
            String field = fields[i].trim();
            if (field.equalsIgnoreCase("mobile") && count > 0) {
                attributes[count - 1] = Contact.ATTR_MOBILE;
            } else if (field.length() > 0) {
                numbers[count++] = field;
            }
        }
        String[] tel = new String[count];
        int[] attr = new int[count];
        System.arraycopy(numbers, 0, tel, 0, count);
        System.arraycopy(attributes, 0, attr, 0, count);
        return new Contact(fields[0].trim(), tel, attr);
    }
}
