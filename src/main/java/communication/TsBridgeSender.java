/*
 * Opens a socket to the bridge, sends the client name and reads the greeting; after that every
 * getter goes through the one synchronized request method, which writes an Object[] and reads
 * exactly one answer back. The lock keeps requests from several threads from interleaving on the
 * shared streams. Any I/O or class failure becomes null, and each getter turns a null or wrongly
 * typed answer into its own fallback, so callers see no exception after construction.
 */
package communication;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Arrays;

/**
 * Client of the bridge server that runs beside the train simulator and answers for the train being
 * driven. A request is one Object[] written to the stream, its name first and its arguments after
 * it; the answer is one object read back. A failed request answers "-1" or -1.
 */
public class TsBridgeSender {

	private final Socket socket;
	private final ObjectOutputStream out;
	private final ObjectInputStream in;
	private boolean debug;
	
	public TsBridgeSender(String ip, int port, String clientName, boolean debug) throws UnknownHostException, IOException, ClassNotFoundException {
		
		this.debug = debug;
		socket = new Socket(ip, port);
		// The output stream is made and flushed before the input stream because the
		// ObjectInputStream constructor blocks until it reads the peer's stream header;
		// TsBridgeServer also flushes its header first, so neither side waits on the other.
		out = new ObjectOutputStream(socket.getOutputStream());
		out.flush();
		in = new ObjectInputStream(socket.getInputStream());
		out.writeObject(clientName);
		out.flush();
		// The greeting is read even with debug off, because the string is built before debugPrint
		// checks the flag; if it were not read, it would be taken as the answer to the first
		// request.
		debugPrint("Connected to " + ip + ":" + port + ", answer: " + in.readObject());
		
	}
	
	/**
	 * The loaded train as "Provider.:.Product.:.Engine", or "-1" when there is no answer.
	 */
	public String getLocoName() {
		Object answer = request("getLocoName");
		return answer instanceof String ? (String) answer : "-1";
	}
	
	/**
	 * The train's control names joined by "::", in id order, or "" when there is no answer.
	 */
	public String getControlList() {
		Object answer = request("getControlList");
		return answer instanceof String ? (String) answer : "";
	}
	
	/**
	 * The value of the control with this id, type 0 being its current value, or -1 when the request
	 * failed.
	 */
	public double getControllerValue(int id, int type) {
		Object answer = request("getControllerValue", id, type);
		// Any answer that is not a Double gives -1, including the null that a failed request
		// returns.
		return answer instanceof Double ? (Double) answer : -1;
	}
	
	public void closeConection() throws IOException {
		socket.close();
	}
	
	public void setDebug(boolean debug) {
		this.debug = debug;
	}
	
	private synchronized Object request(Object... request) {
		
		try {
			out.writeObject(request);
			out.flush();
			// forget what was sent, so a long run does not keep every request
			out.reset();
			Object answer = in.readObject();
			debugPrint(Arrays.asList(request) + " answered: " + answer);
			return answer;
		} catch (IOException | ClassNotFoundException e) {
			debugPrint(Arrays.asList(request) + " failed: " + e);
			// After closeConection every write fails here, so later calls give their fallbacks
			// instead of throwing.
			return null;
		}
		
	}
	
	private void debugPrint(String msg) {
		
		if (debug) {
			System.out.println("DEBUG: " + msg);
		}
		
	}
	
}
