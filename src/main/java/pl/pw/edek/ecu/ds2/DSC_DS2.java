/*
 * Declares the DSC unit on DS2 with a default error-memory handler; it overrides nothing, so all
 * other behaviour is inherited from BasicEcu.
 */
package pl.pw.edek.ecu.ds2;

import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.adapter.protocol.DS2ProtocolSupport;
import pl.pw.edek.interf.ecu.BasicEcu;
import pl.pw.edek.interf.ecu.Ds2ErrorMemoryHandler;
import pl.pw.edek.interf.ecu.EcuType;

public class DSC_DS2 extends BasicEcu implements DS2ProtocolSupport {

    public DSC_DS2(CarAdapter carAdapter) {
        super(carAdapter, EcuType.DSC_DS2, new Ds2ErrorMemoryHandler());
    }
}
