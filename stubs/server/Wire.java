package server;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The client's wire format (../shared/PROTOCOL.md, checked against the items' readFrom/writeTo in
 * src/main/java/unnamed): {@link Page} writes a Screen the way Screen.readFrom reads it, and
 * {@link #readRequest} reads a PageRequest the way PageRequest.write writes it, with every item kind a client sends.
 */
public final class Wire {

    private Wire() {
    }

    /** A Screen being built: name, type, title, headerVisible, the items, subtitle ("" = none). */
    public static final class Page {
        public final String name;
        public final String type;
        public String title;
        public boolean headerVisible;
        public String subtitle = "";
        private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        private final DataOutputStream out = new DataOutputStream(bytes);
        private int count;

        /** name = the page's path, type = its channel (root, a content channel, chat, text, sportwatch). */
        public Page(String name, String type, String title) {
            this.name = name;
            this.type = type;
            this.title = title;
        }

        public int size() {
            return count;
        }

        /** Starts one item of the given type and returns the stream its payload goes to. */
        public DataOutputStream item(int itemType) {
            count++;
            try {
                out.writeByte(itemType);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            return out;
        }

        /** Type 12: a setting the client applies as it reads it (TortenorMIDlet.applySetting). */
        public Page setting(String key, String value) {
            return utf(item(12), key, value);
        }

        /** Type 6: a name and a value. */
        public Page param(String key, String value) {
            return utf(item(6), key, value);
        }

        /** Type 3: text; align is a Graphics anchor (1 centre, 4 left, 8 right). */
        public Page label(String text, boolean bold, int align) {
            DataOutputStream o = item(3);
            try {
                o.writeUTF(text);
                o.writeBoolean(bold);
                o.writeInt(align);
                o.writeBoolean(true);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            return this;
        }

        public Page label(String text) {
            return label(text, false, 4);
        }

        /** Type 2: a link; kind 0 menu command, 4 link, 8 link drawn on the right; order 1 link, 2 image view,
         *  3 open URL, 4 submit the form, 5 submit and auto-reload. */
        public Page link(String label, int kind, String hint, String command, int order, boolean bold) {
            writeLink(item(2), label, kind, hint, command, order, bold);
            return this;
        }

        public Page link(String label, String command) {
            return link(label, 4, "", command, 1, false);
        }

        /** Type 4: a separator. */
        public Page separator(boolean wide) {
            try {
                item(4).writeBoolean(wide);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            return this;
        }

        /** Type 5: an image the client loads in the background from the image server + name. */
        public Page image(String name, int width, int height, int align, int padding) {
            writeImage(item(5), name, width, height, align, padding);
            return this;
        }

        /** Type 18: an image that is a link. */
        public Page imageLink(String name, int width, int height, int align, int padding, String label, String command) {
            DataOutputStream o = item(18);
            writeImage(o, name, width, height, align, padding);
            try {
                o.writeByte(2);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            writeLink(o, label, 4, "", command, 1, false);
            return this;
        }

        /** Type 11: a channel; colour is the header's background behind its logo, logoVersion its cache key,
         *  images whether its pages load images by default, start the path opened when it is chosen;
         *  menu holds label, path pairs shown as commands on the channel's pages. */
        public Page channel(String name, String title, String description, int colour, int logoVersion,
                boolean images, String start, String... menu) {
            DataOutputStream o = item(11);
            try {
                o.writeUTF(name);
                o.writeUTF(title);
                o.writeUTF(description);
                o.writeLong(colour);
                o.writeShort(logoVersion);
                o.writeBoolean(images);
                o.writeUTF(start);
                o.writeShort(menu.length / 2);
                for (int i = 0; i + 1 < menu.length; i += 2) {
                    o.writeByte(2);
                    writeLink(o, menu[i], 0, "", menu[i + 1], 1, false);
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            return this;
        }

        /** Type 7: a text field; key is the form key, caption its label; flags 1 password, 2 numeric,
         *  4 decimal, 8 currency, 16 edited in the phone's TextBox. */
        public Page textField(String key, String caption, String text, int flags, int maxLength, int minLength) {
            DataOutputStream o = item(7);
            try {
                o.writeUTF(key);
                o.writeUTF(caption);
                o.writeUTF(text);
                o.writeInt(flags);
                o.writeShort(maxLength);
                o.writeShort(minLength);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            return this;
        }

        /** Type 8: a check box. */
        public Page checkBox(String key, String label, String hint, boolean checked) {
            DataOutputStream o = item(8);
            try {
                o.writeUTF(key);
                o.writeUTF(label);
                o.writeUTF(hint);
                o.writeUTF("");
                o.writeBoolean(checked);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            return this;
        }

        /** Type 9: a date field; dates in ms since 1970, 0 = none; checked = the client checks min and max. */
        public Page dateField(String key, String caption, long date, long min, long max, boolean checked) {
            DataOutputStream o = item(9);
            try {
                o.writeUTF(key);
                o.writeUTF(caption);
                o.writeLong(date);
                o.writeLong(min);
                o.writeLong(max);
                o.writeBoolean(checked);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            return this;
        }

        /** Type 10: a choice; options holds text, value pairs; selected -1 = none. */
        public Page choice(String key, String caption, int selected, boolean required, String... options) {
            DataOutputStream o = item(10);
            try {
                o.writeUTF(key);
                o.writeUTF(caption);
                o.writeShort(selected);
                o.writeShort(options.length / 2);
                for (int i = 0; i + 1 < options.length; i += 2) {
                    o.writeUTF(options[i]);
                    o.writeUTF(options[i + 1]);
                    o.writeUTF("");
                }
                o.writeBoolean(required);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            return this;
        }

        /** Type 13: a chat contact (status = account id, 200 chat rooms; state 10 online, 20 offline,
         *  30 away, 40 chat room). */
        public Page contact(String key, String title, int status, String sender, int state, String text) {
            DataOutputStream o = item(13);
            try {
                o.writeUTF(key);
                o.writeUTF(title);
                o.writeInt(status);
                o.writeUTF(sender);
                o.writeShort(state);
                o.writeUTF(text);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            return this;
        }

        /** Type 14: a chat line (sender "" none, "system" info). */
        public Page text(String sender, String text, String extra, boolean highlight) {
            DataOutputStream o = item(14);
            try {
                o.writeUTF(sender);
                o.writeUTF(text);
                o.writeUTF(extra);
                o.writeBoolean(highlight);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            return this;
        }

        /** The Screen as Screen.readFrom reads it. */
        public void writeTo(DataOutputStream o) throws IOException {
            o.writeUTF(name);
            o.writeUTF(type);
            o.writeUTF(title);
            o.writeBoolean(headerVisible);
            o.writeShort(count);
            o.write(bytes.toByteArray());
            o.writeUTF(subtitle == null ? "" : subtitle);
        }

        private Page utf(DataOutputStream o, String a, String b) {
            try {
                o.writeUTF(a);
                o.writeUTF(b);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            return this;
        }
    }

    public static void writeLink(DataOutputStream o, String label, int kind, String hint, String command,
            int order, boolean bold) {
        try {
            o.writeUTF(label);
            o.writeInt(kind);
            o.writeUTF(hint == null ? "" : hint);
            o.writeUTF(command);
            o.writeInt(order);
            o.writeBoolean(bold);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void writeImage(DataOutputStream o, String name, int width, int height, int align, int padding) {
        try {
            o.writeUTF(name);
            o.writeInt(width);
            o.writeInt(height);
            o.writeInt(align);
            o.writeInt(padding);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** A PageRequest as the client writes it: type (112, or 2 for a scores subscription), name (the channel),
     *  value (the path) and its items. */
    public static final class Request {
        public final int type;
        public final String name;
        public final String value;
        public final List<Item> items;

        public Request(int type, String name, String value, List<Item> items) {
            this.type = type;
            this.name = name;
            this.value = value;
            this.items = items;
        }

        /** The value of the first item with this key (a type-6 parameter or a form field), or null. */
        public String get(String key) {
            for (Item item : items) {
                if (key.equals(item.key)) {
                    return item.value;
                }
            }
            return null;
        }

        public String toString() {
            return name + " " + value + (items.isEmpty() ? "" : " " + items);
        }
    }

    /** One item a client sent: its type, the fields in wire order, and for convenience a key and a value:
     *  6/12 name, value; 7 key, text; 8 key, "true"/"false"; 9 key, the date in ms ("0" none);
     *  10 key, the chosen option's value ("" none); 13 contact key, text; 14 -, text; 15 recipient, body
     *  (parts in {@link #parts}); 16 name, -; 17 id, name; 19 key, the chosen numbers joined by "; ";
     *  2 label, command; 3 -, text. */
    public static final class Item {
        public final int type;
        public final List<Object> fields = new ArrayList<>();
        public final List<Item> parts = new ArrayList<>();
        public String key;
        public String value;

        Item(int type) {
            this.type = type;
        }

        public String string(int i) {
            return (String) fields.get(i);
        }

        public int integer(int i) {
            return ((Number) fields.get(i)).intValue();
        }

        public String toString() {
            return type + ":" + key + "=" + value;
        }
    }

    public static Request readRequest(DataInputStream in) throws IOException {
        int type = in.readByte();
        String name = in.readUTF();
        String value = in.readUTF();
        int n = in.readShort();
        List<Item> items = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            items.add(readItem(in));
        }
        return new Request(type, name, value, items);
    }

    /** Reads one item the way PageItem.write / the item's writeTo wrote it. */
    public static Item readItem(DataInputStream in) throws IOException {
        Item item = new Item(in.readByte());
        List<Object> f = item.fields;
        switch (item.type) {
            case 2:
                f.add(in.readUTF());
                f.add(in.readInt());
                f.add(in.readUTF());
                f.add(in.readUTF());
                f.add(in.readInt());
                f.add(in.readBoolean());
                item.key = item.string(0);
                item.value = item.string(3);
                break;
            case 3:
                f.add(in.readUTF());
                f.add(in.readBoolean());
                f.add(in.readInt());
                f.add(in.readBoolean());
                item.value = item.string(0);
                break;
            case 6:
            case 12:
                f.add(in.readUTF());
                f.add(in.readUTF());
                item.key = item.string(0);
                item.value = item.string(1);
                break;
            case 7:
                f.add(in.readUTF());
                f.add(in.readUTF());
                f.add(in.readUTF());
                f.add(in.readInt());
                f.add((int) in.readShort());
                f.add((int) in.readShort());
                item.key = item.string(0);
                item.value = item.string(2);
                break;
            case 8:
                f.add(in.readUTF());
                f.add(in.readUTF());
                f.add(in.readUTF());
                f.add(in.readUTF());
                f.add(in.readBoolean());
                item.key = item.string(0);
                item.value = String.valueOf(f.get(4));
                break;
            case 9:
                f.add(in.readUTF());
                f.add(in.readUTF());
                f.add(in.readLong());
                f.add(in.readLong());
                f.add(in.readLong());
                f.add(in.readBoolean());
                item.key = item.string(0);
                item.value = String.valueOf(f.get(2));
                break;
            case 10: {
                f.add(in.readUTF());
                f.add(in.readUTF());
                int selected = in.readShort();
                f.add(selected);
                int n = in.readShort();
                f.add(n);
                item.value = "";
                for (int i = 0; i < n; i++) {
                    f.add(in.readUTF());
                    String optionValue = in.readUTF();
                    f.add(optionValue);
                    f.add(in.readUTF());
                    if (i == selected) {
                        item.value = optionValue;
                    }
                }
                f.add(in.readBoolean());
                item.key = item.string(0);
                break;
            }
            case 13:
                f.add(in.readUTF());
                f.add(in.readUTF());
                f.add(in.readInt());
                f.add(in.readUTF());
                f.add((int) in.readShort());
                f.add(in.readUTF());
                item.key = item.string(0);
                item.value = item.string(5);
                break;
            case 14:
                f.add(in.readUTF());
                item.value = item.string(0);
                break;
            case 15: {
                f.add(in.readInt());
                f.add(in.readInt());
                f.add(in.readInt());
                f.add(in.readUTF());
                f.add(in.readUTF());
                f.add(in.readUTF());
                f.add(in.readUTF());
                int n = in.readShort();
                for (int i = 0; i < n; i++) {
                    item.parts.add(readItem(in));
                }
                item.key = item.string(3);
                item.value = item.string(4);
                break;
            }
            case 16: {
                f.add(in.readUTF());
                byte[] data = new byte[in.readInt()];
                in.readFully(data);
                f.add(data);
                item.key = item.string(0);
                break;
            }
            case 17:
                f.add(in.readInt());
                f.add(in.readUTF());
                item.key = String.valueOf(f.get(0));
                item.value = item.string(1);
                break;
            case 19: {
                f.add(in.readUTF());
                f.add(in.readUTF());
                int n = in.readShort();
                StringBuilder numbers = new StringBuilder();
                for (int i = 0; i < n; i++) {
                    f.add(in.readUTF());
                    String number = in.readUTF();
                    f.add(number);
                    numbers.append(i == 0 ? "" : "; ").append(number);
                }
                item.key = item.string(0);
                item.value = numbers.toString();
                break;
            }
            default:
                throw new IOException("unknown item type " + item.type);
        }
        return item;
    }
}
