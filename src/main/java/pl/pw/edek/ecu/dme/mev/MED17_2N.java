/*
 * Reuses MED17_2 unchanged; only the adapter is forwarded to its constructor.
 */
package pl.pw.edek.ecu.dme.mev;

import pl.pw.edek.adapter.CarAdapter;

public class MED17_2N extends MED17_2 {

    public MED17_2N(CarAdapter adapter) {
        super(adapter);
    }

}
