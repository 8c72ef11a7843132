/*
 * Reuses all base frame parsing, but accepts only a XorChecksumCalc.
 */
package pl.pw.edek.adapter.protocol.parser;

import pl.pw.edek.XorChecksumCalc;

public class ObdDs2KwpMessageParser extends ObdMessageParser {

	public ObdDs2KwpMessageParser(XorChecksumCalc crcCalc) {
		super(crcCalc);
	}

}
