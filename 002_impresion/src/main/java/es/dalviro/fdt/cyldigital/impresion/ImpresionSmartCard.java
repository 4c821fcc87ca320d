/*
 * Prints one card per print() call from applet parameters: init() reads the holder's name,
 * surname, description, photo URL, printer name and JavaScript callback names, then looks up a
 * print service by that name and reports the result to the page. print() wraps an inner panel as a
 * service-formatted Printable document in landscape and sends it to that service. It then blocks
 * on a PrintJobWatcher until the job reports a final event. The panel fits the text into two or
 * three truncated lines and draws the photo beside them, while progress and errors reach the page
 * through jsCallback.
 */
package es.dalviro.fdt.cyldigital.impresion;

import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.logging.ConsoleHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.print.Doc;
import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintException;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.SimpleDoc;
import javax.print.attribute.AttributeSet;
import javax.print.attribute.DocAttributeSet;
import javax.print.attribute.HashAttributeSet;
import javax.print.attribute.HashDocAttributeSet;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.OrientationRequested;
import javax.print.attribute.standard.PrinterName;
import javax.print.event.PrintJobAdapter;
import javax.print.event.PrintJobEvent;
import javax.swing.JApplet;
import javax.swing.JPanel;
import javax.swing.UIManager;

import netscape.javascript.JSException;
import netscape.javascript.JSObject;

/**
 * Applet de impresión de tarjetas en una impresora Datacard.
 */
public class ImpresionSmartCard extends JApplet {

	private static final long serialVersionUID = -2191564978095776170L;

	/**
	 * Logger
	 */
	public static final Logger logger = Logger.getLogger(ImpresionSmartCard.class.getName());

	/**
	 * Configuración del logger
	 */
	static {
		// Without this handler and level, FINE messages would be dropped, since by default the
		// logger inherits the root level of INFO.
		Handler handler = new ConsoleHandler();
		handler.setLevel(Level.FINE);
		logger.addHandler(handler);
		logger.setLevel(Level.FINE);

	}

	/**
	 * Used when the page gives no "printer" parameter.
	 */
	private static final String defaultPrinter = "Datacard Printer";

	/**
	 * Holder data read by loadParameters and drawn by the print panel; each is null when its
	 * parameter is absent.
	 */
	private String nombre;
	private String apellidos;
	private String descripcion;
	private String urlimagen;
	private String printer;
	/**
	 * Names of page JavaScript functions; a null name makes jsCallback do nothing for that event.
	 */
	private String initCallback;
	private String errorCallback;
	private String printDataTransferCompletedCallback;
	private String printJobCanceledCallback;
	private String printJobCompletedCallback;
	private String printJobFailedCallback;
	private String printJobErrorCallback;
	private String printJobNoMoreEventsCallback;
	private String printJobFinishedCallback;

	/**
	 * Set in init() and read by the panel's paint, so init() must run before print().
	 */
	private Font fuente;

	/**
	 * Stays null when no printer matched the name in init().
	 */
	private PrintService service;

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.applet.Applet#init()
	 */
	public void init() {
		try {
			// A failure here only logs a warning; initialisation continues.
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
			logger.log(Level.FINE, "Establecimiento del LookAndFeel del sistema correcto");
		} catch (Exception e) {
			logger.log(Level.WARNING, "El establecimiento del LookAndFeel del sistema ha fallado", e);
		}

		// Parameters must be loaded first because the service lookup below uses printer.
		loadParameters();
		logger.log(Level.FINE, "Parámetros cargados");

		// Se define la fuente utilizada para poner el titular de la tarjeta
		fuente = new Font("SansSerif", Font.BOLD, 10);

		// Se obtiene el servicio utilizado para imprimir
		AttributeSet aset = new HashAttributeSet();
		aset.add(new PrinterName(printer, null));
		// A null flavor lets the lookup return services of any document flavor, filtered only by
		// the printer name.
		PrintService[] services = PrintServiceLookup.lookupPrintServices(null, aset);

		// Only the first service matching the name is used. When none match, service stays null,
		// errorCallback is called, and print() then calls printJobErrorCallback.
		if (services.length > 0) {
			this.service = services[0];
			logger.log(Level.FINE, "Impresora seleccionada y encontrada");
			// initCallback gets no arguments, while errorCallback receives the message text.
			jsCallback(initCallback);

		} else {
			logger.log(Level.SEVERE, "No se puede encontrar la impresora '" + printer + "'");
			jsCallback(errorCallback, "No se puede encontrar la impresora '" + printer + "'");
		}
	}

