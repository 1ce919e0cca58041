/*
 * Central static hub for the chat and text-messaging screens. It turns pages pushed by the server
 * into changes to contacts, conversations, mailboxes and stored messages, builds the local chat
 * pages (names starting '@') and text pages (names starting '#'), and sends any other page request
 * on to the server. All state lives in static fields shared by the UI thread, the worker thread
 * started through startWorker, and the caller of handlePageUpdate; pages that must be redrawn are
 * re-requested or flagged through markPageForReload. runConnection queues the login, opens the
 * socket and starts the SocketReader and SocketWriter threads, and close tears these down and
 * marks conversations and contacts as lost. The single instance also handles commands from the
 * chat compose box, the camera viewfinder and the capture preview, so typed chat text goes to the
 * server and captured or browsed pictures go into the message being composed.
 */
package unnamed;

import com.tortenor.mobile.TortenorMIDlet;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

/**
 * Implements CommandListener for the compose box, camera canvas and capture form, and Runnable as
 * the connection worker; apart from that single instance and the capture method, every member is
 * static and the class acts as shared module state.
 */
public class MessagingManager implements CommandListener, Runnable {
    /**
     * Scheme and host of the chat socket, built once in the static initializer from the RMA-server
     * application property with any ':port' suffix removed; setServerPort appends a port to it to
     * form serverAddress.
     */
    private static final String socketPrefix;
    
    private static final PageRequest rootRequest = new PageRequest("root", "1");

    /**
     * Full connection string handed to Connector.open in runConnection; it stays null until
     * setServerPort gets a non-empty port, and while it is null a connection pass makes no attempt
     * to connect.
     */
    public static String serverAddress;

    /**
     * Set to true by updateLogin whenever loginWanted holds; nothing in this class sets it back to
     * false.
     */
    public static boolean loginRequested = false;
    /**
     * True while runConnection is running: it is set on entry and cleared only after the retry
     * loop exits.
     */
    public static boolean workerRunning = false;
    /**
     * True from the moment runConnection opens the socket until close or a failed pass clears it;
     * it ends the retry loop, decides whether updateLogin syncs at once or starts a login, and
     * selects which layout getContactsList builds.
     */
    public static boolean connected = false;

    /**
     * When true, an IOException during a connection pass makes runConnection wait 15 seconds and
     * retry with the 'reconnect' action instead of stopping and showing an error.
     */
    public static boolean autoRetry = false;

    /**
     * Bit set behind the header indicators; only bits 1 and 2 are changed, through setStatusFlag,
     * and close clears both.
     */
    public static int statusFlags = 0;

    /**
     * Page name of the chat request that carries the login fields at the start of each connection
     * pass; it starts as 'login', is replaced by whatever startWorker receives, and becomes
     * 'reconnect' after a failed pass with autoRetry on.
     */
    private static String pendingAction = "login";
    /**
     * Extra request sent right after the login and sync on every pass of the connection loop;
     * cleared when the loop ends.
     */
    private static PageRequest pendingRequest;
    /**
     * Becomes true the first time updateLogin is called with open set and is never cleared here;
     * while true each connection pass also requests a text sync, and getFoldersPage shows folders
     * instead of the sign-up prompt.
     */
    private static boolean loginWanted = false;

    /**
     * Created first in the static initializer because the compose box listener and the worker
     * thread both need it.
     */
    private static MessagingManager instance;
    /**
     * Connection shared by the reader and writer streams; runConnection opens it only when it is
     * null, and close closes and clears it.
     */
    private static SocketConnection socket;
    private static SocketReader reader;
    private static SocketWriter writer;
    private static Thread workerThread;

    // Instant messaging globals.
    public static final PageRequest contactsRequest = new PageRequest("chat", "@contacts");
    /**
     * Back action pointing at the online contacts page, set on the offline contacts and chatroom
     * pages.
     */
    public static final ActionItem contactsItem = new ActionItem(null, "@contacts");
    /**
     * When true and no picture is attached, composeMessagePage adds a 'Send as' choice whose
     * selected value becomes the message flags.
     */
    public static boolean prioritySupported = false;
    /**
     * Back action to the folder list, used by folder, compose and new-folder pages.
     */
    private static final ActionItem foldersLink = new ActionItem(null, "#folders");
    
    /**
     * Chat channel definition; its menu links to the online contacts page and to page '1'.
     */
    public static Channel chatPlace;
    public static ChatConversation currentConversation;

    /**
     * Every open ChatConversation; findConversation matches displayId, getConversation matches
     * displayId or conversationId, and close and account updates walk it to post system messages.
     */
    private static Vector conversations = new Vector();
    /**
     * Shared text entry for chat messages, at most 255 characters; its OK and Cancel commands are
     * attached in the static initializer and handled in commandAction.
     */
    private static TextBox composeBox = new TextBox("Write", "", 255, TextField.ANY);

    /**
     * Back-navigation stack of chat page requests kept by completePageCreation; conversation pages
     * are kept out of it.
     */
    public static Stack chatHistory = new Stack();
    /**
     * Integer ids of chat accounts currently logged in, held without duplicates by
     * changeChatAccountStatus; getContactsList uses its size to tell 'connected, nobody online'
     * from 'not connected'.
     */
    private static Vector connectedAccounts = new Vector();
    
    // Text messaging globals.
    public static Channel textPlace;
    /**
     * Text message being composed, shared by the compose, browse, attach, camera and send pages;
     * parts[0] holds the text and parts[1] the picture, and it is set to null once handed to the
     * server.
     */
    private static Message composeMessage;
    /**
     * Timestamp sent as the 'from' value of each text sync request; an empty string is sent while
     * it is null.
     */
    public static String syncFrom;
    /**
     * Back-navigation stack of text page requests kept by completePageCreation.
     */
    public static Stack textHistory = new Stack();
    
    /**
     * Viewfinder control taken from player in showCamera; it is cleared whenever the player is
     * closed, so showCamera fetches a new one each time.
     */
    public static VideoControl videoControl;
    /**
     * Viewfinder canvas; commandAction tells camera commands apart by comparing the displayable
     * with it, and capture reads its width to size the preview.
     */
    private static Canvas cameraCanvas;
    /**
     * Camera commands (Capture, Exit) and preview commands (Retry, Ok); commandAction matches them
     * by identity, so these exact instances must be the ones added to the screens.
     */
    private static Command captureCommand = new Command("Capture", Command.SCREEN, 0);
    private static Command exitCommand = new Command("Exit", Command.SCREEN, 1);
    private static Command retryCommand = new Command("Retry", Command.SCREEN, 2);
    private static Command acceptCommand = new Command("Ok", Command.SCREEN, 1);
    /**
     * Camera player, created on demand by showCamera and closed and nulled after a capture, on a
     * capture error, and on exit.
     */
    private static Player player;
    /**
     * Preview form shown after a snapshot; commandAction recognises it by identity and it is
     * cleared when the picture is accepted.
     */
    private static Form captureForm;

    static {
        instance = new MessagingManager();
        
        // Marks the service as ready and applies any sync timestamp the MIDlet already holds, so
        // the first sync request uses it.
        TortenorMIDlet.serviceReady = true;
        if (TortenorMIDlet.pendingTime != null) {
            setSyncFrom(TortenorMIDlet.pendingTime);
        }

        // The compose box needs the instance as listener, which is why the instance is created
        // before this point.
        composeBox.addCommand(TortenorMIDlet.okCommand);
        composeBox.addCommand(TortenorMIDlet.cancelCommand);
        composeBox.setCommandListener(instance);
        
        // Chat menu: online contacts and the account page '1'.
        ActionItem[] chatMenu = new ActionItem[2];
        chatMenu[0] = new ActionItem("Online Contacts", 0, null, "@contacts", 1, false);
        chatMenu[1] = new ActionItem("Accounts", 0, null, "1", 1, false);

        // The chat channel gets the menu built just above.
        chatPlace = new Channel("chat", "Zephyr", null, 3381759L, 1, false, null, chatMenu);
        
        // Text menu: the folder list and the settings page '1'.
        ActionItem[] textMenu = new ActionItem[2];
        textMenu[0] = new ActionItem("Folders", 0, null, "#folders", 1, false);
        textMenu[1] = new ActionItem("Messaging Settings", 0, null, "1", 1, false);
        
        // Unlike the chat channel, the text channel is given '#folders' as its seventh constructor
        // argument.
        textPlace = new Channel("text", "Text Messages", null, 3381759L, 1, false, "#folders", textMenu);
        
        String server = TortenorMIDlet.instance.getAppProperty("RMA-server");
        if (server != null && server.indexOf(':') > -1) {
            server = server.substring(0, server.indexOf(':'));
        }

        socketPrefix = "ssl://" +  server;
    }

    public static void setServerPort(String port) {
        if (port != null && port.length() > 0) {
            serverAddress = socketPrefix + ':' + port;
        }
    }
    
