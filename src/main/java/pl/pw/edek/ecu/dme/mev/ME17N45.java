/*
 * Reuses MEV17N46 unchanged; only the adapter is forwarded to its constructor.
 */
package pl.pw.edek.ecu.dme.mev;

import pl.pw.edek.adapter.CarAdapter;

public class ME17N45 extends MEV17N46 {

    public ME17N45(CarAdapter adapter) {
        super(adapter);
    }

}
