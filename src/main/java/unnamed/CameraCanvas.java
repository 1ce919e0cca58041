/*
 * Canvas that shows a camera's direct video inset two pixels from each edge, with a double green
 * border drawn in that margin. Setup failures are logged to ErrorLog instead of being thrown. If
 * positioning or sizing the video fails, that error is ignored so the video is still made visible.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.MediaException;
import javax.microedition.media.control.VideoControl;

public class CameraCanvas extends Canvas {
    public CameraCanvas(VideoControl control) {
	    try {
	        int width = this.getWidth();
	        int height = this.getHeight();
	
	        this.setFullScreenMode(false);
	
	        control.initDisplayMode(VideoControl.USE_DIRECT_VIDEO,
	                this);
	
	        try {
	            control.setDisplayLocation(2, 2);
	            control.setDisplaySize(width - 4, height - 4);
	        } catch (MediaException e) {}

	        control.setVisible(true);
	    } catch (Exception e) {
	        ErrorLog.logError(e.toString(), "CameraCanvas()");
	    }
    }

    public void paint(Graphics graphics) {
        int width = this.getWidth();
        int height = this.getHeight();

        // 0xff00 is pure green in 0xRRGGBB form, and the two one-pixel rectangles fill the
        // two-pixel margin left by setDisplayLocation(2, 2).
        graphics.setColor(0xff00);
        graphics.drawRect(0, 0, width - 1, height - 1);
        graphics.drawRect(1, 1, width - 3, height - 3);
    }

    public void keyPressed(int keyCode) {
        int keyAction = this.getGameAction(keyCode);

        if (keyAction == Canvas.FIRE) {
        }
    }
}