	/**
	 * Imprime una nueva tarjeta con los datos obtenidos en init()
	 */
	public void print() {
		// Sin impresora encontrada en init() no hay trabajo que crear
		if (this.service == null) {
			logger.log(Level.SEVERE, "No se puede encontrar la impresora '" + printer + "'");
			jsCallback(printJobErrorCallback, "Error en la impresión");
			return;
		}
		Component printIt = new ComponenteImpresion();

		// El componente se imprime como Printable con formato del servicio
		DocFlavor flavor = DocFlavor.SERVICE_FORMATTED.PRINTABLE;
		DocPrintJob pj = this.service.createPrintJob();

		PrintRequestAttributeSet pras = new HashPrintRequestAttributeSet();
		DocAttributeSet das = new HashDocAttributeSet();
		// Landscape is requested as a document attribute; the request attribute set pras stays
		// empty.
		das.add(OrientationRequested.LANDSCAPE);
		Doc doc = new SimpleDoc(printIt, flavor, das);

		try {
			// The listener is registered before pj.print so events fired during or right after
			// submission are not missed.
			PrintJobWatcher pjWatcher = new PrintJobWatcher(pj);
			pj.print(doc, pras);
			// Blocks this thread until a canceled, completed, failed or no-more-events event sets
			// done; a data-transfer event alone does not end the wait.
			pjWatcher.waitForDone();
			logger.log(Level.FINE, "Impresión realizada.");
			// Runs after any final event, including cancel and failure, so the page can receive
			// this callback after printJobCanceledCallback or printJobFailedCallback.
			jsCallback(printJobFinishedCallback, "Impresión Finalizada");
		} catch (PrintException e) {
			logger.log(Level.SEVERE, "Error en la impresión", e);
			// A PrintException from pj.print skips the wait, so printJobFinishedCallback is not
			// sent.
			jsCallback(printJobErrorCallback, "Error en la impresión");
		}
	}

	/**
	 * Carga los parámetros de la applet
	 */
	void loadParameters() {
		logger.log(Level.FINE, "Cargando Parámetros");

		this.nombre = getParameter("nombre");
		logger.log(Level.FINE, "Parámetro 'nombre': " + nombre);
		this.apellidos = getParameter("apellidos");
		logger.log(Level.FINE, "Parámetro 'apellidos': " + apellidos);
		this.descripcion = getParameter("descripcion");
		logger.log(Level.FINE, "Parámetro 'descripcion': " + descripcion);
		this.urlimagen = getParameter("urlimagen");
		logger.log(Level.FINE, "Parámetro 'urlimagen': " + urlimagen);
		// A missing parameter falls back to defaultPrinter; an empty string is kept as given.
		this.printer = (getParameter("printer") == null) ? defaultPrinter : getParameter("printer");
		// The test holds when the fallback was taken, because printer then refers to the
		// defaultPrinter constant itself.
		if (printer == defaultPrinter) {
			logger.log(Level.FINE, "Parámetro 'printer': Usando valor por defecto Datacard Printer");
		} else {
			logger.log(Level.FINE, "Parámetro 'printer': " + getParameter("printer"));
		}

		this.initCallback = getParameter("initCallback");
		logger.log(Level.FINE, "Parámetro 'initCallback': " + initCallback);
		this.errorCallback = getParameter("errorCallback");
		logger.log(Level.FINE, "Parámetro 'errorCallback': " + errorCallback);
		this.printDataTransferCompletedCallback = getParameter("printDataTransferCompletedCallback");
		logger.log(Level.FINE, "Parámetro 'printDataTransferCompletedCallback': " + printDataTransferCompletedCallback);
		this.printJobCanceledCallback = getParameter("printJobCanceledCallback");
		logger.log(Level.FINE, "Parámetro 'printJobCanceledCallback': " + printJobCanceledCallback);
		this.printJobCompletedCallback = getParameter("printJobCompletedCallback");
		logger.log(Level.FINE, "Parámetro 'printJobCompletedCallback': " + printJobCompletedCallback);
		this.printJobFailedCallback = getParameter("printJobFailedCallback");
		logger.log(Level.FINE, "Parámetro 'printJobFailedCallback': " + printJobFailedCallback);
		this.printJobNoMoreEventsCallback = getParameter("printJobNoMoreEventsCallback");
		logger.log(Level.FINE, "Parámetro 'printJobNoMoreEventsCallback': " + printJobNoMoreEventsCallback);
		this.printJobFinishedCallback = getParameter("printJobFinishedCallback");
		logger.log(Level.FINE, "Parámetro 'printJobFinishedCallback': " + printJobFinishedCallback);
		this.printJobErrorCallback = getParameter("printJobErrorCallback");
		logger.log(Level.FINE, "Parámetro 'printJobErrorCallback': " + printJobErrorCallback);

		logger.log(Level.FINE, "Parámetros cargados");
	}

