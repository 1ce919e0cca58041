/*
 * Stand-in for the JSR-75 PIM API's javax.microedition.pim.PIMException of a real phone, not served
 * by any registry: thrown by PIM.openPIMList when the contacts file cannot be read.
 */
package javax.microedition.pim;

/**
 * Has no reason code, unlike JSR-75's.
 */
public class PIMException extends Exception {
    public PIMException(String message) {
        super(message);
    }
}
