/*
 * Maps ECU types to adapter timeouts. G_LMV gets the maximum, and every other type, null included,
 * gets the increased default.
 */
package pl.pw.edek.interf.ecu;

import java.util.HashMap;
import java.util.Map;

import pl.pw.edek.Const;

public class EcuTimeouts {
    private static Map<EcuType,Integer> timeouts = new HashMap<>();
    static {
        timeouts.put(EcuType.G_LMV, Const.ADAPTER_TIMEOUT_MAX);
    }
    
    public static int getAdapterTimeout(EcuType ecuType) {
        if (timeouts.containsKey(ecuType)) {
            return timeouts.get(ecuType);
        }
        return Const.ADAPTER_TIMEOUT_INCREASED;
    }
}
