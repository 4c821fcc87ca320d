// Stand-in for the browser with its Java plug-in: it loads an applet with the page's parameters,
// shows it in a window and calls its public methods as the page's JavaScript would.
package stubs;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JFrame;

/**
 * Usage: AppletHost class name=value...; then each line of standard input calls one public
 * method of the applet with its string arguments, e.g. "updateCard 3C3F", and prints what it
 * returns. End of input stops and destroys the applet.
 */
public class AppletHost implements AppletStub {

	private Map<String, String> parameters = new HashMap<String, String>();

	public static Applet open(String className, String... parameters) throws Exception {
		AppletHost host = new AppletHost();
		for (String parameter : parameters) {
			String[] pair = parameter.split("=", 2);
			host.parameters.put(pair[0], pair[1]);
		}
		Applet applet = (Applet) Class.forName(className).getDeclaredConstructor().newInstance();
		applet.setStub(host);
		JFrame frame = new JFrame(className);
		frame.add(applet);
		frame.setSize(400, 300);
		applet.init();
		applet.start();
		frame.setVisible(true);
		return applet;
	}

	public static void main(String[] args) throws Exception {
		Applet applet = open(args[0], Arrays.copyOfRange(args, 1, args.length));
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line = in.readLine(); line != null; line = in.readLine()) {
			String[] words = line.trim().split("\\s+");
			Class<?>[] types = new Class<?>[words.length - 1];
			Arrays.fill(types, String.class);
			try {
				Method method = applet.getClass().getMethod(words[0], types);
				Object result = method.invoke(applet, (Object[]) Arrays.copyOfRange(words, 1, words.length));
				if (method.getReturnType() != void.class) {
					System.out.println(result);
				}
			} catch (Exception e) {
				System.out.println(e.getCause() != null ? e.getCause() : e);
			}
		}
		applet.stop();
		applet.destroy();
		System.exit(0);
	}

	public String getParameter(String name) {
		return parameters.get(name);
	}

	public boolean isActive() {
		return true;
	}

	public URL getDocumentBase() {
		return null;
	}

	public URL getCodeBase() {
		return null;
	}

	public AppletContext getAppletContext() {
		return null;
	}

	public void appletResize(int width, int height) {
	}
}