    /**
     * Applies a page pushed by the server to local state. The screen type picks the chat or text
     * branch, and the page name picks the kind of update; in the chat branch any other name must
     * be a numeric conversation id. Any exception is logged and the rest of that update is
     * dropped.
     */
    public static void handlePageUpdate(Screen screen) {
        try {
            String type = screen.type;
            String pageName = screen.name;
            
            // Chat messages.
            if (screen.type.equals("chat")) {
                // Merges a contact list: unknown contacts are added, known ones get their state
                // and title copied, open conversations holding them are told, and afterwards the
                // contacts, offline or chatroom pages are reloaded depending on which states were
                // seen.
                if (pageName.equals("updateContacts")) {
                    // Update online contacts.
                    int c = 0;
                    int count = screen.getItemCount();
                    Contact2 contact, match;
                    PageItem item;
                    boolean setStatus, setRoom;
                    ChatConversation chat;
                    boolean contactsOnline = false;
                    boolean roomsUpdated = false;
                    boolean away = false;

                    for (c = 0; c < count; c++) {
                        item = screen.getItem(c);
                        if (item == null) { continue; }

                        // Only type 13 items, cast to Contact2, are handled; any other item type
                        // in this update is skipped.
                        switch (item.type) {
                            case 13:
                                contact = (Contact2)item;
                                match = Contact2.find(contact);
                                if (match == null) {
                                    // Unknown contact.
                                    Contact2.add(contact);
                                } else {
                                    // Already known. See what's changed.
                                    setStatus = match.state != contact.state;
                                    // A title change renames the stored contact and updates the
                                    // title of every conversation holding it.
                                    setRoom = !contact.title.equals(match.title);

                                    if (setStatus) {
                                        // On a state change the old state is counted too, so the
                                        // page the contact leaves is reloaded as well as the one
                                        // it joins. Example: going from state 20 to any state
                                        // other than 40 reloads both '@offlinecontacts' and
                                        // '@contacts'.
                                        if (match.state == 40) {
                                            roomsUpdated = true;
                                        } else if (match.state == 20) {
                                            away = true;
                                        } else {
                                            contactsOnline = true;
                                        }

                                        match.setStateAndText(contact.state, contact.text);
                                    }

                                    if (setRoom) {
                                        match.rename(contact.title);
                                    }
                                    
                                    if (setStatus || setRoom) {
                                       // Update any conversations that are open.
                                       for (int n = 0; n < conversations.size(); n++) {
                                           chat = (ChatConversation)conversations.elementAt(n);

                                           if (chat.hasContact(match)) {
                                               if (setStatus) {
                                                   chat.contactStatusChanged(match);
                                               }

                                               if (setRoom) {
                                                   chat.updateTitle();
                                               }

                                               // Redraws only when this conversation's tab is the
                                               // page stack on screen; other tabs pick up the
                                               // change when next shown.
                                               if (chat.tab.equals(PageStack.current())) { refreshChat(); }
                                           }
                                       }
                                    }

                                }

                                // The incoming state is counted for every contact, new or known,
                                // so even an unchanged contact reloads the page that lists it.
                                if (contact.state == 40) {
                                    roomsUpdated = true;
                                } else if (contact.state == 20) {
                                    away = true;
                                } else {
                                    contactsOnline = true;
                                }

                                break;
                        }
                    }

                    if (contactsOnline) {
                        markPageForReload(-1, "@contacts");
                    }

                    if (away) {
                        markPageForReload(-1, "@offlinecontacts");
                    }

                    if (roomsUpdated) {
                        markPageForReload(-1, "@chatrooms");
                    }
                } else if (pageName.equals("updateAccount")) {
                    // Set login and available status for chat accounts.
                    int accountId = -1;
                    try {
                        // screen.title carries the account id and headerVisible whether it is now
                        // logged in; an unparseable id leaves -1.
                        accountId = Integer.parseInt(screen.title);
                    } catch (NumberFormatException nfe) {}

                    // Login: the account joins connectedAccounts, conversations on it that still
                    // have contacts reopen for input and get the subtitle as a system line, and a
                    // non-empty subtitle raises a notice linking to the chatrooms page for account
                    // 200 or the contacts page otherwise.
                    if (screen.headerVisible) {
                        changeChatAccountStatus(accountId, true);
                        // Update any open conversations.
                        ChatConversation chat;
                        for (int i = 0; i < conversations.size(); i++) {
                            chat = (ChatConversation)conversations.elementAt(i);
                            if (chat.conversationType == accountId && chat.getContactCount() > 0) {
                                chat.noContacts = false;
                                chat.addMessage(new TextMessage("system", screen.subtitle, null, true));
                                if (chat.tab.equals(PageStack.current())) { refreshChat(); }
                            }
                        }

                        if (screen.subtitle != null && screen.subtitle.length() > 0) {
                            PageRequest accountRequest;

                            if (accountId == 200) {
                                accountRequest = new PageRequest("chat", "@chatrooms");
                            } else {
                                accountRequest = contactsRequest;
                            }
                            ChatCanvas.showMessage(screen.subtitle, accountRequest, true);
                        }
                    } else {
                        // Logout: the account leaves connectedAccounts at once, but its
                        // conversations are closed for input, its contacts removed and the contact
                        // pages reloaded only when a non-empty subtitle comes with the update.
                        changeChatAccountStatus(accountId, false);
                        
                        if (screen.subtitle != null && screen.subtitle.length() > 0) {
                            // Update any open conversations.
                            ChatConversation chat;
                            for (int i = 0; i < conversations.size(); i++) {
                                chat = (ChatConversation)conversations.elementAt(i);
                                if (chat.conversationType == accountId) {
                                    chat.noContacts = true;
                                    chat.addMessage(new TextMessage("system", screen.subtitle, null, true));
                                    if (chat.tab.equals(PageStack.current())) { refreshChat(); }
                                }
                            }

                            // clear contacts list                            
                            Vector contacts = Contact2.getInstances();
                            Contact2 contact;
                            // Walks from the end so each removeElementAt leaves the entries still
                            // to be visited in place.
                            for (int i = contacts.size()  - 1; i > -1; i--) {
                                contact = (Contact2)contacts.elementAt(i);
                                if (contact.accountId == accountId) {
                                    contacts.removeElementAt(i);
                                }                                
                            }

                            // Update any visible, open contacts lists (clear).
                            markPageForReload(-1, "@contacts");
                            markPageForReload(-1, "@offlinecontacts");
                            ChatCanvas.showPopup(screen.subtitle, null);
                        }
                    }
                } else if (pageName.equals("alert")) {
                    // Show an alert popup.
                    if (screen.title != null) {
                        ChatCanvas.showPopup(screen.title, null);
                    }
                } else if (pageName.equals("ad")) {
                    // Set the global ad image.
                    System.out.println("Showing ad ...");
                    // The first item, if an ImageItem, becomes the advert shared by all
                    // conversations; a BinaryRecord second item supplies its bytes directly. The
                    // advert is then queued for image loading. Without an ImageItem first the
                    // advert is cleared, and in both cases every open conversation is told.
                    if (screen.getItemCount() > 0 && screen.getItem(0) instanceof ImageItem) {
                        ChatConversation.advert = (ImageItem)screen.getItem(0);

                        if (screen.getItemCount() > 1 && screen.getItem(1) instanceof BinaryRecord) {
                            byte[] image = ((BinaryRecord)screen.getItem(1)).data;
                            ChatConversation.advert.setImage(Image.createImage(image, 0, image.length));
                        }
                        
                        ImageLoader.enqueue(ChatConversation.advert);
                        ImageLoader.wakeUp();
                        
                    } else if (ChatConversation.advert != null) {
                        ChatConversation.advert = null;
                    }
                    
                    updateAdverts();
                } else {
                    // Individual conversation. Check if it's typing info and if not, whether it's new.
                    int convoId = 0;
                    boolean exists = false;
                    try {
                        // A name that does not parse as an integer is ignored, since exists stays
                        // false.
                        convoId = Integer.parseInt(pageName);
                        exists = true;
                    } catch (NumberFormatException nfe) {}
                    
                    if (exists) {
                        ChatConversation conversation = findConversation(convoId);
                        ChatConversation newConversation;
                        // Typing info: headerVisible true shows the subtitle as the typing text
                        // and false clears it; typing info for a conversation not in the list is
                        // dropped.
                        if (screen.title.equals("typing")) {
                            // Typing info.
                            if (conversation != null) {
                                conversation.setTypingInfo(screen.headerVisible ? screen.subtitle : null);
                            }                            
                        } else {
                            Contact2 contact;
                            PageItem item;
                            boolean notifyOfMessage = false;
                            String sender = "";

                            if (conversation != null) {
                                // For a known conversation the subtitle carries its display id and
                                // headerVisible its invite permission; a changed permission marks
                                // the tab's page for regeneration.
                                if (screen.subtitle != null && screen.subtitle.length() > 0) {
                                    // Update the id of this tab (if necessary).
                                    try {
                                        conversation.displayId = Integer.parseInt(screen.subtitle);
                                        
                                        if (conversation.inviteEnabled != screen.headerVisible) {
                                            conversation.inviteEnabled = screen.headerVisible;
                                            
                                            // Clear the tab ready to be regenerated.
                                            markPageForReload(conversation.tab.kind, null);
                                        }
                                    } catch (NumberFormatException nfe) {
                                        nfe.printStackTrace();
                                    }
                                }

                                for (int i = 0; i < screen.getItemCount(); i++) {
                                    item = screen.getItem(i);

                                     // Type 13 contacts with state 20 leave the conversation and
                                     // others join; type 14 items are cast to TextMessage, added
                                     // and mark the update for a notice; any other item is added
                                     // as it is.
                                     switch (item.type) {                                      
                                        case 13:
                                            contact = (Contact2)item;
                                            if (contact.state == 20) {
                                                conversation.removeContact(contact);
                                            } else {
                                                conversation.addContact(contact);
                                            }
                                            break;
                                        case 14:
                                            TextMessage textMessage = (TextMessage)item;
                                            sender = " from " + textMessage.sender;
                                            conversation.addMessage(textMessage);
                                            notifyOfMessage = true;
                                            break;
                                        default:
                                            conversation.addMessage(item);
                                            break;
                                     }
                                 }

                                // Notify that there's new activity if it isn't being viewed.
                                if (notifyOfMessage) {
                                    // The notice is raised unless this tab is on screen and
                                    // showing the conversation itself, so someone looking at its
                                    // contacts or invite page is still alerted.
                                    if (!conversation.tab.equals(PageStack.current())
                                            || !conversation.tab.page.equals(conversation)) {
                                        PageRequest conversationRequest = new PageRequest("chat",
                                                "@con_" + conversation.displayId, null);
                                        
                                        ChatCanvas.showMessage("Instant message" + sender + ". Push right to view.",
                                                conversationRequest, true);                                        
                                    }
                                }

                                if (conversation.tab.equals(PageStack.current())) {
                                    // Update chat.                                            
                                    refreshChat();
                                }
                            } else {
                                // Unknown conversation: the first contact creates it on that
                                // contact's account. If a message came first, a placeholder on
                                // account 0 was created and the server was asked for the contacts;
                                // a later contact then replaces it, carrying over only the item at
                                // index getMessageCount() - 1.
                                newConversation = null;
                                Contact2 match;
                                boolean validInvite = screen.headerVisible;

                                for (int i = 0; i < screen.getItemCount(); i++) {
                                    item = screen.getItem(i);

                                    switch (item.type) {
                                        case 13:
                                            // Contact reference. Find the real instance if possible.
                                            match = Contact2.find((Contact2)item);
                                            contact = match == null ? (Contact2)item : match;

                                            if (newConversation == null) {
                                                newConversation = new ChatConversation(convoId, contact.accountId, validInvite);
                                            } else if (newConversation.conversationType == 0) {
                                                ChatConversation replacement = new ChatConversation(convoId, contact.accountId, validInvite);
                                                if (newConversation.getMessageCount() > 0) {
                                                    replacement.addMessage(newConversation.getItem(newConversation.getMessageCount() - 1));
                                                }
                                                newConversation = replacement;
                                            }
                                            newConversation.addContact(contact);
                                            break;
                                        case 14:                                            
                                            if (newConversation == null) {
                                                // No contact specified. Create a conversation instance and
                                                // request the contact list from the server.
                                                newConversation = new ChatConversation(convoId, 0, false);
                                                // The (byte) 4 request names the conversation id so
                                                // the server sends back who is in it.
                                                SocketWriter.send(
                                                        new PageRequest((byte) 4, "chat", Integer.toString(convoId)));
                                            }

                                            TextMessage m = (TextMessage)item;
                                            sender = " from " + m.sender;
                                            newConversation.addMessage(m);
                                            break;
                                        default:
                                            break;
                                    }
                                }

                                // The new conversation is registered and announced with a link to
                                // '@con_' plus its display id, which getChatPage resolves through
                                // getConversation.
                                conversations.addElement(newConversation);
                                PageRequest cmd = new PageRequest("chat", "@con_" + newConversation.displayId, null);
                                ChatCanvas.showMessage("Instant message" + sender + ". Push direction pad right to view now.",
                                        cmd, true);
                            }
                        }
                    }    
                }
            } else if (screen.type.equals("text")) {
                // Each type 15 item is a Message: it is stored in 'other_messages' (after
                // trimRecords on that store with a limit argument of 20 for box 1 or 3 messages)
                // and then filed in its mailbox if that mailbox is known.
                if (pageName.equals("newmessage")) {
                    int count = screen.getItemCount();
                    PageItem i;
                    int unreadCount = 0;
                    int sentCount = 0;
                    Message m;
                    Mailbox inbox;
                    for (int n = 0; n < count; n++) {
                        i = screen.getItem(n);
                        // new messages section.
                        if(i.type == 15){
                            m = (Message)i;
                            if (m.boxType == 1 || m.boxType == 3){
                                // Clean up old records to free up space.
                               TortenorMIDlet.trimRecords("other_messages",20, false);
                            }
                            TortenorMIDlet.saveRecord(m, "other_messages");
                            inbox = Mailbox.findById(m.boxType);
                            if(inbox != null){
                                inbox.addMessage(m);
                                // Count new messages.
                                if(m.boxType == 1 && (m.flags & 2) != 2){
                                    unreadCount++;
                                }else if (m.boxType == 3){
                                    sentCount++;
                                }
                            }
                        }
                    }
                    // Notify user of new messages as they come.
                    if(unreadCount > 0){
                        ChatCanvas.showMessage("New message received. Push right to view.", new PageRequest("text", "#folder_1"),true);                                                                        
                        markPageForReload(-2, "#folders");
                        markPageForReload(-2, "#folder_1");
                    }
                    if(sentCount > 0){
                        ChatCanvas.showMessage(sentCount > 1 ? "Messages sent" : "Message sent", new PageRequest("text", "#folder_3"), true);
                        markPageForReload(-2, "#folder_3");
                    }
                } else if (pageName.equals("updatemessage")) {
                    // Update the flags of the message.
                    int count = screen.getItemCount();
                    NameValue ni;
                    int messageId, flags;
                    for (int n = 0; n < count; n++) {
                        // Each type 6 NameValue pairs a message id (name) with its new flags
                        // (value); a pair where either fails to parse is skipped.
                        if (screen.getItem(n).type == 6) {
                            messageId = -1;
                            flags = -1;
                            ni = (NameValue)screen.getItem(n);
                            try {
                                messageId = Integer.parseInt(ni.name);
                                flags = Integer.parseInt(ni.value);
                            } catch (NumberFormatException nfe) {}

                            if (messageId != -1 && flags != -1) {
                                Message m = Message.getById(messageId);

                                if (m != null) {
                                    m.flags = flags;
                                    // Only messages stored in the record store (recordId other
                                    // than -1) are saved again; others change in memory only.
                                    if (m.recordId != -1) {
                                        TortenorMIDlet.saveRecord(m, "other_messages");
                                    }
                                    markPageForReload(-2, "#msg_" + messageId);
                                }
                            }
                        }
                    }
                } else if (pageName.equals("deletemessage")) {
                    // Reference a message to be deleted.
                    int count = screen.getItemCount();
                    PageItem pageItem;
                    int messageId;
                    Message m;
                    String pagePath = ChatCanvas.currentScreen.name;                    
                    
                    for (int n = 0; n < count; n++) {
                        pageItem = screen.getItem(n);
                        // The id of the message to delete is in the NameValue's value; a missing
                        // or unparseable id skips the item.
                        if (pageItem.type == 6) {
                            messageId = -1;

                            try {
                                messageId = Integer.parseInt(((NameValue)pageItem).value);
                            } catch (NumberFormatException nfe) {}

                            if (messageId == -1) { continue; }

                            m = Message.getById(messageId);

                            if (m != null) {
                                Message.delete(messageId);
                                PageStack ps = PageStack.forChannel(-2);

                                // Reload the message list. If the currently viewed message is
                                // what's being deleted, go where sensible.
                                String messagePathName = "#msg_" + m.id;
                                // If the deleted message is open in the text stack on screen and
                                // nothing is loading, the view moves to its folder; otherwise its
                                // page and folder are only marked for reload.
                                if (!ChatCanvas.isLoading() && ps != null && ps.equals(PageStack.current()) && ps.page != null && messagePathName.equals(ps.page.name)) {
                                    String currentScreen = "#folder_" + m.boxType;
                                    TortenorMIDlet.instance.navigate(new PageRequest("text", currentScreen), false);                                    
                                } else {
                                    markPageForReload(-2, "#msg_" + m.id);
                                    markPageForReload(-2, "#folder_" + m.boxType);
                                }
                            }
                        }
                    }                                                         
                } else if (screen.name.equals("messagereceived")){
                    int messageId = 0;
                    try {
                        // screen.title carries the message id; 0 or an unparseable id does
                        // nothing. The message is deleted locally, and its page and folder are
                        // reloaded only if it was found before the delete.
                        messageId = Integer.parseInt(screen.title);
                    }catch(NumberFormatException nfe){}

                    if(messageId != 0){
                        Message m = Message.getById(messageId);
                        Message.delete(messageId);

                        if (m != null) {
                            markPageForReload(-2,"#msg_" + m.id);
                            markPageForReload(-2,"#folder_" + m.boxType);
                        }

                    }
                 } else if (pageName.equals("movemessage")) {
                    // Move a message or messages to a different folder.
                    int count = screen.getItemCount();
                    PageItem pageItem;
                    NameValue nv;
                    Message m;
                    Mailbox to, from;
                    String sourceFolder = ChatCanvas.currentScreen.name;

                    for (int n = 0; n < count; n++) {
                        pageItem = screen.getItem(n);
                        // Each NameValue maps a message id to a target folder id; a non-numeric id
                        // throws NumberFormatException, which the outer catch logs, so the
                        // remaining pairs of that update are not applied.
                        if (pageItem.type == 6) {
                            nv = (NameValue)pageItem;

                            m = Message.getById(Integer.parseInt(nv.name));
                            to = Mailbox.findById(Integer.parseInt(nv.value));

                            if (m == null || to == null) { continue; }

                            // Remove the message from its current folder collection and add it to this one.
                            from = Mailbox.findById(m.boxType);
                            if (from != null) {
                                from.removeMessage(m);
                            }

                            to.addMessage(m);

                            m.boxType = to.id;
                            // The new boxType is saved to 'other_messages' so the move outlasts a
                            // restart.
                            TortenorMIDlet.saveRecord(m, "other_messages");

                            markPageForReload(-2, "#msg_" + m.id);
                            markPageForReload(-2, "#folder_" + to.id);
                            if (from != null) {
                                markPageForReload(-2, "#folder_" + from.id);
                            }
                        }
                    }
                } else if (pageName.equals("updatefolder")) {
                    // Update a specified mailbox. If it's already known change the name or delete it,
                    // otherwise create it and add it to the list.
                    int folderId = -1;

                    try {
                        // screen.title is the folder id and screen.subtitle its name; an
                        // unparseable id leaves -1 and nothing happens.
                        folderId = Integer.parseInt(screen.title);
                    } catch (NumberFormatException nfe) {}

                    if (folderId > -1) {
                        Mailbox db = Mailbox.findById(folderId);
                        String name = screen.subtitle;

                        // A known folder with a null name is deleted and one with a name is
                        // renamed; an unknown id is created through ensureMailbox.
                        if (db != null) {
                            if (name == null) {
                                // Delete the folder.
                                Mailbox.delete(folderId);
                            } else {
                                db.name = name;
                            }
                        } else {
                            Mailbox.ensureMailbox(folderId, name);
                        }
                        markPageForReload(-2, "#folders");
                        markPageForReload(-2, "#folder_" + folderId);
                    }
                } else if (pageName.equals("alert") && screen.title != null) {
                    // Text alerts show screen.title in a popup; an alert without a title falls
                    // through and does nothing.
                    ChatCanvas.showPopup(screen.title, null);
                }
            }
        } catch (Exception e) {
            ErrorLog.logError(e.toString(),"MessagingManager.pageReceived");
        }
    }

