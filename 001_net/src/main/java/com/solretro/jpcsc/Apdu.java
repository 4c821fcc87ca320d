package com.solretro.jpcsc;

// A command APDU, as sent by Card.Transmit
public class Apdu {

    final byte[] bytes;

    public Apdu(byte[] bytes) {
	this.bytes = bytes;
    }

}
