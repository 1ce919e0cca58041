/*
 * Holds one ticker alert and keeps a static first-in first-out queue of pending alerts. enqueue
 * adds an entry only when no equal one is already queued, and dequeue removes and returns the
 * oldest entry, or null when the queue is empty.
 */
package unnamed;

import java.util.Vector;

/**
 * This class manages AlertQueueEntry instances.
 */
public class AlertQueueEntry {

    public final String message;
    public final PageRequest source;
    public final boolean repeat;
    public final int endX;
    public int x;

    public AlertQueueEntry(String message, PageRequest source, boolean repeat, int x, int endX) {
        this.message = message;
        this.source = source;
        this.repeat = repeat;
        this.x = x;
        this.endX = endX;
    }
    private static Vector queue = new Vector();

    public static void enqueue(AlertQueueEntry entry) {

        boolean exists = false;
        // Scans from newest to oldest and stops at the first equal entry. Equality ignores x and
        // endX, so the same alert at another position counts as already queued.
        for (int i = queue.size() - 1; !exists && i > -1; i--) {
            exists |= entry.equals(queue.elementAt(i));
        }
        if (!exists) {
            queue.addElement(entry);
        }
    }

    public static AlertQueueEntry dequeue() {

        if (queue.size() > 0) {
            final AlertQueueEntry entry = (AlertQueueEntry) queue.elementAt(0);
            queue.removeElementAt(0);
            return entry;
        } else {
            return null;
        }
    }

    public boolean equals(Object o) {

        boolean equals = false;
        try {
            if (o != null && o instanceof AlertQueueEntry) {
                final AlertQueueEntry entry = (AlertQueueEntry) o;
                // Two null sources match. A null message throws here; the catch logs it and the
                // result stays false.
                equals = message.equals(entry.message) && (source == null && entry.source == null || source != null && source.equals(entry.source)) && repeat == entry.repeat;
            }
        } catch (Exception err) {
            ErrorLog.logError(err.toString(), "AlertTicker.equals()");
        }
        return equals;
    }
}
