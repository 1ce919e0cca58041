/*
 * Holds a contact's name, its lower-case form used for sorting and search, and one or more phone
 * numbers. numberIndex marks the chosen number: 0 when there is exactly one, -1 otherwise. Each
 * instance takes the next id from a static counter, starting at 1.
 */
package unnamed;

public class PhoneContact {
    private static final char[] SEPARATORS = new char[]{'<', '>', ';'};
    private static int nextId = 0;
    public final int id;
    public final String name;
    public final String lowerName;
    public final String[] numbers;
    public int numberIndex;
    public int sendIndex;

    public PhoneContact(String name, String number) {
        this(name, new String[]{number});
    }

    public PhoneContact(String name, String[] numbers) {
        this.id = ++nextId;
        this.name = sanitize(name);
        this.lowerName = this.name.toLowerCase();
        this.numbers = numbers;
        this.numberIndex = numbers != null && numbers.length == 1 ? 0 : -1;
        this.sendIndex = -1;
    }

    /**
     * Replaces each '<', '>' and ';' with a space; a null name becomes an empty string.
     */
    private static String sanitize(String text) {
        String out = "";
        if (text == null) {
            return out;
        } else {
            char[] chrs = text.toCharArray();

            for(int i = 0; i < chrs.length; ++i) {
                for(int j = 0; j < SEPARATORS.length; ++j) {
                    if (chrs[i] == SEPARATORS[j]) {
                        chrs[i] = ' ';
                    }
                }
            }

            return String.valueOf(chrs);
        }
    }
}
