/*
 * LMV variant that takes all behaviour from G_LMV; its constructor only passes the car adapter to
 * the parent.
 */
package pl.pw.edek.ecu.lmv.variants;

import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.ecu.fseries.G_LMV;
import pl.pw.edek.interf.livedata.CommandTemplate;

public class LMV_F45 extends G_LMV {

    private static final CommandTemplate START_ROUTINE_TMPL = new CommandTemplate("84 19 F1 31 01 {A1} {A0}");

    public LMV_F45(CarAdapter carAdapter) {
        super(carAdapter);
    }


}
