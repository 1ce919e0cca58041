/*
 * A page item for an event with an id, time, kind and optional note. It shows a title text with a
 * detail text beneath it. readFrom reads the ints, note, flag and two strings in constructor
 * order.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class EventItem extends PageItem {
    public final int id;
    public final int time;
    public final int kind;
    public final String note;
    public boolean active;
    public final boolean expanded;
    public final FormattedText title;
    public final FormattedText detail;

    public EventItem(int id, int time, int kind, String note, boolean expanded, String title, String detail) {
        super(false, false, (byte) 21);
        this.id = id;
        this.time = time;
        this.kind = kind;
        this.note = note;
        this.expanded = expanded;
        // The expanded flag picks the last layout argument, 4 or 8, and the same value is used for
        // both title and detail.
        this.title = FormattedText.create(title, ChatCanvas.labelWidth, 0, false, expanded ? 4 : 8);
        this.detail = FormattedText.create(detail, ChatCanvas.labelWidth, 0, false, expanded ? 4 : 8);
        // Height is the title's height, plus the detail's height when a detail text was made.
        this.itemHeight = this.title.height;
        if (this.detail != null) {
            this.itemHeight += this.detail.height;
        }
    }

    public static EventItem readFrom(DataInputStream stream) throws IOException, ClassNotFoundException {
        int id = stream.readInt();
        int time = stream.readInt();
        int kind = stream.readInt();
        String note = stream.readUTF();
        // An empty note becomes null.
        if (note.length() == 0) {
            note = null;
        }
        boolean expanded = stream.readBoolean();
        String title = stream.readUTF();
        String detail = stream.readUTF();
        return new EventItem(id, time, kind, note, expanded, title, detail);
    }
}
