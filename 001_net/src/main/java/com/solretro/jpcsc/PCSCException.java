/*
 * Runtime exception that carries an optional integer reason code. getMessage and toString build
 * the same text: when the reason is not 0, they add the code in hex and the text
 * Context.StringifyError gives for it.
 */
package com.solretro.jpcsc;

// Use as wrapper of SCardExceptions
public class PCSCException extends RuntimeException {

    private int reason;

    public PCSCException() {
    }

    public PCSCException(String msg) {
	super(msg);
    }

    public PCSCException(String msg,int reason) {
        super(msg);
	this.reason = reason;
    }

    public final int getReason() {
	return reason;
    }

    /**
     * Example: message "msg" with reason 255 gives "msg: 0xff, " followed by the stringified
     * error. The hex has no padding, and a negative reason prints as eight two's-complement
     * digits.
     */
    public final String getMessage() {
	String s = super.getMessage();
	return reason == 0 ? s : (s + ": 0x" + Integer.toHexString(reason) + ", " + Context.StringifyError(reason));
    }

    public final String toString() {
	String s = super.getMessage();
	return reason == 0 ? s : (s + ": 0x" + Integer.toHexString(reason) + ", " + Context.StringifyError(reason));
    }

}
