package com.solretro.jpcsc;

import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CommandAPDU;

// A connection to the card in a reader, opened by Context.Connect
public class Card {

    private CardChannel channel;

    Card(javax.smartcardio.Card card) {
	channel = card.getBasicChannel();
    }

    /**
     * Returns the whole response: its data, then the two status bytes.
     */
    public byte[] Transmit(Apdu apdu) {
	try {
	    return channel.transmit(new CommandAPDU(apdu.bytes)).getBytes();
	} catch (CardException e) {
	    throw Context.error("SCardTransmit", e);
	}
    }

}
