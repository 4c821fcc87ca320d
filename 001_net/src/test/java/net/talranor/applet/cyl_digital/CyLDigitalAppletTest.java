/*
 * Drives CyLDigitalApplet through AppletHost against a live pcscd reader: each test opens a new
 * applet, may start a virtual card process, calls readCard or updateCard, and checks the return
 * value, the status label and getLastErrorString. removeCard kills the card process and waits for
 * the reader to empty, so each test starts with no card.
 */
package net.talranor.applet.cyl_digital;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import javax.smartcardio.CardTerminal;
import javax.smartcardio.TerminalFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.solretro.jpcsc.Apdu;
import com.solretro.jpcsc.Card;

import stubs.AppletHost;

/**
 * Runs with pcscd and an empty reader "Virtual PCD 00 00" (CARD=no stubs/devices.sh); each test
 * inserts its own virtual card.
 */
public class CyLDigitalAppletTest {

	static final String HOLDER = "<?xml version=\"1.0\"?><datos><first_name>Ana</first_name><surname>García</surname></datos>";

	static CardTerminal reader;
	CyLDigitalApplet applet;
	Process card;

	@BeforeClass
	public static void findReader() throws Exception {
		// Looked up once by name for all tests; it is used only to wait for a card to come and go.
		reader = TerminalFactory.getInstance("PC/SC", null).terminals().getTerminal("Virtual PCD 00 00");
	}

	@Before
	public void openPage() throws Exception {
		applet = (CyLDigitalApplet) AppletHost.open(CyLDigitalApplet.class.getName(), "background_color=#ddeeff");
	}

	void insertCard(String... atr) throws Exception {
		// Any ATR given in hex is added to the script's arguments; output is discarded so an
		// unread pipe cannot fill and stall the card process.
		List<String> command = new ArrayList<String>(Arrays.asList("python3", "../stubs/vcard.py", "35963"));
		command.addAll(Arrays.asList(atr));
		card = new ProcessBuilder(command).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		// Fails the test if pcscd does not see the card within 20 seconds.
		assertTrue(reader.waitForCardPresent(20000));
	}

	@After
	public void removeCard() throws Exception {
		// card stays null in tests that never insert one, since JUnit makes a new instance for
		// each test.
		if (card != null) {
			card.destroy();
			card.waitFor();
			assertTrue(reader.waitForCardAbsent(20000));
		}
	}

	/**
	 * The applet takes and returns data as the string byteToString makes from UTF-8 bytes, so the
	 * accent in García survives the round trip.
	 */
	static String hex(String text) {
		return CyLDigitalApplet.byteToString(text.getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void initShowsStatusOverPageColour() {
		assertEquals("Applet cargado", applet.status.getText());
		assertEquals(new Color(0xddeeff), applet.backgroundColor);
	}

	@Test
	public void updateThenReadGivesHolderBack() throws Exception {
		insertCard();
		applet.updateCard(hex(HOLDER));
		assertEquals("Se han grabado los datos en la tarjeta", applet.status.getText());
		assertEquals(hex(HOLDER), applet.readCard());
		assertEquals("Datos del usuario Ana García leídos correctamente.", applet.status.getText());
		assertEquals("", applet.getLastErrorString());
	}

	@Test
	public void dataOfSeveralChunksWithoutNamesComesBackWhole() throws Exception {
		byte[] noise = new byte[700];
		new Random(1).nextBytes(noise);
		// Seed 1 gives the same 700 bytes on every run; with no first_name or surname in the xml,
		// the status is the generic one.
		String xml = "<datos><foto>" + CyLDigitalApplet.byteToString(noise) + "</foto></datos>";
		insertCard();
		applet.updateCard(hex(xml));
		assertEquals(hex(xml), applet.readCard());
		assertEquals("Tarjeta leída", applet.status.getText());
	}

	@Test
	public void blankOrUndecodableCardIsInvalid() throws Exception {
		insertCard();
		assertNull(applet.readCard());
		assertEquals("Tarjeta con datos invalidos o tarjeta vacia", applet.status.getText());
		assertEquals("Tarjeta con datos invalidos o tarjeta vacia", applet.getLastErrorString());

		applet.updateCard(hex(HOLDER));
		// Corrupts the stored data without the applet: after selecting the EF, UPDATE BINARY (INS
		// D6) writes 55 55 at offset 2, so the next read cannot decode it.
		Card connection = applet.pH.connectCard();
		connection.Transmit(new Apdu(Wg10Card.SELECT_EF));
		connection.Transmit(new Apdu(new byte[] {0x00, (byte) 0xD6, 0x00, 0x02, 0x02, 0x55, 0x55}));
		assertNull(applet.readCard());
		assertEquals("Tarjeta con datos invalidos o tarjeta vacia", applet.getLastErrorString());
	}

	@Test
	public void emptyReaderAsksForTheCard() {
		assertNull(applet.readCard());
		assertEquals("No se ha encontrado tarjeta en el lector", applet.status.getText());
		assertEquals("No se ha encontrado tarjeta en el lector", applet.getLastErrorString());
		applet.updateCard(hex(HOLDER));
		// updateCard reports the same case with a trailing period.
		assertEquals("No se ha encontrado tarjeta en el lector.", applet.status.getText());
	}

	@Test
	public void cardWithOtherAtrIsRefused() throws Exception {
		insertCard("3B8F8001804F0CA000000306030001000000006A");
		assertNull(applet.readCard());
		assertEquals("Tarjeta encontrada no válida. Por favor, inserte la tarjeta correcta.", applet.getLastErrorString());
		// Cleared so the next assertion sees only updateCard's message, which breaks the line
		// where getLastErrorString's does not.
		applet.status.setText("");
		applet.updateCard(hex(HOLDER));
		assertEquals("Tarjeta encontrada no válida. \n\nPor favor, inserte la tarjeta correcta.", applet.status.getText());
	}

	@Test
	public void pageWithoutCardServiceIsTold() throws Exception {
		ProcessBuilder page = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"--limit-modules", "java.se,java.smartcardio", "-cp", System.getProperty("java.class.path"),
				AppletHost.class.getName(), CyLDigitalApplet.class.getName());
		// The separate JVM's pcsc-lite client points at a socket that does not exist, so the
		// context cannot reach the service.
		page.environment().put("PCSCLITE_CSOCK_NAME", "/nonexistent");
		page.redirectError(ProcessBuilder.Redirect.DISCARD);
		Process process = page.start();
		// One command, then end of input: AppletHost prints the result, destroys the applet and
		// exits, so reading to the end yields only that line.
		process.getOutputStream().write("getLastErrorString\n".getBytes());
		process.getOutputStream().close();
		String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals("Es posible que el servicio de tarjeta inteligente no este activado. No se pudo iniciar el applet.\n", output);
	}
}
