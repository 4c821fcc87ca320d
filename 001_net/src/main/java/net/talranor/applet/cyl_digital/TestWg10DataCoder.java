/*
 * Command-line run of Wg10DataCoder over files in the working directory. It builds a triple-DES
 * key from a 24-byte array, then deflates applet_wg10.xml, encrypts the result, decrypts that and
 * inflates it. Each step reads the file the previous step wrote, so applet_wg10_inflated.txt can
 * be compared with the input.
 */
package net.talranor.applet.cyl_digital;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

public class TestWg10DataCoder {
	public static void main(String[] args) {
	      
		try {
			
			// Generate the WG10 symmetric key
			byte[] secret = 
				new byte[] {0x00, 0x00, 0x00, 0x00, 
							0x00, 0x00, 0x00, 0x00,
							0x00, 0x00, 0x00, 0x00,
							0x00, 0x00, 0x00, 0x00,
							0x00, 0x00, 0x00, 0x00,
							0x00, 0x00, 0x00, 0x00};
			SecretKey key = null;
			// Key-building errors are only printed; key then stays null and is still passed to
			// Wg10DataCoder.
			try {
				// Get an instance of the SecretKeyFactory for encryption
				SecretKeyFactory skf = SecretKeyFactory.getInstance("DESede");

				// Generate the secret key given the secret
				DESedeKeySpec ks = new DESedeKeySpec(secret);
				key = skf.generateSecret(ks);
				
			} catch (NoSuchAlgorithmException nsae) {
				nsae.printStackTrace();
			} catch (InvalidKeyException ike) {
				ike.printStackTrace();
			} catch (InvalidKeySpecException ikse) {
				ikse.printStackTrace();
			}
			
			Wg10DataCoder coder = 
				new Wg10DataCoder(key);
			
			coder.deflate(
					new FileInputStream("applet_wg10.xml"), 
					new FileOutputStream("applet_wg10_deflated.Z"));
			
			coder.encrypt(
					new FileInputStream("applet_wg10_deflated.Z"), 
					new FileOutputStream("applet_wg10_ciphertext.txt"));
			
			coder.decrypt(
					new FileInputStream("applet_wg10_ciphertext.txt"), 
					new FileOutputStream("applet_wg10_cleartext.txt"));
			
			coder.inflate(
					new FileInputStream("applet_wg10_cleartext.txt"), 
					new FileOutputStream("applet_wg10_inflated.txt"));
						
		} catch (Exception e) {
	    	// Any other failure, such as a missing input file, prints the exception class and
	    	// message, and the remaining steps are skipped.
	    	System.out.print(e.getClass() + "    " +e.getMessage());
		}
	}
}
