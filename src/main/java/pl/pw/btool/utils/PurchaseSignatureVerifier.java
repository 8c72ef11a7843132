package pl.pw.btool.utils;

import android.text.TextUtils;
import android.util.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

import org.apache.log4j.Logger;

import pl.pw.btool.logging.Log4jHelper;

/**
 * Checks that Play purchase data was signed with the private key matching the app's public key
 * (RSA with SHA-1).
 */
public class PurchaseSignatureVerifier {

    private static final Logger log = Log4jHelper.getLogger(PurchaseSignatureVerifier.class);

    private static final String KEY_FACTORY_ALGORITHM = "RSA";
    private static final String SIGNATURE_ALGORITHM = "SHA1withRSA";

    /**
     * @param base64PublicKey base64 of the X.509 encoded public key
     * @param signedData      the purchase JSON as received
     * @param signature       base64 signature of signedData
     * @return true only when the signature matches
     * @throws IOException when the public key cannot be decoded
     */
    public static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) throws IOException {
        if (TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
            log.warn("Purchase verification failed: missing data");
            return false;
        }
        PublicKey key = generatePublicKey(base64PublicKey);
        return verify(key, signedData, signature);
    }

    private static PublicKey generatePublicKey(String base64PublicKey) throws IOException {
        try {
            byte[] decodedKey = Base64.decode(base64PublicKey, Base64.DEFAULT);
            KeyFactory keyFactory = KeyFactory.getInstance(KEY_FACTORY_ALGORITHM);
            return keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));
        } catch (IllegalArgumentException | GeneralSecurityException e) {
            throw new IOException("Invalid public key", e);
        }
    }

    private static boolean verify(PublicKey publicKey, String signedData, String signature) {
        final byte[] signatureBytes;
        try {
            signatureBytes = Base64.decode(signature, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            log.warn("Signature is not valid base64");
            return false;
        }
        try {
            Signature verifier = Signature.getInstance(SIGNATURE_ALGORITHM);
            verifier.initVerify(publicKey);
            verifier.update(signedData.getBytes(StandardCharsets.UTF_8));
            boolean valid = verifier.verify(signatureBytes);
            if (!valid) {
                log.warn("Signature verification failed");
            }
            return valid;
        } catch (GeneralSecurityException e) {
            log.warn("Signature verification error", e);
            return false;
        }
    }
}
