package unnamed;

import java.io.DataOutputStream;
import java.io.IOException;

public class PageRequest {
    private final byte type;

    public final String name;
    public final boolean nullable;

    public String value;
    public String hint;
    public PageItem[] children;
    public Screen owner;

    public PageRequest(byte type, String name, String value) {
        this(type, name, value, null, false);
    }

    public PageRequest(String name, String value) {
        this((byte) 112, name, value, null, false);
    }

    public PageRequest(String name, String value, PageItem[] children) {
        this((byte) 112, name, value, children, false);
    }

    public PageRequest(String name, String value, PageItem[] children, boolean nullable) {
        this((byte) 112, name, value, children, nullable);
    }

    public PageRequest(byte type, String name, String value, PageItem[] children, boolean nullable) {
        this.type = type;
        this.name = name;
        this.value = value;
        this.children = children;
        this.nullable = nullable;
    }

    public void detach() {
        if (this.owner != null) {
            this.owner.request = null;
            this.owner = null;
        }
    }

    public boolean equals(Object o) {
        boolean result = false;

        if (this  == o) {
            result = true;
        } else if (o instanceof PageRequest) {
            PageRequest other = (PageRequest) o;

            if (this.nullable == other.nullable &&
                this.name.equals(other.name) &&
                this.value.equals(other.value)) {
                PageItem[] otherChildren = other.children;

                if (otherChildren == null &&
                    this.children == null) {
                    result = true;
                } else if (otherChildren != null &&
                    this.children != null &&
                    otherChildren.length == this.children.length) {
                    result = true;

                    for (int i = 0; i < this.children.length && result;  i++) {
                        if (!otherChildren[i].equals(this.children[i])) {
                            result = false;
                        }
                    }
                }
            }
        }

        return result;
    }

    public void write(DataOutputStream stream) throws IOException {
        stream.writeByte(this.type);
        stream.writeUTF(this.name);
        stream.writeUTF(this.value);

        short count;

        if (this.children == null) {
            count = 0;
        } else {
            count = (short) this.children.length;
        }

        stream.writeShort(count);

        for (int i = 0; i < count; i++) {
            PageItem.write(stream, this.children[i]);
        }
    }
}