	/**
	 * Lanza una función de JavaScript del DOM.
	 * 
	 * @param callback
	 *            Nombre de la función
	 * @param params
	 *            Parámetros
	 */
	private void jsCallback(String callback, Object... params) {
		// A callback whose parameter was not given is null, so the call is skipped.
		if (callback != null) {
			try {
				// The window object of the hosting page is fetched on each call; a JSException
				// from here or from the called function is logged and not rethrown, so the caller
				// carries on.
				JSObject window = JSObject.getWindow(this);
				// params become the function's arguments, so an empty array calls it with none.
				window.call(callback, params);
				logger.log(Level.FINE, "Lanzado callback '" + callback + "'");
			} catch (JSException e) {
				logger.log(Level.WARNING, "Excepción Javascript al lanzar la function '" + callback + "'");
			}
		}
	}

	/**
	 * Componente de impresión que compone los diferentes campos para
	 * colocarlos en la tarjeta.
	 */
	private class ComponenteImpresion extends JPanel implements Printable {

		private static final long serialVersionUID = -783243423978236458L;

		/**
		 * Widths are measured in the bold 10-point font: if "nombre apellidos" is wider than 120,
		 * name, surname and description take one line each; otherwise name and surname share the
		 * first line and the description goes second.
		 */
		public void paint(Graphics g) {
			super.paint(g);
			// Variables auxiliares del pintado de campo titular
			String linea1 = "";
			String linea2 = "";
			String linea3 = "";

			g.setFont(fuente);
			// Se comprueba si el nombre y los apellidos del usuario no entran
			// en una sola línea.
			if (g.getFontMetrics().stringWidth(nombre + " " + apellidos) > 120) {
				linea1 = nombre;
				linea2 = apellidos;
				linea3 = descripcion;
			} else {
				linea1 = nombre + " " + apellidos;
				linea2 = descripcion;
			}
			// Se recortan las líneas que superan el ancho máximo disponible
			while (g.getFontMetrics().stringWidth(linea1) > 215) {
				// Drops one trailing character per pass until the line is at most 215 wide; an
				// empty line has width 0 and is left as is.
				linea1 = linea1.substring(0, linea1.length() - 1);
			}
			while (g.getFontMetrics().stringWidth(linea2) > 215) {
				linea2 = linea2.substring(0, linea2.length() - 1);
			}
			while (g.getFontMetrics().stringWidth(linea3) > 215) {
				linea3 = linea3.substring(0, linea3.length() - 1);
			}

			// Una vez creadas las líneas del titular de la tarjeta, se
			// representan en la tarjeta
			if (!linea3.equals("")) {
				g.drawString(linea1, 15, 108);
				g.drawString(linea2, 15, 119);
				g.drawString(linea3, 15, 130);
			} else {
				g.drawString(linea1, 15, 110);
				g.drawString(linea2, 15, 122);
			}
			// Se carga y se representa la foto en la tarjeta
			imprimirImagen(g, urlimagen);
		}

