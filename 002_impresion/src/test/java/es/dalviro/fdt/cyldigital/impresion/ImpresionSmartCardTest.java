/*
 * Opens ImpresionSmartCard through AppletHost with a page's parameters, prints to the
 * Datacard_Printer CUPS queue and checks two results: the text pdftotext reads from the PDF that
 * lands, and the JavaScript callbacks, which JSObject prints to System.out, where the test
 * captures them.
 */
package es.dalviro.fdt.cyldigital.impresion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stubs.AppletHost;

/**
 * Runs with the CUPS queue Datacard_Printer of stubs/devices.sh, whose PDFs land in $DATACARD_OUT.
 */
public class ImpresionSmartCardTest {

	static final String[] PAGE = {"nombre=Ana", "apellidos=García López", "descripcion=Alumna",
			"urlimagen=" + ImpresionSmartCardTest.class.getResource("/foto.png"), "initCallback=initCallback",
			"errorCallback=errorCallback", "printDataTransferCompletedCallback=transferCallback",
			"printJobNoMoreEventsCallback=noMoreEventsCallback", "printJobFinishedCallback=finishedCallback",
			"printJobErrorCallback=printErrorCallback"};

	static final File OUT = new File(System.getenv().getOrDefault("DATACARD_OUT", "/tmp/datacard"));

	ByteArrayOutputStream page = new ByteArrayOutputStream();
	/**
	 * Kept so stopListening can restore the real stdout after each test.
	 */
	PrintStream console = System.out;

	@Before
	public void listenToPage() {
		// Autoflush makes each callback line reach the buffer as soon as it is printed.
		System.setOut(new PrintStream(page, true, StandardCharsets.UTF_8));
	}

	@After
	public void stopListening() {
		System.setOut(console);
	}

	ImpresionSmartCard open(String... parameters) throws Exception {
		// Extra parameters come after PAGE and AppletHost stores them in order in a map, so
		// nombre=X given here replaces nombre=Ana.
		List<String> all = new ArrayList<String>(Arrays.asList(PAGE));
		all.addAll(Arrays.asList(parameters));
		return (ImpresionSmartCard) AppletHost.open(ImpresionSmartCard.class.getName(), all.toArray(new String[0]));
	}

	static String run(String... command) throws Exception {
		Process process = new ProcessBuilder(command).start();
		return new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	/** Prints the card and gives the text of the PDF that lands. */
	String printedText(ImpresionSmartCard applet) throws Exception {
		// Old PDFs are removed so the single file found afterwards is this job's.
		for (File old : OUT.listFiles()) {
			old.delete();
		}
		applet.print();
		// Polls the queue every 200 ms, at most 100 times (about 20 seconds), until lpstat lists
		// no job.
		for (int i = 0; i < 100 && !run("lpstat", "-o", "Datacard_Printer").isEmpty(); i++) {
			Thread.sleep(200);
		}
		File[] pdfs = OUT.listFiles();
		assertEquals(1, pdfs.length);
		return run("pdftotext", "-layout", pdfs[0].getPath(), "-");
	}

	String page() {
		return page.toString(StandardCharsets.UTF_8);
	}

	@Test
	public void printsHolderOnTwoLinesWithPhoto() throws Exception {
		ImpresionSmartCard applet = open("printer=Datacard_Printer");
		assertEquals("js: initCallback()\n", page());
		String card = printedText(applet);
		// (?s) lets the pattern span lines; the whole text must be the full name, a line break,
		// then the description.
		assertTrue(card, card.matches("(?s)\\s*Ana García López\\s*\\n\\s*Alumna\\s*"));
		assertEquals("js: initCallback()\njs: transferCallback()\njs: noMoreEventsCallback()\n"
				+ "js: finishedCallback(Impresión Finalizada)\n", page());
	}

	@Test
	public void longNameTakesThreeLinesCutToTheCard() throws Exception {
		String nombre = "Maximiliano Alejandro Bartolomé Fernando Cristóbal";
		String descripcion = "Alumna de quinto curso de ingeniería informática";
		String card = printedText(open("printer=Datacard_Printer", "nombre=" + nombre, "descripcion=" + descripcion));
		// The whitespace around each newline also takes blank lines and indentation, leaving one
		// entry per printed line.
		String[] lines = card.trim().split("\\s*\\n\\s*");
		assertEquals(3, lines.length);
		assertTrue(lines[0], lines[0].length() > 20 && nombre.startsWith(lines[0]) && !lines[0].equals(nombre));
		assertEquals("García López", lines[1]);
		assertTrue(lines[2], lines[2].length() > 20 && descripcion.startsWith(lines[2]) && !lines[2].equals(descripcion));
	}

	@Test
	public void unknownPrinterIsTold() throws Exception {
		// With no printer parameter the applet looks for 'Datacard Printer', which has no queue,
		// so both the error and the print-error callbacks fire.
		open().print();
		assertEquals("js: errorCallback(No se puede encontrar la impresora 'Datacard Printer')\n"
				+ "js: printErrorCallback(Error en la impresión)\n", page());
	}

	@Test
	public void badPhotoUrlIsAPrintError() throws Exception {
		// A relative photo URL still yields one PDF, yet the page gets the print-error callback.
		printedText(open("printer=Datacard_Printer", "urlimagen=foto.png"));
		assertTrue(page(), page().contains("js: printErrorCallback(Error en la impresión)\n"));
	}
}
