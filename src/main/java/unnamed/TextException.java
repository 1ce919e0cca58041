/*
 * Exception type with no added state; both constructors only forward to BaseException.
 */
package unnamed;

public class TextException
	extends BaseException {
	public TextException() {
		super();
	}
	public TextException(String message) {
		super(message);
	}
}
