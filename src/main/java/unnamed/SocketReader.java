/*
 * Background loop that reads one Screen after another from a data stream and routes each one until
 * it is stopped or a read fails. Pages of type sportwatch go to ScoresManager and all others to
 * MessagingManager. Status flag 2 is raised while a page is read and lowered after each page or on
 * failure. close() ends the loop and closes the stream. A read failure while MessagingManager is
 * still connected shows a notice and starts a reconnect.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public class SocketReader implements Runnable {
    private DataInputStream input;
    private boolean running;

    public SocketReader(DataInputStream stream) {
        this.input = null;
        this.running = false;
        this.input = stream;
    }

    public boolean isRunning() {
        return this.running;
    }

    public void close() {
        this.running = false;
        if (this.input != null) {
            try {
                this.input.close();
            } catch (IOException err) {
                ErrorLog.logError(err.toString(), "SocketReader.close()");
            }
            this.input = null;
        }
    }

    public void run() {
        Screen screen;
        if (this.input != null) {
            this.running = true;
            try {
                while (this.running) {
                    screen = Screen.readFrom(this.input, true);
                    // A handler failure is logged as non-fatal and the loop continues with the
                    // next page; only an exception thrown outside this block ends the loop.
                    try {
                        if (screen.type.equals("sportwatch")) {
                            ScoresManager.pageReceived(screen);
                        } else {
                            MessagingManager.handlePageUpdate(screen);
                        }
                        // After a page has been received, the first one that a handler processes
                        // without throwing sets autoRetry.
                        if (!MessagingManager.autoRetry) {
                            MessagingManager.autoRetry = true;
                        }
                    } catch (Exception err) {
                        ErrorLog.logError(new StringBuffer().append(err.toString()).append("(non-fatal)").toString(), "SocketReader.run()");
                    }
                    MessagingManager.setStatusFlag(2, false);
                }
            } catch (Exception err2) {
                // Reached on any read failure; the reconnect runs only while MessagingManager
                // still reports a connection.
                ErrorLog.logError(err2.toString(), "SocketReader.run()");
                MessagingManager.setStatusFlag(2, false);
                if (MessagingManager.connected) {
                    ChatCanvas.showMessage("Lost Connection (r), reconnecting ...", null, false);
                    MessagingManager.close();
                    MessagingManager.startAction("reconnect");
                }
            }
        }
        // Also reached when the stream was null, so isRunning reports false for a reader that
        // never started.
        this.running = false;
    }
}
