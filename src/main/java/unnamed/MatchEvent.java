/*
 * Models one match row: two team labels, a status code that picks a period name and decides
 * whether the row is live and whether a timer runs, and a time-ordered list of EventItem entries.
 * A detail level from 1 to 3 decides which events are visible. Changes to status, subtitle and
 * level recompute itemHeight through updateHeight. When the level changes the height, the owning
 * screen is asked to lay out again. readFrom builds an instance and its events from a stream.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

public class MatchEvent extends PageItem {

    /**
     * Period name for each status code; codes 0 and 1 have none, and updateHeight reserves a name
     * line only for codes that have one.
     */
    public static final String[] periodNames = new String[16];
    public final int eventId;
    public final FormattedText homeLabel;
    public final FormattedText awayLabel;
    /**
     * Height of the taller team label, or 0 if either label is missing.
     */
    public final int maxHeight;
    /**
     * Offset that centres one font line within the label row; for example, maxHeight 30 and font
     * height 14 give 8.
     */
    public final int centerOffset;
    public final String elapsedText;
    public final boolean highlighted;
    public final ActionItem detailsItem;
    public String note;
    public boolean pendingUpdate = false;
    public long lastEventTime = 0L;
    public int highlightHeight;
    /**
     * Wall-clock time the running period's timer counts from; 0 when no timer runs.
     */
    public long timerStart = 0L;
    public int progressWidth;
    /**
     * At level 1 no events show, at level 2 kinds 1, 4 and 5 show, and at level 3 all events show;
     * nextDetailLevel cycles through the levels.
     */
    private byte detailLevel = 1;
    private byte status;
    private FormattedText subtitle;
    private boolean isLive;
    /**
     * EventItem entries in time order; addEvent keeps at most one per id.
     */
    private Vector events = new Vector();

    static {
        periodNames[2] = "First Half";
        periodNames[3] = "Half Time";
        periodNames[4] = "Second Half";
        periodNames[5] = "Full Time";
        periodNames[6] = "Finished Normal Time";
        periodNames[7] = "First Half ET";
        periodNames[8] = "Half Time ET";
        periodNames[9] = "Second Half ET";
        periodNames[10] = "Penalty Shootout";
        periodNames[11] = "After Extra Time";
        periodNames[12] = "After Penalties";
        periodNames[13] = "Match Postponed";
        periodNames[14] = "Match Abandoned";
        periodNames[15] = "Result";
    }

    public MatchEvent( int eventId, String homeLabel, String awayLabel, byte status, String elapsed, String note, String subtitle, String callback, boolean highlighted) {
        super(true, false, (byte) 20);
        this.eventId = eventId;
        this.homeLabel = FormattedText.layout(homeLabel, ChatCanvas.centerTextX, 0, false, 4, 0xFFFFFF);
        this.awayLabel = FormattedText.layout(awayLabel, ChatCanvas.centerTextX, 0, false, 8, 0xFFFFFF);

        if (this.homeLabel == null || this.awayLabel == null) {
            this.maxHeight = 0;
        } else {
            this.maxHeight = this.homeLabel.height > this.awayLabel.height ? this.homeLabel.height : this.awayLabel.height;
        }

        this.centerOffset = (this.maxHeight - ChatCanvas.fontHeight) / 2;
        // The status field starts at 0, so a status of 0 makes setStatus do nothing;
        // setSubtitleText at the end still computes the height.
        this.setStatus(status);
        this.elapsedText = elapsed;

        // For statuses 2 and 4, setStatus started the timer at the current time; here it is moved
        // back by the elapsed seconds, so "125" gives now minus 125000 ms. A null or unparsable
        // value leaves the timer at the current time.
        if (status == 2 || status == 4) {
            try {
                this.timerStart = System.currentTimeMillis() - (Long.parseLong(elapsed) * 1000L);
            } catch (Exception e) {
            }
        }

        this.note = note;
        if (callback == null) {
            this.detailsItem = null;
        } else {
            this.detailsItem = new ActionItem("Match Details", 8, null, callback, 1, false);
        }

        this.highlighted = highlighted;
        this.setSubtitleText(subtitle);
    }

    /**
     * Replaces an event with the same id in place. Otherwise it inserts the event before the first
     * one with a later time, so equal times keep arrival order, and the new event's note, if any,
     * becomes the match note.
     */
    public void addEvent(EventItem i, boolean isNew) {
        boolean added = false;
        int count = this.events.size();

        for(int n = 0; !added && n < count; ++n) {
            if (i.id == ((EventItem)this.events.elementAt(n)).id) {
                this.events.removeElementAt(n);
                this.events.insertElementAt(i, n);
                added = true;
            }
        }

        boolean replaced = added;
        if (!added) {
            for(int n = 0; !added && n < count; ++n) {
                if (i.time < ((EventItem)this.events.elementAt(n)).time) {
                    this.events.insertElementAt(i, n);
                    added = true;
                }
            }

            if (!added) {
                this.events.addElement(i);
            }

            if (i.note != null) {
                this.note = i.note;
            }
        }

        // Kinds 1, 4 and 5 show from level 2 and other kinds only at level 3. Only a new event of
        // those kinds, not a replacement and not one read from the stream, raises pendingUpdate
        // and stamps lastEventTime.
        switch(i.kind) {
            case 1:
            case 4:
            case 5:
                i.active = this.detailLevel != 1;
                if (isNew && !replaced) {
                    this.pendingUpdate = true;
                    this.lastEventTime = System.currentTimeMillis();
                }
                break;
            default:
                i.active = this.detailLevel == 3;
        }

        // At level 1 events take no height, so the height is recomputed only when the row is
        // expanded.
        if (this.detailLevel != 1) {
            this.updateHeight();
            if (this.owner != null) {
                this.owner.layout(false);
            }
        }

    }

    /**
     * Removes the first event with the given id and reports whether one was found.
     */
    public boolean removeEvent(int id) {
        boolean removed = false;
        int count = this.events.size();

        for(int i = 0; !removed && i < count; ++i) {
            if (((EventItem)this.events.elementAt(i)).id == id) {
                this.events.removeElementAt(i);
                removed = true;
            }
        }

        return removed;
    }

    public byte getStatus() {
        return this.status;
    }

    public FormattedText getSubtitle() {
        return this.subtitle;
    }

    public byte getDetailLevel() {
        return this.detailLevel;
    }

    public boolean isLive() {
        return this.isLive;
    }

    public int getEventCount() {
        return this.events.size();
    }

    public EventItem getEvent(int index) {
        return index > -1 && index < this.events.size() ? (EventItem)this.events.elementAt(index) : null;
    }

    public void setStatus(byte status) {
        // An unchanged status is ignored, so repeated updates do not restart the timer. Statuses
        // 1, 5 and 11 to 15 are not live; every other code, including 0, is live and gets 2 extra
        // units in updateHeight.
        if (status != this.status) {
            this.status = status;
            switch(status) {
                case 1:
                case 5:
                case 11:
                case 12:
                case 13:
                case 14:
                case 15:
                    this.isLive = false;
                    break;
                default:
                    this.isLive = true;
            }

            // Statuses 2 and 4 start the timer at the current time; any other status clears it.
            switch(status) {
                case 2:
                case 4:
                    this.timerStart = System.currentTimeMillis();
                    break;
                default:
                    this.timerStart = 0L;
            }

            this.updateHeight();
        }
    }

    public void setSubtitleText(String subtitle) {
        this.subtitle = FormattedText.create(subtitle, ChatCanvas.listWidth, 0, false, 1);
        this.updateHeight();
    }

    public void setSubtitle(FormattedText subtitle) {
        this.subtitle = subtitle;
        this.updateHeight();
    }

    /**
     * Cycles the level 1, 2, 3, 1 and reapplies the same visibility rule as addEvent. The owner
     * lays out again only if the height changed, and it is passed true only when a details item
     * exists and the new level is not 3.
     */
    public void nextDetailLevel() {
        if (this.detailLevel == 3) {
            this.detailLevel = 1;
        } else {
            ++this.detailLevel;
        }

        int eventCount = this.events.size();

        for(int n = 0; n < eventCount; ++n) {
            EventItem i = (EventItem)this.events.elementAt(n);
            switch(i.kind) {
                case 1:
                case 4:
                case 5:
                    i.active = this.detailLevel != 1;
                    break;
                default:
                    i.active = this.detailLevel == 3;
            }
        }

        int prevIndex = this.itemHeight;
        this.updateHeight();
        if (this.itemHeight != prevIndex && this.owner != null) {
            this.owner.layout(this.detailsItem != null && this.detailLevel != 3);
        }

    }

    /**
     * Collapses to level 1 and hides every event; the owner lays out again only when the height
     * changed.
     */
    public void resetDetailLevel() {
        if (this.detailLevel != 1) {
            this.detailLevel = 1;
            int eventCount = this.events.size();

            for(int n = 0; n < eventCount; ++n) {
                ((EventItem)this.events.elementAt(n)).active = false;
            }

            int prevIndex = this.itemHeight;
            this.updateHeight();
            if (this.itemHeight != prevIndex && this.owner != null) {
                this.owner.layout(true);
            }
        }

    }

    /**
     * Height is the label row, plus 2 if live, plus the subtitle. When expanded, it also adds a
     * period-name line if there is no subtitle, each active event, and the details action, placed
     * one unit below the rows above it. For example, a label row of 20, live, subtitle 12, two
     * active events of 10 and a details item of 15 give 34, then 54; the details top is top + 55
     * and the total is 69.
     */
    public void updateHeight() {
        this.itemHeight = this.maxHeight;
        if (this.isLive()) {
            this.itemHeight += 2;
        }

        if (this.subtitle != null) {
            this.itemHeight += this.subtitle.height;
        }

        if (this.detailLevel != 1) {
            if (this.subtitle == null && periodNames[this.status] != null) {
                this.itemHeight += ChatCanvas.fontHeight;
            }

            int eventCount = this.events.size();

            for(int n = 0; n < eventCount; ++n) {
                EventItem e = this.getEvent(n);
                if (e != null && e.active) {
                    this.itemHeight += e.itemHeight;
                }
            }

            if (this.detailsItem != null) {
                this.detailsItem.top = this.top + this.itemHeight + 1;
                this.itemHeight += this.detailsItem.itemHeight;
            }

        }
    }

    /**
     * Reads fields in a fixed order: id, home, away, status byte, elapsed, note, subtitle,
     * callback, highlight flag, then a count of nested items. Empty strings become null. Nested
     * items other than type 21 are still read, which keeps the stream position right, but they are
     * discarded; events are added as not new.
     */
    public static MatchEvent readFrom(DataInputStream in) throws IOException, ClassNotFoundException {
        int eventId = in.readInt();
        String homeLabel = in.readUTF();
        String awayLabel = in.readUTF();
        byte status = in.readByte();
        String elapsedTime = in.readUTF();
        String note = in.readUTF();
        if (note.length() == 0) {
            note = null;
        }

        String subtitle = in.readUTF();
        String callback = in.readUTF();
        if (callback.length() == 0) {
            callback = null;
        }

        boolean highlighted = in.readBoolean();
        if (homeLabel.length() == 0) {
            homeLabel = null;
        }

        if (awayLabel.length() == 0) {
            awayLabel = null;
        }

        if (elapsedTime.length() == 0) {
            elapsedTime = null;
        }

        if (subtitle.length() == 0) {
            subtitle = null;
        }

        MatchEvent event = new MatchEvent(eventId, homeLabel, awayLabel, status, elapsedTime, note, subtitle, callback, highlighted);
        int subItemCount = in.readInt();

        for(int n = 0; n < subItemCount; ++n) {
            PageItem subItem = PageItem.read(in, true);
            if (subItem.type == 21) {
                event.addEvent((EventItem)subItem, false);
            }
        }

        return event;
    }
}
