package zaldeNo.trainteamberlin.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import communication.TsBridgeServer;

/**
 * Runs the reader as TtbDoorStateIndicator does, against the bridge stand-in, and reads what the
 * monitor shows. A reader waits 5 s before it first looks for a train, then ticks once a second.
 */
class TtbDoorStateReaderTest {

	/**
	 * Returned by shown() for a non-opaque label; it differs from every state text, so
	 * transparency can be told apart from an empty text.
	 */
	private static final String TRANSPARENT = "(transparent)";
	/**
	 * This order fixes the ids the stub gives: DoorsOpenCloseLeft is 0, TachoKmh 8 and
	 * SpeedometerKPH 11.
	 */
	private static final String[] CONTROLS = { "DoorsOpenCloseLeft", "DoorsOpenCloseRight", "DoorL1", "DoorL2", "DoorL3",
			"DoorR1", "DoorR2", "DoorR3", "TachoKmh", "Tuerfreigabe", "Tuersteuerung", "SpeedometerKPH" };
	
	private final TtbDoorStateMonitor monitor = new TtbDoorStateMonitor();
	private TsBridgeServer bridge;
	private TtbDoorStateReader reader;
	private Thread thread;
	
	private void start(String locoName) throws Exception {
		bridge = new TsBridgeServer(0);
		for (String control : CONTROLS) {
			// Every control exists before the reader connects, so later sets in a test only change
			// values and never add to the list.
			bridge.command("set " + control + " 0");
		}
		bridge.command("loco " + locoName);
		reader = new TtbDoorStateReader("127.0.0.1", bridge.getPort(), monitor);
		thread = new Thread(reader);
		thread.start();
	}
	
	@AfterEach
	void stopReader() throws Exception {
		reader.stop();
	}
	
	private String shown() throws Exception {
		String[] shown = new String[1];
		// The label is read on the Swing thread through invokeAndWait, so every draw queued
		// earlier with invokeLater has already run.
		SwingUtilities.invokeAndWait(() -> shown[0] = monitor.isOpaque() ? monitor.getText() : TRANSPARENT);
		return shown[0];
	}
	
	private void await(String expected, double seconds) throws Exception {
		long end = System.currentTimeMillis() + (long) (seconds * 1000);
		// Polls every 100 ms until the text matches or the deadline passes; the last assertEquals
		// then fails with the text last shown.
		while (!shown().equals(expected) && System.currentTimeMillis() < end) {
			Thread.sleep(100);
		}
		assertEquals(expected, shown());
	}
	
	@Test
	void sBahn483OpensClosesGivesZp9AndTurnsTransparentWhileMoving() throws Exception {
		start("TrainTeamBerlin.:.TTB_BR483-484.:.TTB BR 483-A");
		bridge.command("set DoorsOpenCloseLeft 1");
		// 8 s covers the 5 s wait before the first look plus a couple of 1 s ticks.
		await("Doors open left", 8);
		
		bridge.command("set DoorL2 1");
		bridge.command("set DoorsOpenCloseLeft 0");
		await("Doors closing left", 3);
		Thread.sleep(2000);
		assertEquals("Doors closing left", shown(), "a door still open holds the closing state");
		bridge.command("set DoorL2 0");
		await("Zp 9", 6);
		
		bridge.command("set TachoKmh 40");
		// A moving train first blanks the text while the label stays opaque, and only later turns
		// it transparent, so two waits check the two steps in order.
		await("", 3);
		await(TRANSPARENT, 6);
		bridge.command("set TachoKmh 0");
		await("", 3);
	}
	
	@Test
	void br147ReachesZp9WithOnlyL1AndR1Closed() throws Exception {
		start("virtualTracks.:.S45.:.TTB BR 147 VR vT-JWD");
		// Only L1 and R1 stay at 0 while the other four doors read as open, yet the test expects
		// Zp 9.
		for (String door : new String[] { "DoorL2", "DoorL3", "DoorR2", "DoorR3" }) {
			bridge.command("set " + door + " 1");
		}
		bridge.command("set DoorsOpenCloseRight 1");
		await("Doors open right", 8);
		bridge.command("set DoorsOpenCloseRight 0");
		await("Zp 9", 8);
	}
	
	@Test
	void br423ReachesZp9AfterTheCloseTimer() throws Exception {
		start("RWAustria_2.:.DB_Baureihe_423.:.RWA_DB_BR423_Steuerwagen_Berlin-S21_A_GTO_M");
		bridge.command("set Tuerfreigabe 1");
		bridge.command("set DoorsOpenCloseLeft 1");
		await("Doors open left", 8);
		// the release is read as an open door on the tick after the doors opened
		Thread.sleep(1500);
		
		bridge.command("set Tuerfreigabe 0");
		bridge.command("set DoorsOpenCloseLeft 0");
		await("Doors closing left", 3);
		Thread.sleep(2000);
		assertEquals("Doors closing left", shown(), "the 3 s close timer still runs");
		await("Zp 9", 8);
	}
	
	@Test
	void unlistedTrainDrawsNothing() throws Exception {
		start("Other.:.Train.:.Engine");
		bridge.command("set DoorsOpenCloseLeft 1");
		// 7.5 s is longer than the 5 s wait plus two ticks, so a reader that drew for this train
		// would have done so by now.
		Thread.sleep(7500);
		assertEquals("", shown());
	}
	
	@Test
	void listedTrainLoadedAfterAnUnlistedOneIsFoundAgain() throws Exception {
		start("TrainTeamBerlin.:.TTB_BR483-484.:.TTB BR 483-A");
		bridge.command("set DoorsOpenCloseLeft 1");
		await("Doors open left", 8);
		
		// the 10th tick, about 14 s after the start, finds the unlisted train
		bridge.command("loco Other.:.Train.:.Engine");
		Thread.sleep(11000);
		bridge.command("set DoorsOpenCloseLeft 0");
		bridge.command("set DoorsOpenCloseRight 1");
		// The reader must notice a listed train again after an unlisted one and draw its current
		// state.
		bridge.command("loco TrainTeamBerlin.:.TTB_BR481.:.TTB BR 481 1/4");
		await("Doors open right", 8);
	}
	
	@Test
	void pauseHoldsTheStateResumeGoesOnAndStopEndsTheThread() throws Exception {
		start("TrainTeamBerlin.:.TTB_BR481.:.TTB BR 481 1/4");
		bridge.command("set DoorsOpenCloseRight 1");
		await("Doors open right", 8);
		
		reader.pause();
		bridge.command("set DoorsOpenCloseRight 0");
		// 2.5 s is two ticks or more, so a paused reader would have drawn the closing state by now
		// if it were still running.
		Thread.sleep(2500);
		assertEquals("Doors open right", shown());
		reader.resume();
		await("Doors closing right", 3);
		
		reader.stop();
		// The 3 s limit makes a thread that does not end fail the assertion instead of hanging the
		// test.
		thread.join(3000);
		assertFalse(thread.isAlive());
	}
	
}
