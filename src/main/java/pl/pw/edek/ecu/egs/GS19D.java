/*
 * Uses GS19A's clutch adaptation readings, live data and reset functions unchanged.
 */
package pl.pw.edek.ecu.egs;

import pl.pw.edek.adapter.CarAdapter;

public class GS19D extends GS19A {

    public GS19D(CarAdapter adapter) {
        super(adapter);
    }

}