    /**
     * Reloads the page of the specified channel if it is displayed, or flags it
     * for reload otherwise. If a name is specified, only that page is affected.
    */
    private static void markPageForReload(int type, String pageName) {
        // Runs under the MIDlet instance's monitor. In this class -1 is passed for the chat stack
        // and -2 for the text stack. A displayed page is re-requested only while no load is in
        // progress, otherwise nothing is done for it; conversations are re-requested as '@con_'
        // plus displayId because that is the name getChatPage resolves. Exceptions are logged.
        try{
            synchronized (TortenorMIDlet.instance) {
            PageStack page = PageStack.forChannel(type);

            if (page != null && (pageName == null || pageName.equals(page.page.name))) {
                // If we're displaying it then queue a reload request. If not, simply flag it for regeneration.
                if (page.equals(PageStack.current())) {
                    if (!ChatCanvas.isLoading()){
                        if (page.page instanceof ChatConversation) {
                            TortenorMIDlet.instance.navigate(new PageRequest(page.page.type, "@con_" + ((ChatConversation)(page.page)).displayId), false);
                        } else {
                            TortenorMIDlet.instance.navigate(new PageRequest(page.page.type, page.page.name), false);
                        }
                    }
                } else {
                    page.reloadNeeded = true;
                }
            }
            }
        }catch(Exception e){ ErrorLog.logError(e.toString(),"MessagingManager.markPageForReload");}
    }

    public static Screen getConversation(int conversationId) {
        Screen screen = null;

        try{
            // Search for the conversation.
            ChatConversation conversation = null;

            if (conversationId != 0) {
                int count = conversations.size();
                ChatConversation test;
                for (int i = 0; conversation == null && i < count; i++) {
                    test = (ChatConversation)conversations.elementAt(i);

                    if (test.displayId == conversationId || test.conversationId == conversationId) {
                        conversation = test;
                    }
                }
            }

            if (conversation != null) {
                screen = conversation;
                currentConversation = conversation;
            } else {
                PageItem[] invalidItem = new PageItem[1];
                invalidItem[0] = new LabelItem("The selected conversation could not be found.", true, 4);
                screen = new Screen("chat", "@con_" + conversationId, "Conversation not found",
                        true, null, invalidItem, false);
            }
            
        }catch(Exception e){
            ErrorLog.logError(e.toString(),"MessagingManager.getConversation");
        }

        return screen;
    }    

    /**
     * Resolves chat pages. Names starting with '@' are built locally, some after sending a request
     * to the server; anything left unresolved is fetched directly on the main thread or posted
     * with postRequest from other threads. A non-null result goes through completePageCreation
     * before being returned.
     */
    public static Screen getChatPage(PageRequest request) {

        Screen screen = null;
        String name = request.path;

        try{
            // An empty path makes charAt throw; the catch logs it and null is returned.
            if (name.charAt(0) == '@') {
                // Special message pages.
                if (name.startsWith("@con_")) {
                    // Specified conversation.
                    screen = getConversation(parseIdAt(name, "@con_".length()));
                } else if (name.equals("@contacts")) {
                    // Show online contacts.
                    screen = getContactsList();
                } else if (name.startsWith("@in_")) {
                    // Login to an account.
                    String accountName = name.substring("@in_".length());

                    SocketWriter.send(new PageRequest("chat", "signin", new PageItem[] { new NameValue("account", accountName) }));
                    if (accountName.equals(Integer.toString(200))){
                        screen = getChatroomList();
                    }else{
                        screen = getContactsList();
                    }
                } else if (name.startsWith("@out_")) {
                    // Logout of an account.
                    int account = parseIdAt(name, "@out_".length());

                    SocketWriter.send(new PageRequest("chat", "signout", new PageItem[] { new NameValue("account", Integer.toString(account)) }));
                    changeChatAccountStatus(account, false);

                    // Clear visible conversations.
                    ChatConversation chat;
                    PageStack meta;
                    for (int i = conversations.size() - 1; i >= 0; i--) {
                        chat = (ChatConversation)conversations.elementAt(i);

                        if (chat.conversationType == account) {
                            meta = PageStack.findFor(chat);
                            if (meta != null) {
                                meta.clear();
                            }
                            conversations.removeElementAt(i);
                        }
                    }

                    Contact2.removeByAccount(account);
                    screen = getContactsList();
                } else if (name.equals("@offlinecontacts")) {
                    // Show offline contacts.
                    Vector items = getContactPageItems(false, false);
                    PageItem[] contacts;
                    int count = items.size();

                    // Example: with no offline contacts the page holds a heading, a label and a
                    // link back to online contacts; with 3 items from getContactPageItems (account
                    // labels included) it holds the heading, the link and those 3.
                    if (count == 0) {
                        contacts = new PageItem[3];
                        contacts[0] = new LabelItem("Offline Contacts", true, 1);
                        contacts[1] = new LabelItem("You have no contacts offline.");
                        contacts[2] = new ActionItem("Online Contacts", 8,
                                null, "@contacts", 1, false);
                    } else {
                        contacts = new PageItem[count + 2];
                        contacts[0] = new LabelItem("Offline Contacts", true, 1);
                        contacts[1] = new ActionItem("Online Contacts", 8,
                                                 null, "@contacts", 1, false);

                        for (int i = 0; i < count; i++) {
                            contacts[i + 2] = (PageItem)items.elementAt(i);
                        }
                    }

                    screen = new Screen("chat", "@offlinecontacts", "Offline Contacts",
                        true, null, contacts, false);
                    screen.action = contactsItem;
                } else if (name.equals("@chatrooms")) {
                    // Show chatrooms.
                    screen = getChatroomList();                    
                } else if (name.equals("@conv_contacts")) {
                    // If the first contact has state 40 the conversation is treated as a room: a
                    // hint takes slot 0 and contacts 1 onwards are listed as selectable entries.
                    // Otherwise each contact gives two labels, its title and its key. A lone
                    // state-40 contact counts as being alone.
                    ChatConversation chat = currentConversation;

                    // Show contacts for this conversation.
                    PageItem[] contacts;
                    int count = chat.getContactCount();

                    if (count == 0 || (count == 1 && chat.getContact(0).state == 40)) {
                        contacts = new PageItem[1];
                        contacts[0] = new LabelItem("You're the only person here.");
                    } else {
                        if (chat.getContact(0).state != 40) {
                            contacts = new PageItem[count * 2];
                            Contact2 one;
                            for (int n = 0; n < count; n++) {
                                one = chat.getContact(n);
                                contacts[n * 2] = new LabelItem(one.title, true, 4);
                                contacts[n * 2 + 1] = new LabelItem(one.key, false, 8);
                            }
                        } else {
                            contacts = new PageItem[count];
                            contacts[0] = new LabelItem("Select a contact to start a private chat.");

                            for (int n = 1; n < count; n++) {
                                contacts[n] = chat.getContact(n);
                            }
                        }

                    }                    
                    screen = new Screen("chat", "@conv_contacts", "Who's Chatting", 
                            true, null, contacts, true);
                    screen.action = new ActionItem(null, "@con_" + chat.displayId);
                } else if (name.equals("@invite")) {
                    // Offers contacts on the same account, not in state 20 or 40 and not already
                    // present, each linking to '@invite_' plus its key. With no current
                    // conversation screen stays null and the request goes to the server.
                    ChatConversation chat = currentConversation;
                    if (chat != null){
                        // Show a list of contacts that can be invited to this conversation.
                        PageItem[] availableContacts;
                        if (chat.inviteEnabled) {
                            int status = chat.conversationType;
                            Vector contacts = Contact2.getInstances();
                            Vector invitable = new Vector();
                            // Collect all contacts for this account that meet criteria for invite.
                            int count = contacts.size();
                            Contact2 c;
                            for (int i = 0; i < count; i++) {
                                c = (Contact2)contacts.elementAt(i);
                                if (c.accountId == status && c.state != 20 && c.state != 40 && !chat.hasContact(c)) {
                                    invitable.addElement(c);
                                }
                            }
                            if (invitable.size() == 0) {
                                availableContacts = new PageItem[1];
                                availableContacts[0] = new LabelItem("There are no contacts who can currently be invited into this conversation.");
                            } else {
                                count = invitable.size();
                                availableContacts = new PageItem[count + 1];
                                availableContacts[0] = new LabelItem("Select a contact to invite them into this conversation");
                                for (int i = 0; i < count; i++) {
                                    c = (Contact2)invitable.elementAt(i);
                                    availableContacts[i + 1] = new ActionItem(c.title, "@invite_" + c.key);
                                }
                            }
                        } else {
                            availableContacts = new PageItem[1];
                            availableContacts[0] = new LabelItem("It is not possible to " +
                                    "invite other contacts into this conversation.");
                        }                    
                        screen = new Screen("chat", "@invite", "Invite a Contact",
                            true, null, availableContacts, true);
                        screen.action = new ActionItem(null, "@con_" + chat.displayId);
                    }
                } else if (name.startsWith("@invite_") && currentConversation != null) {
                    // Invited a specific contact to the specified conversation.
                    String id = name.substring("@invite_".length()); 

                    // A probe Contact2 built from the key and the conversation's account locates
                    // the stored contact; an unknown key sends nothing, but the conversation is
                    // shown again either way.
                    Contact2 c = Contact2.find(new Contact2(id, id, currentConversation.conversationType,
                        null, 0, null));
                    
                    if (c != null) {
                        PageItem[] contacts = new PageItem[1];
                        contacts[0] = c;                        
                        SocketWriter.send(new PageRequest("chat", Integer.toString(currentConversation.displayId), contacts));
                    }
                    
                    screen = currentConversation;
                }
            }

            // No local page matched, so the page comes from the server: fetched directly on the
            // main thread, or posted from other threads, leaving screen null here.
            if (screen == null) {
                if (TortenorMIDlet.isMainThread()) {
                    try {
                        screen = TortenorMIDlet.fetchPage(request);
                    } catch (Exception e) {
                        TortenorMIDlet.showError(request, e);
                    }
                } else {
                    TortenorMIDlet.instance.postRequest(request);
                }
            }

            // Process the received screen.
            if (screen != null) {
                // Conversations, and pages whose back action leads to a conversation, are passed
                // no history stack, so completePageCreation leaves chatHistory untouched for them.
                if (screen instanceof ChatConversation || (screen.action != null && screen.action.command.startsWith("@con_"))) {
                    // Don't stack conversations.
                    completePageCreation(request, screen, null);
                } else {
                    completePageCreation(request, screen, chatHistory);
                }
            }
        }catch(Exception e){ErrorLog.logError(e.toString(),"MessagingManager.getChatPage - " + name);}

        return screen;
    }

