// Stand-in for the browser's Java plug-in: the page's window, which prints each call made to it.
package netscape.javascript;

import java.applet.Applet;

public class JSObject {

	public static JSObject getWindow(Applet applet) throws JSException {
		return new JSObject();
	}

	/**
	 * Prints the call, e.g. "js: printJobFinishedCallback(Impresión Finalizada)".
	 */
	public Object call(String methodName, Object... args) throws JSException {
		StringBuilder line = new StringBuilder("js: ").append(methodName).append("(");
		for (int i = 0; i < args.length; i++) {
			line.append(i > 0 ? ", " : "").append(args[i]);
		}
		System.out.println(line.append(")"));
		return null;
	}
}
