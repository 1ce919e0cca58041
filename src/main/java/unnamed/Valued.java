/*
 * Interface for objects that report a single boolean through getValue.
 */
package unnamed;

public interface Valued {
    public boolean getValue();
}