    /**
     * Creates the main contacts list.
     */
    private static Screen getContactsList() {
        Screen screen = null;
        try{
            Vector contacts = getContactPageItems(false, true);
            Vector offlineContacts = getContactPageItems(false, false);
            Vector contactsList = new Vector();

            int count = contacts.size();
            boolean hasOffline = offlineContacts.size() > 0;

            if (connected && count != 0) {
                contactsList.addElement(new LabelItem("Instant Messaging Online Contacts", true, 1));
                contactsList.addElement(new ActionItem("IM Accounts", 8,
                 null, "1", 1, false));
                for (int i = 0; i < count; i++) {
                    contactsList.addElement((PageItem)contacts.elementAt(i));
                }

                if (hasOffline) {
                    contactsList.addElement(new ActionItem("Offline Contacts", 8,
                            null, "@offlinecontacts", 1, false));
                }

                // Add chatroom option.
                contactsList.addElement(new ContactButton(false));
                contactsList.addElement(new ActionItem("Chat Rooms", 8,
                        null, "@chatrooms", 1, false));

            } else if (connected && connectedAccounts.size() != 0) {
                contactsList.addElement(new LabelItem("Instant Messaging Online Contacts", true, 1));
                contactsList.addElement(new LabelItem("You have no contacts online, or they are currently being loaded."));
                contactsList.addElement(new ActionItem("IM Accounts", 8,
                 null, "1", 1, false));

                if (hasOffline) {
                    contactsList.addElement(new ActionItem("Offline Contacts", 8,
                            null, "@offlinecontacts", 1, false));
                }                   

                // Add chatroom option.
                contactsList.addElement(new ContactButton(false));
                contactsList.addElement(new ActionItem("Chat Rooms", 8,
                        null, "@chatrooms", 1, false));
            } else {
                contactsList.addElement(new LabelItem("Instant Messaging", true, 1));
                contactsList.addElement(new LabelItem("You are not currently connected to any messaging network."));
                contactsList.addElement(new ActionItem("IM Accounts", 8,
                 null, "1", 1, false));

                // Add chatroom option.
                contactsList.addElement(new ContactButton(false));
                contactsList.addElement(new ActionItem("Chat Rooms", 8,
                        null, "@chatrooms", 1, false));
            }

            PageItem[] pageItems = new PageItem[contactsList.size()];
            contactsList.copyInto(pageItems);

            screen = new Screen("chat", "@contacts", "Instant Messaging Contacts",
                true, "@contacts", pageItems);
            screen.action = Screen.placeholderAction;
        }catch(Exception e){
            ErrorLog.logError(e.toString(),"MessagingManager.getContactsList");
        }
        return screen;
    }

    /**
     * Builds the list of chatrooms, or a login option if there are none.
     */
    private static Screen getChatroomList() {
        Screen screen = null;
        try{
            Vector rooms = getContactPageItems(true, true);
            int count = rooms.size();

            PageItem[] pageItems;

            if (count == 0) {
                // Not logged in.
                pageItems = new PageItem[2];

                pageItems[0] = new LabelItem("You are not logged in to Zephyr Chat.");
                pageItems[1] = new ActionItem("Login", "@in_200");
            } else {
                pageItems = new PageItem[count + 2];
                pageItems[0] = new ActionItem("Log Out", 8,
                         null, "@out_200", 1, false);
                pageItems[1] = new LabelItem("You can only be in one chatroom at a time.");
                for (int i = 0; i < count; i++) {
                    pageItems[i + 2] = (PageItem)rooms.elementAt(i);
                }
            }

            screen = new Screen("chat", "@chatrooms", "Chatrooms", true, "@chatrooms", pageItems, false);
            screen.action = contactsItem;
        }catch(Exception e){ErrorLog.logError(e.toString(),"MessagingManager.chatroomList");}
        return screen;
    }

    /**
     * Returns the contacts matching the given kind and availability, with a
     * label before each account group.
     * @param isChatroom true if it's a chatroom, false if it's a user.
     * @param onlineUsers true to select online contacts or chatrooms, false for
     * those that are offline.
     * @return Vector of PageItems.
     */
    private static Vector getContactPageItems(boolean isChatroom, boolean onlineUsers) {
        // Keeps the order of Contact2.getInstances and adds a heading label each time the
        // contact's sender differs from the last heading. Example: senders A, A, B, A give 4
        // contacts with 3 headings (before the first A, the B and the last A). A null sender adds
        // no heading and leaves the last one in force.
        Vector contacts = Contact2.getInstances();
        Vector contactsList = new Vector();

        try{
            int count = contacts.size();
            Contact2 contact;
            String oldAccount = null;

            for (int i = 0; i < count; i++) {
                contact = (Contact2)contacts.elementAt(i);
                // State 40 selects rooms; every other state counts as a person.
                if ((isChatroom && contact.state == 40)
                || (!isChatroom && contact.state != 40)) {
                    // State 20 counts as offline; any other state counts as online.
                    if ((onlineUsers && contact.state != 20)
                    || (!onlineUsers && contact.state == 20)) {
                        if (contact.sender != null && !contact.sender.equals(oldAccount)) {
                            oldAccount = contact.sender;
                            contactsList.addElement(new LabelItem(oldAccount, true, 4));
                        }
                        contactsList.addElement(contact);
                    }
                }
            }
        }catch(Exception e){ErrorLog.logError(e.toString(),"MessagingManager.getContactPageItems");}
        return contactsList;
    }

    /**
     * Begin a new conversation with the specified contact, or display one that
     * already exists.
     * @param contact the Contact to begin or continue the conversation with.
     */
    public static void startConversation(Contact2 contact) {
        // For a room, a conversation whose first contact is that room is reused and any other room
        // conversation is ended, keeping one room open; for a person, only a one-contact
        // conversation with them is reused. New conversations are pushed onto the page stack;
        // rooms are joined by sending the contact and shown, while people get the compose box
        // first.
        try{
            ChatConversation chat = null;

            int count = conversations.size();

            if (count > 0) {
                // See if we have a conversation already for this contact.
                ChatConversation c;

                for (int i = 0; chat == null && i < count; i++) {
                    c = (ChatConversation)conversations.elementAt(i);

                    if (c != null) {
                        if (contact.state == 40) {
                            // Open one chatroom at once.
                            if (c.getContactCount() > 0 && c.getContact(0).equals(contact)) {
                                chat = c;
                            } else if (c.getContactCount() > 0 && c.getContact(0).state == 40) {
                                endConversation(c);
                                // endConversation has removed element i, so the index and the
                                // bound step back to examine the entry that moved into that slot.
                                i--;
                                count--;
                            }
                        } else if(c.getContactCount() == 1 && c.getContact(0).equals(contact)){
                            // Open a conversation with the selected contact.
                            chat = c;
                        }
                    }
                }
            }

            if (chat != null) {
                // Display the existing conversation.
                currentConversation = chat;
                displayConversation(chat);                
            } else {
                // Open a new conversation.
                currentConversation = new ChatConversation(contact.accountId);
                currentConversation.addContact(contact);

                conversations.addElement(currentConversation);

                PageStack.push(currentConversation.tab);

                // A room is joined by sending its contact to the new conversation's display id; a
                // person's conversation goes to the compose box, and the server hears of it only
                // when the first message is sent.
                if (contact.state == 40) {
                    PageItem[] pageItems = new PageItem[1];
                    pageItems[0] = contact;
                    SocketWriter.send(new PageRequest("chat", Integer.toString(currentConversation.displayId), pageItems));
                    displayConversation(currentConversation);
                } else {
                    displayComposeBox();
                }
            }                      
        }catch(Exception e){ErrorLog.logError(e.toString(),"MessagingManager.startConversation");}
    }

    /**
     * Resets the tab's page to the conversation itself (it may have been showing the contacts or
     * invite page), pushes the tab and shows it. Errors are logged.
     */
    public static void displayConversation(ChatConversation chat) {
        try{
            currentConversation = chat;

            chat.tab.page = chat;

            PageStack.push(chat.tab);
                       
            TortenorMIDlet.showPage(chat);                
        }catch(Exception e){
            ErrorLog.logError(e.toString(),"MessagingManager.displayConversation");
        }
    }

    /**
     * Ends the specified conversation and closes any resources associated with
     * it. If it had an id it will be removed from the server.
     * @param conversation
     */
    public static void endConversation(ChatConversation conversation) {
        // Removal is by identity. The server gets the (byte) 3 request only if the conversation
        // was in the list and has a positive displayId; the tab is cleared and currentConversation
        // reset in any case.
        try{
            if(conversation != null){
                int count = conversations.size();
                boolean closed = false;
                
                for (int i = 0; closed == false && i < count; i++) {
                    if (conversation == conversations.elementAt(i)) {
                        conversations.removeElementAt(i);

                        closed = true;
                    }
                }
                if (closed && conversation.displayId > 0) {
                    SocketWriter.send(new PageRequest((byte) 3, "chat", Integer.toString(conversation.displayId)));
                }
                
                if (conversation.tab != null) {
                    conversation.tab.clear();
                }
                
                if (conversation == currentConversation) {
                    currentConversation = null;
                }
            }
        }catch(Exception e){
            ErrorLog.logError(e.toString(),"MessagingManager.endConversation");
        }
    }
    /**
     * When signing out, end all conversations.
     */
    public static void endAllConversations() {
        // Unlike endConversation, the (byte) 3 request is sent for every conversation whatever its
        // displayId, and the list and currentConversation are then emptied.
        try{
            ChatConversation chat;
            for (int i = conversations.size() - 1; i > -1; i--) {
                chat = (ChatConversation)conversations.elementAt(i);

                SocketWriter.send(new PageRequest((byte) 3, "chat", Integer.toString(chat.displayId)));
                chat.tab.clear();
            }
            conversations.removeAllElements();
            currentConversation = null;
        }catch(Exception e){
            ErrorLog.logError(e.toString(),"MessagingManager.endAllConversations");
        }
    }

    private static void changeChatAccountStatus(int accountId, boolean loggedIn) {
        try{        
            // Integer equality is by value, so indexOf finds an existing entry: login adds the id
            // only when absent, logout removes it only when present.
            Integer account = new Integer(accountId);

            if (loggedIn) {
                if (connectedAccounts.indexOf(account) == -1) {
                    connectedAccounts.addElement(account);
                }
            } else {
                int index = connectedAccounts.indexOf(account);

                if (index > -1 && index < connectedAccounts.size()) {
                    connectedAccounts.removeElementAt(index);
                }
            }
        }catch(Exception e){
            ErrorLog.logError(e.toString(),"MessagingManager.changeChatAccountStatus");
        }
    }

    /**
     * Make the compose box visible so they can enter text.
     */
    public static void displayComposeBox() {
        try{
            // Does nothing without a current conversation or while it is marked noContacts. A
            // positive displayId sends a (byte) 1 request; cancelling the box later sends a (byte)
            // 2 request.
            if (currentConversation != null && !currentConversation.noContacts) {
                composeBox.setString("");
                TortenorMIDlet.setDisplay(composeBox);

                if (currentConversation.displayId > 0) {
                    SocketWriter.send(new PageRequest((byte) 1, "chat", Integer.toString(currentConversation.displayId)));
                }
            }        
        }catch(Exception e){
            ErrorLog.logError(e.toString(),"MessagingManager.displayComposeBox");
        }
    }

