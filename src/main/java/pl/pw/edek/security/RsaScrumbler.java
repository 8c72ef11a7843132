/*
 * Encrypts text with a public key from a bundled classpath resource. The resource is first copied
 * to a temporary file because the key loader takes a File. Any failure during construction leaves
 * the object uninitialized, and encrypt then returns a fixed mask instead of throwing.
 */
package pl.pw.edek.security;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.PublicKey;

public class RsaScrumbler implements DataScrumbler {
	
	private AsymmetricCryptography cryptography;
    private PublicKey key;
    private boolean initailized;
    
    public RsaScrumbler() {
    	ClassLoader classLoader = getClass().getClassLoader();
		try {
			File file = File.createTempFile("edek-app-key", ".pub");
			// The temporary key copy is removed when the JVM exits.
			file.deleteOnExit();
			try (InputStream in = classLoader.getResourceAsStream("edek-app-key.pub")) {
				Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
			this.cryptography = new AsymmetricCryptography();
			this.key = cryptography.getPublic(file);
			this.initailized = true;
		} catch (Exception e) {
		}
    }

	@Override
	public String encrypt(String text) {
		if (!initailized) {
			return "***";
		} else {
			try {
				// Encryption errors become a fixed message instead of being thrown to the logger.
				return cryptography.encryptText(text, key);
			} catch (Exception e) {
				return "Data encryption failed";
			}
		}
	}

}
