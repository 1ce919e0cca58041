/*
 * Mutable boolean box that exposes its public value through Valued.
 */
package unnamed;

public class BooleanHolder implements Valued {
    public boolean value;

    public BooleanHolder(boolean initialValue) {
        this.value = initialValue;
    }

    public boolean getValue() {
        return this.value;
    }
}
