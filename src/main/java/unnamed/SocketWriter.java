/*
 * Writer thread that sends queued PageRequests over the output stream and, when idle, writes a
 * false marker to keep the link alive. The static queue is shared. send() appends to it and wakes
 * the thread through the latest instance's monitor. run() drains the queue in order, writing a
 * true marker before each request. If there is no connection, no running writer and no running
 * worker, send() passes the request to a login worker instead.
 */
package unnamed;

import com.tortenor.mobile.TortenorMIDlet;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public class SocketWriter implements Runnable {
    private static SocketWriter instance;
    private DataOutputStream output;
    private boolean running;
    public static Vector queue;

    static {
        queue = new Vector();
    }

    public SocketWriter(DataOutputStream stream) {
        this.output = null;
        this.running = false;
        // The newest writer becomes the target of send()'s notifyAll.
        instance = this;
        this.output = stream;
    }

    public boolean isRunning() {
        return this.running;
    }

    public void close() {
        queue.removeAllElements();
        this.running = false;
        if (this.output != null) {
            try {
                this.output.close();
            } catch (IOException err) {
                ErrorLog.logError(err.toString(), "SocketWriter.close()");
            }
            this.output = null;
        }
    }

    public void run() {
        this.running = true;
        try {
            // Holding this monitor lets run call wait, and lets send's notifyAll cut an idle wait
            // short.
            synchronized (this) {
                while (MessagingManager.connected && this.running) {
                    // While the queue is empty, one false marker is written and flushed per wait.
                    // A ping therefore goes out every pingSpeed milliseconds, or sooner when
                    // notified.
                    while (queue.size() == 0 && this.running) {
                        this.output.writeBoolean(false);
                        this.output.flush();
                        wait(TortenorMIDlet.pingSpeed);
                    }
                    while (queue.size() > 0 && this.running) {
                        MessagingManager.setStatusFlag(1, true);
                        // Each request is preceded by a true marker, which distinguishes it from
                        // the idle false pings.
                        this.output.writeBoolean(true);
                        this.output.flush();
                        PageRequest elementAt = (PageRequest) queue.elementAt(0);
                        elementAt.write(this.output);
                        this.output.flush();
                        // A request leaves the queue only after its write and flush have
                        // succeeded.
                        queue.removeElementAt(0);
                    }
                    MessagingManager.setStatusFlag(1, false);
                }
            }
        } catch (Exception err2) {
            ErrorLog.logError(err2.toString(), "SocketWriter.run()");
            if (MessagingManager.connected) {
                ChatCanvas.showMessage("Lost Connection (w), reconnecting ...", null, false);
                MessagingManager.close();
                MessagingManager.startAction("reconnect");
            }
        } finally {
            this.running = false;
        }
    }

    public static void send(PageRequest request) {
        try {
            // && binds tighter than ||, so the request is queued when a writer instance is
            // running, or when connected, or when the worker is running.
            if (instance != null && instance.running || MessagingManager.connected || MessagingManager.workerRunning) {
                queue.addElement(request);
                if (instance != null) {
                    synchronized (instance) {
                        instance.notifyAll();
                    }
                }
            } else {
                MessagingManager.startWorker("login", request);
            }
        } catch (Exception err) {
            ErrorLog.logError(err.toString(), "SocketWriter.sendRequest()");
        }
    }
}
