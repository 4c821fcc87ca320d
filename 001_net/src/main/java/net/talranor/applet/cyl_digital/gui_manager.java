/*
 * Displays a Swing panel whose lower label steps through status messages for inserting, reading,
 * writing and removing a card. The constructor lays out two labels. Each call to canviaEstat shows
 * the next message and advances estat. main shows the panel in a frame.
 */
package net.talranor.applet.cyl_digital;

import java.awt.EventQueue;
import java.awt.event.WindowEvent;

import javax.swing.GroupLayout;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Gestor visual de estados
 */
public class gui_manager extends JPanel {

	private JLabel jLabel1,jLabel2;

	public gui_manager() {
		estat = 0;
		initComponents();
	}
	
	private void initComponents() {


		jLabel1 = new JLabel();
		jLabel2 = new JLabel();

		jLabel1.setText("Cargando sistema");
		jLabel2.setText("jLabel2");

		// The vertical group places jLabel2 above jLabel1, 115 pixels tall with a 21-pixel gap
		// between them.
		GroupLayout layout = new GroupLayout(this);
		this.setLayout(layout);
		layout.setHorizontalGroup(
				layout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(layout.createSequentialGroup()
					.addGap(25, 25, 25)
					.addComponent(jLabel1, GroupLayout.PREFERRED_SIZE, 264, GroupLayout.PREFERRED_SIZE))
				.addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
					.addContainerGap(64, Short.MAX_VALUE)
					.addComponent(jLabel2, GroupLayout.PREFERRED_SIZE, 176, GroupLayout.PREFERRED_SIZE)
					.addGap(49, 49, 49))
		);
		layout.setVerticalGroup(
				layout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(layout.createSequentialGroup()
					.addContainerGap()
					.addComponent(jLabel2, GroupLayout.PREFERRED_SIZE, 115, GroupLayout.PREFERRED_SIZE)
					.addGap(21, 21, 21)
					.addComponent(jLabel1)
					.addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
		);
	}

	private void formWindowStateChanged(WindowEvent evt) {                                        
	} 

	public void canviaEstat(){
		// Cases 0 to 4 each move estat one step forward. At 5 no case matches, so later calls
		// leave the text unchanged; a fresh panel reaches the last message after five calls.
		switch (estat){
		case 0: jLabel1.setText("Por favor, inserte tarjeta."); estat = 1; break; 
		case 1: jLabel1.setText("Tarjeta insertada, leyendo, por favor espere."); estat = 2; break;
		case 2: jLabel1.setText("Tarjeta leída"); estat = 3; break;
		case 3: jLabel1.setText("Escrbiendo tarjeta, por favor no la retire");estat = 4; break;
		case 4: jLabel1.setText("Puede retirar su tarjeta"); estat = 5; break;
		}
	}                                     

	public static void main(String args[]) {
		// The frame is built inside invokeLater so Swing components are created on the event
		// dispatch thread.
		EventQueue.invokeLater(new Runnable() {

			@Override
			public void run() {
				JFrame frame = new JFrame("Gestor visual de estados");
				frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
				frame.add(new gui_manager());
				frame.pack();
				frame.setVisible(true);
			}
		});
	}
	/**
	 * Starting at 0 makes the first call show the insert-card prompt.
	 */
	private int estat = 0;                  
}
