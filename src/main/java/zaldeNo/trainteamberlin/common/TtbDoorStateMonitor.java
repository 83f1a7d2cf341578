/*
 * A large centred label whose text and opacity follow a state index from 0 to 9. Each draw is
 * queued on the Swing thread, so draws appear in the order they were called.
 */
package zaldeNo.trainteamberlin.common;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.io.IOException;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;

/**
 * The display the reader draws the door states on: a few words in large letters on black. State 0
 * is an empty black display, 9 the transparency mode while the train moves, in which the label is
 * not opaque and shows no text, so what lies behind it shows.
 */
public class TtbDoorStateMonitor extends JLabel {

	private static final long serialVersionUID = 1L;
	
	/**
	 * The array index is the state number; states 0 and 9 both show no text, and only their
	 * opacity differs.
	 */
	private static final String[] STATE_TEXTS = {
			"",
			"Doors open left",
			"Doors open right",
			"Doors open both sides",
			"Zp 9",
			"Doors closing left",
			"Doors closing right",
			"Doors closing both sides",
			"All doors closed",
			""
	};
	
	public TtbDoorStateMonitor() {
		
		// starts as state 0 shows it, since the reader draws only on a change
		setOpaque(true);
		setBackground(Color.BLACK);
		setForeground(Color.WHITE);
		setHorizontalAlignment(CENTER);
		setFont(new Font(Font.SANS_SERIF, Font.BOLD, 48));
		setPreferredSize(new Dimension(800, 200));
		
	}
	
	/**
	 * Shows the state on the Swing thread, as the reader calls this from its own thread.
	 */
	public void drawDoorState(int state) throws IOException {
		
		SwingUtilities.invokeLater(() -> {
			// Only state 9 clears opacity; any other state makes the black background visible
			// again.
			setOpaque(state != 9);
			// A state outside 0 to 9 throws inside the queued task on the Swing thread, so the
			// caller gets no exception.
			setText(STATE_TEXTS[state]);
			repaint();
		});
		
	}
	
}
