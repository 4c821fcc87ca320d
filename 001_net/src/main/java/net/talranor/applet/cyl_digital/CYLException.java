package net.talranor.applet.cyl_digital;

	// Class for use Exceptions
	public class CYLException extends RuntimeException {

		public CYLException() {
		}

		/**
		 * The applet matches substrings of this message to choose the picture and status text, so
		 * message wording matters.
		 */
		public CYLException(String msg) {
			super(msg);
		}

	}
