/*
 * Reuses every MEVD1724 table entry and job unchanged, adding only the N13PetrolEngine type.
 */
package pl.pw.edek.ecu.dme.fseries.mev;

import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.ecu.engine.petrol.N13PetrolEngine;

public class MEVD1725 extends MEVD1724 implements N13PetrolEngine {
    public MEVD1725(CarAdapter adapter) {
        super(adapter);
    }
}
