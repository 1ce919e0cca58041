/*
 * A chat screen whose items are built live: the messages in arrival order, followed by four fixed
 * slots. The slots hold the write action, the who's-here action, an advert image and the shared
 * invite action. Contacts joining, leaving or changing state post system messages and may refresh
 * the title. addMessage places each message where the write action stood. adjustHeightAndY then
 * moves the write action, the advert and contentHeight below it, and keeps a bottom-pinned scroll
 * pinned. The static advert is shared between conversations, and advertUpdated copies it into each
 * conversation's own image item.
 */
package unnamed;

import java.util.Vector;

public class ChatConversation extends Screen {
    /**
     * A single instance shared by every conversation; create gives it kind 0.
     */
    private static final ActionItem inviteAction;
    /** Link to write */
    private final ActionItem writeAction;
    /** Link to view contact list */
    private final ActionItem whoHereAction;
    /**
     * Shared advert source; each conversation copies it into its own advertItem when advertUpdated
     * runs.
     */
    public static ImageItem advert;
    /** View id */
    public int displayId;
    /** Conversation id */
    public final int conversationId;
    /**
     * Type 200 keeps its title on leave and on typing, and on join updates it only for contacts in
     * state 40; it also gets a longer who's-here label.
     */
    public final int conversationType;
    /**
     * Set once the contact list becomes empty after a removal; getItem then hides the write
     * action.
     */
    public boolean noContacts;
    public boolean inviteEnabled;
    public final PageStack tab;
    private ImageItem advertItem;
    private Vector contacts;
    private Vector messages;
    /** Temporary id - always negative and used for views without a real conversation */
    private static int nextTempId;

    static {
        nextTempId = -1;
        inviteAction = ActionItem.create("Invite", "@invite", 1);
    }

    /**
     * New Temporary IMConversation
     * @param conversationType conversation type
     */
    public ChatConversation(int conversationType) {
        // Takes the current temporary id and then moves the counter down, so successive temporary
        // conversations get -1, -2 and so on.
        this(nextTempId, conversationType, false);
        nextTempId--;
        if (advert != null) {
            advertUpdated();
        }
        selectItem(writeAction, true);
    }

    public ChatConversation(int conversationId, int conversationType, boolean inviteEnabled) {
        // items is null, so Screen skips layout and contentHeight starts at 0; positions come from
        // addMessage and adjustHeightAndY instead.
        super("chat", Integer.toString(conversationId), null, true, null, null, false);
        this.writeAction = new ActionItem("Write", "@write");
        this.conversationId = conversationId;
        this.displayId = conversationId;
        this.conversationType = conversationType;
        this.inviteEnabled = inviteEnabled;
        this.noContacts = false;
        this.request = new PageRequest("chat", "@con_" + conversationId);
        this.contacts = new Vector();
        this.messages = new Vector();
        if (advert != null) {
            advertUpdated();
        }
        // While noContacts is false and there are no messages, the write action is getItem(0), so
        // this select succeeds.
        selectItem(writeAction, true);
        this.whoHereAction = ActionItem.create((conversationType == 200) ? "Who's Here / Private Chat" : "Who's Here", "@conv_contacts", 1);
        // Created last, so PageStack receives the screen with every field assigned.
        this.tab = new PageStack(this);
    }

    /**
     * Add a contact to the conversation or update its status
     * @param contact new contact details
     */
    public void addContact(Contact2 contact) {
        try {
            if (contact != null) {
                // Matching uses Vector.indexOf and so Contact2.equals. A known contact only has
                // its state updated, and only when the state differs.
                int indexOf = this.contacts.indexOf(contact);
                if (indexOf == -1) {
                    this.contacts.addElement(contact);
                    // No join notice is posted into an empty conversation, so contacts present at
                    // the start are added silently.
                    if (this.messages.size() > 0) {
                        addMessage(new TextMessage("system",
                                contact.title + " has joined the conversation.",
                                null, false));
                    }
                    if ((this.conversationType != 200) || (contact.state == 40)) {
                        updateTitle();
                    }
                } else {
                    Contact2 contact2 = (Contact2) this.contacts.elementAt(indexOf);
                    if (contact.state != contact2.state) {
                        // The stored instance is updated rather than replaced, and the status
                        // notice is built from it.
                        contact2.setStateAndText(contact.state, contact.text);
                        contactStatusChanged(contact2);
                    }
                }
            }
        } catch (Exception err) {
            ErrorLog.logError(err.toString(), "IMConversation.addContact()");
        }
    }

