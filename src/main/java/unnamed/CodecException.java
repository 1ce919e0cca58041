/*
 * Checked exception that carries only a message; toString adds nothing to the inherited text.
 */
package unnamed;

public final class CodecException
	extends Exception {
	public CodecException(String str) {
		super(str);
	}
	public String toString() {
		return super.toString();
	}
}
