/*
 * Starts the stub bridge on port 0, so the system picks a free port, and sets two controls, so
 * their ids are 0 and 1 in the order they were set. It then checks each getter over a live
 * connection and again after the socket is closed.
 */
package communication;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class TsBridgeSenderTest {

	@Test
	void answersMinusOneOnceItsConnectionIsClosed() throws Exception {
		TsBridgeServer bridge = new TsBridgeServer(0);
		bridge.command("set DoorsOpenCloseLeft 1");
		bridge.command("set TachoKmh 40");
		bridge.command("loco virtualTracks.:.S45.:.TTB BR 147 VR vT-JWD");
		TsBridgeSender sender = new TsBridgeSender("127.0.0.1", bridge.getPort(), "test", false);
		assertEquals("virtualTracks.:.S45.:.TTB BR 147 VR vT-JWD", sender.getLocoName());
		assertEquals("DoorsOpenCloseLeft::TachoKmh", sender.getControlList());
		// Id 1 is TachoKmh because it was the second control set.
		assertEquals(40.0, sender.getControllerValue(1, 0));
		
		sender.closeConection();
		assertEquals("-1", sender.getLocoName());
		assertEquals(-1, sender.getControllerValue(1, 0));
	}
	
}
