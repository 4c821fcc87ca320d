package net.talranor.applet.cyl_digital;

import com.solretro.jpcsc.Apdu;
import com.solretro.jpcsc.Card;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

/**
 * Class that access to WG10 card.
 */
public class Wg10Card {

    private Card internalCard;

    static final byte[] SELECT_MF = {0x00, (byte)0xA4, 0x00, 0x00, 0X00};
    static final byte[] SELECT_EF = {0x00, (byte)0xA4, 0x02, 0x00, 0X02, 0X43, 0X4C}; // Select "CL" file 

    static final byte[] READ_LENGTH = {0x00, (byte)0xB0, 0x00, 0X00, 0X02};

    public Wg10Card (Card inCard){
	internalCard = inCard;
    }

    /**
     * Method that updates WG10 card.
     */
    public void updateWg10Card(String inBuffer){

	Apdu uid_apdu = null;
	byte[] encodedBuffer = null;	
	byte[] buffer = CyLDigitalApplet.stringToByte(inBuffer);
	int size = 0;
	int offset = 0;
	int lengthForApdu = 0;

	// Select data file
	uid_apdu = new Apdu(SELECT_MF);
	internalCard.Transmit(uid_apdu);
	uid_apdu = new Apdu(SELECT_EF);
	internalCard.Transmit(uid_apdu);

	// Encode inBuffer
	encodedBuffer = encodeDataAndAddSize(buffer);

	// Update binary string with the encoded buffer
	size = encodedBuffer.length;
	while (size > 0){
	    byte[] updateBufferApdu = {0x00, (byte)0xD6, (byte)(offset>>8), (byte)(offset&0xff), (byte)0x00};
	    byte[] finalBuffer = null;
	    // Calculates the length of the segment to write (up to 255 bytes)
	    lengthForApdu = (size>255) ? 255 : size;
	    // Fills the APDU command with the correct data
	    updateBufferApdu[4] = (byte)lengthForApdu;
	    finalBuffer = new byte[lengthForApdu+updateBufferApdu.length];
	    System.arraycopy(updateBufferApdu,0,finalBuffer,0,updateBufferApdu.length);
	    System.arraycopy(encodedBuffer,offset,finalBuffer,updateBufferApdu.length,lengthForApdu);
            uid_apdu = new Apdu(finalBuffer);       
	    internalCard.Transmit(uid_apdu);
	    offset+= lengthForApdu;
	    size-=lengthForApdu;
	}
    }

    /**
     * Method that reads WG10 card
     * Returns null for a blank card or data that does not decode
     */
    public String readWg10Card(){
   	Apdu uid_apdu = null;	
	byte[] decodedBuffer = null;        
	byte[] fileBuffer = null; 
	byte[] tempBuffer = null;
	byte[] retBuffer = null;
	byte[] outBuffer = null;
        String outString = null;
	int lengthForApdu = 0;

	// Select data file
	uid_apdu = new Apdu(SELECT_MF);
	internalCard.Transmit(uid_apdu);
	uid_apdu = new Apdu(SELECT_EF);
	internalCard.Transmit(uid_apdu);

	// Reads File size
        uid_apdu = new Apdu(READ_LENGTH);
        retBuffer = internalCard.Transmit(uid_apdu);
	int size = ((retBuffer[0]&0xff)<<8)|(retBuffer[1]&0xff);
	int offset = 2;

	// Reads card
	while (size>0){
	  byte[] readBufferApdu = {0x00, (byte)0xb0, (byte)(offset>>8), (byte)(offset&0xff), (byte)0x00};
	  // Calculates the length of the segment to read (up to 255 bytes)
	  lengthForApdu = (size>255) ? 255 : size;
	  // Fills the APDU command with the correct data
	  if (fileBuffer!=null){
	    tempBuffer = fileBuffer;
	    fileBuffer = new byte [tempBuffer.length+lengthForApdu];
	  }
	  else fileBuffer = new byte [lengthForApdu];

	  readBufferApdu[4] = (byte)lengthForApdu; 
	  uid_apdu = new Apdu(readBufferApdu);
	  outBuffer = internalCard.Transmit(uid_apdu);
	    // Concatenates buffers, dropping the two status bytes
	    if (tempBuffer!=null)
	    {
    		System.arraycopy(tempBuffer,0,fileBuffer,0,tempBuffer.length);
            	System.arraycopy(outBuffer,0,fileBuffer,tempBuffer.length,outBuffer.length-2);
	    }
	    else 
	    {
		System.arraycopy(outBuffer,0,fileBuffer,0,outBuffer.length-2);
  	    }
	    offset+= lengthForApdu;
	    size-=lengthForApdu;
	}
	  
	// Decode fileBuffer
	decodedBuffer = (fileBuffer == null) ? null : decodeData (fileBuffer);

	// Return decoded data as string
        outString = (decodedBuffer == null) ? null : CyLDigitalApplet.byteToString(decodedBuffer);
        return outString;  

    }

