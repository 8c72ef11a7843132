/*
 * Reuses all base frame parsing with whichever checksum calculator is supplied.
 */
package pl.pw.edek.adapter.protocol.parser;

import pl.pw.edek.ChecksumCalc;

public class ObdDCanMessageParser extends ObdMessageParser {

	public ObdDCanMessageParser(ChecksumCalc crcCalc) {
		super(crcCalc);
	}

}
