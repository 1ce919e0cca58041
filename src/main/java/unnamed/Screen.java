/*
 * Holds one page: its header fields, a list of PageItems and the scroll and selection state that
 * the canvas reads. The constructor turns binary image records into images and then calls layout.
 * layout gives each item a vertical top, links selectable items into a previous/next chain and
 * totals contentHeight. Subclasses can override getItemCount and getItem, so that layout and
 * selectItem run over their own item lists. copy rebuilds the editable items from either their
 * current or their initial values, and readFrom decodes a page from a stream.
 */
package unnamed;

import com.tortenor.mobile.TortenorMIDlet;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Image;

public class Screen {
    /**
     * Shared sentinel action; hasAction treats it the same as having no action.
     */
    public static final ActionItem placeholderAction;
    public static final TortenorMIDlet midlet;
    public final String type;
    public String name;
    public String title;
    public final boolean headerVisible;
    public final String subtitle;
    public final boolean sticky;
    public int contentHeight;
    public final boolean isSystem;
    public PageRequest request;
    public int scrollY;
    public ActionItem action;
    private PageItem[] items;
    public PageItem selectedItem;

    static {
        placeholderAction = new ActionItem("", "---");
        midlet = TortenorMIDlet.getInstance();
    }

    public Screen(String type, String name, String title, boolean isVisible, String subtitle, PageItem[] items) {
        this(type, name, title, isVisible, subtitle, items, false);
    }

    public Screen(String type, String name, String title, boolean isVisible, String subtitle, PageItem[] items, boolean isSticky) {
        this.scrollY = 0;
        this.type = type;
        this.name = name;
        this.title = title;
        this.headerVisible = isVisible;
        this.subtitle = subtitle;
        this.sticky = isSticky;
        // Every type except chat, text and sportwatch counts as system. For those pages, layout
        // starts below the MIDlet's pending or current page height.
        this.isSystem = !type.equals("chat") && !type.equals("text") && !type.equals("sportwatch");
        if (items == null) {
            this.contentHeight = 0;
            this.items = new PageItem[0];
        } else {
            this.items = items;
            for (int i = 0; i < this.items.length; i++) {
                // Type 16 items are BinaryRecords holding encoded image bytes; each is replaced in
                // place by an ImageItem before layout runs.
                if (this.items[i].type == 16) {
                    BinaryRecord item = (BinaryRecord) this.items[i];
                    Image image = Image.createImage(item.data, 0, item.data.length);
                    this.items[i] = new ImageItem(image, 1, 1);
                }
            }
            layout(true);
        }
    }

    /**
     * Format the screen to display the items at calculated positions
     */
    public void layout(boolean layoutSelectables) {
        // Walks the items in index order, with currentIndex as the running y. An enabled item gets
        // one pixel above it unless the previous sized item was also enabled, plus one pixel after
        // it. For example, two enabled items of height 10 starting from y 0 get tops 1 and 12, and
        // contentHeight ends at 23.
        PageItem lastSelectable = null;
        int currentIndex;
        int itemIndex;
        int itemCount;
        boolean hadHeader;
        if (this.isSystem) {
            if (TortenorMIDlet.pendingPage != null) {
                currentIndex = TortenorMIDlet.pendingPage.itemHeight;
            } else if (TortenorMIDlet.currentPage != null) {
                currentIndex = TortenorMIDlet.currentPage.itemHeight;
            } else {
                currentIndex = 0;
            }
        } else {
            currentIndex = 0;
        }
        itemIndex = 0;
        itemCount = getItemCount();
        hadHeader = false;
        while (itemIndex < itemCount) {
            PageItem item = getItem(itemIndex);
            if (item != null) {
                item.owner = this;
                int totalSpace = item.itemHeight;
                if (totalSpace > 0) {
                    if (!(!item.enabled || hadHeader)) {
                        currentIndex++;
                    }
                    item.top = currentIndex;
                    currentIndex += totalSpace;
                    if (item.enabled) {
                        currentIndex++;
                        hadHeader = true;
                        if (layoutSelectables) {
                            // The first enabled item becomes the selection when there is none.
                            // Each later one gets next pointing to the previously laid-out
                            // selectable, and that one gets previous pointing back to it.
                            if (this.selectedItem == null) {
                                selectItem(item, true);
                            } else {
                                item.next = lastSelectable;
                                if (lastSelectable != null) {
                                    lastSelectable.previous = item;
                                }
                            }
                            lastSelectable = item;
                            // A type 20 item (MatchEvent) with detail level other than 1 and a
                            // details item gets that details item chained right after it; the
                            // details item then becomes the link for the following selectable.
                            if (item.type == 20) {
                                MatchEvent matchItem = (MatchEvent) item;
                                if (!(matchItem.getDetailLevel() == 1 || matchItem.detailsItem == null)) {
                                    matchItem.previous = matchItem.detailsItem;
                                    matchItem.detailsItem.next = matchItem;
                                    lastSelectable = matchItem.detailsItem;
                                }
                            }
                        }
                    } else {
                        hadHeader = false;
                    }
                } else {
                    // Items with no positive height are marked with top -1 and advance nothing.
                    item.top = -1;
                }
            }
            itemIndex++;
        }
        this.contentHeight = currentIndex;
    }

