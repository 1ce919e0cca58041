/*
 * Keypad text-entry item that builds and edits a string from key presses, with numeric, decimal,
 * currency, password and multi-line behaviour chosen by bit flags. handleKey either adds digits or
 * uses multi-tap, where repeated presses of one key cycle through the characters that charsForKey
 * gives for it. deleteChar removes text, and setText checks a replacement value and returns a
 * status code. These edit paths keep text, caret, cycle state and the masked copy in step, and
 * they report the new text to the listener's filter. writeTo and readFrom move name, label, text,
 * flags and lengths in the same order, but writeTo also writes a leading type byte 7 that readFrom
 * expects the caller to have already read.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class ActionItem2 extends PageItem {
    /**
     * Multi-tap tables: each array lists the characters one keypad key cycles through, and its
     * first entry is the one inserted on the first press; charsForKey picks the LOWER or UPPER
     * member of each pair from caseState.
     */
    private static final char[] ZERO_KEY;
    private static final char[] ONE_KEY;
    private static final char[] TWO_LOWER;
    private static final char[] TWO_UPPER;
    private static final char[] THREE_LOWER;
    private static final char[] THREE_UPPER;
    private static final char[] FOUR_LOWER;
    private static final char[] FOUR_UPPER;
    private static final char[] FIVE_LOWER;
    private static final char[] FIVE_UPPER;
    private static final char[] SIX_LOWER;
    private static final char[] SIX_UPPER;
    private static final char[] SEVEN_LOWER;
    private static final char[] SEVEN_UPPER;
    private static final char[] EIGHT_LOWER;
    private static final char[] EIGHT_UPPER;
    private static final char[] NINE_LOWER;
    private static final char[] NINE_UPPER;
    private static final char[] SPACE_KEY;
    public final String name;
    public final FormattedText label;

    public final int maxLength;
    public final int minLength;
    /**
     * Bit 1 is password, 2 numeric, 4 decimal, 8 currency and 16 multi-line; the constructor
     * decodes these into the booleans below.
     */
    public final int flags;

    public final boolean numeric;
    public final boolean decimal;
    public final boolean currency;
    public final boolean password;
    public final boolean multiLine;

    public final String initialText;
    public int scrollX;

    /**
     * Key code whose character can still be cycled by pressing it again; -1 means the next press
     * inserts a new character.
     */
    public int lastKey = -1;
    /**
     * True for a numeric, non-password field whose text starts with '*'; the first digit or delete
     * then wipes the whole text, and moveCaret does nothing while it is set.
     */
    public boolean clearOnInput;
    /**
     * 0 gives lower case, 1 gives upper case for the next edit only (reset to 0 after a change),
     * and 2 keeps upper case; toggleCase steps through them.
     */
    public int caseState;

    private String text;
    /**
     * Copy of text with characters replaced by '*', rebuilt by updateMask for password fields
     * only.
     */
    private String maskedText;
    public FormattedText textLayout;
    /**
     * Insertion index into text; some currency edits can leave it outside 0..length, which
     * getCaret clamps.
     */
    private int caret;
    /**
     * Character last placed by lastKey; its position in cycleChars decides which character the
     * next press gives.
     */
    private char lastChar;
    private char[] cycleChars;

    private ContactSelectScreen listener;

    static {
        ZERO_KEY = new char[]{'0'};
        ONE_KEY = new char[]{
                '.', '1', '\'', '@', '-', '?', '!', '\"',
                '(', ')', '&', '£', '$', '_', '/', ':', ';',
                '+', '%', '*', '='
        };
        TWO_LOWER = new char[]{
                'a', 'b', 'c', '2', 'à', 'á', 'â', 'ã', 'ä', 'å', 'æ', 'ç'
        };
        TWO_UPPER = new char[]{
                'A', 'B', 'C', '2', 'À', 'Á', 'Â', 'Ã', 'Ä', 'Å', 'Æ', 'Ç'
        };
        THREE_LOWER = new char[]{'d', 'e', 'f', '3', 'è', 'é', 'ê', 'ë'};
        THREE_UPPER = new char[]{'D', 'E', 'F', '3', 'È', 'É', 'Ê', 'Ë'};
        FOUR_LOWER = new char[]{'g', 'h', 'i', '4', 'ì', 'í', 'î', 'ï'};
        FOUR_UPPER = new char[]{'G', 'H', 'I', '4', 'Ì', 'Í', 'Î', 'Ï'};
        FIVE_LOWER = new char[]{'j', 'k', 'l', '5'};
        FIVE_UPPER = new char[]{'J', 'K', 'L', '5'};
        SIX_LOWER = new char[]{
                'm', 'n', 'o', '6', 'ñ', 'ò', 'ó', 'ô', 'õ', 'ö', 'ø'
        };
        SIX_UPPER = new char[]{'M', 'N', 'O', '6', 'Ñ', 'Ò', 'Ó', 'Ô', 'Õ', 'Ö', 'Ø'};
        SEVEN_LOWER = new char[]{'p', 'q', 'r', 's', '7', 'ß'};
        SEVEN_UPPER = new char[]{'P', 'Q', 'R', 'S', '7', 'ß'};
        EIGHT_LOWER = new char[]{'t', 'u', 'v', '8', 'ù', 'ú', 'û', 'ü'};
        EIGHT_UPPER = new char[]{'T', 'U', 'V', '8', 'Ù', 'Ú', 'Û', 'Ü'};
        NINE_LOWER = new char[]{'w', 'x', 'y', 'z', '9'};
        NINE_UPPER = new char[]{'W', 'X', 'Y', 'Z', '9'};
        SPACE_KEY = new char[]{' '};
    }

    /**
     * Lays out the label string at ChatCanvas.listWidth, then delegates to the FormattedText
     * constructor.
     */
    public ActionItem2(String name,
                       String label,
                       String text,
                       int maxLength,
                       int minLength,
                       int flags) {

        this(name,
                FormattedText.create(label,
                        ChatCanvas.listWidth,
                        0,
                        true),
                text,
                maxLength,
                minLength,
                flags);
    }

    public ActionItem2(String name,
                       FormattedText label,
                       String text,
                       int maxLength,
                       int minLength,
                       int flags) {
        super(true, true, (byte) 7);
        this.name = name;
        this.label = label;

        this.scrollX = 0;
        this.maxLength = maxLength;
        this.minLength = minLength;
        this.flags = flags;
        this.currency = this.hasFlag(8);
        this.decimal = this.hasFlag(4);
        // Decimal and currency fields count as numeric, so handleKey takes the digit path and
        // toggleCase is ignored for them.
        this.numeric = this.hasFlag(2)
                || this.currency
                || this.decimal;
        this.password = this.hasFlag(1);
        this.multiLine = this.hasFlag(16);

        if (this.currency) {
            // Currency text always gets two decimals, for example empty becomes "0.00", "5"
            // becomes "5.00" and "5.5" becomes "5.50"; the edit code relies on the last three
            // characters being ".dd".
            if (text == null || text.length() == 0) {
                this.text = "0.00";
            } else {
                int dot = text.indexOf('.');
                int length = text.length();

                if (dot == -1) {
                    this.text = text + ".00";
                } else if (dot == length - 2) {
                    this.text = text + "0";
                } else {
                    this.text = text;
                }
            }
        } else {
            this.text = text;
        }

        if (this.text == null) {
            this.text = "";
        }

        // Keeps the normalized starting value, so it includes any ".00" padding added above.
        this.initialText = this.text;

        this.caret = this.text.length();

        // Multi-line fields keep a wrapped layout at ChatCanvas.textClipWidth, which updateWidth
        // uses to grow itemHeight.
        if (this.multiLine) {
            this.textLayout = FormattedText.create(this.text,
                    ChatCanvas.textClipWidth,
                    0,
                    false);
        } else {
            this.textLayout = null;
        }

        if (this.password) {
            // lastKey is still -1 here, so updateMask masks every character.
            this.updateMask();
        } else {
            this.maskedText = null;
        }

        // For example, a numeric field created with "*123" starts with clearOnInput true.
        this.clearOnInput = numeric &&
                !this.password &&
                this.text.length() > 0 &&
                this.text.charAt(0) == '*';

        // Must come after textLayout is set, because the height depends on it.
        this.updateWidth();
    }

    /**
     * True only when every bit of flag is set in flags.
     */
    private boolean hasFlag(int flag) {
        return (flags & flag) == flag;
    }

    /**
     * Puts the caret at the end and drops cycling and case state; unlike resetInput, it keeps
     * lastChar and does not rebuild the mask.
     */
    public void resetState() {
        this.caret = this.text.length();
        this.scrollX = 0;
        this.lastKey = -1;
        this.caseState = 0;
    }

    /**
     * key is a character code. Numeric fields accept only '0' to '9' and respect maxLength when it
     * is positive, while other fields use the multi-tap tables.
     */
    public void handleKey(int key) {
        boolean changed = false;
        int length = this.text.length();

        if (this.numeric) {
            // The first digit replaces a '*' placeholder text. The caret is set to 1 directly
            // because insertChar never moves it, and this path does not check currency or
            // maxLength.
            if (this.clearOnInput && key >= '0' && key <= '9') {
                this.text = "";
                this.clearOnInput = false;
                this.insertChar((char) key);
                this.caret = 1;
                changed = true;
            } else if (key >= '0' && key <= '9' && (this.maxLength <= 0 || length < this.maxLength)) {
                char c = (char) key;

                if (this.currency) {
                    // The last three characters are always ".dd"; digits typed there shift the decimal point.
                    int splitIndex = length - 3;

                    // Caret in the integer part: insert the digit and drop a single leading '0'.
                    // For example, "0.00" with caret 1 and '5' gives "05.00", then "5.00" with the
                    // caret still after the 5.
                    if (this.caret <= splitIndex) {
                        this.insertChar(c);

                        if (this.text.charAt(0) == '0') {
                            this.text = this.text.substring(1);
                        } else {
                            this.caret++;
                        }

                        changed = true;
                    } else if (this.caret == splitIndex + 1) {
                        this.text = this.text.substring(0, length - 3) +
                                c +
                                this.text.substring(length - 3);
                        this.caret++;
                        changed = true;
                    } else if (this.caret == splitIndex + 2) {
                        this.text = this.text.substring(0, length - 3) +
                                this.text.charAt(length - 2) +
                                '.' +
                                c +
                                this.text.charAt(length - 1);
                        this.caret++;
                        changed = true;
                    } else if (this.caret == splitIndex + 3) {
                        this.text = this.text.substring(0, length - 3) +
                                this.text.charAt(length - 2) +
                                '.' +
                                this.text.charAt(length - 1) +
                                c;
                        this.caret++;
                        changed = true;
                    }

                    if (changed) {
                        // Strips leading zeros but keeps at least "0.dd". For example, typing 1,
                        // 2, 3 at the end of "0.00" gives "00.01", then "0.01", then "0.12", then
                        // "1.23", and the caret drops once for each zero removed.
                        while (this.text.length() > 4 && this.text.charAt(0) == '0') {
                            this.text = this.text.substring(1);
                            this.caret--;
                        }
                    }
                } else {
                    this.insertChar(c);
                    this.caret++;

                    changed = true;
                }
            }
        } else {
            // Repeated presses of the same key cycle through that key's characters.
            if (key == this.lastKey && this.cycleChars != null) {
                // Finds lastChar in the table. If it is not found, cycleIndex stays -1 and the
                // expression below picks cycleChars[0]; the last entry wraps back to the first.
                int cycleIndex = -1;

                for (int k = 0; k < this.cycleChars.length; k++) {
                    if (this.lastChar == this.cycleChars[k]) {
                        cycleIndex = k;
                        break;
                    }
                }

                char c = cycleIndex == this.cycleChars.length - 1 ?
                        this.cycleChars[0] :
                        this.cycleChars[cycleIndex + 1];

                // Replaces the character just before the caret rather than inserting one, so
                // pressing '2' twice in lower case turns 'a' into 'b'; maxLength is not checked
                // because the length does not change.
                if (this.caret == length) {
                    if (length == 1) {
                        this.text = String.valueOf(c);
                    } else {
                        this.text = this.text.substring(0, length - 1) + c;
                    }
                } else if (this.caret == 0) {
                    this.text = String.valueOf(c) + this.text.substring(1);
                } else {
                    this.text = this.text.substring(0, this.caret - 1) +
                            c +
                            this.text.substring(this.caret);
                }

                changed = true;
                this.lastKey = key;
                this.lastChar = c;
            } else if (this.maxLength <= 0 || length < this.maxLength) {
                this.cycleChars = this.charsForKey(key);

                if (this.cycleChars != null) {
                    char c = this.cycleChars[0];

                    this.insertChar(c);

                    // Only tables with more than one character set lastKey and lastChar, so
                    // one-character tables such as SPACE_KEY do not start a cycle of their own.
                    if (this.cycleChars.length > 1) {
                        this.lastKey = key;
                        this.lastChar = c;
                    }

                    this.caret++;

                    changed = true;
                }
            }
        }

        if (changed) {
            // After any change, one-shot upper case goes back to lower, the mask is rebuilt so a
            // cycling character stays visible, and the listener is told.
            if (this.caseState == 1) {
                this.caseState = 0;
            }

            this.updateMask();
            this.notifyListener();
        }
    }

    /**
     * Inserts at the caret but never moves it, so each caller sets the caret itself.
     */
    private void insertChar(char c) {
        int length = this.text.length();

        if (length == 0) {
            this.text = String.valueOf(c);
        } else if (this.caret == length) {
            this.text += c;
        } else if (this.caret == 0) {
            this.text = String.valueOf(c) + this.text;
        } else {
            this.text = this.text.substring(0, this.caret) +
                    c +
                    this.text.substring(this.caret);
        }
    }

    /**
     * Returns 1 if accepted, 2 if a text field is longer than a positive maxLength, 3 if a numeric
     * field has a non-digit, and 4 for bad currency. A null value becomes "" and is accepted
     * without checks, and numeric and currency values are not checked against maxLength.
     */
    public int setText(String value) {
        int result = 1;

        if (value == null) {
            value = "";
        } else if (this.currency) {
            int length = value.length();

            for (int idx = 0; idx < length && result == 1; idx++) {
                char ch = value.charAt(idx);

                if (!Character.isDigit(ch) && ch != '.') {
                    result = 4;
                }
            }

            if (result == 1) {
                int indexOf = value.indexOf('.');

                if (indexOf > -1) {
                    // Requires exactly one point with at most two digits after it. For example,
                    // "1.234" has its point at 1, below length-3 = 2, so it gives 4, while "12."
                    // becomes "12.00" and "12.5" becomes "12.50".
                    if (value.lastIndexOf('.') == indexOf &&
                            indexOf >= length - 3) {
                        if (indexOf == length - 1) {
                            value += "00";
                        } else if (indexOf == length - 2) {
                            value += '0';
                        }
                    } else {
                        result = 4;
                    }
                } else {
                    value += ".00";
                }
            }
        } else if (this.numeric) {
            int length = value.length();

            for (int idx = 0; idx < length && result == 1; idx++) {
                if (!Character.isDigit(value.charAt(idx))) {
                    result = 3;
                }
            }
        } else if (this.maxLength > 0 && value.length() > this.maxLength) {
            result = 2;
        }

        // Only an accepted value that differs from the current text replaces it, moves the caret
        // to the end and notifies the listener.
        if (result == 1 && !this.text.equals(value)) {
            this.text = value;
            this.resetInput();
            this.notifyListener();
        }

        // Multi-line fields re-lay out the display text even if the value was rejected or
        // unchanged, and they ask the owner to lay out again only when itemHeight changed.
        if (this.multiLine) {
            this.textLayout = FormattedText.create(this.getDisplayText(),
                    ChatCanvas.textClipWidth,
                    0,
                    false);

            int oldHeight = this.itemHeight;
            this.updateWidth();

            if (oldHeight != this.itemHeight &&
                    this.owner != null) {
                this.owner.layout(false);
            }
        }

        return result;
    }

    /**
     * Backspace removes the character before the caret. Any cycle is ended first, so the next key
     * press inserts a new character.
     */
    public void deleteChar() {
        this.clearCycle();

        if (this.clearOnInput) {
            this.text = "";
            this.clearOnInput = false;
            this.caret = 0;
        } else if (this.currency) {
            int length = this.text.length();

            // Caret at end: "12.34" becomes "1.23" with the caret moved to the new end, and the
            // four-character case turns "1.23" into "0.12" with the caret already at the end.
            if (this.caret == length) {
                if (length == 4) {
                    this.text = "0." +
                            this.text.charAt(0) +
                            this.text.charAt(2);
                } else if (length > 4) {
                    this.text = this.text.substring(0, length - 4) +
                            '.' +
                            this.text.charAt(length - 4) +
                            this.text.charAt(length - 2);
                    this.caret--;
                }
            } else if (this.caret == length - 1) {
                if (length == 4) {
                    this.text = "0." +
                            this.text.charAt(0) +
                            this.text.charAt(3);
                } else if (length > 4) {
                    this.text = this.text.substring(0, length - 4) +
                            '.' +
                            this.text.charAt(length - 4) +
                            this.text.charAt(length - 1);
                    this.caret--;
                }
            } else if (this.caret > 0 && this.caret < length - 1) {
                if (length == 4) {
                    this.text = "0." + this.text.substring(2, 4);
                } else if (length > 4) {
                    // Just after the point, the caret first steps back so the removed digit is the
                    // one before the point: "12.34" with caret 3 becomes "1.34" with caret 2.
                    if (this.caret == length - 2) {
                        this.caret--;
                        this.text = this.text.substring(0, this.caret - 1) + this.text.substring(this.caret);
                    } else {
                        this.text = this.text.substring(0, this.caret - 1) + this.text.substring(this.caret);
                        this.caret--;
                    }
                }
            }

            // The currency path rebuilds the mask and notifies even if nothing was removed, for
            // example with the caret at 0.
            this.updateMask();
            this.notifyListener();
        } else {
            boolean changed = false;

            // A caret at 0 removes nothing, so no notification is sent.
            if (this.caret > 0) {
                if (this.caret == this.text.length()) {
                    this.text = this.text.substring(0, this.text.length() - 1);
                    changed = true;
                } else if (this.caret < this.text.length()) {
                    if (this.caret == 1) {
                        this.text = this.text.substring(1);
                    } else {
                        this.text = this.text.substring(0, this.caret - 1) +
                                this.text.substring(this.caret);
                    }
                    changed = true;
                }
            }

            if (changed) {
                this.caret--;

                if (this.caseState == 1) {
                    this.caseState = 0;
                }

                this.updateMask();
                this.notifyListener();
            }
        }
    }

    public void clearCycle() {
        this.lastKey = -1;
        this.lastChar = 0;
        this.cycleChars = null;
    }

    /**
     * Cycles caseState 0 to 1 to 2 and back to 0, and does nothing for numeric fields. Ending the
     * cycle means the next press starts a new character in the new case.
     */
    public void toggleCase() {
        if (!this.numeric) {
            this.clearCycle();

            switch (this.caseState) {
                case 0:
                    this.caseState = 1;
                    break;
                case 1:
                    this.caseState = 2;
                    break;
                default:
                    this.caseState = 0;
                    break;
            }
        }
    }

    private void updateMask() {
        if (this.password) {
            char[] cs = new char[this.text.length()];

            for (int i = 0; i < cs.length; i++) {
                cs[i] = '*';
            }

            // While a key is still cycling, its current character stays visible.
            if (!this.numeric && this.lastKey != -1) {
                // Reveals only the final character, and only for non-numeric fields while a key is
                // still cycling.
                int i = this.text.length() - 1;
                cs[i] = this.text.charAt(i);
            }

            this.maskedText = new String(cs);
        }
    }

    public String getText() {
        return this.text;
    }

    public String getDisplayText() {
        return this.password && this.maskedText != null ? this.maskedText : this.text;
    }

    /**
     * Clamps the caret into 0..length, stores the clamped value and returns it.
     */
    public int getCaret() {
        if (this.caret < 0) {
            this.caret = 0;
        }

        if (this.caret > this.text.length()) {
            this.caret = this.text.length();
        }

        return this.caret;
    }

    public void moveCaret(int delta) {
        // Password fields and '*' placeholder fields keep their caret where it is.
        if (!this.password && !this.clearOnInput) {
            this.caret += delta;

            if (this.caret < 0) {
                this.caret = 0;
            } else if (this.caret > this.text.length()) {
                this.caret = this.text.length();
            } else if (this.currency && this.caret == this.text.length() - 3) {
                this.caret += delta;
            }
        }
    }

    /**
     * Ends the visible character reveal but keeps cycleChars. Because lastKey is -1, the next
     * handleKey press still inserts a new character.
     */
    public void clearLastKey() {
        this.lastKey = -1;
        this.lastChar = 0;

        this.updateMask();
    }

    /**
     * Enters a complete character code. If it matches lastKey, it replaces the character before
     * the caret instead of inserting; either way the cycle is then cleared and the listener is
     * notified.
     */
    public void typeChar(int code) {
        char ch = (char) code;
        int length = this.text.length();

        if (code != this.lastKey) {
            if (this.maxLength <= 0 || length < this.maxLength) {
                this.insertChar(ch);
                this.caret++;
            }
        } else {
            if (this.caret == length) {
                if (length == 1) {
                    this.text = String.valueOf(ch);
                } else {
                    this.text = this.text.substring(0, length - 1) + ch;
                }
            } else if (this.caret == 0) {
                this.text = String.valueOf(ch) + this.text.substring(1);
            } else {
                this.text = this.text.substring(0, this.caret - 1) +
                        ch +
                        this.text.substring(this.caret);
            }
        }

        if (this.caseState == 1) {
            this.caseState = 0;
        }

        this.clearLastKey();
        this.notifyListener();
    }

    /**
     * Moves the caret to the end, clears cycle tracking and rebuilds the mask; setText calls it
     * after replacing the text.
     */
    public void resetInput() {
        this.caret = this.text.length();
        this.scrollX = 0;
        this.lastKey = -1;
        this.lastChar = 0;

        this.updateMask();
    }

    /**
     * Returns the table itself, or null when no cycle is active.
     */
    public char[] getCycleChars() {
        return this.cycleChars;
    }

    /**
     * Codes 48 to 57 are ASCII '0' to '9' and 35 is '#'. Other codes and numeric fields give null,
     * and caseState 1 and 2 both select the upper-case tables.
     */
    public char[] charsForKey(int key) {
        char[] cs = null;

        if (!this.numeric) {
            if (this.caseState == 0) {
                switch (key) {
                    case 35:
                        cs = SPACE_KEY;
                        break;
                    case 48:
                        cs = ZERO_KEY;
                        break;
                    case 49:
                        cs = ONE_KEY;
                        break;
                    case 50:
                        cs = TWO_LOWER;
                        break;
                    case 51:
                        cs = THREE_LOWER;
                        break;
                    case 52:
                        cs = FOUR_LOWER;
                        break;
                    case 53:
                        cs = FIVE_LOWER;
                        break;
                    case 54:
                        cs = SIX_LOWER;
                        break;
                    case 55:
                        cs = SEVEN_LOWER;
                        break;
                    case 56:
                        cs = EIGHT_LOWER;
                        break;
                    case 57:
                        cs = NINE_LOWER;
                        break;
                    default:
                        break;
                }
            } else {
                switch (key) {
                    case 35:
                        cs = SPACE_KEY;
                        break;
                    case 48:
                        cs = ZERO_KEY;
                        break;
                    case 49:
                        cs = ONE_KEY;
                        break;
                    case 50:
                        cs = TWO_UPPER;
                        break;
                    case 51:
                        cs = THREE_UPPER;
                        break;
                    case 52:
                        cs = FOUR_UPPER;
                        break;
                    case 53:
                        cs = FIVE_UPPER;
                        break;
                    case 54:
                        cs = SIX_UPPER;
                        break;
                    case 55:
                        cs = SEVEN_UPPER;
                        break;
                    case 56:
                        cs = EIGHT_UPPER;
                        break;
                    case 57:
                        cs = NINE_UPPER;
                        break;
                    default:
                        break;
                }
            }
        }

        return cs;
    }

    public void writeTo(DataOutputStream stream) throws IOException {
        // This type byte comes before the fields read by readFrom, in the same order.
        stream.writeByte(7);
        stream.writeUTF(this.name == null ? "" : this.name);
        stream.writeUTF(this.label == null ? "" : this.label.toString());
        stream.writeUTF(this.text == null ? "" : this.text);
        stream.writeInt(this.flags);
        stream.writeShort(this.maxLength);
        stream.writeShort(this.minLength);
    }

    /**
     * Despite its name, this sets itemHeight: the padding plus the label height plus, for
     * multi-line text, any wrapped height beyond one font line.
     */
    public void updateWidth() {
        this.itemHeight = ChatCanvas.spinnerPadding;

        if (this.label != null) {
            this.itemHeight += this.label.height;
        }

        if (this.multiLine &&
                this.textLayout != null) {
            this.itemHeight += this.textLayout.height -
                    ChatCanvas.fontHeight;
        }
    }

    /**
     * Reads the fields in writeTo's order, after the type byte has been consumed; the label text
     * is laid out again by the string constructor.
     */
    public static ActionItem2 readFrom(DataInputStream stream) throws IOException, ClassNotFoundException {
        String name = stream.readUTF();
        String labelText = stream.readUTF();
        String text = stream.readUTF();
        int flags = stream.readInt();
        short maxLength = stream.readShort();
        short minLength = stream.readShort();

        return new ActionItem2(name, labelText, text, maxLength, minLength, flags);
    }

    public boolean equals(Object o) {
        boolean result = false;

        if (o == null) {
            result = false;
        } else if (this == o) {
            result = true;
        } else if (o instanceof ActionItem2) {
            ActionItem2 other = (ActionItem2) o;

            // Compares name, label, text, both lengths and the numeric, currency and password
            // modes; flags, decimal and multiLine are not compared directly.
            result = (this.name == null ? other.name == null : this.name.equals(other.name)) &&
                    (this.label == null ? other.label == null : this.label.equals(other.label)) &&
                    this.text.equals(other.text) &&
                    this.maxLength == other.maxLength &&
                    this.minLength == other.minLength &&
                    this.numeric == other.numeric &&
                    this.currency == other.currency &&
                    this.password == other.password;
        }

        return result;
    }

    public void setListener(ContactSelectScreen listener) {
        this.listener = listener;
    }

    /**
     * Sends the current text to the listener's filter, if a listener is set.
     */
    private void notifyListener() {
        if (this.listener != null) {
            this.listener.filter(this.text);
        }
    }
}
