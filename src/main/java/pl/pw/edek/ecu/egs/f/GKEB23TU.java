/*
 * Inherits GS100A's live data and both reset jobs without change.
 */
package pl.pw.edek.ecu.egs.f;

import pl.pw.edek.adapter.CarAdapter;

/**
 * Another GS100A-like transmission
 */
public class GKEB23TU extends GS100A {

    public GKEB23TU(CarAdapter adapter) {
        super(adapter);
    }

}
