/*
 * Holds a boolean, passed to the BooleanHolder constructor, together with two operands that are
 * set once and read through getters.
 */
package unnamed;

public class PairedChoice extends BooleanHolder {
    private Operand first;
    private Operand second;
    public PairedChoice(boolean operator, Operand first, Operand second) {
        super(operator);
        this.first = first;
        this.second = second;
    }
    public Operand getFirst() {
        return this.first;
    }
    public Operand getSecond() {
        return this.second;
    }
}
