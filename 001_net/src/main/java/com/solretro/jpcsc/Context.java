package com.solretro.jpcsc;

import java.security.NoSuchAlgorithmException;
import java.util.List;

import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;
import javax.smartcardio.TerminalFactory;

// A PC/SC context, through the JDK's javax.smartcardio and the system's pcscd
public class Context {

    private static final int[] CODES = {0x8010001D, 0x8010002E, 0x8010000C, 0x80100069, 0x80100009, 0x80100014};

    private static final String[] NAMES = {"SCARD_E_NO_SERVICE", "SCARD_E_NO_READERS_AVAILABLE", "SCARD_E_NO_SMARTCARD",
	    "SCARD_W_REMOVED_CARD", "SCARD_E_UNKNOWN_READER", "SCARD_F_UNKNOWN_ERROR"};

    private CardTerminals terminals;

    /**
     * Scope and reserved values are those of the PC/SC call; the JDK's provider sets its own.
     */
    public void EstablishContext(int scope, String reserved1, String reserved2) {
	try {
	    terminals = TerminalFactory.getInstance("PC/SC", null).terminals();
	} catch (NoSuchAlgorithmException e) {
	    throw error("SCardEstablishContext", e);
	}
    }

    public String[] ListReaders() {
	try {
	    List<CardTerminal> list = terminals.list();
	    String[] readers = new String[list.size()];
	    for (int i = 0; i < readers.length; i++) {
		readers[i] = list.get(i).getName();
	    }
	    return readers;
	} catch (CardException e) {
	    throw error("SCardListReaders", e);
	}
    }

    /**
     * Fills each state with the reader's present state and, when it holds a card, the card's ATR;
     * the timeout is not needed, since the current state is read at once.
     */
    public void GetStatusChange(int timeout, State[] states) {
	for (State state : states) {
	    try {
		CardTerminal terminal = terminals.getTerminal(state.szReader);
		state.dwEventState = 0;
		if (terminal.isCardPresent()) {
		    state.rgbAtr = terminal.connect("*").getATR().getBytes();
		    state.dwEventState = PCSC.STATE_PRESENT;
		}
	    } catch (CardException e) {
		throw error("SCardGetStatusChange", e);
	    }
	}
    }

    public Card Connect(String reader) {
	try {
	    return new Card(terminals.getTerminal(reader).connect("*"));
	} catch (CardException e) {
	    throw error("SCardConnect", e);
	}
    }

    public static String StringifyError(int code) {
	for (int i = 0; i < CODES.length; i++) {
	    if (CODES[i] == code) {
		return NAMES[i];
	    }
	}
	return "Unknown error";
    }

    /**
     * The JDK names the PC/SC code in the message of the exception's cause.
     */
    static PCSCException error(String call, Throwable e) {
	for (Throwable cause = e; cause != null; cause = cause.getCause()) {
	    for (int i = 0; i < NAMES.length; i++) {
		if (NAMES[i].equals(cause.getMessage())) {
		    return new PCSCException(call, CODES[i]);
		}
	    }
	}
	return new PCSCException(call, 0x80100014);
    }

}
