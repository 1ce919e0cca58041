package unnamed;

import com.tortenor.mobile.TortenorMIDlet;

import java.util.Vector;

/**
 * One open session ("tab") in the row that LEFT/RIGHT switch between:
 * browse, scores, text, chat, or one chat conversation.
 */
public class PageStack {
    /** The open tabs, left to right. The browse tab is first and is never removed. */
    private static final Vector tabs = new Vector();
    private static PageStack active;
    /** Kind of the next conversation tab (conversation ids may be negative). */
    private static int nextKind = 0;

    /** -4 browse, -3 scores, -2 text, -1 chat, otherwise one chat conversation. */
    public final int kind;
    /** The page the tab shows. */
    public Screen page;
    /** The conversation of a conversation tab, else null. */
    public final ChatConversation conversation;
    /** The page changed while the tab was in the background: regenerate it when the tab is shown. */
    public boolean reloadNeeded;
    /** Position of the tab in the row. */
    public int currentIndex;

    static {
        // The browse tab exists before any other and sits at index 0, where pop never removes it.
        active = new PageStack(-4, null);
        tabs.addElement(active);
    }

    public PageStack(int kind, Screen page) {
        this.kind = kind;
        this.page = page;
        this.conversation = null;
    }

    public PageStack(ChatConversation conversation) {
        // Conversation tab kinds count up from 0, so they stay apart from the fixed kinds -4 to
        // -1.
        this.kind = nextKind++;
        this.page = conversation;
        this.conversation = conversation;
    }

    /**
     * The tab on show; never null.
     */
    public static PageStack current() {
        return active;
    }

    /**
     * Adds the tab if it is not open yet and makes it the current one.
     */
    public static void push(PageStack tab) {
        // PageStack does not override equals, so contains compares identity and pushing an open
        // tab only makes it current.
        if (!tabs.contains(tab)) {
            tabs.addElement(tab);
            renumber();
        }
        active = tab;
    }

    /**
     * Makes the tab of that kind current if it is open.
     */
    public static boolean contains(int kind) {
        // With no such tab this returns false and the current tab stays as it was.
        PageStack tab = forChannel(kind);
        if (tab != null) {
            active = tab;
        }
        return tab != null;
    }

    public static PageStack forChannel(int kind) {
        for (int i = 0; i < tabs.size(); i++) {
            PageStack tab = (PageStack) tabs.elementAt(i);
            // The first tab of that kind wins.
            if (tab.kind == kind) {
                return tab;
            }
        }
        return null;
    }

    public static PageStack findFor(ChatConversation conversation) {
        for (int i = 0; i < tabs.size(); i++) {
            PageStack tab = (PageStack) tabs.elementAt(i);
            if (tab.conversation == conversation) {
                return tab;
            }
        }
        return null;
    }

    public static int size() {
        return tabs.size();
    }

    public static PageStack get(int index) {
        // An index past the end gives null; a negative index throws from Vector.
        return index < tabs.size() ? (PageStack) tabs.elementAt(index) : null;
    }

    /**
     * Moves to the tab on the left and returns it.
     */
    public static PageStack peekReturn() {
        // At the leftmost tab this returns null and nothing changes; pollPending likewise at the
        // rightmost.
        return active.canReturn() ? select(active.currentIndex - 1) : null;
    }

    /**
     * Moves to the tab on the right and returns it.
     */
    public static PageStack pollPending() {
        return active.hasPending() ? select(active.currentIndex + 1) : null;
    }

    /** There is a tab on the left. */
    public boolean canReturn() {
        return this.currentIndex > 0;
    }

    /** There is a tab on the right. */
    public boolean hasPending() {
        return this.currentIndex < tabs.size() - 1;
    }

    /**
     * Closes the tab; the tab on its left becomes current if it was.
     */
    public void pop() {
        int index = tabs.indexOf(this);
        // Index 0 (browse) and -1 (not open) are left alone; closing a background tab keeps the
        // current one.
        if (index > 0) {
            tabs.removeElementAt(index);
            if (active == this) {
                active = (PageStack) tabs.elementAt(index - 1);
            }
            renumber();
        }
    }

    /**
     * Closes the tab and lets go of its page.
     */
    public void clear() {
        pop();
        // pop keeps the page; clear also drops it, even when the tab was not open.
        this.page = null;
        this.reloadNeeded = false;
    }

    private static PageStack select(int index) {
        active = (PageStack) tabs.elementAt(index);
        // Without a page the flag stays set for a later select.
        if (active.reloadNeeded && active.page != null) {
            // The flag is cleared before navigating; the request reuses the page's type, and
            // conversations go by displayId rather than name.
            active.reloadNeeded = false;
            TortenorMIDlet.instance.navigate(new PageRequest(active.page.type, active.page instanceof ChatConversation
                    ? "@con_" + ((ChatConversation) active.page).displayId : active.page.name), false);
        }
        return active;
    }

    private static void renumber() {
        // Keeps currentIndex equal to each tab's position after every insert and removal;
        // canReturn and hasPending rely on it.
        for (int i = 0; i < tabs.size(); i++) {
            ((PageStack) tabs.elementAt(i)).currentIndex = i;
        }
    }
}
