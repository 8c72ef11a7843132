/*
 * Behaves exactly as S55, passing the adapter straight to its constructor.
 */
package pl.pw.edek.ecu.dme.fseries.mev;

import pl.pw.edek.adapter.CarAdapter;

public class N55_ALP extends S55 {
    public N55_ALP(CarAdapter adapter) {
        super(adapter);
    }
}