    /**
     * Remove a contact from a conversation
     * @param contact
     */
    public void removeContact(Contact2 contact) {
        if (contact != null) {
            int indexOf = this.contacts.indexOf(contact);
            if (indexOf > -1) {
                this.contacts.removeElementAt(indexOf);
                // A leave notice is posted whenever the contact was found, even if no messages
                // exist yet.
                addMessage(new TextMessage("system",
                        contact.title + " has left the conversation.",
                        null, false));
                if (this.conversationType != 200) {
                    updateTitle();
                }
            }
            // Also true after removing an unknown contact from an already empty list.
            if (this.contacts.size() == 0) {
                this.noContacts = true;
            }
        }
    }

    /**
     * Add an informational message to the conversation to indicate a contact's status has changed
     * @param contact
     */
    public void contactStatusChanged(Contact2 contact) {
        if (hasContact(contact)) {
            String str2;
            // Only states 10, 20 and 30 produce a notice; any other state adds nothing.
            switch (contact.state) {
                case 10:
                    str2 = " is online.";
                    break;
                case 20:
                    str2 = " has logged out.";
                    break;
                case 30:
                    str2 = " is away.";
                    break;
                default:
                    str2 = null;
                    break;
            }
            if (str2 != null) {
                addMessage(new TextMessage("system",
                        contact.title + str2, null, false));
            }
        }
    }

    /**
     * Check for presence of a contact in the conversation
     * @param contact
     * @return true if the contact is present otherwise false
     */
    public boolean hasContact(Contact2 contact) {
        return contact != null && this.contacts.contains(contact);
    }

    /**
     * Update the conversation title to reflect changes in the contact list
     */
    public void updateTitle() {
        // No contacts gives Conversation Ended, one gives that contact's title, and several are
        // joined with commas, so titles X and Y give "X, Y".
        if (this.contacts.size() == 0) {
            this.title = "Conversation Ended";
        } else if (this.contacts.size() == 1) {
            this.title = ((Contact2) this.contacts.elementAt(0)).title;
        } else {
            StringBuffer sb = new StringBuffer();
            int size = this.contacts.size();
            for (int i = 0; i < size; i++) {
                if (i > 0) {
                    sb.append(", ");
                }
                sb.append(((Contact2) this.contacts.elementAt(i)).title);
            }
            this.title = sb.toString();
        }
    }

    public int getContactCount() {
        return this.contacts.size();
    }

    public Contact2 getContact(int index) {
        // An index at or past the end returns null.
        if (index < this.contacts.size()) {
            return (Contact2) this.contacts.elementAt(index);
        }
        return null;
    }

    /**
     * Add a message to the conversation and add the screen indices for selection and repainting
     * @param message
     */
    public void addMessage(PageItem message) {
        try {
            // Stays true unless the message repeats the last system notice; when it is false
            // nothing is stored or laid out.
            boolean isSystem = true;
            if (this.messages.size() == 0) {
                // The first message starts at y 0 without consulting the write action.
                message.top = 0;
            } else {
                // Two consecutive system notices with equal text collapse into one, for example
                // the same contact going away twice in a row.
                if (message.type == 14 && (this.messages.lastElement() instanceof TextMessage)) {
                    TextMessage latestMessage = (TextMessage) message;
                    if ("system".equals(latestMessage.sender)) {
                        TextMessage lastMessage = (TextMessage) this.messages.lastElement();
                        if ("system".equals(lastMessage.sender)
                                && latestMessage.text != null
                                && latestMessage.text.equals(lastMessage.text)) {
                            isSystem = false;
                        }
                    }
                }
                if (isSystem) {
                    // Between two consecutive text messages a ContactButton is inserted at the
                    // write action's old top, and the new message goes directly below it.
                    if (this.messages.size() > 0 && message.type == 14
                            && (this.messages.lastElement() instanceof TextMessage)) {
                        ContactButton contBtn = new ContactButton(true);
                        contBtn.top = this.writeAction.top;
                        this.messages.addElement(contBtn);
                        message.top = contBtn.top + contBtn.itemHeight;
                    } else {
                        // Otherwise the message takes the spot the write action held, because
                        // adjustHeightAndY keeps the write action just below the last message.
                        message.top = this.writeAction.top;
                    }
                }
            }
            if (isSystem) {
                // An enabled message gets a one-pixel gap when it follows nothing or a non-enabled
                // item. It is then spliced into the chain between the write action and the message
                // that previously sat next to it.
                if (message.enabled) {
                    if (this.messages.size() == 0
                            || !((PageItem) this.messages.lastElement()).enabled) {
                        message.top++;
                    }
                    message.previous = this.writeAction;
                    message.next = this.writeAction.next;
                    if (message.next != null) {
                        message.next.previous = message;
                    }
                    this.writeAction.next = message;
                }
                this.messages.addElement(message);
                // Recomputes the write action's top, the advert's top and contentHeight from the
                // new last item.
                adjustHeightAndY();
            }
            // Clearing the typing text makes setTypingInfo fall back to updateTitle, so an
            // is-typing title reverts once any non-system message arrives.
            if (message.type == 14
                    && !"system".equals(((TextMessage) message).sender)) {
                setTypingInfo(null);
            }
        } catch (Exception err) {
            ErrorLog.logError(err.toString(), "IMConversation.addMessage()");
        }
    }

