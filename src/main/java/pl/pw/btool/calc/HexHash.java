/*
 * Computes an MD5 digest of a string and returns it as hex text with all whitespace removed. One
 * shared digest instance, created once when the class loads, is reset before each use.
 */
package pl.pw.btool.calc;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.log4j.Logger;

import pl.pw.edek.HexString;

public class HexHash {

	private static Logger log = Logger.getLogger(HexHash.class);

	private static final byte[] EMPTY = new byte[0];

	private static MessageDigest md;
	static {
		try {
			md = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			log.error("Cannot get MD5 MessageDigest instance", e);
		}
	}

	public static String hash(String in) {
		if (md == null) {
			throw new RuntimeException("MessageDigest not initialized");
		}
		md.reset();
		// Null input hashes the same as an empty string.
		md.update(in == null ? EMPTY : in.getBytes());
		return HexString.asString(md.digest()).replaceAll("\\s", "");
	}
}
