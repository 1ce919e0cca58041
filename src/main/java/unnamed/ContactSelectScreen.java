/*
 * Builds a contact-picking screen whose item list is rebuilt on every command. The screen lets the
 * user remove contacts held by a ContactPickerItem, type in a new one, or pick one from the
 * phone's address book. Address-book entries are read on a background thread into a static cache
 * shared by all instances. Until that cache exists, the contacts page shows a wait message; when
 * loading ends, the thread issues the "contacts" command again to rebuild the page. Each listed
 * entry carries a command string such as "contact_3", whose number is the entry's position in the
 * cache, and handleCommand parses it back to act on that entry.
 */
package unnamed;

import com.tortenor.mobile.TortenorMIDlet;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.pim.Contact;
import javax.microedition.pim.ContactList;
import javax.microedition.pim.PIM;
import javax.microedition.pim.PIMException;

public class ContactSelectScreen extends Screen implements Runnable {
    /**
     * Address-book contacts kept in ascending lower-case name order. Null means they have not been
     * read yet; once set, even to a partial list after an error, this class does not start loading
     * again.
     */
    private static Vector storedContacts;
    private final ContactPickerItem contactHandler;
    public final Screen parentScreen;
    /**
     * Items shown on this screen, served through getItemCount and getItem; every command empties
     * and refills it.
     */
    private Vector items2;

    public ContactSelectScreen(String text, ContactPickerItem handler, Screen home) {
        super(text, "contactselection", "Select contact", true, null, null, true);
        this.contactHandler = handler;
        this.parentScreen = home;
        this.items2 = new Vector();
        this.action = new ActionItem(this.parentScreen.title, "back");
    }

