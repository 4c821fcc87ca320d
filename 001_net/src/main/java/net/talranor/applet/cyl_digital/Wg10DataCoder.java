/*
 * Holds one secret key and offers two reversible steps over streams: deflate and inflate through
 * java.util.zip, and encrypt and decrypt, which both go through crypt with that key, so decrypt on
 * the same instance reads back what encrypt wrote.
 */
package net.talranor.applet.cyl_digital;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;

/**
 * Compresses and encrypts the data of a WG10 card, and back. Each method closes both of its
 * streams, so that the next step can read what it wrote.
 */
public class Wg10DataCoder {

	private SecretKey key;

	public Wg10DataCoder(SecretKey key) {
		this.key = key;
	}

	public void deflate(InputStream in, OutputStream out) throws IOException {
		// Closing the DeflaterOutputStream finishes the compressed stream before closing out, so
		// out is complete once this returns.
		try (InputStream input = in; OutputStream output = new DeflaterOutputStream(out)) {
			input.transferTo(output);
		}
	}

	public void inflate(InputStream in, OutputStream out) throws IOException {
		try (InputStream input = new InflaterInputStream(in); OutputStream output = out) {
			input.transferTo(output);
		}
	}

	public void encrypt(InputStream in, OutputStream out) throws IOException, GeneralSecurityException {
		crypt(Cipher.ENCRYPT_MODE, in, out);
	}

	public void decrypt(InputStream in, OutputStream out) throws IOException, GeneralSecurityException {
		crypt(Cipher.DECRYPT_MODE, in, out);
	}

	private void crypt(int mode, InputStream in, OutputStream out) throws IOException, GeneralSecurityException {
		try (InputStream input = in; OutputStream output = out) {
			// The transformation is only the key's algorithm name, so mode and padding are the
			// provider's defaults; all input is held in memory for one doFinal.
			Cipher cipher = Cipher.getInstance(key.getAlgorithm());
			cipher.init(mode, key);
			output.write(cipher.doFinal(input.readAllBytes()));
		}
	}
}