    /**
     * Update the advert for all open conversations.
     */
    public static void updateAdverts() {
        // Lets each open conversation pick up the current advert.
        int count = conversations.size();
        for (int i = 0; i < count; i++) {
            ((ChatConversation)conversations.elementAt(i)).advertUpdated();
        }
    }
    /**
     * Resolves text pages. Names starting with '#' are built locally; '#sock_', camera and some
     * attach paths act and return null; any other name is fetched or posted like an unknown chat
     * page. Every result, null included, is passed to completePageCreation with textHistory.
     */
    public static Screen getTextPage(PageRequest request){
        String name = request.path;
        Screen screen = null;

        try{
            // Built-in pages.
            if(name.equals("#folders")){              
                
                screen = getFoldersPage(name);
            }else if(name.equals("#compose")){                
                screen = composeMessagePage();
            }else if(name.equals("#send")){
                // Find out what was selected from the compose form.
                try {
                    // Without a picture, parts shrinks to one slot so only the text part is sent.
                    if (composeMessage.parts[1] == null) {
                        composeMessage.parts = new PageItem[1];
                    }

                    for (int i = 0; i < request.params.length; i++) {
                        if (request.params[i].type == 7) {
                            ActionItem2 text = (ActionItem2) request.params[i];
                            if(text.name.equals("composemessage")){
                                composeMessage.parts[0] = new LabelItem(text.getText());
                            }
                        }else if (request.params[i].type == 10) {
                            ChoiceItem priority = (ChoiceItem)request.params[i];
                            // The selected option's value string ('0' or '4' from
                            // composeMessagePage) is parsed into the flags.
                            composeMessage.flags = Integer.parseInt(priority.optionNames[priority.selectedIndex]);
                        }else if(request.params[i].type == 19){
                            ContactPickerItem contactPicker = (ContactPickerItem)request.params[i];
                            // Let's get the names then.
                            PhoneContact pc;
                            if(contactPicker.getContactCount() > 0){
                                // Example: two picked contacts give 'Ann <111>; Bob <222>', the
                                // form stringToPIMContacts parses back when the compose page is
                                // rebuilt.
                                composeMessage.recipient = "";
                                for(int n = 0; n < contactPicker.getContactCount(); n++){
                                    pc = contactPicker.getContact(n);
                                    if(n > 0){
                                      composeMessage.recipient += "; ";  
                                    }
                                    composeMessage.recipient += pc.name + " <" + pc.numbers[pc.numberIndex] + ">";
                                }
                            }
                        }
                    }                    
                    PageItem[] items = new PageItem[1];
                    items[0] = composeMessage;
                    composeMessage.boxType = 2;
                    Mailbox.findById(2).addMessage(composeMessage);
                    TortenorMIDlet.saveRecord(composeMessage,"outgoing_messages");                    
                    PageRequest sendRequest = new PageRequest("text", "send", items);//sends to server
                    SocketWriter.send(sendRequest);
                    composeMessage = null;
                    // The folder list is built with '#send' as its name, which only decides its
                    // fifth Screen argument.
                    screen = getFoldersPage(name);
                }catch(Exception e){
                    ErrorLog.logError(e.toString(),"MessagingManager.getTextPage - SEND_LINK");
                    PageItem[] errorItems = new PageItem[1];
                    errorItems[0] = new LabelItem("Your message could not be sent. If this persists, please contact support.");
                    screen = new Screen("text", name, "Could not send", false,null,errorItems);
                }
            }  else if (name.startsWith("#msg_")) {
                // Specified message.
                Message message = parseRecordAt(name, "#msg_".length());
                if (message != null) {
                try{
                    boolean isTextMessage = message.isDeletable();
                    boolean isReplyable = isTextMessage && message.subject != null;

                    Vector pageItems = new Vector();                    
                    if (isTextMessage) {
                        // From: name <subject>
                        String mailSender = "From: " + message.body;

                        if (isReplyable) {
                            mailSender += " <" + message.subject + ">";
                        }

                        pageItems.addElement(new LabelItem(mailSender, false, 4, false));
                    } else {
                        pageItems.addElement(new LabelItem("To: " + message.recipient, false, 4, false));
                    }

                    // Date: message date.
                    pageItems.addElement(new LabelItem("Date: " + message.extra));
                    if (!isTextMessage) {
                        // Received state.
                        if ((message.flags & 2) == 2) {
                            pageItems.addElement(new LabelItem("Message received."));
                        } else {
                            pageItems.addElement(new LabelItem("Message not yet received."));
                        }
                    }
                    // Options.
                    pageItems.addElement(new ContactButton(true));
                    // Reference for those functions that require it.
                    pageItems.addElement(new NameValue("generatorid", Integer.toString(message.id)));
                    pageItems.addElement(new ActionItem("Delete", 0, null,
                            "#del_" + message.id, 1, false,
                            "Are you sure you want to delete this message?"));

                    if (isReplyable) {
                        // The reply link embeds 'body <subject>', which the '#reply_' branch hands
                        // whole to the new Message.
                        pageItems.addElement(new ActionItem("Reply", 0, null,
                                "#reply_" + message.body + " <" + message.subject + '>', 1, false));
                    }

                    pageItems.addElement(new ActionItem("Forward", 0, null,
                            "#forward_" + message.id, 1, false));

                    if (isTextMessage) {
                        pageItems.addElement(new ActionItem("Move to Folder", 0, null,
                                "#move_" + message.id, 1, false));
                    }
                    // List parts.
                    for (int i = 0; i < message.parts.length; i++) {
                        // Type 16 parts are BinaryRecords whose bytes are decoded into an image;
                        // other parts are shown as they are.
                        if (message.parts[i].type == 16) {
                            BinaryRecord binRecord = (BinaryRecord)message.parts[i];
                            Image image = Image.createImage(binRecord.data, 0, binRecord.data.length);
                            pageItems.addElement(new ImageItem(image, 1, 1));
                        } else {
                            pageItems.addElement(message.parts[i]);
                        }
                    }

                    PageItem[] items = new PageItem[pageItems.size()];                    
                    pageItems.copyInto(items);
                    
                    String title = message.preview != null ? message.preview : "Message";                    
                    screen = new Screen("text", name, title, true, null, items, false);
                    screen.action = new ActionItem(null, "#folder_" + message.boxType);                    
                    // Opening an unread inbox message sends the server its flags with bit 2 added;
                    // the local Message is not changed here.
                    if ((message.flags & 2) != 2 && message.boxType == 1) {
                        // Update the message on the server to show receipt.
                        PageItem[] updateItems = new PageItem[1];
                        updateItems[0] = new NameValue(Integer.toString(message.id), Integer.toString(message.flags | 2));
                        SocketWriter.send(new PageRequest("text", "updatemessage", updateItems));
                    }                    
                }catch(Exception e){
                    e.printStackTrace();
                }                    
                }
                
                if (screen == null) {
                    // Return a basic message explaining the record could not be loaded.
                    PageItem[] items = new PageItem[1];
                    items[0] = new LabelItem("The selected message could not be found.");
                    screen = new Screen("text", name, "Message not found", true, null, items);
                }
            }else if(name.startsWith("#del_")){
                // Negative ids are local-only messages and are deleted at once; for others only
                // the server is asked to delete. The page shown is the message's folder, or the
                // folder list if the message is unknown.
                Message message = parseRecordAt(name, "#del_".length());
                String box;
                if (message == null) {
                    // Go to the default page.
                    box = "#folders";                   
                }else{                   
                    // Return to the folder it came in.
                    box = "#folder_" + message.boxType;

                    if(message.id < 0) {
                        // Local-only message.
                        Message.delete(message.id);
                    } else {
                        // Delete the server copy.
                        PageRequest c = new PageRequest("text", "deletemessage", new PageItem[] { new NameValue("", Integer.toString(message.id)) });
                        SocketWriter.send(c);
                    }
                }           
                screen = getTextPage(new PageRequest("text", box)); 
            }else if(name.startsWith("#reply_")){
                // Reply to specified message.
                String replyTo = name.substring("#reply_".length());
                // A fresh message with the 'name <number>' text from the link, and empty text and
                // picture slots; Message.maxId is passed as its id.
                composeMessage = new Message(Message.maxId, 4, 0, replyTo, null, null,
                        null, new PageItem[] { null, null });
                screen = composeMessagePage();
            }else if(name.startsWith("#forward_")){
                // Forward specified message.
                Message forwardMessage = Message.getById(Integer.parseInt(name.substring("#forward_".length())));
                Message m = new Message(Message.maxId, 4, 0, "", null, null, null,
                new PageItem[] { null, null });
                for (int i = 0; i < forwardMessage.parts.length; i++) {
                    PageItem item = forwardMessage.parts[i];

                    if (item instanceof ActionItem) {
                        // An action is not forwarded.
                    } else if (item instanceof LabelItem && m.parts[0] == null) {
                        m.parts[0] = item;
                    }else if (item instanceof BinaryRecord && m.parts[1] == null) {
                        m.parts[1] = item;
                    }
                }
                composeMessage = m;
                screen = composeMessagePage();
            }else if(name.startsWith("#move_")){
                // Move message.
                Message m = parseRecordAt(name, "#move_".length());
                if (m != null) {
            
               // Page layout: a hint, two NameValues carrying the message and its current folder,
               // then one link per folder to '#moveto_' plus its id.
               Mailbox[] folders = Mailbox.getMailboxes(true);

               PageItem[] items = new PageItem[folders.length + 3];
               items[0] = new LabelItem("Select the folder to move the message to.");
               // Reference the message to be moved.
               items[1] = new NameValue("messageid", Integer.toString(m.id));
               // Reference the current folder.
               items[2] = new NameValue("oldfolderid", Integer.toString(m.boxType));

               for (int i = 0; i < folders.length; i++) {
                   items[i+3] = new ActionItem(folders[i].name, 4,
                        null, "#moveto_" + folders[i].id, 4, false);
               }

               screen = new Screen("text", name, "Move Message to...", true, null, items, false);
               screen.action = new ActionItem(null, "#msg_" + m.id);
                }else{
                    // Can't find the message.
                    PageItem[] items = new PageItem[1];
                    items[0] = new LabelItem("The message could not be found.");
                    screen = new Screen("text", name, "Message not found", true, null, items);
                }
            }else if(name.startsWith("#moveto_")){
                // Move message to specified folder.
                Mailbox box = Mailbox.findById(parseIdAt(name, "#moveto_".length()));
                
                if (box != null && request.params != null) {
                    // Move the messages, then return to the original list of messages.
                    int oldFolder = -1;

                    for (int i = 0; i < request.params.length; i++) {
                        if (request.params[i].type == 6) {
                            NameValue nv = (NameValue)request.params[i];
                            if (nv.name.equals("messageid")) {
                                PageItem[] items = new PageItem[1];
                                items[0] = new NameValue(nv.value, Integer.toString(box.id));
                                SocketWriter.send(new PageRequest("text", "movemessage", items));                           
                            } else if (nv.name.equals("oldfolderid")) {
                                oldFolder = Integer.parseInt(nv.value);
                            }
                        }
                    }

                    if (oldFolder != -1) {
                        screen = getTextPage(new PageRequest("text", "#folder_" + oldFolder));
                    }
                } else {
                    // Return a basic message explaining that the message could not be moved.
                    PageItem[] items = new PageItem[1];
                    items[0] = new LabelItem("The message could not be moved.");
                    screen = new Screen("text", name, "Cannot move message", true, null, items);
                }
            }else if(name.startsWith("#folder_")){
                // Get the specified folder.
                int folderId = parseIdAt(name, "#folder_".length());
                Mailbox folder = Mailbox.findById(folderId);
                PageItem[] items;
                Vector pageItems = new Vector();
                if(folder == null){
                    // The specified folder is unknown.
                    items = new PageItem[1];
                    items[0] = new LabelItem("The selected folder (" + folderId + ") could not be found.");                    
                    screen = new Screen("text", name, "Folder not found", true, null, items);
                }else{
                    int l = folder.getMessageCount();
                    String sender;
                    Message item;

                    if (l == 0) {
                        pageItems.addElement(new LabelItem("No messages"));
                    } else {
                        boolean unread;
                        String pageName;
                        for (int i = 0; i < l; i++) {
                            item = folder.getMessage(i);
                            if(item != null && Message.getById(item.id) != null){
                              sender = extractNameOrNumber(item.isDeletable() ? item.body : item.recipient);
                              unread = item.boxType == 1 && (item.flags & 2) != 2;
                              pageName = "#msg_" + item.id;
                              pageItems.addElement(new ActionItem(sender, 4, item.preview, pageName, 1, unread));
                            }
                        }
                    }

                    // A null confirmation text lets an empty folder be deleted without asking.
                    if (folder.hidden) {
                        // It's a hidden message folder, so can be deleted.
                        String showAlert = folder.getMessageCount() == 0 ? null
                            : "Are you sure you want to delete this folder? " +
                            "Messages in it will be deleted.";

                        pageItems.addElement(new ActionItem("Delete Folder", 0, null,
                                "#delfolder_" + folder.id, 1, false, showAlert));
                    }

                    // Get archived messages on the server.
                    pageItems.addElement(new ActionItem("View archived messages", "F::" + folderId));
                
                    items = new PageItem[pageItems.size()];                    
                    pageItems.copyInto(items);            

                    screen = new Screen("text", name, folder.name, true, name, items, false);
                    screen.action = foldersLink;
                }
            }else{
                // Pass the request straight to the socket.
                if (name.startsWith("#sock_")) {
                    SocketWriter.send(new PageRequest("text", name.substring("#sock_".length()), request.params));
                    return null;
                }
                // Create a new folder.
                if(name.equals("#newfolder")){
                    PageItem[] items = new PageItem[2];
                    items[0] = new ActionItem2("name", "Folder Name", null, 30, 1, TextField.ANY);
                    items[1] = new ActionItem("Save", 4, null,"#savefolder", 4, true);
                    screen = new Screen("text", name, "New Folder", true, null, items, false);
                
                    screen.action = foldersLink;
                }
                // Save the newly created folder and return to the messaging home.
                else if (name.equals("#savefolder")) {
                    // Only a type 7 field named 'name' supplies the folder name; without it no
                    // 'createfolder' request is sent, but the folder list is still shown.
                    String folderName = null;
                    for (int i = 0; i < request.params.length; i++) {
                        PageItem pagi = request.params[i];
                        if (pagi.type == 7 && ((ActionItem2)pagi).name.equals("name")) {
                            folderName = ((ActionItem2)pagi).getText();
                        }
                    }

                    if (folderName != null) {
                        PageItem[] items = new PageItem[1];
                        items[0] = new NameValue(null, folderName);
                        SocketWriter.send(new PageRequest("text", "createfolder", items));
                    }
                    screen = getFoldersPage(name);                    
                }else if (name.startsWith("#delfolder_")) {
                    // Delete specified folder.
                    String folderName = null;

                    try {
                        // The text after '#delfolder_' is sent as the folder to delete.
                        folderName = name.substring("#delfolder_".length());
                    } catch (Exception e) {
                    }

                    if (folderName != null) {
                        PageItem[] items = new PageItem[1];
                        items[0] = new NameValue(null, folderName);
                        SocketWriter.send(new PageRequest("text", "deletefolder", items));                   
                    }
                    screen = getFoldersPage(name);
                }else if(name.startsWith("#cameraopen")){
                    // showCamera replaces the display with the viewfinder, so no page is returned.
                    showCamera(request);
                    return null;
                }else if(name.equals("#cameracapture")){
                    // capture runs only on the main thread; other threads post the request so it
                    // comes back there.
                    if(!TortenorMIDlet.isMainThread()){
                        TortenorMIDlet.instance.postRequest(request);
                        return null;
                    }
                    instance.capture();
                    return null;
                }else if(name.startsWith("#remove")){
                      // Clears the picture and then saves the form's current values, so typed text
                      // and recipients survive the rebuilt page.
                      composeMessage.parts[1] = null;
                      updateMessageToBeSent(request);
                      screen = composeMessagePage();
                }else if(name.startsWith("#roots")){
                    screen = getFilesPage("#roots", request);
                }else if(name.startsWith("#files")){
                    screen = getFilesPage(name, request);
                }else if(name.startsWith("#attach")){
                    // The text after '#attach' is a file URL from the browser pages; the whole
                    // file is read into a BinaryRecord that becomes the picture part. Any failure
                    // shows the error and returns null.
                    if(!TortenorMIDlet.isMainThread()){
                        TortenorMIDlet.instance.postRequest(request);
                        return null;
                    }
                    String path  = name.substring("#attach".length());
                    try{
                        FileConnection fc = (FileConnection) Connector.open(path, Connector.READ);                    
                        DataInputStream inputStream = fc.openDataInputStream();
                        int length = (int) fc.fileSize();
                        BinaryRecord attachedImage = new BinaryRecord(fc.getName(), new byte[length]);
                        inputStream.readFully(attachedImage.data);
                        inputStream.close();
                        fc.close();

                        composeMessage.parts[1] = attachedImage;
                        screen = composeMessagePage();
                    }catch(Exception e){
                        TortenorMIDlet.showError(request, e);
                        return null;
                    }
                }
            }

            if (screen == null) {
                if (TortenorMIDlet.isMainThread()) {
                    try {
                         screen = TortenorMIDlet.fetchPage(request);
                    } catch (Exception e) {
                         TortenorMIDlet.showError(request, e);
                    }
                } else {
                    TortenorMIDlet.instance.postRequest(request);
                }
            }
              completePageCreation(request, screen, textHistory);
        }catch(Exception e){ ErrorLog.logError(e.toString(),"MessagingManager.getTextPage - " + name);}
        return screen;
    }

