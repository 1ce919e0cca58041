/*
 * Unchecked exception with an optional message, so callers need not declare it.
 */
package unnamed;

public class ProtocolException extends RuntimeException {
    public ProtocolException() {}

    public ProtocolException(String message) {
        super(message);
    }
}