    public void clampScroll() {
        // Acts only when the selected item lies wholly above or wholly below the visible area. If
        // the content is shorter than the area, scroll resets to 0. Otherwise scroll goes to the
        // larger of areaHeight - contentHeight and -top. For example, area 100, content 300 and
        // top 50 give max(-200, -50) = -50, which puts the item at the top edge.
        if (this.selectedItem != null && (this.selectedItem.top + this.selectedItem.itemHeight + this.scrollY < 0 || this.selectedItem.top + this.scrollY > ChatCanvas.scrollAreaHeight)) {
            int maxScrollY;
            int minScrollY;
            if (this.contentHeight < ChatCanvas.scrollAreaHeight) {
                this.scrollY = 0;
                return;
            }
            maxScrollY = ChatCanvas.scrollAreaHeight - this.contentHeight;
            minScrollY = -this.selectedItem.top;
            if (minScrollY > maxScrollY) {
                maxScrollY = minScrollY;
            }
            this.scrollY = maxScrollY;
        }
    }

    public int getItemCount() {
        return this.items != null ? this.items.length : 0;
    }

    public PageItem getItem(int index) {
        if (index > -1 && index < this.items.length) {
            return this.items[index];
        }
        return null;
    }

    public PageItem getSelectedItem() {
        return this.selectedItem;
    }

    /**
     * Acts only on an item found in getItem's list, or on the details item of a type 20 entry; any
     * other item is ignored. The item losing the selection first runs its type-specific reset or
     * finish call for types 7, 9 and 10. A newly selected choice item starts its pending index at
     * 0 when setMin is true, otherwise at its last option.
     */
    public void selectItem(PageItem item, boolean setMin) {
        if (item != null) {
            boolean isInList = false;
            int itemCount = getItemCount();
            for (int i = 0; i < itemCount && !isInList; i++) {
                PageItem listItem = getItem(i);
                if (item == listItem) {
                    isInList = true;
                } else if (listItem.type == 20 && item == ((MatchEvent) listItem).detailsItem) {
                    isInList = true;
                }
            }
            if (isInList) {
                if (this.selectedItem != null) {
                    switch (this.selectedItem.type) {
                        case 7:
                            ((ActionItem2) this.selectedItem).resetInput();
                            break;
                        case 9:
                            ((DateField) this.selectedItem).finishEdit();
                            break;
                        case 10:
                            ((ChoiceItem) this.selectedItem).reset();
                            break;
                        default:
                            break;
                    }
                }
                this.selectedItem = item;
                switch (item.type) {
                    case 7:
                        ((ActionItem2) item).resetState();
                        break;
                    case 9:
                        ((DateField) item).fillFromDate();
                        break;
                    case 10:
                        ChoiceItem choiceItem = (ChoiceItem) item;
                        choiceItem.pendingIndex = setMin ? 0 : choiceItem.optionNames.length - 1;
                        break;
                    default:
                        break;
                }
            }
        }
    }

    public boolean hasAction() {
        return this.action != null && this.action != placeholderAction;
    }

