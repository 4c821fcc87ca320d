/*
 * Applet that writes data to a smart card and reads data from it, showing each outcome as a
 * background image plus a status text area. init must run first: it reads parameters, builds the
 * panel, extracts and loads the native PC/SC library, then opens the PC/SC context through
 * PcscHandler. updateCard and readCard each connect through that handler and pass the card to
 * Wg10Card. They turn any CYLException into an image, a Spanish status message and
 * lastErrorMessage by matching substrings of the exception text. The hex helpers convert between
 * bytes and strings, and xmlNameParser pulls a display name out of read data.
 */
package net.talranor.applet.cyl_digital;

import com.solretro.jpcsc.Card;
import com.solretro.jpcsc.PCSC;

import java.awt.Color;
import java.awt.Dimension;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.math.BigInteger;
import java.net.URL;

import javax.swing.BoxLayout;
import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JApplet;
import javax.swing.JTextArea;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class CyLDigitalApplet extends JApplet {

	/**
	 * Stays null when background_color is absent or malformed.
	 */
	Color backgroundColor;
	ImageIcon backgroundImage;
	String backgroundImageString;
	URL backgroundURL;
	/**
	 * connectCard on this handler only works after pcscLoad in init has established its context.
	 */
	PcscHandler pH = new PcscHandler();
	Card cH;
	/**
	 * Empty after a successful read or write, otherwise the last failure message shown; returned
	 * by getLastErrorString.
	 */
	String lastErrorMessage = "";

	// GUI components
	JTextArea status;
	ImagePanel panel;

	@Override
	public void init() {
		// Order matters: loadParameters sets backgroundURL, loadImages turns it into
		// backgroundImage, and buildGui needs that image to create panel, which the catch below
		// and every later call use.
		loadParameters();
		loadImages();
		buildGui();
		// The native library must be loaded before pcscLoad creates the Context.
		load_jpcsclib();
		// Load PCSC connection
			try {
				pH.pcscLoad();
			} catch (CYLException e) {
				// Only the suffix pcscLoad appends is handled; any other CYLException text leaves
				// the GUI as buildGui left it.
				if (e.toString().contains(
						"Smartcard service not initialized")) {

					backgroundURL = getClass().getResource(
							"/img/unknownCard.png");
					panel.setImage(backgroundURL);
					setContentPane(panel);
					status.setText("Es posible que el servicio de tarjeta inteligente no este activado. No se pudo iniciar el applet.");
					setLastErrorString("Es posible que el servicio de tarjeta inteligente no este activado. No se pudo iniciar el applet.");
				}
			}

	}

	/**
	 * Writes data through Wg10Card on the first reader holding a recognised card. Failures are
	 * classified by substrings of the texts PcscHandler builds, so those texts and these checks
	 * must change together. An exception matching none of them leaves the status as it was, and
	 * exceptions other than CYLException propagate.
	 */
	public void updateCard(String data) {

		try {
			cH = pH.connectCard();
			backgroundURL = getClass().getResource("/img/CardCorrect.png");
			panel.setImage(backgroundURL);
			setContentPane(panel);

			status.setText("Grabando los datos en la tarjeta...");

			Wg10Card card = new Wg10Card(cH);
			card.updateWg10Card(data);
			status.setText("Se han grabado los datos en la tarjeta");
			setLastErrorString("");

		} catch (CYLException e) {

			// "SCardListReaders" matches the wrapped PC/SC listing error, "Reader error unknown"
			// any other listing failure, and "No readers in" an empty reader list.
			if (e.toString().contains("SCardListReaders")
					|| e.toString().contains("Reader error unknown")
					|| e.toString().contains("No readers in")) {

				backgroundURL = getClass().getResource("/img/noReader.png");
				panel.setImage(backgroundURL);
				setContentPane(panel);
				status.setText("No se han encontrado lectores en el sistema");
				setLastErrorString("No se han encontrado lectores en el sistema");

			} else if (e.toString().contains("Card found is unknown")) {
				backgroundURL = getClass().getResource("/img/unknownCard.png");

				panel.setImage(backgroundURL);
				setContentPane(panel);
				status.setText("Tarjeta encontrada no válida. \n\nPor favor, inserte la tarjeta correcta.");
				setLastErrorString("Tarjeta encontrada no válida. Por favor, inserte la tarjeta correcta.");
			} else if (e.toString().contains("No card in reader")) {
				backgroundURL = getClass().getResource("/img/insertCard.png"); 
				panel.setImage(backgroundURL);
				setContentPane(panel);
				status.setText("No se ha encontrado tarjeta en el lector.");
				setLastErrorString("No se ha encontrado tarjeta en el lector");
			}
		}

	}

	/**
	 * Returns whatever Wg10Card read, even when it is empty, or null if connecting or reading
	 * threw a CYLException. The result is treated as hex text, since xmlNameParser decodes it with
	 * stringToByte.
	 */
	public String readCard() {

		String result = null;
		

		String parseResult = null;

			
		try {

			cH = pH.connectCard();

			backgroundURL = getClass().getResource("/img/CardCorrect.png");
			panel.setImage(backgroundURL);

			status.setText("Leyendo tarjeta...");

			Wg10Card card = new Wg10Card(cH);
			result = card.readWg10Card();
			// Null or empty data counts as an invalid or blank card, but it is still returned to
			// the caller.
			if ((result != null) && (result.length() > 0)) {
				
				// Parser xml to string
				parseResult = xmlNameParser(result);
				
				// If xml parser return useful string the insert in panel status
				if (parseResult != null){
					// parseResult is null when the XML cannot be parsed or both names are empty,
					// which falls back to the generic message.
					status.setText("Datos del usuario "+parseResult+" leídos correctamente.");
				}
				else {
					status.setText("Tarjeta leída");
				}
				
				setLastErrorString("");
			
					
			} else {
				backgroundURL = getClass().getResource("/img/unknownCard.png");
				panel.setImage(backgroundURL);
				setContentPane(panel);
				status.setText("Tarjeta con datos invalidos o tarjeta vacia");
				setLastErrorString("Tarjeta con datos invalidos o tarjeta vacia");
			}

		} catch (CYLException e) {
			
			if (e.toString().contains("SCardListReaders") || e.toString().contains("Reader error unknown") || e.toString().contains("No readers in")) {
				
				backgroundURL = getClass().getResource("/img/noReader.png");
				panel.setImage(backgroundURL);
				setContentPane(panel);
				status.setText("No se han encontrado lectores en el sistema");
				setLastErrorString("No se han encontrado lectores en el sistema");			
					
			} else if (e.toString().contains("Card found is unknown")) {
				backgroundURL = getClass().getResource("/img/unknownCard.png");

				panel.setImage(backgroundURL);
				setContentPane(panel);
				status.setText("Tarjeta encontrada no válida. \n\nPor favor, inserte la tarjeta correcta.");
				setLastErrorString("Tarjeta encontrada no válida. Por favor, inserte la tarjeta correcta.");
			}else if (e.toString().contains("No card in reader")) {
				backgroundURL = getClass().getResource("/img/insertCard.png");
				
				panel.setImage(backgroundURL);
				setContentPane(panel);
				status.setText("No se ha encontrado tarjeta en el lector");
				setLastErrorString("No se ha encontrado tarjeta en el lector");
			}
		}


		return result;
	}

	void loadParameters() {
		try {
			// Get the background color.
			backgroundColor = null;
			// A malformed value makes parseColor throw NumberFormatException, which is ignored
			// below, so ImagePanel falls back to white.
			String backgroundColorString = getParameter("background_color");
			if (backgroundColorString != null)
				backgroundColor = parseColor(backgroundColorString);

			
		} catch (NumberFormatException nfe) {
			// Ignore errors
		}

		// Default image that loadImages then turns into backgroundImage.
		backgroundURL = getClass().getResource("/img/cyl_digital.png");
		

	}

	/**
	 * Accepts up to six hex digits with an optional "#": "#FF8000" becomes "ff8000", then
	 * 0xFF8000, then Color(255,128,0). Shorter input fills from the low end, so "ff" gives pure
	 * blue. An empty or non-hex string throws NumberFormatException from Integer.parseInt.
	 */
	static Color parseColor(String colorString) throws NumberFormatException {
		// Is the colorString of the form "#rrggbb" or
		// "rrggbb"?
		if (colorString.startsWith("#"))
			colorString = colorString.substring(1);

		// Does the colorString contain at most 6 characters?
		colorString = colorString.toLowerCase();
		if (colorString.length() > 6) {
			throw new NumberFormatException(
					"nm is not a 24 bit representation of the color, string too long");
		}

		// Convert the colorString to the color
		Color color = new Color(Integer.parseInt(colorString, 16));

		return color;
	}

	void buildGui() {
		Dimension size = getSize();
		size.width /= 4;

		// Create the panel that will contain the components and
		// draw the background image
		if (backgroundImage != null)
			panel = new ImagePanel(backgroundImage.getImage(), backgroundColor);
		else
			panel = new ImagePanel();

		panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));

		// Create Status
		status = new JTextArea("Inicializando applet...");

		status.setEditable(false);
		status.setLineWrap(true);
		// Transparent so the panel's image shows behind the text.
		status.setOpaque(false);

		// This GroupLayout replaces the BoxLayout set above. It fixes status at 250x90, aligns it
		// to the trailing edge with a 49-pixel gap, and places it below the container gap.
		GroupLayout layout = new GroupLayout(panel);
		panel.setLayout(layout);
		layout.setHorizontalGroup(layout.createParallelGroup(
				GroupLayout.Alignment.LEADING).addGroup(
				GroupLayout.Alignment.TRAILING,
				layout.createSequentialGroup()
						.addComponent(status, GroupLayout.PREFERRED_SIZE, 250,
								GroupLayout.PREFERRED_SIZE)
						.addGap(49, 49, 49)));
		layout.setVerticalGroup(layout
				.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(
						layout.createSequentialGroup()
								.addContainerGap()
								.addComponent(status,
										GroupLayout.PREFERRED_SIZE, 90,
										GroupLayout.PREFERRED_SIZE)
								.addGap(0, 10, 10)));

		status.setText("Applet cargado");

		setContentPane(panel);

	}

	void loadImages() {
		if (backgroundURL != null) {
			backgroundImage = new ImageIcon(backgroundURL);
		}
	}

	/**
	 * System.load needs a real file path, so jpcsc.dll, bundled as a class-path resource, is
	 * copied into a temp file 8 KB at a time until read returns no bytes, and then loaded. Any
	 * failure, including a missing resource, is printed and swallowed, and pcscLoad then fails
	 * later.
	 */
	private void load_jpcsclib() {

		try {

			InputStream inputStream = PCSC.class.getResource("/jpcsc.dll")
					.openStream();

			// write the inputStream to a temporary file and load it
			File temporaryDll = File.createTempFile("jpcsc", ".dll");
			FileOutputStream outputStream = new FileOutputStream(temporaryDll);
			byte[] array = new byte[8192]; // 8K Buffer
			try {
				for (int i = inputStream.read(array); i > 0; i = inputStream
						.read(array)) {
					outputStream.write(array, 0, i);

				}
			} finally {
				outputStream.close();
				inputStream.close();
			}
			// Deletion is registered after both streams are closed, and the file is removed when
			// the JVM exits.
			temporaryDll.deleteOnExit();
			System.load(temporaryDll.getPath());

		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	/**
	 * Signum 1 stops a high first bit from making the number negative, and the width of two digits
	 * per byte keeps leading zeros: {0x00, 0x0A} uses "%04X" and gives "000A". An empty array
	 * returns null.
	 */
	public static String byteToString(byte[] bytes) {
		if (bytes.length > 0) {
			BigInteger bi = new BigInteger(1, bytes);
			return String.format("%0" + (bytes.length << 1) + "X", bi);
		}
		return null;

	}

	/**
	 * Parses pairs of hex digits, so "0A1F" gives {0x0A, 0x1F}. An odd length drops the last
	 * character, and an empty string returns null.
	 */
	public static byte[] stringToByte(String inBuffer) {

		if (inBuffer.length() > 0) {
			byte[] bts = new byte[inBuffer.length() / 2];
			for (int i = 0; i < bts.length; i++) {
				bts[i] = (byte) Integer.parseInt(
						inBuffer.substring(2 * i, 2 * i + 2), 16);
			}
			return bts;
		}
		return null;
	}
	
	public String getLastErrorString(){
		return lastErrorMessage;
	}
	
	private void setLastErrorString(String errorMessage){
		lastErrorMessage = errorMessage; 
	}
	
	/**
	 * Decodes the hex card data into bytes, parses them as XML and joins the root's first_name and
	 * surname children. Any failure returns null, whether from invalid hex, bad XML, or a missing
	 * child whose getText call throws.
	 */
	private String xmlNameParser (String xmlDataString){
		
		String name = null, surname = null;
		
		SAXBuilder builder = new SAXBuilder();		
		// Do not resolve external entities from the card data
		builder.setEntityResolver(new EntityResolver() {
			public InputSource resolveEntity(String publicId, String systemId) {
				return new InputSource(new StringReader(""));
			}
		});
		
		byte[] xmlBytes = stringToByte(xmlDataString);

		InputStream reader = new ByteArrayInputStream(xmlBytes);
		
		Document doc = null;
		Element root = null;
		Element nameElement = null;
		Element surnameElement = null;
		
		try {
			
			doc = builder.build(reader);
			root = doc.getRootElement();
			nameElement = root.getChild("first_name"); 
			surnameElement = root.getChild("surname");
			
			name = nameElement.getText();
			surname = surnameElement.getText();
		
			
		} catch (JDOMException e) {
			
			return null;
			
		} catch (IOException e) {
			return null;
		} catch (Exception e) {
			return null;
		}
		
		// Empty parts are dropped: first_name "Ana" with an empty surname returns "Ana", and both
		// empty returns null.
		if (!"".equals(name) && !"".equals(surname)){
			return name+" "+surname;
		} else if ("".equals(name) && !"".equals(surname)){
			return surname;
		} else if (!"".equals(name) && "".equals(surname)){
			return name;
		} else {
			return null;
		}
	}
}
