// Stand-in for the browser's Java plug-in: the error of a JavaScript call.
package netscape.javascript;

public class JSException extends RuntimeException {
}
