/*
 * Adds nothing to GS100A, so its commands and registrations apply unchanged.
 */
package pl.pw.edek.ecu.egs.f;

import pl.pw.edek.adapter.CarAdapter;

/**
 * Another GS100A-like transmission
 */
public class GKEHY23 extends GS100A {

    public GKEHY23(CarAdapter adapter) {
        super(adapter);
    }

}
