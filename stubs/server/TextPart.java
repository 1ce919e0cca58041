package server;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The text messages of the replacement server, over the messaging socket (../shared/PROTOCOL.md, "Text"; the
 * client's side is MessagingManager.getTextPage and handlePageUpdate). Each user has a store: folders 1 Inbox,
 * 2 Outbox, 3 Sent, 4 Drafts and the ones the user creates (5 on), and the messages filed in them.
 *
 * The sync cursor (the client's "time" setting) counts the messages the server has filed: a sync sends the
 * folders (updatefolder) and every message filed for the user after the client's cursor, then the new cursor.
 * The login answer carries the cursor the server last gave the user and turns the text service on (synctext);
 * when the server has no store for the user yet, it also tells the phone to drop the messages it holds
 * (resettext): their ids would clash with the new store's.
 *
 * "send" files the message as sent for the sender, and in the inbox of each recipient number that belongs to a
 * user (stubs/numbers.txt, or the file the system property server.numbers names); the client's outbox copy is
 * confirmed with messagereceived and the recipient gets newmessage. A sent message counts as received
 * (flag 2) once a recipient's phone has been given it.
 * Over HTTP it answers the archive pages, the messages it holds ({@link #archive}).
 */
public final class TextPart implements SocketHub.Part {

    private static final String[] BOXES = { "Inbox", "Outbox", "Sent", "Drafts" };
    private static final int RECEIVED = 2;

    private static final class Message {
        final int id;
        final int seq;
        final String owner;
        int box;
        int flags;
        final String recipient;
        final String sender;
        final String number;
        final String date;
        final List<Wire.Item> parts;
        /** For an inbox copy: the sender's sent copy, told when this one reaches the phone. */
        Message sent;

        Message(int id, int seq, String owner, int box, String recipient, String sender, String number,
                String date, List<Wire.Item> parts) {
            this.id = id;
            this.seq = seq;
            this.owner = owner;
            this.box = box;
            this.recipient = recipient;
            this.sender = sender;
            this.number = number;
            this.date = date;
            this.parts = parts;
        }
    }

    private static final class Store {
        final Map<Integer, String> folders = new TreeMap<>();
        final Map<Integer, Message> messages = new LinkedHashMap<>();
        int nextFolder = 5;
        /** The cursor the user's phone was last given. */
        int delivered;

        Store() {
            for (int i = 0; i < BOXES.length; i++) {
                folders.put(i + 1, BOXES[i]);
            }
        }
    }

    private final SocketHub hub;
    /** number (without spaces and '-') -> ident */
    private final Map<String, String> identOfNumber = new HashMap<>();
    /** ident -> its own number, and the name its recipients see */
    private final Map<String, String> numberOf = new HashMap<>();
    private final Map<String, String> nameOf = new HashMap<>();
    private final Map<String, Store> stores = new HashMap<>();
    /** The sync cursor: how many messages have been filed. */
    private int clock;
    private int lastId;

    /** lines: those of numbers.txt ("number ident [name]"). */
    public TextPart(SocketHub hub, List<String> lines) {
        this.hub = hub;
        for (String line : lines) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] f = line.split("\\s+", 3);
            String number = normalize(f[0]);
            identOfNumber.put(number, f[1]);
            if (!numberOf.containsKey(f[1])) {
                numberOf.put(f[1], f[0]);
                nameOf.put(f[1], f.length > 2 ? f[2] : f[1]);
            }
        }
    }

    /** Serves the "text" channel of the server's socket, with the numbers of stubs/numbers.txt. */
    public static TextPart start(ReplacementServer server) throws IOException {
        TextPart part = new TextPart(server.hub, Files.readAllLines(
                Paths.get(System.getProperty("server.numbers", "stubs/numbers.txt")), StandardCharsets.UTF_8));
        server.hub.register("text", part);
        server.pages("text", part::archive);
        server.onLogin(part::login);
        return part;
    }

    private synchronized void login(ReplacementServer.Session session, Map<String, String> settings) {
        Store store = stores.get(session.ident);
        if (store == null) {
            store = new Store();
            stores.put(session.ident, store);
            settings.put("resettext", "1");
        }
        settings.put("time", Integer.toString(store.delivered));
        settings.put("synctext", "1");
    }

    public synchronized void handle(SocketHub.Peer peer, Wire.Request request) throws IOException {
        String ident = peer.ident;
        Store store = store(ident);
        switch (request.value) {
            case "sync":
                sync(peer, store, request.get("from"));
                break;
            case "send":
                for (Wire.Item item : request.items) {
                    if (item.type == 15) {
                        send(peer, item);
                    }
                }
                break;
            case "updatemessage": {
                Wire.Page page = page("updatemessage", "");
                for (Wire.Item item : request.items) {
                    Message m = store.messages.get(number(item.key));
                    if (m != null) {
                        m.flags = number(item.value);
                        page.param(Integer.toString(m.id), Integer.toString(m.flags));
                    }
                }
                hub.push(ident, page);
                break;
            }
            case "deletemessage": {
                Wire.Page page = page("deletemessage", "");
                for (Wire.Item item : request.items) {
                    store.messages.remove(number(item.value));
                    page.param("", item.value);
                }
                hub.push(ident, page);
                break;
            }
            case "movemessage":
                for (Wire.Item item : request.items) {
                    Message m = store.messages.get(number(item.key));
                    int folder = number(item.value);
                    if (m != null && store.folders.containsKey(folder)) {
                        m.box = folder;
                        hub.push(ident, page("movemessage", "").param(item.key, item.value));
                    } else {
                        peer.send(page("alert", "The message could not be moved."));
                    }
                }
                break;
            case "createfolder":
                for (Wire.Item item : request.items) {
                    int id = store.nextFolder++;
                    store.folders.put(id, item.value);
                    hub.push(ident, folder(id, item.value));
                }
                break;
            case "deletefolder":
                for (Wire.Item item : request.items) {
                    deleteFolder(peer, store, number(item.value));
                }
                break;
            default:
                peer.send(page("alert", "Unknown request: " + request.value));
        }
    }

    /** The text channel's pages over HTTP, the messages the server holds for the user: "M" each folder with how
     *  many it holds, "F::<folder id>" one folder's, newest first. Null for any other path. */
    private synchronized Wire.Page archive(ReplacementServer.Session session, Wire.Request request) {
        Store store = store(session.ident);
        Wire.Page page = page(request.value, "Archived Messages");
        page.headerVisible = true;
        if (request.value.equals("M")) {
            for (Map.Entry<Integer, String> folder : store.folders.entrySet()) {
                page.link(folder.getValue() + " (" + held(store, folder.getKey()).size() + ")", "F::" + folder.getKey());
            }
            return page;
        }
        if (!request.value.startsWith("F::")) {
            return null;
        }
        String id = request.value.substring("F::".length());
        String name = store.folders.get(number(id));
        if (name == null) {
            page.title = "Folder not found";
            return page.label("You have no folder " + id + ".");
        }
        page.title = name;
        List<Message> held = held(store, number(id));
        Collections.reverse(held);
        for (Message m : held) {
            // as the phone tells them apart: the outbox, sent and drafts hold the user's own
            boolean own = m.box >= 2 && m.box <= 4;
            page.label(own ? "To " + m.recipient : "From " + m.sender, true, 4).label(m.date);
            StringBuilder text = new StringBuilder();
            for (Wire.Item part : m.parts) {
                text.append(text.length() > 0 ? " " : "").append(part.string(0)); // the text, or the picture's name
            }
            page.label(text.toString()).separator(false);
        }
        return held.isEmpty() ? page.label("No messages") : page;
    }

    /** The messages filed in the folder, oldest first. */
    private static List<Message> held(Store store, int folder) {
        List<Message> held = new ArrayList<>();
        for (Message m : store.messages.values()) {
            if (m.box == folder) {
                held.add(m);
            }
        }
        return held;
    }

    /** The folders, then what was filed after the cursor, then the new cursor. */
    private void sync(SocketHub.Peer peer, Store store, String from) {
        for (Map.Entry<Integer, String> folder : store.folders.entrySet()) {
            peer.send(folder(folder.getKey(), folder.getValue()));
        }
        int cursor = number(from);
        List<Message> news = new ArrayList<>();
        for (Message m : store.messages.values()) {
            if (m.seq > cursor) {
                news.add(m);
            }
        }
        give(peer, peer.ident, news);
    }

    private void send(SocketHub.Peer peer, Wire.Item item) {
        String date = new SimpleDateFormat("dd/MM/yyyy HH:mm").format(new Date());
        String recipient = item.string(3);
        List<Wire.Item> parts = new ArrayList<>();
        for (Wire.Item part : item.parts) {
            if (part.type == 3 || part.type == 16) {
                parts.add(part);
            }
        }
        String name = nameOf.containsKey(peer.ident) ? nameOf.get(peer.ident) : peer.ident;
        String own = numberOf.containsKey(peer.ident) ? numberOf.get(peer.ident) : "";
        Message sent = file(peer.ident, 3, recipient, name, own, date, parts);
        List<Message> copies = new ArrayList<>();
        for (String to : recipient.split(";")) {
            int open = to.indexOf('<');
            int close = to.indexOf('>');
            String number = open >= 0 && close > open ? to.substring(open + 1, close) : to;
            String ident = identOfNumber.get(normalize(number));
            if (ident != null) {
                Message copy = file(ident, 1, recipient, name, own, date, parts);
                copy.sent = sent;
                copies.add(copy);
            }
        }
        peer.send(page("messagereceived", Integer.toString(item.integer(0))));
        for (Message copy : copies) {
            give(null, copy.owner, Collections.singletonList(copy));
        }
        give(null, peer.ident, Collections.singletonList(sent));
    }

    private void deleteFolder(SocketHub.Peer peer, Store store, int id) {
        if (id <= BOXES.length || !store.folders.containsKey(id)) {
            peer.send(page("alert", "This folder cannot be deleted."));
            return;
        }
        Wire.Page deleted = page("deletemessage", "");
        for (Iterator<Message> i = store.messages.values().iterator(); i.hasNext();) {
            Message m = i.next();
            if (m.box == id) {
                i.remove();
                deleted.param("", Integer.toString(m.id));
            }
        }
        store.folders.remove(id);
        hub.push(peer.ident, deleted);
        hub.push(peer.ident, folder(id, ""));
    }

    private Message file(String owner, int box, String recipient, String sender, String number, String date,
            List<Wire.Item> parts) {
        Message m = new Message(++lastId, ++clock, owner, box, recipient, sender, number, date, parts);
        store(owner).messages.put(m.id, m);
        return m;
    }

    /** An inbox copy has reached the phone: its sent copy counts as received. */
    private void received(Message copy) {
        Message sent = copy.sent;
        copy.sent = null;
        if (sent != null && (sent.flags & RECEIVED) == 0 && store(sent.owner).messages.get(sent.id) == sent) {
            sent.flags |= RECEIVED;
            if (sent.seq <= store(sent.owner).delivered) {
                hub.push(sent.owner, page("updatemessage", "")
                        .param(Integer.toString(sent.id), Integer.toString(sent.flags)));
            }
        }
    }

    /** Gives the user's phone (through this peer, or all its connections when null) newmessage with the
     *  messages and the new cursor; true when it went out. */
    private boolean give(SocketHub.Peer peer, String ident, List<Message> list) {
        Wire.Page page = messages(list);
        boolean given = peer != null ? peer.send(page) : hub.push(ident, page);
        if (given) {
            store(ident).delivered = clock;
            for (Message m : list) {
                received(m);
            }
        }
        return given;
    }

    private Wire.Page messages(List<Message> list) {
        Wire.Page page = page("newmessage", "");
        for (Message m : list) {
            DataOutputStream o = page.item(15);
            try {
                o.writeInt(m.id);
                o.writeInt(m.box);
                o.writeInt(m.flags);
                o.writeUTF(m.recipient);
                o.writeUTF(m.sender);
                o.writeUTF(m.number);
                o.writeUTF(m.date);
                o.writeShort(m.parts.size());
                for (Wire.Item part : m.parts) {
                    o.writeByte(part.type);
                    if (part.type == 3) {
                        o.writeUTF(part.string(0));
                        o.writeBoolean((Boolean) part.fields.get(1));
                        o.writeInt(part.integer(2));
                        o.writeBoolean((Boolean) part.fields.get(3));
                    } else {
                        byte[] data = (byte[]) part.fields.get(1);
                        o.writeUTF(part.string(0));
                        o.writeInt(data.length);
                        o.write(data);
                    }
                }
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return page.setting("time", Integer.toString(clock));
    }

    private Store store(String ident) {
        Store store = stores.get(ident);
        if (store == null) {
            store = new Store();
            stores.put(ident, store);
        }
        return store;
    }

    /** updatefolder: title the folder's id, subtitle its name ("" = deleted). */
    private static Wire.Page folder(int id, String name) {
        Wire.Page page = page("updatefolder", Integer.toString(id));
        page.subtitle = name;
        return page;
    }

    private static Wire.Page page(String name, String title) {
        return new Wire.Page(name, "text", title);
    }

    private static String normalize(String number) {
        return number.replaceAll("[\\s-]", "");
    }

    /** A number the client sent, 0 when there is none. */
    private static int number(String text) {
        try {
            return Integer.parseInt(text.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }
}
