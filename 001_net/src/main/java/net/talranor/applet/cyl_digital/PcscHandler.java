/*
 * Wraps a PC/SC Context, and pcscLoad must run first to establish it. connectCard then lists
 * readers, polls their states once and connects to the first reader holding a card whose ATR
 * passes checkAtr. Every failure surfaces as a CYLException whose text CyLDigitalApplet matches by
 * substring, so these messages must stay in step with it.
 */
package net.talranor.applet.cyl_digital;

import com.solretro.jpcsc.Card;
import com.solretro.jpcsc.Context;
import com.solretro.jpcsc.PCSC;
import com.solretro.jpcsc.PCSCException;
import com.solretro.jpcsc.State;

public class PcscHandler {
	
	private Context cont;
	private State status;
	private Card hTargeta;

	public void pcscLoad(){

		try	{

			// Inicializar SCardEstablishContext
			cont = new Context();
			cont.EstablishContext(PCSC.SCOPE_SYSTEM, null, null);

		}catch (PCSCException e){
			// The appended suffix is the text CyLDigitalApplet.init looks for.
			throw new CYLException (e.toString()+"Smartcard service not initialized");
		}
	}

	public Card connectCard (){
		String[] sa = null;

		// If pcscLoad failed, cont is null, and the resulting NullPointerException lands in this
		// catch, giving "Reader error unknown".
		try	{

			sa = cont.ListReaders();

		} catch(Exception e){
			// Only CYLException is thrown to the caller
			if (e.toString().contains("SCardListReaders: 0x8010002e")){
				throw new CYLException (e.toString()+" -->No reader found");
			}else {
				throw new CYLException ("Reader error unknown");
			}
		}

		boolean cards = false;

		if (sa.length == 0){
			throw new CYLException ("No readers in when connecting");
		}

		State[] status = new State[sa.length];

		for (int i = 0; i < sa.length; i++){
			// STATE_UNAWARE as the known state makes GetStatusChange report each reader's actual
			// state; the first argument passed there is 0.
			status[i] = new State(sa[i], PCSC.STATE_UNAWARE);
		}

		cont.GetStatusChange(0, status);

		for (int i = 0; i < status.length; i++){

			if ((status[i].dwEventState & PCSC.STATE_PRESENT) != 0){
				cards = true;

				byte[] atr = status[i].rgbAtr;						
				if (checkAtr(atr)) {
					// Readers are tried in listing order, and the first with a present, matching
					// card wins.
					return cont.Connect(sa[i]);
				}
			}
		}

		// cards separates a present but unrecognised card from no card at all.
		if (cards){
			// Unknown card
			throw new CYLException ("Card found is unknown");
		}
		else {
			// no card in reader
			throw new CYLException ("No card in reader(s)");
		}
	}

	/**
	 * Compares the leading bytes of atr with the fixed table over the shorter of the two lengths,
	 * so a longer ATR whose first bytes match also passes. The mask is all ones, so the AND steps
	 * leave both arrays' values unchanged, though atr, the caller's array, is written in place.
	 */
	private boolean checkAtr(byte[] atr){

		byte[] atrCyl = {	(byte)0x3B, (byte)0x6F, 
				(byte)0x00, (byte)0x00,
				(byte)0x00, (byte)0x66,
				(byte)0x4D, (byte)0x45,
				(byte)0x66, (byte)0x84, (byte)0x03, 
				(byte)0x0B, (byte)0x53, (byte)0x12, 
				(byte)0x61, (byte)0x04, (byte)0xF0,
				(byte)0x90, (byte)0x00 };

		byte mask[] = new byte[atrCyl.length];
		boolean ok = true;
		//Mask, set all bit to 1
		for(int k=0;k<atrCyl.length;k++){
			mask[k]=(byte)0xff;	
		}
		//apply mask (used for compare multiples ATRs)
		for(int k=0;k<atrCyl.length;k++){
			atrCyl[k] &=mask[k];	
		}
		for(int k=0;k<atr.length && k<atrCyl.length;k++){
			atr[k] &=mask[k];	
		}
		//lengths of compare ATRs
		int l = (atr.length<atrCyl.length)?atr.length:atrCyl.length;

		for (int k=0;k<l;k++){
			if (atrCyl[k]!=atr[k]){
				ok = false;
			}
		}
		return ok;
	}

}
