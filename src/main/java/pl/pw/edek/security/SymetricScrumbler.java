/*
 * Encrypts and decrypts text with AES and a key derived from a string secret, and uses Base64 for
 * the ciphertext. If construction fails, for example on a null secret, the object stays
 * uninitialized and both methods return a mask. Null input is returned unchanged.
 */
package pl.pw.edek.security;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;

public class SymetricScrumbler implements DataScrumbler {
	
	private static final String algorithm = "AES";
	/**
	 * The key is always 16 bytes, which gives AES-128.
	 */
	private static final int length = 16;
	private static final Charset UTF_8 = Charset.forName("UTF-8");
	
	private SecretKeySpec secretKey;
	private Cipher cipher;
	private boolean initailized;
    
    public SymetricScrumbler(String secret) {
    	try {
    		byte[] secretBytes = fixSecret(secret, length);
        	this.secretKey = new SecretKeySpec(secretBytes, algorithm);
			this.cipher = Cipher.getInstance(algorithm);
			this.initailized = true;
		} catch (Exception e) {
		}
    }

	@Override
	public String encrypt(String text) {
		if (!initailized) {
			return "***";
		} else if (text == null) {
			return text;
		} else {
			try {
				// The single cipher is initialised again on every call because encrypt and decrypt
				// switch its mode.
				cipher.init(Cipher.ENCRYPT_MODE, secretKey);
				byte[] plainBytes = text.getBytes(UTF_8);
				byte[] encryptedBytes = cipher.doFinal(plainBytes);
				return new String(Base64.encodeBase64(encryptedBytes));
			} catch (Exception e) {
				e.printStackTrace();
				return "Data encryption failed";
			}
		}
	}
	
	public String decrypt(String text) {
		if (!initailized) {
			return "***";
		} else if (text == null) {
			return text;
		} else {
			try {
				cipher.init(Cipher.DECRYPT_MODE, secretKey);
				byte[] encryptedBytes = Base64.decodeBase64(text);
				byte[] plainBytes = cipher.doFinal(encryptedBytes);
				return new String(plainBytes, UTF_8);
			} catch (Exception e) {
				// Bad Base64 or a wrong key leads here, and the input comes back with a prefix.
				return "Decryption failed: " + text;
			}
		}
	}
	
	/**
	 * For example, "abc" gets 13 spaces added to make 16 characters, and a 20-character secret is
	 * cut to its first 16. Multi-byte characters can make the UTF-8 bytes longer than 16, and
	 * copyOf then truncates them to exactly 16 bytes.
	 */
	private byte[] fixSecret(String s, int length) throws UnsupportedEncodingException {
        if (s.length() < length) {
            int missingLength = length - s.length();
            for (int i = 0; i < missingLength; i++) {
                s += " ";
            }
        }
        return Arrays.copyOf(s.substring(0, length).getBytes("UTF-8"), length);
	}

}