    /**
     * Dispatches on the request path. The list is cleared first, so each branch only appends what
     * its page shows. Branches that call goBack switch to the parent screen. At the end the screen
     * is laid out again, and repainted only if it is the one on display.
     */
    public void handleCommand(PageRequest command) {
        String cmd = command.path;
        boolean doRefresh = true;
        this.clearItems();
        if (cmd.equals("back")) {
            this.goBack();
        } else if (cmd.equals("contacts")) {
            // A null cache means the address book has not been read, so reading is handed to run()
            // on a new thread rather than done on the calling thread.
            if (storedContacts == null) {
                try {
                    (new Thread(this)).start();
                } catch (IllegalThreadStateException e) {
                }

                // This message stays until the loader thread finishes and calls
                // handleCommand("contacts") again with the cache set.
                this.items2.addElement(new LabelItem("Please wait...\n\nYour contacts are being loaded from your phone."));
            } else {
                PhoneContact i;
                // Removal section: one action per contact held by the handler, each with command
                // "remcontact_selector<n>", where n is its position in the handler.
                if (this.contactHandler.getContactCount() > 0) {
                    this.items2.addElement(new LabelItem("Remove a Contact", true, 1));

                    for(int n = 0; n < this.contactHandler.getContactCount(); ++n) {
                        i = this.contactHandler.getContact(n);
                        this.items2.addElement(new ActionItem(i.name, 8, null, (new StringBuffer()).append("remcontact_selector").append(n).toString(), 1, false));
                    }

                    // With c held contacts, this section is a label, c actions and this button, so
                    // c+2 items; filter relies on these counts.
                    this.items2.addElement(new ContactButton(false));
                }

                this.items2.addElement(new LabelItem("Add a Contact", true, 1));
                this.items2.addElement(new ActionItem("New contact", 4, null, "contactmanual", 1, false));
                this.items2.addElement(new ContactButton(false));
                if (storedContacts != null && storedContacts.size() > 0) {
                    this.items2.addElement(new LabelItem("Stored contacts", true, 4));
                    // The search field appears only when more than 10 contacts are stored, and it
                    // registers this screen as its listener.
                    if (storedContacts.size() > 10) {
                        ActionItem2 input = new ActionItem2("search", "Search", "", 10, 0, 0);
                        input.setListener(this);
                        this.items2.addElement(input);
                    }

                    // A null filter lists every stored contact.
                    this.populateContacts(null);
                } else {
                    this.items2.addElement(new LabelItem("Contacts Unavailable", true, 4));
                    this.items2.addElement(new LabelItem("You have no stored contacts or Scoreline is unable to view them."));
                }
            }
        } else if (cmd.startsWith("contact_")) {
            // parseIndex yields 0 when the suffix is not a number, so such a command selects the
            // first stored contact.
            int index = parseIndex(cmd, "contact_".length());
            PhoneContact i = index > -1 && index < storedContacts.size() ? (PhoneContact)storedContacts.elementAt(index) : null;
            // A contact with several numbers gets a chooser whose commands carry both the cache
            // position and the number position; for example, contact 3's second number is
            // "contactno_3.1".
            if (i != null && i.numbers.length > 1) {
                this.items2.addElement(new LabelItem(i.name));
                this.items2.addElement(new LabelItem("Select the number to send to.", true, 4));
                int numberCount = i.numbers.length;

                for(int n = 0; n < numberCount; ++n) {
                    this.items2.addElement(new ActionItem(i.numbers[n], (new StringBuffer()).append("contactno_").append(index).append('.').append(n).toString()));
                }
            } else {
                // A single-number contact already has numberIndex 0 from its constructor, so it is
                // added as it is.
                if (i != null) {
                    this.contactHandler.addContact(i);
                }

                this.goBack();
            }
        } else if (cmd.startsWith("contactno_")) {
            PhoneContact i = null;

            try {
                // Split "contactno_3.1" at the dot: 3 picks the cached contact and 1 becomes its
                // numberIndex, set on the shared cached object itself. Any parse or range failure
                // is swallowed and nothing is added, but the screen still returns.
                int pos = cmd.indexOf('.');
                if (pos > -1) {
                    int index = Integer.parseInt(cmd.substring("contactno_".length(), pos));
                    i = (PhoneContact)storedContacts.elementAt(index);
                    i.numberIndex = Integer.parseInt(cmd.substring(pos + 1));
                    this.contactHandler.addContact(i);
                }
            } catch (Exception e) {
            }

            this.goBack();
        } else if (cmd.equals("contactmanual")) {
            // The field names "to" and "number" are what the contactstore branch looks for among
            // the submitted params.
            this.items2.addElement(new ActionItem2("to", "Name", "", 20, 1, 0));
            this.items2.addElement(new ActionItem2("number", "Number", "", 20, 1, 2));
            this.items2.addElement(new ActionItem("Add", 4, null, "contactstore", 4, true));
        } else if (cmd.equals("contactstore")) {
            ActionItem2 input = null;
            ActionItem2 delivery = null;
            boolean store = false;

            int i;
            // Pick the submitted fields out of the params by item type: type 7 items are text
            // inputs matched by name, and a type 8 checkbox named "remember" decides whether the
            // entry is also cached.
            for(int n = 0; n < command.params.length; ++n) {
                PageItem item = command.params[n];
                if (item.type == 7) {
                    if (((ActionItem2)item).name.equals("to")) {
                        input = (ActionItem2)command.params[n];
                    } else if (((ActionItem2)item).name.equals("number")) {
                        delivery = (ActionItem2)command.params[n];
                    }
                } else if (item.type == 8 && ((CheckBox)item).name.equals("remember")) {
                    store = ((CheckBox)item).checked;
                }
            }

            if (store) {
                // Insert into the sorted cache before the first entry whose lower-case name is not
                // smaller. i starts at 1 so the loop runs, and the loop stops once an insertion
                // leaves it zero or negative. For example, with a cache of "anna", "carl" and
                // input "Bob", "bob" against "anna" is positive and against "carl" negative, so
                // Bob goes at position 1. If no entry is larger, i stays positive and the contact
                // is appended.
                i = 1;
                PhoneContact contact = new PhoneContact(input.getText(), delivery.getText());

                for(int n = 0; n < storedContacts.size() && i > 0; ++n) {
                    i = input.getText().toLowerCase().compareTo(((PhoneContact)storedContacts.elementAt(n)).lowerName);
                    if (i <= 0) {
                        storedContacts.insertElementAt(contact, n);
                    }
                }

                if (i > 0) {
                    storedContacts.addElement(contact);
                }
            }

            // No relayout here, because goBack switches to the parent screen.
            doRefresh = false;
            // The handler receives its own PhoneContact, a separate object from the one put into
            // the cache.
            this.contactHandler.addContact(new PhoneContact(input.getText(), delivery.getText()));
            this.goBack();
        } else if (cmd.startsWith("remcontact_selector")) {
            // n is the handler position encoded when the removal list was built.
            int index = Integer.parseInt(cmd.substring("remcontact_selector".length()));
            this.contactHandler.removeContact(index);
            this.goBack();
        }

        if (doRefresh) {
            this.layout(true);
            if (ChatCanvas.currentScreen == this) {
                ChatCanvas.refresh();
            }
        }

    }

