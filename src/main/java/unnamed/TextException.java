package unnamed;

public class TextException
	extends BaseException2 {
	public TextException() {
		super();
	}
	public TextException(String message) {
		super(message);
	}
}
