package pl.pw.edek.security;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

import org.apache.commons.codec.binary.Base64;

/**
 * RSA encryption with a public key read from a file.
 */
public class AsymmetricCryptography {
	
	private static final String algorithm = "RSA";
	private static final String transformation = "RSA/ECB/PKCS1Padding";
	private static final Charset UTF_8 = Charset.forName("UTF-8");
	
	private Cipher cipher;
	
	public AsymmetricCryptography() throws Exception {
		this.cipher = Cipher.getInstance(transformation);
	}
	
	/**
	 * Reads an X.509 (SubjectPublicKeyInfo) encoded public key, as DER bytes.
	 */
	public PublicKey getPublic(File file) throws Exception {
		byte[] keyBytes = new byte[(int) file.length()];
		DataInputStream in = new DataInputStream(new FileInputStream(file));
		try {
			in.readFully(keyBytes);
		} finally {
			in.close();
		}
		X509EncodedKeySpec spec = new X509EncodedKeySpec(keyBytes);
		return KeyFactory.getInstance(algorithm).generatePublic(spec);
	}
	
	/**
	 * Encrypts the UTF-8 bytes of the text and returns them Base64 encoded.
	 */
	public String encryptText(String text, PublicKey key) throws Exception {
		cipher.init(Cipher.ENCRYPT_MODE, key);
		return new String(Base64.encodeBase64(cipher.doFinal(text.getBytes(UTF_8))));
	}
	
}
