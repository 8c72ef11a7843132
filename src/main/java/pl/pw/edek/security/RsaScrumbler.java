package pl.pw.edek.security;

import java.io.File;
import java.security.PublicKey;

public class RsaScrumbler implements DataScrumbler {
	
	private AsymmetricCryptography cryptography;
    private PublicKey key;
    private boolean initailized;
    
    public RsaScrumbler() {
    	ClassLoader classLoader = getClass().getClassLoader();
		File file = new File(classLoader.getResource("edek-app-key.pub").getFile());
		try {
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
				return cryptography.encryptText(text, key);
			} catch (Exception e) {
				return "Data encryption failed";
			}
		}
	}

}
