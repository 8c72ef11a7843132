/*
 * Reuses MEV17_2 unchanged; only the adapter is forwarded to its constructor.
 */
package pl.pw.edek.ecu.dme.mev;

import pl.pw.edek.adapter.CarAdapter;

public class MEV17_2N extends MEV17_2 {

    public MEV17_2N(CarAdapter adapter) {
        super(adapter);
    }

}
