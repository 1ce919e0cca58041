package server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * The chat of the replacement server, over the messaging socket (../shared/PROTOCOL.md, "Socket"; the client's
 * side is MessagingManager.handlePageUpdate and getChatPage). Every ident logged in on the socket is a contact
 * of account 1 ("Zephyr"); updateContacts tells each user who is online (state 10) and who has gone (20).
 * Account 200 is the chat rooms: signing in to it lists the one room (state 40). Each conversation gets an id;
 * what one participant says is relayed to the others, with typing notices, leaving, and the participants on
 * request. Over HTTP it answers the page of the user's accounts ({@link #accounts}).
 */
public final class ChatPart implements SocketHub.Part {

    static final int IM = 1;
    static final int ROOMS = 200;
    static final String ROOM_KEY = "lobby";
    static final String ROOM_TITLE = "The Lobby";

    private static final class Conversation {
        final int id;
        final boolean room;
        final Set<String> members = new LinkedHashSet<>();

        Conversation(int id, boolean room) {
            this.id = id;
            this.room = room;
        }
    }

    private final SocketHub hub;
    /** Every ident that has been online, for the offline contacts. */
    private final Set<String> known = new TreeSet<>();
    /** The idents signed in to the chat rooms (account 200). */
    private final Set<String> roomUsers = new TreeSet<>();
    private final Map<Integer, Conversation> conversations = new HashMap<>();
    /** "ident temporary id" of a conversation a client started, to its real id. */
    private final Map<String, Integer> temporary = new HashMap<>();
    private final Conversation room;
    private int nextId = 1001;

    public ChatPart(SocketHub hub) {
        this.hub = hub;
        room = new Conversation(nextId++, true);
        conversations.put(room.id, room);
    }

    public synchronized void joined(SocketHub.Peer peer) {
        String ident = peer.ident;
        known.add(ident);
        if (!onlineElsewhere(peer)) {
            Wire.Page came = contacts();
            came.contact(ident, ident, IM, "Zephyr", 10, "");
            for (String other : online()) {
                if (!other.equals(ident)) {
                    hub.push(other, came);
                }
            }
        }
        Wire.Page account = new Wire.Page("updateAccount", "chat", Integer.toString(IM));
        account.headerVisible = true;
        peer.send(account);
        Wire.Page list = contacts();
        Set<String> online = online();
        for (String other : known) {
            if (!other.equals(ident)) {
                list.contact(other, other, IM, "Zephyr", online.contains(other) ? 10 : 20, "");
            }
        }
        if (roomUsers.contains(ident)) {
            roomContact(list);
        }
        peer.send(list);
    }

    public synchronized void left(SocketHub.Peer peer) {
        String ident = peer.ident;
        if (hub.online(ident)) {
            return; // another connection of the same user is still open
        }
        for (Conversation conversation : new ArrayList<>(conversations.values())) {
            leave(conversation, ident);
        }
        Wire.Page gone = contacts();
        gone.contact(ident, ident, IM, "Zephyr", 20, "");
        for (String other : online()) {
            hub.push(other, gone);
        }
    }

    public synchronized void handle(SocketHub.Peer peer, Wire.Request request) {
        String ident = peer.ident;
        if (request.value.equals("signin")) {
            if (Integer.toString(ROOMS).equals(request.get("account"))) {
                roomUsers.add(ident);
                Wire.Page account = new Wire.Page("updateAccount", "chat", Integer.toString(ROOMS));
                account.headerVisible = true;
                account.subtitle = "You are signed in to Zephyr Chat.";
                hub.push(ident, account);
                hub.push(ident, roomContact(contacts()));
            } else {
                peer.send(new Wire.Page("alert", "chat", "There is no such account."));
            }
            return;
        }
        if (request.value.equals("signout")) {
            if (Integer.toString(ROOMS).equals(request.get("account"))) {
                roomUsers.remove(ident);
                leave(room, ident);
                hub.push(ident, new Wire.Page("updateAccount", "chat", Integer.toString(ROOMS)));
            }
            return;
        }
        int id;
        try {
            id = Integer.parseInt(request.value);
        } catch (NumberFormatException e) {
            return;
        }
        if (id < 0) {
            start(peer, id, request);
            return;
        }
        Conversation conversation = conversations.get(id);
        if (conversation == null || !conversation.members.contains(ident)) {
            if (request.type == 112) {
                peer.send(new Wire.Page("alert", "chat", "This conversation has ended."));
            }
            return;
        }
        switch (request.type) {
            case 1: // typing
            case 2: // stopped typing
                Wire.Page typing = new Wire.Page(Integer.toString(id), "chat", "typing");
                typing.headerVisible = request.type == 1;
                typing.subtitle = ident;
                tellOthers(conversation, ident, typing);
                break;
            case 3:
                leave(conversation, ident);
                break;
            case 4:
                Wire.Page who = new Wire.Page(Integer.toString(id), "chat", "");
                who.headerVisible = !conversation.room;
                for (String member : conversation.members) {
                    if (!member.equals(ident)) {
                        member(conversation, who, member, 10);
                    }
                }
                peer.send(who);
                break;
            default:
                for (Wire.Item item : request.items) {
                    if (item.type == 13 && !conversation.members.contains(item.key)) {
                        invite(conversation, item.key);
                    }
                }
                say(conversation, ident, request);
        }
    }

