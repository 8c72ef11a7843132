/*
 * Reduces a spec's parsed result from a response to its plain double value.
 */
package pl.pw.edek.interf.ecu.pm;

import pl.pw.edek.interf.livedata.LiveDataSpecification;

public class PMHelper {
    static double extract(LiveDataSpecification spec, byte[] resp) {
        return spec.parse(resp).getValue();
    }
}
