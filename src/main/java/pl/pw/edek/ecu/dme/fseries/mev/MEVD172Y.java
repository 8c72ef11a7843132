/*
 * Takes all behaviour from MEVD172, passing the adapter straight to its constructor.
 */
package pl.pw.edek.ecu.dme.fseries.mev;

import pl.pw.edek.adapter.CarAdapter;

public class MEVD172Y extends MEVD172 {
    public MEVD172Y(CarAdapter adapter) {
        super(adapter);
    }
}
