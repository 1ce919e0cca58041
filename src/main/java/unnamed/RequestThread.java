/*
 * Runs one server call on its own thread. It sends the static request over an HTTP connection
 * opened by ServerClient and reads the reply as a Screen. It then hands that Screen, or an error
 * message, back to ServerClient together with this thread's request id. Each thread sits in a
 * static list from construction until closeQuietly removes it.
 */
package unnamed;

import com.tortenor.mobile.TortenorMIDlet;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.HttpConnection;

/**
 * A client request thread that reports its result to {@link ServerClient}.
 */
public final class RequestThread extends Thread {

	/** Command currently being processed. */
	public static PageRequest request;
	/**
	 * Sent as the x-rpr-request header and passed back to ServerClient with the result.
	 */
	private int requestId;
	private static Vector activeThreads = new Vector();
	private int type;

	/**
	 * Creates a request thread and registers it as active.
	 * @param requestId the id sent in the request header
	 */
	public RequestThread(int type, int requestId) {
		this.type = type;
		this.requestId = requestId;
		activeThreads.addElement(this);
	}

	public void run() {
		String err = null;
		Screen resp = null;
		// A SecurityException becomes a locally built permission page delivered as a normal
		// response. A CodecException's message, or a fixed text for any other failure, goes back
		// as an error. Exactly one of setError and setResponse is called.
		try {
			resp = this.fetchResponse();
		} catch (SecurityException secex) {
			String msg = "Permission Required";
			resp = new Screen(TortenorMIDlet.currentLocation.name, "permission", msg, true, null, new PageItem[] {
				new LabelItem(msg, true, 1),
				new LabelItem("The application cannot run without permission to call the server. Please check in the application manager or when you are asked that permission is granted."),
				// Show the messaging menu only when mailbox 1 exists
				Mailbox.findById(1) != null ? MessagingManager.textPlace : null
			});
		} catch (CodecException cex) {
			err = cex.getMessage();
		} catch (Exception ex) {
			ex.printStackTrace();
			err = "Could not connect to Acme service.";
		}
		// Pass response back to ServerClient
		if (err != null) {
			ServerClient.setError(err, this.requestId);
		} else {
			ServerClient.setResponse(resp, this.requestId);
		}
	}

	/**
	 * The request is read from the static field when this runs, so it must be set before the
	 * thread starts. IO failures become a connection CodecException. Any other failure, including
	 * an unknown class while reading the Screen, becomes "Page loading failed.". Once the try
	 * block is entered, the finally closes everything and unregisters the thread.
	 */
	private Screen fetchResponse() throws java.io.IOException, CodecException, ClassNotFoundException {
		HttpConnection con = ServerClient.openConnection(request);
		DataOutputStream out = null;
		DataInputStream in = null;
		Screen resp = null;
		con.setRequestProperty("x-rpr-request", this.requestId + "");
		try {
			if (request.buffered) {
				out = new DataOutputStream(new BufferedStream(con.openDataOutputStream()));
			} else {
				out = con.openDataOutputStream();
			}

			// Send request body
			request.write(out);
			// Flush before opening the response so that a buffered body is fully sent.
			out.flush();
			in = ServerClient.openResponseStream(con);

			resp = Screen.readFrom(in, false);

		} catch (CodecException cex) {
			throw cex;
		} catch (IOException ex) {
			throw new CodecException("Could not connect to Acme service.");
		} catch (Exception ex) {
			throw new CodecException("Page loading failed.");
		} finally {
			closeQuietly(con, in, out);
		}
		return resp;
	}

	/**
	 * Close the connection and streams and unregister this thread.
	 */
	public void closeQuietly(HttpConnection con, DataInputStream in, DataOutputStream out) {
		if (con != null) {
			try {
				con.close();
			} catch (Exception e) {
			}
			con = null;
		}

		if (in != null) {
			try {
				in.close();
			} catch (Exception e) {
			}
			in = null;
		}

		if (out != null) {
			try {
				out.close();
			} catch (Exception e) {
			}
			out = null;
		}
		// The thread is unregistered even if closing a stream failed.
		activeThreads.removeElement(this);
	}

	public static void pruneThreads() {
		int count = activeThreads.size();
		for (int n = 0; n < count; ++n) {
			if (activeThreads.elementAt(n) instanceof RequestThread) {
			}
		}
	}

}