		/**
		 * Loads the photo synchronously: waitForID blocks until the image finishes loading or
		 * errors, so drawImage runs after loading has ended. An exception calls
		 * printJobErrorCallback but paint still returns normally, so the card prints with the text
		 * only.
		 */
		private void imprimirImagen(Graphics g, String url) {
			try {
				Image img = Toolkit.getDefaultToolkit().getImage(new URL(url));
				MediaTracker mt = new MediaTracker(this);
				mt.addImage(img, 0);
				mt.waitForID(0);
				// Drawn at natural size with its top-left at (183, 15) in the translated page
				// space.
				g.drawImage(img, 183, 15, null);
			} catch (MalformedURLException e) {
				logger.log(Level.SEVERE, "URL de imagen no válida", e);
				jsCallback(printJobErrorCallback, "Error en la impresión");
			} catch (Exception e) {
				logger.log(Level.SEVERE, "Error no esperado al imprimir la imagen", e);
				jsCallback(printJobErrorCallback, "Error en la impresión");
				System.err.println("No se puede cargar la imagen!");
			}
		}

		@Override
		public int print(Graphics g, PageFormat pageFormat, int pageIndex) {
			// Translating to the imageable origin makes paint's coordinates relative to the
			// printable area rather than the paper edge.
			int x = (int) pageFormat.getImageableX();
			int y = (int) pageFormat.getImageableY();
			g.translate(x, y);

			// Only page 0 exists, so the job holds one card; the printing system may call this
			// more than once for page 0, repeating paint and the photo load.
			if (pageIndex == 0) {
				paint(g);
				return PAGE_EXISTS;
			} else {
				return NO_SUCH_PAGE;
			}

		}
	}

	/**
	 * Clase para esperar hasta que un trabajo de impresión ha finalizado.
	 */
	class PrintJobWatcher {
		// true cuando el trabajo de impresión ha terminado
		boolean done = false;

		/**
		 * Listener methods may run on another thread, so done is written in allDone and read in
		 * waitForDone under the watcher's own monitor.
		 */
		PrintJobWatcher(DocPrintJob job) {
			// Add a listener to the print job
			job.addPrintJobListener(new PrintJobAdapter() {
				public void printJobCanceled(PrintJobEvent pje) {
					logger.log(Level.WARNING, "El trabajo de impresión ha sido cancelado.");
					jsCallback(printJobCanceledCallback);
					allDone();
				}

				public void printJobCompleted(PrintJobEvent pje) {
					logger.log(Level.FINE, "El trabajo de impresión ha finalizado.");
					jsCallback(printJobCompletedCallback);
					allDone();
				}

				public void printJobFailed(PrintJobEvent pje) {
					logger.log(Level.SEVERE, "El trabajo de impresión ha fallado.");
					jsCallback(printJobFailedCallback);
					allDone();
				}

				// Not a final event: the job may still fail or be canceled, so done is left
				// unchanged.
				public void printDataTransferCompleted(PrintJobEvent pje) {
					logger.log(Level.FINE, "Los datos de impresión se han enviado.");
					jsCallback(printDataTransferCompletedCallback);
				}

				public void printJobNoMoreEvents(PrintJobEvent pje) {
					logger.log(Level.FINE, "El trabajo de impresión no emitirá más eventos.");
					jsCallback(printJobNoMoreEventsCallback);
					allDone();
				}

				// Several final events may arrive for one job, such as completed then
				// no-more-events; setting done again is harmless, and notify wakes the thread
				// blocked in waitForDone.
				void allDone() {
					synchronized (PrintJobWatcher.this) {
						done = true;
						PrintJobWatcher.this.notify();
					}
				}
			});
		}

		/**
		 * Looping on done guards against spurious wakeups and returns at once if the final event
		 * came before this call. An interrupt ends the wait silently, so print() then proceeds as
		 * if the job had finished.
		 */
		public synchronized void waitForDone() {
			try {
				while (!done) {
					wait();
				}
			} catch (InterruptedException e) {
			}
		}
	}
}