    public void filter(String query) {
        // Keep only the fixed rows above the stored-contact entries. With c>0 held contacts these
        // are a label, c removals, a button, the add label, the new-contact action, a button, the
        // stored label and the search field, which makes c+7; with none, the last five remain. For
        // example, 2 held contacts keep 9 items. The count includes the search field, which exists
        // only when more than 10 contacts are stored.
        int startLength = this.contactHandler.getContactCount() > 0 ? this.contactHandler.getContactCount() + 7 : 5;
        this.items2.setSize(startLength);
        this.populateContacts(query);
        // If populateContacts appended nothing, nothing matched.
        if (this.items2.size() == startLength) {
            this.items2.addElement(new LabelItem("No contacts match this search."));
        }

        this.layout(true);
        if (ChatCanvas.currentScreen == this) {
            ChatCanvas.getInstance().repaint();
        }
    }

    public int getItemCount() {
        return this.items2.size();
    }

    public PageItem getItem(int index) {
        // An out-of-range index gives null rather than an exception.
        return index > -1 && index < this.items2.size() ? (PageItem)this.items2.elementAt(index) : null;
    }

    private void goBack() {
        TortenorMIDlet.showPage(this.parentScreen);
    }

    private static int parseIndex(String text, int textIndex) {
        int index = 0;

        try {
            index = Integer.parseInt(text.substring(textIndex));
        } catch (Exception e) {
        }

        return index;
    }

    /**
     * Drops the selection and scrolls to the top so a rebuilt page does not point at removed
     * items; items2 is checked for null before it is emptied.
     */
    private void clearItems() {
        this.selectedItem = null;
        if (this.items2 != null) {
            this.items2.removeAllElements();
        }

        this.scrollY = 0;
    }

    /**
     * Matches the filter case-insensitively as a substring of lowerName; a null or empty filter
     * matches all entries. Each command keeps the cache index n, not the position in the filtered
     * list, so "contact_<n>" still resolves to the right entry after filtering.
     */
    private void populateContacts(String filter) {
        if (filter != null) {
            filter = filter.toLowerCase();
        }

        for(int n = 0; n < storedContacts.size(); ++n) {
            PhoneContact i = (PhoneContact)storedContacts.elementAt(n);
            if (filter == null || filter.length() == 0 || i.lowerName.indexOf(filter) > -1) {
                this.items2.addElement(new ActionItem(i.name, (new StringBuffer()).append("contact_").append(n).toString()));
            }
        }

    }

    /**
     * Entry point of the loader thread started by handleCommand.
     */
    public void run() {
        this.loadContacts();
    }

