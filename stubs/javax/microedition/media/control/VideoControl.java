/*
 * Stand-in for the camera viewfinder control of a real phone, the JSR-135 (MMAPI)
 * javax.microedition.media.control.VideoControl, which no package registry serves; MicroEmulator's
 * jar has Control and Player but no VideoControl. MicroEmulator's Manager.createPlayer("capture://video")
 * returns null (the emulated phone has no camera), so no VideoControl is ever obtained: this
 * interface only lets CameraCanvas and MessagingManager compile. Only the members they use.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;

public interface VideoControl extends Control {
    /** Mode for initDisplayMode: the video is drawn straight onto the given Canvas. */
    int USE_DIRECT_VIDEO = 1;

    Object initDisplayMode(int mode, Object arg);

    void setDisplayLocation(int x, int y);

    void setDisplaySize(int width, int height) throws MediaException;

    void setVisible(boolean visible);

    /** The current frame, encoded as imageType names (null: the default encoding). */
    byte[] getSnapshot(String imageType) throws MediaException;
}
