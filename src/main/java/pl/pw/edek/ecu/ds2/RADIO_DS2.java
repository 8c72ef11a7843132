/*
 * Declares a DS2 control unit that adds only a constructor to BasicEcu, passing the adapter, the
 * RADIO_DS2 type and a Ds2ErrorMemoryHandler built with 2.
 */
package pl.pw.edek.ecu.ds2;

import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.adapter.protocol.DS2ProtocolSupport;
import pl.pw.edek.interf.ecu.BasicEcu;
import pl.pw.edek.interf.ecu.Ds2ErrorMemoryHandler;
import pl.pw.edek.interf.ecu.EcuType;

public class RADIO_DS2 extends BasicEcu implements DS2ProtocolSupport {


    public RADIO_DS2(CarAdapter adapter) {
        super(adapter, EcuType.RADIO_DS2, new Ds2ErrorMemoryHandler(2));
    }

}