    /**
     * Utility function to compress and encrypt data to save in card
     */
    private static byte[] encodeDataAndAddSize (byte[] data)
    {
      byte[] encodedData = null;
      byte[] finalData = null;	
      int size = 0;	
      byte[] sizeArray = new byte[2];
      ByteArrayOutputStream tempBaos = new ByteArrayOutputStream();

	// Operation to compress and encrypt data may fail for many reasons
	try 
	{	
	  // Generates DES Key (3-DES, Triple DES)
          byte[] secret = { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00} ;
          SecretKey key = null;
          try 
	  {
              SecretKeyFactory skf = SecretKeyFactory.getInstance("DESede");
	      key = skf.generateSecret(new DESedeKeySpec(secret));
          }
          catch (NoSuchAlgorithmException nsae)
	  {
              nsae.printStackTrace();
          }
          catch(InvalidKeyException ike)
	  {
              ike.printStackTrace();
          }
          catch(InvalidKeySpecException ikse)
	  {
              ikse.printStackTrace();
          }
	  // Creates data coder with generated key
	  Wg10DataCoder coder = new Wg10DataCoder(key);
	  // Compress data
          coder.deflate (new ByteArrayInputStream(data), tempBaos);
	  encodedData = tempBaos.toByteArray();
	  tempBaos = new ByteArrayOutputStream();
	  // And encrypt it
          coder.encrypt (new ByteArrayInputStream(encodedData), tempBaos);
	  encodedData = tempBaos.toByteArray();
	  // Size is a 16bit integer number.
	  size = encodedData.length;
	  sizeArray[0] = (byte)(size >> 8);
	  sizeArray[1] = (byte)size;
	  // Return fileData with size placed before the rest of the data
	  finalData = new byte[sizeArray.length + encodedData.length];
	  System.arraycopy (sizeArray,0,finalData,0,sizeArray.length);
	  System.arraycopy (encodedData,0,finalData,sizeArray.length,encodedData.length);
        } 
        catch (Exception e){
	  System.out.print(e.getClass()+"    "+e.getMessage());
	}
	return finalData;	
    }

    /**
     * Utility function to decompress and decrypt data to use outside.
     */
    private static byte[] decodeData (byte[] encodedData)
    {
      byte[] decodedData = null;
      ByteArrayOutputStream tempBaos = new ByteArrayOutputStream();

	// Operation to decompress and decrypt data may fail for many reasons
	try 
	{	
	  // Generates DES Key (3-DES, Triple DES)
          byte[] secret = { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00} ;
          SecretKey key = null;
          try 
	  {
              SecretKeyFactory skf = SecretKeyFactory.getInstance("DESede");
	      key = skf.generateSecret(new DESedeKeySpec(secret));
          }
          catch (NoSuchAlgorithmException nsae)
	  {
              nsae.printStackTrace();
          }
          catch(InvalidKeyException ike)
	  {
              ike.printStackTrace();
          }
          catch(InvalidKeySpecException ikse)
	  {
              ikse.printStackTrace();
          }
	  // Creates data coder with generated key
	  Wg10DataCoder coder = new Wg10DataCoder(key);
	  // And decrypt data
          coder.decrypt (new ByteArrayInputStream(encodedData), tempBaos);
	  decodedData = tempBaos.toByteArray();
	  tempBaos = new ByteArrayOutputStream();
	  // Inflate data
          coder.inflate (new ByteArrayInputStream(decodedData), tempBaos);
	  decodedData = tempBaos.toByteArray();
        } 
        catch (Exception e){
	  System.out.print(e.getClass()+"    "+e.getMessage());
	  decodedData = null;
	}
	return decodedData;	
    }
    
}