    /**
     * A null array is ignored. Otherwise the selection is cleared, so that layout selects the
     * first enabled item again.
     */
    public void setItems(PageItem[] newItems) {
        if (newItems != null) {
            this.items = newItems;
            this.selectedItem = null;
            layout(true);
        }
    }

    /**
     * With cancelling true, items of types 7, 8, 9 and 10 are rebuilt from their initial values,
     * and scroll and selection start fresh. With cancelling false they keep their current values,
     * and the selection is mapped onto the rebuilt counterpart. Items of all other types are
     * shared by the two screens rather than rebuilt.
     */
    public Screen copy(boolean cancelling) {
        PageItem[] itemsCopy = new PageItem[this.items.length];
        PageItem selectedCopy = null;
        for (int i = 0; i < this.items.length; i++) {
            CheckBox item2;
            ChoiceItem itemChoice;
            switch (this.items[i].type) {
                case 7:
                    ActionItem2 item = (ActionItem2) this.items[i];
                    itemsCopy[i] = new ActionItem2(item.name, item.label, cancelling ? item.initialText : item.getText(), item.maxLength, item.minLength, item.flags);
                    break;
                case 8:
                    item2 = (CheckBox) this.items[i];
                    itemsCopy[i] = new CheckBox(item2.name, item2.label, item2.hint, item2.tag, cancelling ? item2.initialChecked : item2.checked);
                    break;
                case 9:
                    DateField dateItem = (DateField) this.items[i];
                    Calendar dateCalendar = cancelling ? dateItem.originalDate : dateItem.date;
                    // The chosen date is copied into a new Calendar, so later edits to the copy do
                    // not change this screen's Calendar object.
                    Calendar newDate = dateCalendar == null ? null : Calendar.getInstance();
                    if (newDate != null) newDate.setTime(new Date(dateCalendar.getTime().getTime()));
                    itemsCopy[i] = new DateField(dateItem.name, dateItem.label, newDate, dateItem.minDate, dateItem.maxDate, dateItem.checkBounds);
                    break;
                case 10:
                    itemChoice = (ChoiceItem) this.items[i];
                    itemsCopy[i] = new ChoiceItem(itemChoice.name, itemChoice.label, cancelling ? itemChoice.initialIndex : itemChoice.selectedIndex, itemChoice.options, itemChoice.optionNames, itemChoice.optionHints, itemChoice.multiSelect);
                    break;
                default:
                    itemsCopy[i] = this.items[i];
                    break;
            }
            if (!cancelling) {
                if (this.items[i] == this.selectedItem) {
                    selectedCopy = itemsCopy[i];
                } else if (itemsCopy[i].type == 20 && this.selectedItem == ((MatchEvent) itemsCopy[i]).detailsItem) {
                    selectedCopy = ((MatchEvent) itemsCopy[i]).detailsItem;
                }
            }
        }
        Screen copy = new Screen(this.type, this.name, this.title, this.headerVisible, this.subtitle, itemsCopy, this.sticky);
        if (!cancelling) {
            copy.scrollY = this.scrollY;
            // Replaces the selection that the new screen's layout picked, which is its first
            // enabled item.
            copy.selectedItem = selectedCopy;
        }
        return copy;
    }

    /**
     * Stream order is name, type, title, header flag, item count as a short, the items, then
     * subtitle. A count of zero or less leaves items null, which the constructor turns into an
     * empty array, and an empty subtitle becomes null.
     */
    public static Screen readFrom(DataInputStream stream, boolean showActivity) throws IOException, ClassNotFoundException {
        String name = stream.readUTF();
        if (showActivity) {
            // Status flag 2 is raised as soon as a name arrives; SocketReader clears it after
            // handling the page.
            MessagingManager.setStatusFlag(2, true);
        }
        String type = stream.readUTF();
        String title = stream.readUTF();
        boolean headerVisible = stream.readBoolean();
        short size = stream.readShort();
        PageItem[] items = null;
        if (size > 0) {
            items = new PageItem[size];
            PageItem.readAll(items, stream);
        }
        String subtitle = stream.readUTF();
        if (subtitle.length() == 0) {
            subtitle = null;
        }
        return new Screen(type, name, title, headerVisible, subtitle, items);
    }
}