    /**
     * Reads every phone contact list read-only. Lists that lack formatted-name or telephone
     * support are skipped, as are contacts with no name or no number. Other per-list errors are
     * printed and that list is skipped. A SecurityException is rethrown to the outer handler,
     * which shows the permission page. Each opened list is closed in finally.
     */
    private void loadContacts() throws SecurityException {
        Vector loaded = new Vector();

        try {
            PIM pim = PIM.getInstance();
            String[] lists = pim.listPIMLists(PIM.CONTACT_LIST);
            if (lists.length != 0) {
                for(int i = 0; i < lists.length; ++i) {
                    ContactList contactList = null;

                    try {
                        contactList = (ContactList)pim.openPIMList(PIM.CONTACT_LIST, PIM.READ_ONLY, lists[i]);
                        if (contactList.isSupportedField(Contact.FORMATTED_NAME) && contactList.isSupportedField(Contact.TEL)) {
                            Enumeration en = contactList.items();
                            Vector contacts = new Vector();

                            while(en.hasMoreElements()) {
                                Contact contact = (Contact)en.nextElement();
                                int numberCount = contact.countValues(Contact.TEL);
                                int nameCount = contact.countValues(Contact.FORMATTED_NAME);
                                if (numberCount > 0 && nameCount > 0) {
                                    String name = contact.getString(Contact.FORMATTED_NAME, 0);
                                    String[] numbers = new String[numberCount];

                                    for(int j = 0; j < numberCount; ++j) {
                                        String mobile = contact.getString(Contact.TEL, j);
                                        // Numbers carrying attribute ATTR_MOBILE are moved to the front
                                        if (contactList.isSupportedAttribute(Contact.TEL, Contact.ATTR_MOBILE) && (contact.getAttributes(Contact.TEL, j) & Contact.ATTR_MOBILE) != 0) {
                                            // Shift the earlier numbers right by one slot and put
                                            // the mobile number first, so [home] followed by a
                                            // mobile becomes [mobile, home]. With several mobiles,
                                            // the last one read ends up first.
                                            for(int k = j; k > 0; --k) {
                                                numbers[k] = numbers[k - 1];
                                            }

                                            numbers[0] = mobile;
                                        } else {
                                            numbers[j] = mobile;
                                        }
                                    }

                                    addStoredContact(loaded, name, numbers, -1);
                                }
                            }
                        }
                    } catch (SecurityException e) {
                        throw e;
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        if (contactList != null) {
                            contactList.close();
                        }

                    }
                }
            }

            // The cache is set before "contacts" runs again so that call takes the loaded branch
            // instead of starting another loader.
            storedContacts = loaded;
            this.handleCommand(new PageRequest(this.type, "contacts"));
        } catch (PIMException e) {
            // The cache is set even on failure, so later visits list whatever was read instead of
            // starting a new loader.
            storedContacts = loaded;
            e.printStackTrace();
            this.clearItems();
            this.items2.addElement(new LabelItem("Error loading contacts"));
            this.items2.addElement(new LabelItem(e.getMessage()));
            this.layout(true);
        } catch (SecurityException secex) {
            storedContacts = loaded;
            this.clearItems();
            this.items2.addElement(new LabelItem("Permission Required", true, 4));
            this.items2.addElement(new LabelItem("The application needs permission to display your contacts. Please check in the application manager or when you are asked that permission is granted."));
            this.layout(true);
        }

        // Repaint once for whichever outcome, if this screen is on display.
        if (ChatCanvas.currentScreen == this) {
            ChatCanvas.refresh();
        }

    }

    /**
     * Keeps the list ascending by lowerName. It scans from the end for the last entry whose name
     * is not greater and inserts just after it; if no such entry exists, the contact goes first. A
     * contact is dropped when the last stored entry with the same lower-case name has the same
     * single number. For example, "amy", "dan" plus "Bob": "dan" compares greater and "amy"
     * smaller, so Bob lands at position 1. The type argument is stored as sendIndex.
     */
    private static void addStoredContact(Vector list, String name, String[] numbers, int type) {
        PhoneContact contact = new PhoneContact(name, numbers);
        contact.sendIndex = type;
        int count = list.size();
        if (count == 0) {
            list.addElement(contact);
        } else {
            int cmp = 0;
            name = name.toLowerCase();

            for(int n = count - 1; cmp == 0 && n > -1; --n) {
                PhoneContact stored = (PhoneContact)list.elementAt(n);
                int result = contact.lowerName.compareTo(stored.lowerName);
                if (result == 0 && numbers.length == 1 && stored.numbers.length == 1 && numbers[0].equals(stored.numbers[0])) {
                    cmp = 1;
                } else if (result > -1) {
                    list.insertElementAt(contact, n + 1);
                    cmp = 1;
                }
            }

            if (cmp == 0) {
                list.insertElementAt(contact, 0);
            }
        }

    }
}
