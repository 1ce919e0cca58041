/*
 * Represents an image slot in a page, either as a placeholder sized from stored width, height and
 * padding that may wrap one nested item, or built directly around an already loaded image. The
 * reserved height is the image height plus padding above and below, except for a missing image
 * with loading off, which takes no space. setImage fills in a placeholder later, and copy
 * duplicates a placeholder while sharing the same image.
 */
package unnamed;

import com.tortenor.mobile.TortenorMIDlet;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public class ImageItem extends PageItem {

    public final String name;
    private Image image;
    public int alignment;
    public int width;
    public int height;
    public int padding;
    public PageItem child;

    public ImageItem(
            String name,
            int alignment,
            int width,
            int height,
            int padding,
            PageItem child) {
        super(child != null, false, (byte) 5);
        this.name = name;
        this.image = null;
        this.alignment = alignment;
        this.width = width;
        this.padding = padding;
        this.height = height;
        // Example: a height of 40 with padding 3 reserves 46.
        this.itemHeight = this.height + this.padding * 2;
        this.child = child;
    }

    public ImageItem(
            Image image,
            int alignment,
            int padding) {
        super(false, false, (byte) 5);
        this.name = null;
        this.image = image;
        this.alignment = alignment;
        this.padding = padding;

        if (this.image != null) {
            this.width = this.image.getWidth();
            this.height = this.image.getHeight();
            this.itemHeight = this.height + this.padding * 2;
        } else {
            // Without an image the height field keeps its default of 0, so the reserved space is
            // just the two paddings when images will load: either forced by a positive loading
            // setting or, at zero, left to the current location's auto-load flag.
            this.width = 0;
            if (TortenorMIDlet.imageLoading > 0 ||
                    ((TortenorMIDlet.imageLoading == 0) && (TortenorMIDlet.currentLocation != null) && TortenorMIDlet.currentLocation.autoLoadImages)) {
                this.itemHeight = this.height + this.padding * 2;
            } else {
                this.itemHeight = 0;
            }
        }

        this.child = null;
    }

    /**
     * Only the height follows the new image and the width keeps its earlier value; a null image
     * leaves both sizes and itemHeight as they were.
     */
    public void setImage(Image image) {
        this.image = image;
        if (this.image != null) {
            this.height = image.getHeight();
            this.itemHeight = this.height + this.padding * 2;
        }
    }

    public Image getImage() {
        return this.image;
    }

    public ImageItem copy() {
        ImageItem item = new ImageItem(
                this.name, this.alignment, this.width, this.height,
                this.padding, this.child);
        // The copy points at the same Image object rather than a new one.
        item.image = this.image;
        return item;
    }

    /**
     * Fields arrive in the order name, width, height, alignment, padding, which differs from the
     * constructor's parameter order. Type 18 also carries one nested item, kept only when its type
     * is 2 or 11.
     */
    public static ImageItem readItem(byte type, DataInputStream dataInputStream)
            throws IOException, ClassNotFoundException {
        String name = dataInputStream.readUTF();
        int width = dataInputStream.readInt();
        int height = dataInputStream.readInt();
        int alignment = dataInputStream.readInt();
        int padding = dataInputStream.readInt();
        PageItem child = null;
        if (type == 18) {
            child = PageItem.read(dataInputStream, true);
            if ((child != null) && (child.type != 2) && (child.type != 11)) {
                child = null;
            }
        }
        return new ImageItem(name, alignment, width, height, padding, child);
    }
}
