/*
 * Reuses all base frame parsing, but accepts only a XorChecksumCalc.
 */
package pl.pw.edek.adapter.protocol.parser;

import pl.pw.edek.XorChecksumCalc;

public class ObdKwpMessageParser extends ObdMessageParser {

	public ObdKwpMessageParser(XorChecksumCalc crcCalc) {
		super(crcCalc);
	}
	
}