    /** The chat channel's page "1" over HTTP: the user's accounts, each with its state; the chat rooms' with a
     *  link to sign in or out (the client handles @in_ and @out_ itself). Null for any other path. */
    public synchronized Wire.Page accounts(ReplacementServer.Session session, Wire.Request request) {
        if (!request.value.equals("1")) {
            return null;
        }
        Wire.Page page = new Wire.Page(request.value, "chat", "IM Accounts");
        page.headerVisible = true;
        page.label("Zephyr", true, 4).label(hub.online(session.ident) ? "Signed in" : "Not signed in");
        page.separator(false);
        boolean rooms = roomUsers.contains(session.ident);
        page.label("Zephyr Chat", true, 4).label(rooms ? "Signed in" : "Not signed in");
        return page.link(rooms ? "Log Out" : "Login", (rooms ? "@out_" : "@in_") + ROOMS);
    }

    /** A conversation the client started under a temporary (negative) id: a private one, or the room. */
    private void start(SocketHub.Peer peer, int temporaryId, Wire.Request request) {
        String ident = peer.ident;
        String key = ident + " " + temporaryId;
        Conversation conversation = conversations.get(temporary.get(key));
        if (conversation == null) {
            boolean toRoom = false;
            for (Wire.Item item : request.items) {
                toRoom |= item.type == 13 && item.integer(4) == 40;
            }
            if (toRoom) {
                conversation = room;
            } else {
                conversation = new Conversation(nextId++, false);
                conversations.put(conversation.id, conversation);
                for (Wire.Item item : request.items) {
                    if (item.type == 13) {
                        conversation.members.add(item.key);
                    }
                }
            }
            temporary.put(key, conversation.id);
            Wire.Page answer = new Wire.Page(Integer.toString(temporaryId), "chat", "");
            answer.headerVisible = !conversation.room;
            answer.subtitle = Integer.toString(conversation.id);
            if (conversation.room) {
                for (String member : conversation.members) {
                    if (!member.equals(ident)) {
                        member(conversation, answer, member, 10);
                    }
                }
                Wire.Page joins = new Wire.Page(Integer.toString(conversation.id), "chat", "");
                member(conversation, joins, ident, 10);
                tellOthers(conversation, ident, joins);
            }
            conversation.members.add(ident);
            peer.send(answer);
        }
        say(conversation, ident, request);
    }

    /** Relays what the request says (its type-14 items) to the other participants. */
    private void say(Conversation conversation, String ident, Wire.Request request) {
        for (Wire.Item item : request.items) {
            if (item.type != 14) {
                continue;
            }
            for (String member : conversation.members) {
                if (member.equals(ident)) {
                    continue;
                }
                Wire.Page said = new Wire.Page(Integer.toString(conversation.id), "chat", "");
                said.headerVisible = !conversation.room;
                if (conversation.room) {
                    member(conversation, said, ident, 10);
                } else {
                    for (String other : conversation.members) {
                        if (!other.equals(member)) {
                            member(conversation, said, other, 10);
                        }
                    }
                }
                said.text(ident, item.value, "", false);
                hub.push(member, said);
            }
        }
    }

    /** Adds a participant to a conversation: it learns the others, and they learn of it. */
    private void invite(Conversation conversation, String ident) {
        Wire.Page joins = new Wire.Page(Integer.toString(conversation.id), "chat", "");
        joins.headerVisible = !conversation.room;
        member(conversation, joins, ident, 10);
        tellOthers(conversation, ident, joins);
        Wire.Page others = new Wire.Page(Integer.toString(conversation.id), "chat", "");
        others.headerVisible = !conversation.room;
        for (String member : conversation.members) {
            member(conversation, others, member, 10);
        }
        conversation.members.add(ident);
        hub.push(ident, others);
    }

    /** A participant leaves: the others see it go (state 20); an empty private conversation ends. */
    private void leave(Conversation conversation, String ident) {
        if (!conversation.members.remove(ident)) {
            return;
        }
        Wire.Page leaves = new Wire.Page(Integer.toString(conversation.id), "chat", "");
        leaves.headerVisible = !conversation.room;
        member(conversation, leaves, ident, 20);
        tellOthers(conversation, ident, leaves);
        if (!conversation.room && conversation.members.isEmpty()) {
            conversations.remove(conversation.id);
        }
    }

    private void tellOthers(Conversation conversation, String ident, Wire.Page page) {
        for (String member : conversation.members) {
            if (!member.equals(ident)) {
                hub.push(member, page);
            }
        }
    }

    /** A participant as a contact: of account 1, or of the chat rooms' account in the room. */
    private static void member(Conversation conversation, Wire.Page page, String ident, int state) {
        if (conversation.room) {
            page.contact(ident, ident, ROOMS, "Zephyr Chat", state, "");
        } else {
            page.contact(ident, ident, IM, "Zephyr", state, "");
        }
    }

    private static Wire.Page roomContact(Wire.Page page) {
        return page.contact(ROOM_KEY, ROOM_TITLE, ROOMS, "Zephyr Chat", 40, "Chat about anything");
    }

    private static Wire.Page contacts() {
        return new Wire.Page("updateContacts", "chat", "");
    }

    private Set<String> online() {
        Set<String> idents = new TreeSet<>();
        for (SocketHub.Peer peer : hub.peers()) {
            idents.add(peer.ident);
        }
        return idents;
    }

    /** The user has another connection open besides this one. */
    private boolean onlineElsewhere(SocketHub.Peer peer) {
        for (SocketHub.Peer other : hub.peers()) {
            if (other != peer && peer.ident.equals(other.ident)) {
                return true;
            }
        }
        return false;
    }
}
