/*
 * Encodes and decodes strings as Base64 text, converting through the platform default charset.
 */
package pl.pw.btool.calc;

import org.apache.commons.codec.binary.Base64;

public class Base64Util {

	public String encode(String s) {
		return new Base64().encodeAsString(s.getBytes());
	}

	public String decode(String s) {
		return new String(new Base64().decode(s.getBytes()));
	}

}
