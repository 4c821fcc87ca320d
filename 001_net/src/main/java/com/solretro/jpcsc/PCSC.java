package com.solretro.jpcsc;

// PC/SC constants, with the values of the PC/SC headers
public class PCSC {

    public static final int SCOPE_SYSTEM = 2;

    public static final int STATE_UNAWARE = 0x0000;

    public static final int STATE_PRESENT = 0x0020;

}
