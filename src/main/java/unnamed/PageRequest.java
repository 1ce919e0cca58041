/*
 * Describes a page fetch by type byte, channel, path and optional parameter items, and writes it
 * to a stream. Constructors that take no type use 112. equals compares the buffered flag, channel,
 * path and each parameter in order, ignoring type, title and page. write emits the type, channel
 * and path, then a short parameter count followed by each item through PageItem.write.
 */
package unnamed;

import java.io.DataOutputStream;
import java.io.IOException;

public class PageRequest {
    private final byte type;

    public final String channel;
    public final boolean buffered;

    public String path;
    public String title;
    public PageItem[] params;
    public Screen page;

    public PageRequest(byte type, String channel, String path) {
        this(type, channel, path, null, false);
    }

    public PageRequest(String channel, String path) {
        this((byte) 112, channel, path, null, false);
    }

    public PageRequest(String channel, String path, PageItem[] params) {
        this((byte) 112, channel, path, params, false);
    }

    public PageRequest(String channel, String path, PageItem[] params, boolean buffered) {
        this((byte) 112, channel, path, params, buffered);
    }

    public PageRequest(byte type, String channel, String path, PageItem[] params, boolean buffered) {
        this.type = type;
        this.channel = channel;
        this.path = path;
        this.params = params;
        this.buffered = buffered;
    }

    /**
     * Breaks the link with the Screen on both sides, so the screen no longer refers to this
     * request.
     */
    public void detach() {
        if (this.page != null) {
            this.page.request = null;
            this.page = null;
        }
    }

    public boolean equals(Object o) {
        boolean result = false;

        if (this  == o) {
            result = true;
        } else if (o instanceof PageRequest) {
            PageRequest other = (PageRequest) o;

            if (this.buffered == other.buffered &&
                this.channel.equals(other.channel) &&
                this.path.equals(other.path)) {
                PageItem[] otherParams = other.params;

                // Two null parameter arrays match. A null array never matches a non-null one, even
                // an empty array.
                if (otherParams == null &&
                    this.params == null) {
                    result = true;
                } else if (otherParams != null &&
                    this.params != null &&
                    otherParams.length == this.params.length) {
                    result = true;

                    for (int i = 0; i < this.params.length && result;  i++) {
                        if (!otherParams[i].equals(this.params[i])) {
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
        stream.writeUTF(this.channel);
        stream.writeUTF(this.path);

        // A null params array is written as count 0, and the count is cast to short before it is
        // written.
        short count;

        if (this.params == null) {
            count = 0;
        } else {
            count = (short) this.params.length;
        }

        stream.writeShort(count);

        for (int i = 0; i < count; i++) {
            PageItem.write(stream, this.params[i]);
        }
    }
}
