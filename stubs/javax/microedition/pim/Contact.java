/*
 * Stand-in for the JSR-75 PIM API's contact (javax.microedition.pim.Contact) of a real phone, not
 * served by any registry: one line of the "pim.contacts" file (see PIM). Only the members
 * ContactSelectScreen calls.
 */
package javax.microedition.pim;

public class Contact {
    public static final int FORMATTED_NAME = 105;
    public static final int TEL = 115;
    public static final int ATTR_MOBILE = 16;

    private final String name;
    private final String[] numbers;
    private final int[] attributes;

    Contact(String name, String[] numbers, int[] attributes) {
        this.name = name;
        this.numbers = numbers;
        this.attributes = attributes;
    }

    public int countValues(int field) {
        if (field == FORMATTED_NAME) {
            return name.length() > 0 ? 1 : 0;
        }
        return field == TEL ? numbers.length : 0;
    }

    public String getString(int field, int index) {
        if (field == FORMATTED_NAME && index == 0 && name.length() > 0) {
            return name;
        }
        if (field == TEL) {
            return numbers[index];
        }
        throw new IndexOutOfBoundsException("no value " + index + " in field " + field);
    }

    public int getAttributes(int field, int index) {
        // Other fields give 0 at any index; JSR-75 throws IndexOutOfBoundsException past their
        // values.
        return field == TEL ? attributes[index] : 0;
    }
}