    /**
     * Stamps the request with the screen's title and, when given, its subtitle as the new path
     * (dropping params), records the request on the screen, updates history, keeps the same item
     * selected when refreshing the page on screen, then shows it. A null screen does nothing.
     */
    public static void completePageCreation(PageRequest request, Screen screen, Stack history) {
        try{
            if (screen != null) {
                request.title = screen.title;
                if (screen.subtitle != null) {
                    // Use the new fully qualified name.
                    request.path = screen.subtitle;
                    request.params = null;
                }

                if(screen.request == null){
                    screen.request = request;
                }

                if(history != null){
                        // A back action whose command does not start with '`' resets history to
                        // just this request; otherwise the request is pushed unless it equals the
                        // top entry, and once history holds more than one entry the back action
                        // becomes emptyLink.
                        if (screen.action != null && screen.action.command.charAt(0) != '`') {
                            // Forward-only or return to specified link, so wipe history.
                            history.removeAllElements();
                            history.addElement(request);
                        } else {
                            // Add to the history stack for the back button.
                            if (history.size() == 0 || !request.equals(history.lastElement())) {
                                history.addElement(request);
                            }

                            if (history.size() > 1) {
                                screen.action = TortenorMIDlet.emptyLink;
                            }
                        }
                 }

                // If it's the same screen as is already displayed highlight the same PageItem.
                Screen currentScreen = ChatCanvas.currentScreen;

                // A matching type and name means the page on screen is being refreshed, so the
                // previously selected item is reselected and the scroll clamped.
                if (currentScreen != null
                && screen.type.equals(currentScreen.type)
                && screen.name.equals(currentScreen.name)) {
                    PageItem selection = currentScreen.getSelectedItem();
                    int count = screen.getItemCount();
                    boolean foundSelectedItem = false;

                    for (int i = 0; !foundSelectedItem && i < count; i++) {
                        if (selection.equals(screen.getItem(i))) {
                            foundSelectedItem = true;
                            screen.selectItem(screen.getItem(i), true);
                            screen.clampScroll();
                        }
                    }
                }
                TortenorMIDlet.showPage(screen);                
            }
        }catch(Exception e){ErrorLog.logError(e.toString(),"MessagingManager.completePageCreation");}
    }
/**
 * Builds the message folders page.
 * @param name name of the page that called this method
 */
    public static Screen getFoldersPage(String name) {        
        Screen screen = null;
        try{
            Mailbox[] folders = Mailbox.getMailboxes(false);
            Vector items = new Vector();
            if(!loginWanted && folders.length == 0){
                // Register option.
                items.addElement(new ActionItem("Get Zephyr Text", 4, null,
                        "1", 1, true));
                // Provide some basic information.
                items.addElement(new LabelItem("Before using Zephyr Text, it " +
                        "is necessary to select a screen name " +
                        "and accept the terms and conditions of the service."));
            }else{

                if(!connected){
                    items.addElement(new LabelItem("You are not connected."));
                }

                if(folders.length > 0){
                    items.addElement(new ActionItem("New Message", "#compose"));
                    items.addElement(new ActionItem("New Folder", 0,
                            null, "#newfolder", 1, false));
                    for (int i = 0; i < folders.length; i++){
                        // Add an unread messages indicator for the inbox.
                        String folderName = folders[i].name;

                        // Folder id 1 gets an unread count. Example: 3 messages with bit 2 clear
                        // turn its name into 'name <b>(3)</b>'; with none the name is unchanged.
                        if (folders[i].id == 1) {
                            Mailbox inbox = folders[i];
                            int l = inbox.getMessageCount();
                            int unread = 0;

                            for (int n = 0; n < l; n++) {
                                if ((inbox.getMessage(n).flags & 2) != 2) {
                                    unread++;
                                }
                            }
                            if (unread > 0) {
                                   folderName += " <b>(" + unread + ")</b>";
                               }
                        }
                    items.addElement(new ActionItem(folderName, "#folder_" + folders[i].id));
                    }
                }else{
                    items.addElement(new LabelItem("You have no message folders, or they are being downloaded."));
                }

                // Get archived messages on the server.
                items.addElement(new ActionItem("View archived messages", "M"));
            }

            PageItem[] folderPageItems = new PageItem[items.size()];
            items.copyInto(folderPageItems);   

            if (name == null) {
                name = "#folders";
            }
            String action = "#folders".equals(name) ? null : "#folders";

            screen = new Screen("text", "#folders", "Message Folders", true,
                    action, folderPageItems);            
            screen.action = Screen.placeholderAction;                    
        }catch(Exception e){ ErrorLog.logError(e.toString(), "MessagingManager.getFoldersPage");}
        return screen;
    }
     /**
     * Creates a new compose message form and gets it ready for editing.
     */
    private static Screen composeMessagePage(){
        // Creates a blank message if none is pending, then rebuilds the form from it: recipient
        // picker, text field, picture section, optional priority choice and Send. On any error an
        // error screen is returned instead.
        try {
            String sender = null;
            int selectedQuality = -1;
            if(composeMessage == null){
                // Create a new message.
                composeMessage = new Message(Message.maxId, 4, 0, "",
                    null, null, null, new PageItem[] { null, null });
            }else{
                // The text part is an ActionItem2 or, after updateMessageToBeSent or a forward, a
                // LabelItem; both forms are read back into the text field.
                if (composeMessage.parts != null && composeMessage.parts.length != 0 && composeMessage.parts[0] instanceof ActionItem2) {
                    sender = ((ActionItem2)composeMessage.parts[0]).getText();
                }            
            }
            if(composeMessage.parts[0] != null){
                if(composeMessage.parts[0] instanceof LabelItem){
                    sender = ((LabelItem)composeMessage.parts[0]).label.text;
                }
            }
            
            // Flags 0 select the first option and 4 or 8 the second; any other value leaves -1.
            if(composeMessage.flags == 0){
                selectedQuality = 0;
            }
            if (composeMessage.flags == 8) {
                selectedQuality = 1;
            }if (composeMessage.flags == 4) {
                selectedQuality = 1;
            }
            Vector items = new Vector();
            // An empty recipient opens an empty picker; otherwise the stored 'name <number>' text
            // is parsed back into contacts.
            if(composeMessage.recipient.equals("")){
                // Pick from the phone book.
                items.addElement(new ContactPickerItem("to", "To", null));
            }else{
                // Typed in name and phone number.                
                items.addElement(new ContactPickerItem("to", "To", stringToPIMContacts(composeMessage.recipient)));
            }
           
            items.addElement(new ActionItem2("composemessage", "Message", sender, 400, 1, 16));
            // The Camera link appears only when the supports.video.capture property is 'true'.
            boolean videoCaptureSupported = "true".equals(System.getProperty("supports.video.capture"));

            if(composeMessage.parts[1] == null){
                items.addElement(new LabelItem("No Picture Attached", true, 4));
                items.addElement(new ActionItem("Browse", 8,
                            null, "#roots", 4, false));
                if(videoCaptureSupported){
                    items.addElement(new ActionItem("Camera", 8,
                                null, "#cameraopen", 4, false));
                }
            }else{
                // Show a thumbnail of the attached picture.
                try {
                    BinaryRecord binRecord = (BinaryRecord)composeMessage.parts[1];

                    // The thumbnail is scaled to 64 pixels wide, keeping the aspect ratio.
                    Image image = scaleImage(Image.createImage(binRecord.data, 0, binRecord.data.length),64);

                    items.addElement(new ImageItem(image, 1, 0));
                    
                    String pictureName = binRecord.name;
                    pictureName = pictureName.substring(pictureName.lastIndexOf('/') + 1);
                    // Trim the file name from the file path.
                    ((BinaryRecord)composeMessage.parts[1]).name = pictureName;
                    items.addElement(new LabelItem("<B>Picture:</B> " + pictureName,false,4));
                    items.addElement(new ActionItem("Remove", 8,
                                null, "#remove", 4, false));
                }catch(Exception e){e.printStackTrace();}
                
            }
            // Quality of service values.
            String[] labels = null;
            String[] values = null;
            String[] markups = null;            
            // With a picture attached or no priority support, no choice is offered and the flags
            // are reset to 0.
            if(composeMessage.parts[1] == null && prioritySupported){
                labels = new String[] { "Zephyr message", String.valueOf(0) };
                values = new String[] { String.valueOf(0), String.valueOf(4) };
                markups = new String[] { "", "" };

                items.addElement(new ChoiceItem("messagePriority", "Send as", selectedQuality, labels, values, markups, true));
            }else{
                composeMessage.flags = 0;
            }
            // Send is added twice with different display arguments, both linking to '#send'.
            items.addElement(new ActionItem("Send", 4, null, "#send", 4, true));
            items.addElement(new ActionItem("Send", 0, null, "#send", 1, false));                    
            PageItem[] composePageItems = new PageItem[items.size()];
            items.copyInto(composePageItems);

            Screen page = new Screen("text", "#compose", "Compose Message", true, "#compose", composePageItems, false);
            
            page.action = foldersLink;
            return page;
        } catch (Exception e) {
            ErrorLog.logError(e.toString(),"MessagingManager.composeMessagePage");
            return new Screen("text", "#compose", "Error", true, "#compose",
                            new PageItem[] { new LabelItem("Error has occured, plese contact Zephyr") }, false);
        }
    }
    /**
     * Copies the compose form's submitted text, priority and recipients into composeMessage,
     * parsing them the same way as '#send', so browsing, the camera and picture removal keep what
     * was typed.
     */
    private static void updateMessageToBeSent(PageRequest request){
        try{
            for (int i = 0; i < request.params.length; i++) {
            if (request.params[i].type == 7) {
                ActionItem2 text = (ActionItem2) request.params[i];
                if(text.name.equals("composemessage")){
                    composeMessage.parts[0] = new LabelItem(text.getText());
                }
            }else if (request.params[i].type == 10) {
                ChoiceItem priority = (ChoiceItem)request.params[i];
                composeMessage.flags = Integer.parseInt(priority.optionNames[priority.selectedIndex]);
            }else if(request.params[i].type == 19){
                ContactPickerItem contactPicker = (ContactPickerItem)request.params[i];
                // Let's get the names then.
                PhoneContact pc;
                if(contactPicker.getContactCount() > 0){
                    composeMessage.recipient = "";
                    for(int n = 0; n < contactPicker.getContactCount(); n++){
                        pc = contactPicker.getContact(n);
                        if(n > 0){
                          composeMessage.recipient += "; ";  
                        }
                        composeMessage.recipient += pc.name + " <" + pc.numbers[pc.numberIndex] + ">";
                    }
                }
            }
        }
    }catch(Exception e){ErrorLog.logError(e.toString(),"MessagingManager.updateMessageToBeSent");}
    }
    /* Parses recipients written as "name <number>; name <number>"
     * into a PhoneContact array.
     */
    public static PhoneContact[] stringToPIMContacts(String contacts){

        PhoneContact[] contactsToReturn = null;
        try{
            Vector contactList = new Vector();
            PhoneContact pc;
            String line = contacts;
            String pruv ="<";
            String saterr = ">";
            String newType = "";
            boolean check = true;
            while(check){
                int start = 0;
                int end1 = line.indexOf(pruv);
                String name = line.substring(start, end1-1);
                int numStart = end1+1;
                int numEnd = line.indexOf(saterr);
                if(line.indexOf(saterr)+1 != line.length()){
                   newType = line.substring(line.indexOf(saterr) + 3, line.length());
                }else{
                    check = false;
                }
                String number = line.substring(numStart,numEnd);
                line = newType;
                pc = new PhoneContact(name, new String[]{number});
                contactList.addElement(pc);
            }
            contactsToReturn = new PhoneContact[contactList.size()];
            contactList.copyInto(contactsToReturn);
        }catch(Exception e){
            ErrorLog.logError(e.toString(),"MessagingManager.stringToPIMContacts(\"" + contacts + "\")");
        }
        return contactsToReturn;
    }
    /** Builds the file browser pages used to attach an image. */
    private static Screen getFilesPage(String name, PageRequest request){
        Screen screen = null;
        if(!TortenorMIDlet.isMainThread()){
                    TortenorMIDlet.instance.postRequest(request);
                    return null;
        }
       if(name.startsWith("#roots")){
           // Saves the form's values before the compose page is left for browsing.
           updateMessageToBeSent(request);
           Enumeration drives = FileSystemRegistry.listRoots();
                    Vector vDrives = new Vector();
                    while (drives.hasMoreElements()) {
                       vDrives.addElement((String) drives.nextElement());
                    }
                    PageItem[] items = new PageItem[vDrives.size()];
                        for(int i=0;i< vDrives.size();i++){
                            String drive = (String)vDrives.elementAt(i);
                            String encoded = "file:///"+drive;
                           items[i] = new ActionItem(drive, 4,
                            null, "#files"+encoded, 1, false);
                        }
                        screen = new Screen("text", request.path, "Browse Root Directories", true, null, items);
       }else if(name.startsWith("#files")){
           String dirName = null;
            try {
                dirName = name.substring("#files".length());
            } catch (Exception e) {}
            
           try{
              FileConnection fc = (FileConnection) Connector.open(dirName, Connector.READ);
                    Vector vFiles = new Vector();
                    InputStream inputStream = null;
                    String dirLabel = null;
                    
                    if(!fc.isDirectory()){
                        dirLabel = fc.getName();
                        if(fc.getName().toLowerCase().endsWith(".png")|| fc.getName().toLowerCase().endsWith(".jpg") || fc.getName().toLowerCase().endsWith(".gif")){
                              try{
                                inputStream = fc.openInputStream();
                                // Files over 32000 bytes are refused here, which keeps attached
                                // pictures within that size.
                                if(fc.fileSize() <= 32000){
                                Image imageBinary = Image.createImage(inputStream);
                                ImageItem ii = new ImageItem(imageBinary, 1, 1);
                                  vFiles.addElement(new ActionItem("Attach image", 4, null,  "#attach" + dirName, 1, false));
                                  vFiles.addElement(new LabelItem("Image size = " + fc.fileSize() + " bytes"));
                                  vFiles.addElement(ii);
                                }else{
                                    vFiles.addElement(new LabelItem("The image is too large. Size limit is 32KB."));
                                }
                              }catch(Exception ex){ex.printStackTrace();}
                              catch(Throwable t){
                                  System.gc();
                              }
                              if (inputStream != null) {
                                  inputStream.close();
                              }
                        }else{
                             vFiles.addElement(new LabelItem("Unknown format"));
                        }
                        fc.close();
                        
                    }else{
                        String name1 = fc.getName();
                        // A root directory has an empty name, so the label falls back to the path
                        // after its first '/'.
                        dirLabel = name1.equals("") ? fc.getPath().substring(fc.getPath().indexOf("/") + 1) : name1;
                        Enumeration files = fc.list("*",true); //includes hidden
                        int fSize = (int)fc.directorySize(true);
                        int counter = 0;
                        while (files.hasMoreElements()) {
                            counter++;
                            String fileName = (String)files.nextElement();
                            vFiles.addElement(new ActionItem(fileName, 4,
                             null, "#files"+dirName+fileName, 1, false));
                        }
                        if(counter == 0){
                            vFiles.addElement(new LabelItem("Empty"));
                        }
                        fc.close();
                    }
                    
                 PageItem[] items  = new PageItem[vFiles.size()];
                 vFiles.copyInto(items);                    
                screen = new Screen("text", request.path, dirLabel, true, null, items);    
            }catch(Exception f){ErrorLog.logError(f.toString(),"MessagingManager.getFilesPage(\"" + name + "\", ...)");}
       }
        return screen;
    }

