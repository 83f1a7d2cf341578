/*
 * Stand-in for the bridge server that runs beside the train simulator; the simulator itself is not
 * rebuilt. It answers every TsBridgeSender that connects, each on a thread of its own, from what is
 * typed on its standard input:
 *   loco <name>              the loaded train, the rest of the line
 *   set <control> <value>    a control's value; a new control is added at the end of the list
 * Start: java stubs/communication/TsBridgeServer.java <port>
 */
package communication;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

public class TsBridgeServer {

	private final ServerSocket serverSocket;
	private String locoName = "-1";
	private final List<String> controlNames = new ArrayList<>();
	private final List<Double> controlValues = new ArrayList<>();
	
	public TsBridgeServer(int port) throws IOException {
		
		serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		new Thread(this::acceptClients).start();
		
	}
	
	public static void main(String[] args) throws IOException {
		
		TsBridgeServer server = new TsBridgeServer(Integer.parseInt(args[0]));
		System.out.println("TsBridgeServer listening on port " + server.getPort());
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = in.readLine()) != null) {
			try {
				server.command(line);
			} catch (NumberFormatException e) {
				System.out.println("Not a number: " + e.getMessage());
			}
		}
		
	}
	
	public int getPort() {
		return serverSocket.getLocalPort();
	}
	
	/**
	 * Takes one typed line: "loco <name>" or "set <control> <value>".
	 */
	public synchronized void command(String line) {
		
		String[] words = line.trim().split("\\s+");
		if (words[0].equals("loco") && words.length > 1) {
			locoName = line.trim().substring("loco".length()).trim();
		} else if (words[0].equals("set") && words.length == 3) {
			double value = Double.parseDouble(words[2]);
			int id = controlNames.indexOf(words[1]);
			if (id == -1) {
				controlNames.add(words[1]);
				controlValues.add(value);
			} else {
				controlValues.set(id, value);
			}
		} else {
			System.out.println("Commands: loco <name>, set <control> <value>");
		}
		
	}
	
	private synchronized Object answer(Object[] request) {
		
		switch ((String) request[0]) {
		case "getLocoName":
			return locoName;
		case "getControlList":
			return String.join("::", controlNames);
		case "getControllerValue":
			int id = (Integer) request[1];
			return id >= 0 && id < controlValues.size() ? controlValues.get(id) : 0.0;
		default:
			return null;
		}
		
	}
	
	private void acceptClients() {
		
		try {
			while (true) {
				Socket socket = serverSocket.accept();
				new Thread(() -> serve(socket)).start();
			}
		} catch (IOException e) {
			System.out.println("TsBridgeServer stops listening: " + e);
		}
		
	}
	
	private void serve(Socket socket) {
		
		try (socket; ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream())) {
			out.flush();
			ObjectInputStream in = new ObjectInputStream(socket.getInputStream());
			String clientName = (String) in.readObject();
			System.out.println("Client connected: " + clientName);
			out.writeObject("Hello " + clientName);
			out.flush();
			while (true) {
				out.writeObject(answer((Object[]) in.readObject()));
				out.flush();
				out.reset();
			}
		} catch (IOException | ClassNotFoundException e) {
			System.out.println("Client gone: " + e);
		}
		
	}
	
}
