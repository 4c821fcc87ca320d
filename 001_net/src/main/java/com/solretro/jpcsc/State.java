package com.solretro.jpcsc;

// A reader's state, as Context.GetStatusChange fills it
public class State {

    public String szReader;

    public int dwCurrentState;

    public int dwEventState;

    public byte[] rgbAtr;

    public State(String reader, int currentState) {
	szReader = reader;
	dwCurrentState = currentState;
    }

}
