/*
 * A page item of type 4 that carries only a width flag, with height 9 when wide and 5 otherwise;
 * readFrom rebuilds it from one boolean on the stream.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class ContactButton extends PageItem {
    public final boolean wide;

    public ContactButton(boolean wide) {
        super(false, false, (byte) 4);
        this.wide = wide;
        this.itemHeight = this.wide ? 9 : 5;
    }

    public static ContactButton readFrom(DataInputStream in) throws IOException, ClassNotFoundException {
        boolean wide = in.readBoolean();
        return new ContactButton(wide);
    }
}
