/*
 * Starts gui_manager's window, finds it among the visible frames by its title and checks that each
 * canviaEstat call moves the first label to the next text.
 */
package net.talranor.applet.cyl_digital;

import static org.junit.Assert.assertEquals;

import java.awt.EventQueue;
import java.awt.Frame;

import javax.swing.JFrame;
import javax.swing.JLabel;

import org.junit.Test;

public class gui_managerTest {

	@Test
	public void windowStepsThroughTheStates() throws Exception {
		gui_manager.main(new String[0]);
		// Waits for any work main queued on the event thread, so the frame exists before the
		// search.
		EventQueue.invokeAndWait(() -> { });
		JFrame frame = null;
		for (Frame shown : Frame.getFrames()) {
			if ("Gestor visual de estados".equals(shown.getTitle()) && shown.isVisible()) {
				frame = (JFrame) shown;
			}
		}
		gui_manager panel = (gui_manager) frame.getContentPane().getComponent(0);
		JLabel label = (JLabel) panel.getComponent(0);
		assertEquals("Cargando sistema", label.getText());
		String[] states = {"Por favor, inserte tarjeta.", "Tarjeta insertada, leyendo, por favor espere.", "Tarjeta leída",
				"Escrbiendo tarjeta, por favor no la retire", "Puede retirar su tarjeta", "Puede retirar su tarjeta"};
		for (String state : states) {
			panel.canviaEstat();
			assertEquals(state, label.getText());
		}
		frame.dispose();
	}
}
