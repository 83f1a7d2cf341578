/*
 * Builds the monitor and the reader before any window exists, shows the monitor on the Swing
 * thread, starts the reader on a thread of its own, then reads commands from standard input until
 * end of input. The reader is shared between its own thread and this loop, which only calls pause,
 * resume, setDebug and stop on it.
 */
package zaldeNo.trainteamberlin.common;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * Starts the door state indicator: connects the reader to the bridge, shows the monitor in a window
 * and runs the reader on its own thread. Typed commands, one a line, control the reader: pause,
 * resume, debug (on or off) and stop.
 */
public class TtbDoorStateIndicator {

	public static void main(String[] args) throws Exception {
		
		if (args.length < 2) {
			System.out.println("Usage: java zaldeNo.trainteamberlin.common.TtbDoorStateIndicator <bridge ip> <bridge port>");
			return;
		}
		
		// made before the window, so a bridge that can't be reached ends the program here
		TtbDoorStateMonitor monitor = new TtbDoorStateMonitor();
		// A port that is not a number throws NumberFormatException here and ends main before any
		// window appears.
		TtbDoorStateReader reader = new TtbDoorStateReader(args[0], Integer.parseInt(args[1]), monitor);
		
		SwingUtilities.invokeLater(() -> {
			JFrame frame = new JFrame("TTB DoorStateIndicator");
			// Closing the window ends the whole JVM, the reader thread included.
			frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
			frame.add(monitor);
			frame.pack();
			frame.setVisible(true);
		});
		
		new Thread(reader).start();
		
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		// At end of input only this loop ends; the reader thread and the window keep the program
		// running.
		while ((line = in.readLine()) != null) {
			
			switch (line.trim()) {
			case "pause":
				reader.pause();
				break;
			case "resume":
				reader.resume();
				break;
			case "debug":
				reader.setDebug(!reader.isDebug());
				break;
			case "stop":
				reader.stop();
				// System.exit is needed, because stopping the reader alone would leave the Swing
				// thread keeping the JVM alive.
				System.exit(0);
				break;
			default:
				System.out.println("Commands: pause, resume, debug, stop");
			}
			
		}
		
	}
	
}