    private void adjustHeightAndY() {
        try {
            // Captured before contentHeight changes: true when the view is at or past the bottom.
            // For example, area 200, content 300 and scrollY -100 count as pinned; after the
            // content grows to 320, scrollY becomes -120.
            boolean useEndY = this.scrollY <= ChatCanvas.scrollAreaHeight - this.contentHeight;
            if (this.messages.size() == 0) {
                // With no messages the write action sits at y 1.
                this.writeAction.top = 1;
            } else {
                PageItem item = (PageItem) this.messages.lastElement();
                this.writeAction.top = item.top + item.itemHeight;
                // A non-enabled last item gets one extra pixel before the write action.
                if (!item.enabled) {
                    this.writeAction.top++;
                }
            }
            // The advert sits one pixel below the write action and, when present, defines the
            // content bottom; either way one trailing pixel is added.
            if (this.advertItem != null) {
                this.advertItem.top = this.writeAction.top + this.writeAction.itemHeight + 1;
                this.contentHeight = this.advertItem.top + this.advertItem.itemHeight + 1;
            } else {
                this.contentHeight = this.writeAction.top + this.writeAction.itemHeight + 1;
            }
            if (useEndY) {
                this.scrollY = ChatCanvas.scrollAreaHeight - this.contentHeight;
            }
        } catch (Exception err) {
            ErrorLog.logError(err.toString(), "IMConversation.adjustHeightAndY()");
        }
    }

    public int getMessageCount() {
        return this.messages.size();
    }

    public int getItemCount() {
        // Messages plus the four fixed slots. getItem may return null for a hidden or empty slot,
        // and Screen.layout skips nulls.
        return messages.size() + 4;
    }

    public PageItem getItem(int index) {
        PageItem item = null;
        if (index > -1) {
            if (index < messages.size()) {
                return (PageItem) messages.elementAt(index);
            }
            // Slots after the messages are: 0 write (hidden once noContacts is set), 1 who's here,
            // 2 advert (null when absent) and 3 invite (only if inviteEnabled). With 5 messages,
            // index 7 is the advert.
            switch (index - messages.size()) {
                case 0:
                    if (!this.noContacts) {
                        item = this.writeAction;
                    }
                    break;
                case 1:
                    item = this.whoHereAction;
                    break;
                case 2:
                    item = this.advertItem;
                    break;
                case 3:
                    if (this.inviteEnabled) {
                        item = inviteAction;
                    }
                    break;
            }
        }
        return item;
    }

    public void setTypingInfo(String newText) {
        try {
            // Type 200 conversations ignore typing updates entirely. Other types repaint only the
            // header strip, and only while this screen is on display.
            if (conversationType != 200) {
                if (newText == null || newText.length() == 0) {
                    updateTitle();
                } else {
                    title = newText + " is typing";
                }
                if (ChatCanvas.currentScreen.equals(this)) {
                    ChatCanvas.getInstance().repaint(0, 0, ChatCanvas.screenWidth, ChatCanvas.headerHeight);
                }
            }
        } catch (Exception err) {
            ErrorLog.logError(err.toString(), "IMConversation.setTypingInfo()");
        }
    }

    public void advertUpdated() {
        try {
            if (advert != null && advert.getImage() != null) {
                // A new image item is made only when none exists or the advert name has changed;
                // otherwise just its image is refreshed. It is linked below the write action in
                // the previous/next chain.
                if (advertItem == null || !advert.name.equals(advertItem.name)) {
                    advertItem = new ImageItem(advert.name, advert.alignment, advert.width, advert.itemHeight, advert.padding, advert.child);
                    advertItem.top = writeAction.top + writeAction.itemHeight + 1;
                    advertItem.next = writeAction;
                    writeAction.previous = advertItem;
                }
                advertItem.setImage(advert.getImage());
            } else {
                // With no advert or no loaded image, the item is dropped and the write action is
                // again the lowest link.
                advertItem = null;
                writeAction.previous = null;
            }
            adjustHeightAndY();
            if (ChatCanvas.currentScreen.equals(this)) {
                ChatCanvas.getInstance().repaint();
            }
        } catch (Exception err) {
            ErrorLog.logError(err.toString(), "IMConversation.advertUpdated()");
        }
    }
}
