/*
 * Passes an operator flag and two operands up to PairedChoice and adds read-only access to five
 * icons, one for each visual state: normal, pressed, focused, disabled and selected.
 */
package unnamed;

public class IconSet extends PairedChoice {
    private Icon normal;
    private Icon pressed;
    private Icon focused;
    private Icon disabled;
    private Icon selected;

    public IconSet(boolean operator, Operand first, Operand second) {
        super(operator, first, second);
    }

    public Icon getNormal() {
        return this.normal;
    }

    public Icon getPressed() {
        return this.pressed;
    }

    public Icon getFocused() {
        return this.focused;
    }

    public Icon getDisabled() {
        return this.disabled;
    }

    public Icon getSelected() {
        return this.selected;
    }
}