     /* Shows the camera screen where the user can take a photo to send.
      */
     public static void showCamera(PageRequest request){
     try{
        if (request != null){
            updateMessageToBeSent(request);
        }
         if(player == null){
             player = Manager.createPlayer("capture://video");
         }
         player.realize();
         if(videoControl == null){
             videoControl = (VideoControl) player.getControl("VideoControl");
         }
         cameraCanvas = new CameraCanvas(videoControl);
         cameraCanvas.addCommand(captureCommand);
         cameraCanvas.addCommand(exitCommand);
         cameraCanvas.setCommandListener(instance);
         TortenorMIDlet.setDisplay(cameraCanvas);
         player.start();
         cameraCanvas.repaint();
     }catch(IOException e){
       System.out.println("IOException in showCamera()");
       e.printStackTrace();
       ErrorLog.logError(e.toString(),"MessagingManager.showCamera()");
     }catch(MediaException me){
         ChatCanvas.showPopup("This phone does not support Zephyr camera option.", null);
         me.printStackTrace();
         ErrorLog.logError(me.toString(),"MessagingManager.showCamera()");
     }catch(Exception e){
        System.out.println("Error in display camera");
         e.printStackTrace();
       ErrorLog.logError(e.toString(),"MessagingManager.showCamera()");
     }
 }
 /* Captures an image from the camera.
  */
     public void capture() {
        try{
            String imageFormat = null;
            String encodings = System.getProperty("video.snapshot.encodings");
            System.out.println("Encodings:"+encodings);
            String searchedWord = "encoding=";
            if(encodings != null){
                if(encodings.indexOf("encoding") == -1){
                    searchedWord = "";
                }
                if(encodings.indexOf("jpeg") != -1){
                    imageFormat = "jpeg";
                }else if(encodings.indexOf("JPEG") != -1){
                    imageFormat = "JPEG";
                }else if(encodings.indexOf("jpg") != -1){
                    imageFormat = "jpg";
                }else if(encodings.indexOf("JPG") != -1){
                    imageFormat = "JPG";
                }else if(encodings.indexOf("png") != -1){
                    imageFormat = "png";
                }else if(encodings.indexOf("PNG") != -1){
                    imageFormat = "PNG";
                }
            }
            if(imageFormat != null){
                System.out.println("Using following encoding = "+imageFormat);
            }
            String encoding = null;
            if(imageFormat != null){
                encoding = searchedWord + imageFormat;
                System.out.println("Final snapshotSetting = "+encoding);
            }
            // This runs only on the main thread, reached through '#cameracapture'.
            byte[] raw = videoControl.getSnapshot(encoding);

            player.stop();
            if (imageFormat == null) {
                imageFormat = "png";
            }
            BinaryRecord imageData = new BinaryRecord("/snapped." + imageFormat, raw);
            composeMessage.parts[1] = imageData;
            Image image = Image.createImage(raw, 0, raw.length);
            // The preview is scaled to the viewfinder width before player and canvas are released.
            image = scaleImage(image, cameraCanvas.getWidth());
            player.close();
            player = null;
            videoControl = null;
            captureForm = new Form("Capture");
            captureForm.setCommandListener(instance);
            captureForm.addCommand(acceptCommand);
            captureForm.addCommand(retryCommand);
            captureForm.append(image);
            
            TortenorMIDlet.setDisplay(captureForm);
            cameraCanvas = null;
            System.gc();
        }catch (MediaException me) {
                 me.printStackTrace();
                 ErrorLog.logError(me.toString(),"MessagingManager.capture()");
        }catch(Exception e){
            System.out.println("Error in capture");
            e.printStackTrace();
             ErrorLog.logError(e.toString(),"MessagingManager.capture()");
        }
        finally{
            if (player != null){
                player.close();
                player = null;
            }
            videoControl = null;
        }
    }
    /**
     * Nearest-neighbour scaling to scaledWidth, with the height derived from the aspect ratio.
     * Example: 320x240 scaled to 64 gives 64x48. Errors are logged and null returned.
     */
    private static Image scaleImage(Image image, int scaledWidth){
        Image scaledImage = null;
        try{
            int sourceWidth = image.getWidth();
            int sourceHeight = image.getHeight();
            int targetWidth = scaledWidth;
            int targetHeight = -1;
            if (targetHeight == -1) {
                targetHeight = (sourceHeight * targetWidth) / sourceWidth;
            }
            Image thumbnailImage = Image.createImage(targetWidth, targetHeight);
            Graphics g = thumbnailImage.getGraphics();
            for (int y = 0; y < targetHeight; y++) {
                for (int x = 0; x < targetWidth; x++) {
                    int sX = (x * sourceWidth) / targetWidth;
                    int sY = (y * sourceHeight) / targetHeight;
                    // A one-pixel clip with the source drawn at (x - sX, y - sY) copies source
                    // pixel (sX, sY) into (x, y). Example: 320 to 64 wide, x = 3 reads source
                    // column 15.
                    g.setClip(x, y, 1, 1);
                    g.drawImage(image, x - sX, y - sY, Graphics.LEFT | Graphics.TOP);
                }
            }
             // The mutable drawing surface is turned into an immutable image before it is
             // returned.
             Image immutableThumbnail = Image.createImage(thumbnailImage);
                scaledImage = immutableThumbnail;
        }catch(Exception e){
                e.printStackTrace();
                ErrorLog.logError(e.toString(),"MessagingManager.createThumbnail()");
        }
        return scaledImage;
    }

