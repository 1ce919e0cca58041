/*
 * Checked exception type whose constructors pass an optional message up.
 */
package unnamed;

public class BaseException extends Exception {
    public BaseException() {
        super();
    }

    public BaseException(String message) {
        super(message);
    }
}
