/*
 * Listener that creates its DataBuffer on the first getBuffer call and reuses it afterwards,
 * alongside a parent Listener reference.
 */
package unnamed;

public class NodeHolder implements Listener {
    private DataBuffer buffer;
    private Listener parent;

    public DataBuffer getBuffer() {
        if (this.buffer == null) {
            this.buffer = new DataBuffer();
        }

        return this.buffer;
    }

    public Listener getParent() {
        return this.parent;
    }
}