     // CommandListener methods.
    public void commandAction(Command c, Displayable s) {
        try{
            if (s == composeBox && currentConversation != null) {
                if (c == TortenorMIDlet.okCommand) {
                    // Send the text.
                    if (composeBox.getString().length() > 0) {
                       TextMessage m = new TextMessage("Me", composeBox.getString(), null, false);
                       currentConversation.addMessage(m);

                       PageItem[] items;
                       if (currentConversation.displayId < 0) {
                           // No established conversation, so send the contacts list with it.
                           items = new PageItem[currentConversation.getContactCount() + 1];

                           for (int i = 0; i < currentConversation.getContactCount(); i++) {
                               items[i] = currentConversation.getContact(i);
                           }

                           items[items.length - 1] = m;
                       } else {
                           items = new PageItem[1];
                           items[0] = m;
                       }
                       SocketWriter.send(new PageRequest("chat", Integer.toString(currentConversation.displayId), items));
                       displayConversation(currentConversation);
                    }
                } else if (c == TortenorMIDlet.cancelCommand) {
                    // A conversation with no messages yet is ended and the contacts page shown;
                    // otherwise it is shown and, with a positive displayId, the (byte) 2 request
                    // pairs with the (byte) 1 sent when the box opened.
                    if (currentConversation.getMessageCount() == 0) {
                        // End the conversation if nothing has been said yet.
                        endConversation(currentConversation);
                        TortenorMIDlet.instance.navigate(contactsRequest, false);
                    } else {
                        // Simply show the conversation.
                        displayConversation(currentConversation);
                        if (currentConversation.displayId > 0) {
                            SocketWriter.send(new PageRequest((byte) 2, "chat", Integer.toString(currentConversation.displayId)));
                        }
                    }
                }
            } else if (s == cameraCanvas) {
                if( c == captureCommand) {
                    // Capture goes through navigate to '#cameracapture' so getTextPage can run it
                    // on the main thread.
                    TortenorMIDlet.instance.navigate(new PageRequest("text","#cameracapture"), false);                                      
                }
                if( c == exitCommand) {
                    // Exit returns to the rebuilt compose page and releases the camera.
                    TortenorMIDlet.getInstance().navigate(new PageRequest("text","#compose"), false);                    
                    TortenorMIDlet.setDisplay(TortenorMIDlet.canvas);
                    player.close();
                    player = null;
                    videoControl = null;
                    
                }
            }else if(s == captureForm){
                if( c == acceptCommand) {
                    // The image is captured, add it to the compose page.
                    TortenorMIDlet.getInstance().navigate(new PageRequest("text","#compose"), false);
                    TortenorMIDlet.setDisplay(TortenorMIDlet.canvas);                    
                    captureForm = null;
                }
                 if( c == retryCommand) {
                    // Take the picture again.
                    showCamera(null);                                        
                }
            }
        }catch(Exception e){
            ErrorLog.logError(e.toString(),"MessagingManager.commandAction()");
        }
    }
    public static void refreshChat() {
        ChatCanvas.refresh();
    }

    // Runnable methods
    public void run() {
        try {
            Thread.sleep(500);
        } catch (Exception e) {}

        this.runConnection();
    }

    /**
     * Loops until connected or a failed pass without autoRetry. Each pass queues the login, an
     * optional sync and pendingRequest, then opens the socket, starts reader and writer threads,
     * resends the outbox and reloads the folder list and chat stack. point records the last step
     * reached, for the error log.
     */
    private void runConnection() {
        workerRunning = true;
        boolean loginFailed = false;
        
        while (!connected && !loginFailed) {
            // Emptying the queue at the start of each pass means a retry begins from just the
            // requests queued below.
            SocketWriter.queue.removeAllElements();
            
            // With no server address set nothing is attempted on this pass.
            if (serverAddress != null) {
                String point = "0";
                try {
                    if (!connected) {
                        point = "1";
                        TortenorMIDlet midlet = TortenorMIDlet.getInstance();
                        // Six login fields: user ident, the version, name and download app
                        // properties, the session cookie, and 'p' with a null value.
                        PageItem[] loginDetails = new PageItem[6];
                        loginDetails[0] = new NameValue("i", TortenorMIDlet.userIdent);
                        loginDetails[1] = new NameValue("v", midlet.getAppProperty("RMA-version"));
                        loginDetails[2] = new NameValue("h", midlet.getAppProperty("RMA-name"));
                        loginDetails[3] = new NameValue("d", midlet.getAppProperty("RMA-download"));
                        loginDetails[4] = new NameValue("s", ServerClient.sessionCookie);
                        loginDetails[5] = new NameValue("p", null);

                        SocketWriter.send(new PageRequest("chat", pendingAction, loginDetails));
                    }

                    point = "2";

                    // Request a sync of text messages.
                    if (loginWanted) {
                        PageItem[] items = new PageItem[1];
                        items[0] = new NameValue("from", syncFrom == null ? "" : syncFrom);
                        SocketWriter.send(new PageRequest("text", "sync", items));
                    }

                    if (pendingRequest != null) {
                        SocketWriter.send(pendingRequest);
                    }
                    
                    if (!connected) {
                        point = "3";
                        // An existing socket is reused; close sets it back to null after a
                        // failure.
                        if (socket == null) {
                            point = "4";
                            socket = (SocketConnection)Connector.open(serverAddress);
                        }

                        point = "5";
                        socket.setSocketOption((byte) 1, 5);

                        // Assume a successful connection for the moment, since the exception will handle failure.
                        point = "6";
                        // Set before the threads start; any later exception on this pass resets it
                        // in the catch blocks.
                        connected = true;
                        point = "7";

                        // Start listener and sender threads.
                        if (writer == null || !writer.isRunning()) {
                            point = "8";
                            writer = new SocketWriter(socket.openDataOutputStream());
                            point = "9";
                            new Thread(writer).start();
                        }

                        point = "10";
                        if (reader == null || !reader.isRunning()) {
                            point = "11";
                            reader = new SocketReader(socket.openDataInputStream());
                            point = "12";
                            new Thread(reader).start();
                        }

                        point = "13";
                        ChatCanvas.showMessage("Connected", null, false);
                        point = "14";

                        // See if any messages need to be sent
                        sendFromOutbox();                        
                        // Update any screens that need changing.
                        markPageForReload(-2, "#folders");
                        markPageForReload(-1, null);
                    }
                                      
                } catch (IOException ioe) {
                    // If it is a simple failure, let them know via a popup message.
                    connected = false;
                    close();
                    
                    if (autoRetry) {
                        ChatCanvas.showMessage("Cannot connect, auto-retry in 15 seconds", null, false);
                        pendingAction = "reconnect";

                        try {
                            Thread.sleep(15000);
                        } catch (Exception e) {}
                    } else {
                        loginFailed = true;
                        TortenorMIDlet.showError(null,
                            new CodecException("It has not been possible to connect " +
                            "to Zephyr's live services. You may need to check " +
                            "the internet settings on your phone."));
                    }
                    ErrorLog.logError("Error at step " + point + ": " + ioe.toString(), "MM.open()");
                } catch (Exception e) {
                    // Any other exception only clears connected and is logged, so the loop tries
                    // again immediately.
                    connected = false;
                    ErrorLog.logError("Error at step " + point + ": " + e.toString(), "MM.open()");
                }
            }
        }

        // Clearing workerThread lets startWorker start a fresh thread next time.
        workerThread = null;
        pendingRequest = null;
        workerRunning = false;
    }    

    /**
     * Returns the sender's name or, failing that, their handle. For received
     * messages, this is shown in a string that looks like:
     *     name <handle>
     * The name may be blank, so check for valid contents.
     * @param input the String to check for a name or screen name.
     * @return either the full name of the contact or their handle.
     */
    private static String extractNameOrNumber(String input) {
        String result = "";
        try{
            if (input == null) { return result; }

            int beginBracket = input.indexOf('<');

            if (beginBracket == -1) {
                // Send out what we got.
                result = input;
            } else {
                String contents = input.substring(input.indexOf('<') + 1, input.indexOf('>'));
                String beforeContents = input.substring(0, beginBracket);

                if (beforeContents.length() > 0) {
                    char[] chars = beforeContents.toCharArray();

                    int len = 0;
                    for (int i = 0; i < chars.length; i++) {
                        if (chars[i] != ' ' && chars[i] != '\n' && chars[i] != '\r') {
                            len ++;
                        }
                    }
                    if (len > 0) {
                        result = beforeContents;
                    } else {
                        result = contents;
                    }
                } else {
                    result = contents;
                }
            }
        }catch(Exception e){
            ErrorLog.logError(e.toString(),"MessagingManager.extractNameOrNumber()");
        }
        return result;
    }

    /**
     * Sends the messages waiting in the outbox.
     */
    public static void sendFromOutbox() {
        try{
           Mailbox box = Mailbox.findById(2);
           int count;

           if (box != null) {
               count = box.getMessageCount();

               if (count > 0) {
                   PageItem[] items = new PageItem[count];
                    for (int i = 0; i < count; i++) {
                        items[i] = box.getMessage(i);
                    }
                    PageRequest request = new PageRequest("text", "send", items);
                    SocketWriter.send(request);
               }
           }
       } catch (Exception e) {
           e.printStackTrace();
           ErrorLog.logError(e.toString(),"MessagingManager.sendFromOutbox()");
       }       
    }    
    
    /**
     * Run the action in the background thread.
     * @param action String, normally "login", to perform on the server.
     */
    public static void startAction(String action) {
        startWorker(action, null);
    }

    /**
     * Always records the action and request; a new thread starts only when none is alive,
     * otherwise the running loop uses them if it makes another pass.
     */
    public static void startWorker(String action, PageRequest request) {
        pendingAction = action;
        pendingRequest = request;
        
        if (workerThread == null || !workerThread.isAlive()) {
            workerThread = new Thread(instance);
            workerThread.start();
        }
    }
    
    /**
     * Cleans up after a disconnection and ends the connection.
     */
    public static void close() {
        try{
            if (reader != null) {
                reader.close();
                reader = null;
            }
            if (writer != null) {
                writer.close();
                writer = null;
            }
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException e) {}
            }
            socket = null;
            if (connected) {
                connected = false;

                setStatusFlag(2, false);
                setStatusFlag(1, false);

                // Ongoing conversations need to be visibly seen to have finished.
                int i;
                ChatConversation convo;
                for (i = 0; i < conversations.size(); i++) {
                    convo = (ChatConversation) conversations.elementAt(i);
                    convo.noContacts = true;
                    convo.addMessage(new TextMessage("system", "Connection lost.", null, true));
                    if (convo.tab.equals(PageStack.current())) { refreshChat(); }
                }
                // Clear contacts.
                Contact2 contact;
                Vector contacts = Contact2.getInstances();
                for (i = contacts.size() - 1; i > -1; i--) {
                    contact = (Contact2)contacts.elementAt(i);
                    contacts.removeElementAt(i);
                }

                if (TortenorMIDlet.running) {
                    markPageForReload(-2, "#folders");
                    markPageForReload(-1, null);
                }
            }
        }catch(Exception e){
            ErrorLog.logError(e.toString(),"MessagingManager.close()");
        }
    }

    /**
     * open true makes loginWanted stick. While it holds, a live connection gets a text sync
     * straight away; otherwise the worker is started with 'login', and runConnection sends the
     * sync once connected.
     */
    public static void updateLogin(boolean open) {
        if (open) {
            loginWanted = true;
        }
        if (loginWanted) {
            loginRequested = true;
            if (connected) {
                PageItem[] items = new PageItem[1];
                items[0] = new NameValue("from", syncFrom == null ? "" : syncFrom);
                SocketWriter.send(new PageRequest("text", "sync", items));
            } else {
                startAction("login");
            }
        }
    }

    /**
     * Set any of the status flags and force an update of the status indicators
     * on the page header.
     * @param flagId int of the flag, 1 or 2.
     * @param set true to select the indicator, false to clear.
     */
    public static void setStatusFlag(int flagId, boolean set){
        int old = statusFlags;

        if (flagId == 1 || flagId == 2) {
            if (set) {
                statusFlags |= flagId;
            } else {
                statusFlags &= ~flagId;
            }
        }

        if (statusFlags != old) {
            ChatCanvas.repaintHeader();
        }
    }

    public static int getStatusFlags() {
        return statusFlags;
    }

    // Other helper functions.
    /**
     * Find the ChatConversation associated with this id.
     * @param id int:id of the conversation required.
     * @return the ChatConversation instance. If there isn't one, return null.
     */
    private static ChatConversation findConversation(int id) {
        ChatConversation conversation = null;
        try{
            int count = conversations.size();

            for (int i = 0; conversation == null && i < count; i++) {
                ChatConversation c = (ChatConversation)conversations.elementAt(i);
                if (c.displayId == id) {
                    conversation = c;
                }
            }
        }catch(Exception e){
            ErrorLog.logError(e.toString(),"MessagingManager.findConversation(" + id + ")");
        }
        return conversation;
    }

    /** Find a message by the id at the end of a page name.
     * @param path the page name holding the id.
     * @param offset int with the start of the id.
     * @return a Message object, or null if it cannot be found.
     */
    private static Message parseRecordAt(String path, int offset) {
        Message m = null;
        
        try {
            m = Message.getById(Integer.parseInt(path.substring(offset)));
        } catch (Exception e) {}
        
        return m;
    }

    /*
     * Parses the id from a page naming scheme like #folder_(id).
     * @param path String holding the page name.
     * @param offset int with the start of the id. This is normally "#xxxxx_".length().
     * @return the id found at path.substring(offset), or 0 if it wasn't given or can't be parsed.
     */
    private static int parseIdAt(String path, int offset) {
        int id = 0;
        
        try {
            id = Integer.parseInt(path.substring(offset));
        } catch (Exception e) {}
        
        return id;
    }
    
    /**
     * Also called from the static initializer with a timestamp the MIDlet stored earlier; later
     * sync requests send it as 'from'.
     */
    public static void setSyncFrom(String timeStamp) {
        syncFrom = timeStamp;
    }    
}
