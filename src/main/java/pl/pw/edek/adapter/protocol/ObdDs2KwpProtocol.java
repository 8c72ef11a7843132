/*
 * Uses the KWP framing and splitting over 9600 baud with even parity and an XOR checksum parser.
 */
package pl.pw.edek.adapter.protocol;

import pl.pw.edek.XorChecksumCalc;
import pl.pw.edek.adapter.protocol.parser.ObdDs2KwpMessageParser;

public class ObdDs2KwpProtocol extends ObdKwpProtocol {
    public static final PortConfig PORT_CONFIG = new PortConfig(9600, DataParity.EVEN_PARITY);

    public ObdDs2KwpProtocol() {
        super(ProtocolType.DS2_KWP, PORT_CONFIG, new ObdDs2KwpMessageParser(new XorChecksumCalc()));
    }

    /**
     * Returns 5 as the byte separation time, the same value the DS2 protocol uses.
     */
    @Override
    public int byteSeparationTime() {
        return 5;
    }
}
